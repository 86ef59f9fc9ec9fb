package app.rewards

import android.os.Handler
import android.os.Looper
import app.action.ActionDispatcher
import app.action.ActionParams
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import app.actiondata.ResponseDataLoadHelper
import com.quaridor.ccmd.data.tools.DataTools
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class RedeemPointsHandler : ActionHandler() {

    /**
     * Despite the name, this is also registered for redeem errors, so a failed redemption still
     * finishes with "success".
     */
    internal class RedeemSuccessTask(private val mAction: CcmdActionHandler) : EventTask {

        override fun onEvent() {
            mAction.finish("success")
        }
    }


    internal class PollTransactionDetailTask(private val mAction: CcmdActionHandler) : EventTask {

        override fun onEvent() {
            // Counts error responses since FetchTransactionDetailTask reset it to 0, so the sixth
            // error with stored data ends polling.
            pollCount++; // No more than 5 polls overall.

            // Stop poll if success or pollingCount exceeds 5.
            val data = AppDataStore.getInstance().getData("TransactionDetailData")
            // Finishes on a SUCCESS response code or once pollCount passes 5, with or without
            // TransactionDetailData.
            if (pollCount > 5 || (data != null &&
                    data.getString("responseCode").equals("SUCCESS", ignoreCase = true))) {
                mAction.finish("success")
                return
            }

            // Continue polling
            val cmdGetTransactionDetail = JsonData()
            cmdGetTransactionDetail.put("cmd", "GETTRANSACTIONDETAIL")

            val pathParams = JsonData()
            // The reference id is the authId from the redeem response, the same value the first
            // fetch used.
            val authId = DataTools.resolve("|~ RedeemPointsData.authId ~|", null)
            pathParams.put("referenceId", authId)
            cmdGetTransactionDetail.putJsonData("pathParams", pathParams)

            // Suppress Progress Dialog for Transaction Detail
            cmdGetTransactionDetail.putBoolean("suppressProgress", true)

            // Prepare for PollTransactionDetail retry or timeout
            EventManager.addEventTask(
                    "TransactionDetailDataError",
                    PollTransactionDetailTask(mAction))

            val handler = Handler(Looper.getMainLooper())
            val postDelay: Long = 1000 // default wait time
            // Each retry waits 1000 ms on the main looper before the request is forwarded.
            handler.postDelayed({ ActionDispatcher.forwardAction(mAction, cmdGetTransactionDetail) }, postDelay)
        }
    }

    internal class TransactionDetailSuccessTask(private val mAction: CcmdActionHandler) :
            EventTask {

        override fun onEvent() {

            // Stop poll if success
            val data = AppDataStore.getInstance().getData("TransactionDetailData")
            if (data != null &&
                    data.getString(
                            "responseCode").equals("SUCCESS", ignoreCase = true)) {

                // We have data. Update catalog and balance.
                val cmdGetCatalog = ActionParams.merger.mergeParams(
                        JsonData(), mAction.loadData)
                cmdGetCatalog.put("cmd", "GETCATALOG")

                //explicitly set to skip selection index clearing.
                cmdGetCatalog.putBoolean("skipSelectionIndexClearance", true)

                // Suppress Progress Dialog for GetCatalog
                cmdGetCatalog.putBoolean("suppressProgress", true)

                // UPDATE CATALOG
                ActionDispatcher.forwardAction(mAction, cmdGetCatalog)

                val cmdGetMemberBalance = ActionParams.merger.mergeParams(
                        JsonData(), mAction.loadData)
                cmdGetMemberBalance.put("cmd", "GETMEMBERBALANCE")

                // Suppress Progress Dialog for GetMemberBalance
                cmdGetMemberBalance.putBoolean("suppressProgress", true)

                // UPDATE MEMBER BALANCES
                ActionDispatcher.forwardAction(mAction, cmdGetMemberBalance)

                // Both transaction-detail events are cleared before finishing, so no remaining
                // poll or success task runs for this redemption.
                EventManager.clearEvent("TransactionDetailDataError")
                EventManager.clearEvent("TransactionDetailDataAvailable")

                mAction.finish("success")
            }
        }
    }

    internal class FetchTransactionDetailTask(private val mAction: CcmdActionHandler) :
            EventTask {

        override fun onEvent() {
            // Each new redemption starts counting from zero.
            pollCount = 0; // resetting poll counter

            // Submit request for verification
            val cmdGetTransactionDetail = JsonData()
            cmdGetTransactionDetail.put("cmd", "GETTRANSACTIONDETAIL")

            val pathParams = JsonData()
            val authId = DataTools.resolve("|~ RedeemPointsData.authId ~|", null)
            pathParams.put("referenceId", authId)
            cmdGetTransactionDetail.putJsonData("pathParams", pathParams)

            // Suppress Progress Dialog for Transaction Detail
            cmdGetTransactionDetail.putBoolean("suppressProgress", true)

            // Handle a successful transaction detail response
            EventManager.addEventTask(
                    "TransactionDetailDataAvailable",
                    TransactionDetailSuccessTask(mAction))

            // Prepare for PollTransactionDetail retry or timeout
            EventManager.addEventTask(
                    "TransactionDetailDataError",
                    PollTransactionDetailTask(mAction))

            ActionDispatcher.forwardAction(mAction, cmdGetTransactionDetail)
        }
    }

    /**
     * Only registers the handlers and shows the page. The redeem response then drives the
     * fetch-and-poll chain.
     */
    fun redeemPoints(action: CcmdActionHandler): JsonData {
        EventManager.addEventTask(
                "RedeemPointsDataAvailable",
                FetchTransactionDetailTask(action))

        // Finish on redeem error
        EventManager.addEventTask(
                "RedeemPointsDataError",
                RedeemSuccessTask(action))

        // Show redeem points page
        runAction(
                action.activity,
                "REDEEMPOINTS",
                action.loadData,
                ResponseDataLoadHelper())
        return action.loadData
    }

    companion object {
        /**
         * Lives in the companion object, so every handler instance and redemption shares one
         * counter.
         */
        var pollCount = 0
    }
}
