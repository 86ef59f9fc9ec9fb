/*
 * Routes a client action to payment, token, store-sync and pump handlers by the command string at
 * actionsData.cmd in the action's result data. The Factory is a singleton reached through the
 * static instance field. dispatch tags the data with the API actions file name, walks an if/else
 * chain where the first matching command wins, and returns what the chosen handler produces. When
 * no command matches, the original data comes back with only the file name added.
 */
package session.ui;

import apiactions.ActionNames;

import app.actiondata.JsonData;
import app.payment.PaymentTokenManager;
import app.payment.StorePumpActivator;
import app.payment.ZipLineCardActions;
import app.payment.ZipLinePayment;
import app.payment.ZipLineSync;

import com.quaridor.ccmd.ui.CcmdActionHandler;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ZipLineActions {
    public static final Factory instance = new Factory(null);
    public static final class Factory {

        /**
         * Takes a Kotlin DefaultConstructorMarker that is ignored; it only forwards to the private
         * constructor, and the instance field passes null.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        private Factory() { }

        public final JsonData dispatch(CcmdActionHandler action) {
            Intrinsics.checkNotNullParameter(action, "action");
            JsonData dataResult = action.getResultData();
            String actionCommand = dataResult.getPathValue("actionsData.cmd");
            // Written before any command is matched, so the returned data carries it even when no
            // branch runs, and echoData receives it as part of its input.
            dataResult.putString("apiActionsFileName", "ZipLineApiActions.json");

            ActionNames.PostClient actionNames = ActionNames.postClient;
            // Throws a NullPointerException before any handler is tried if the lookup of
            // actionsData.cmd returned null.
            Intrinsics.checkNotNull(actionCommand);
            if(actionNames.matches(actionCommand,"ZIPLINEACHGETENROLLUSERHTML")) {
                dataResult = new ZipLineCardActions().showEnrollUserHtml(action);
            } else
            if(actionNames.matches(actionCommand,"ZIPLINEACHGETRESETPINHTML")) {
                dataResult = new ZipLineCardActions().loadAchResetPinPage(action);
            } else
            if(actionNames.matches(actionCommand,"addPayment")) {
                // Only this branch passes the current data instead of the action, so its result is
                // built from the data already tagged above.
                dataResult = new ZipLineCardActions().echoData(dataResult);
            } else
            if(actionNames.matches(actionCommand,"ZipLineACHValidateCard")) {
                dataResult = new ZipLineCardActions().validateAchCard(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineACHReplaceCard")) {
                dataResult = new ZipLineCardActions().replaceAchCard(action);
            } else
            if(actionNames.matches(actionCommand,"MWSREPLACEZIPLINECARD")) {
                dataResult = new ZipLineCardActions().replaceMwsCard(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLinePreAuthIndoorPay")) {
                dataResult = new ZipLinePayment().startIndoorPay(action);
            } else
            if (actionNames.matches(actionCommand, "ZipLinePreAuthOutdoorPay")) {
                dataResult = new ZipLinePayment().startOutdoorPay(action);
            } else
            if (actionNames.matches(actionCommand, "ZipLineAuthOutdoorPay")) {
                dataResult = new ZipLinePayment().resumeOutdoorPay(action);
            } else
            if(actionNames.matches(actionCommand, "ZipLineGetPaymentAuthToken")) {
                dataResult = new PaymentTokenManager().requestPaymentAuthToken(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineGetUserToken")) {
                dataResult = new PaymentTokenManager().requestUserToken(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineGetTransactionToken")) {
                dataResult = new PaymentTokenManager().requestTransactionToken(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineGetStores")) {
                dataResult = new ZipLineSync().fetchStores(action);
            } else
            if(actionNames.matches(actionCommand,"GETLOCATIONSWITHZIPLINE")) {
                dataResult = new ZipLineSync().sync(action);
            } else
            if(actionNames.matches(actionCommand, "ZipLineActivateStorePump")) {
                dataResult = new StorePumpActivator().activateStorePump(action);
            } else
            if(actionNames.matches(actionCommand, "ZipLineCancelTransaction")) {
                dataResult = new ZipLinePayment().cancelOutdoorPay(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineGetTransactionResultIndoorPay")) {
                dataResult = new ZipLinePayment().pollIndoorResult(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineGetTransactionResult")) {
                dataResult = new ZipLinePayment().queryTransactionResult(action);
            } else
            if(actionNames.matches(actionCommand,"ZipLineStopPolling")) {
                dataResult = new ZipLinePayment().cancelIndoorPay(action);
            }
            return dataResult;
        }
    }
}
