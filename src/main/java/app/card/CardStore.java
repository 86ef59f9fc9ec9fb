package app.card;

import app.actiondata.JsonData;

/**
 * The member's cards from the last cards response.
 */
public class CardStore {
    public static final CardStore instance = new CardStore();

    private JsonData cards;

    public static void saveCards(JsonData cardsData) {
        instance.cards = cardsData;
    }

    public void clear() {
        cards = null;
    }
}
