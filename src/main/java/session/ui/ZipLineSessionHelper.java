/*
 * Holds side effects applied to action responses. When the transaction-token action returns, its
 * SessionID and Token are merged into the stored payment auth record, and storeZipLineCard saves
 * the enrolled card from a card list. The singleton Helper is reached through the static instance
 * field.
 */
package session.ui;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ZipLineSessionHelper {
    public static final Helper instance = new Helper(null);

    public static final class Helper {

        public Helper(DefaultConstructorMarker marker) {
            this();
        }

        private Helper() {
        }

        public final JsonData interceptAction(String actionName, JsonData data) {
            Intrinsics.checkNotNullParameter(actionName, "actionName");
            Intrinsics.checkNotNullParameter(data, "data");
            if (Intrinsics.areEqual(actionName, "ZipLineGetTransactionToken")) {
                storePaymentAuthToken(data);
            }
            // The input is returned as is for every action name; storing the token reads the data
            // but does not change it.
            return data;
        }

        private final JsonData storePaymentAuthToken(JsonData data) {
            JsonData authData = AppDataStore.getInstance().getData("ZipLinePaymentAuthTokenData");
            // Because the existing record is the starting point, a response that lacks SessionID
            // or Token keeps the previously stored value for that field.
            if (authData == null || authData.isEmpty()) {
                authData = new JsonData();
            }
            if (data.has("SessionID")) {
                authData.putString("SessionID", data.getString("SessionID"));
            }
            if (data.has("Token")) {
                authData.putString("Token", data.getString("Token"));
            }
            AppDataStore.getInstance().update("ZipLinePaymentAuthTokenData", authData);
            return data;
        }

        public final void storeZipLineCard(JsonData data) {
            Intrinsics.checkNotNullParameter(data, "data");
            JsonData zipLineCard = null;
            // When several cards have a Zipline enrollment status the last one wins; when none do,
            // null is passed to update.
            for (JsonData card : data.getList("cards")) {
                JsonData enrollmentStatus = card.getJsonData("enrollmentStatus");
                if(enrollmentStatus != null && !enrollmentStatus.isEmpty() && enrollmentStatus.has("Zipline")) {
                    zipLineCard = card;
                }
            }
            AppDataStore.getInstance().update("ZipLineCardData", zipLineCard);
        }
    }
}
