package q2;

import java.util.List;

import app.actiondata.JsonData;

/**
 * Single-swipe state of payment cards: each card's derivedData.singleSwipeToggleEnabled (the card
 * has a SingleSwipe enrolment) and the cards' global toggle status (every such card opted in).
 */
public final class PaymentCardMapper {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final List mapCards(List cards) {
            for (Object item : cards) {
                JsonData card = (JsonData) item;
                JsonData derived = card.getChild("derivedData");
                derived.putString("singleSwipeToggleEnabled", String.valueOf(card.has("enrollmentStatus.SingleSwipe")));
                card.putObject("derivedData", derived);
            }
            return cards;
        }

        public final JsonData buildDerivedData(JsonData data) {
            boolean any = false;
            boolean all = true;
            for (JsonData card : data.getList("paymentCards")) {
                if (card.has("enrollmentStatus.SingleSwipe")) {
                    any = true;
                    all &= card.getString("enrollmentStatus.SingleSwipe").toUpperCase().startsWith("OPTIN");
                }
            }
            JsonData derived = new JsonData();
            derived.putString("globalSingleSwipeToggleStatus", String.valueOf(any && all));
            return derived;
        }
    }
}
