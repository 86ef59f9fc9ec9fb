package app.payment

import android.util.Base64
import app.action.ActionDispatcher
import app.base.ActionBase
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import apiactions.ActionNames
import app.rewards.UserSession
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import session.ui.HtmlTemplates
import session.ui.ZipLineDataLoadHelper

class ZipLineCardActions : ActionBase() {
    /**
     * Read once when this object is built, so a later email change in the session is not picked
     * up.
     */
    val email = UserSession().emailAddress
    /**
     * Holds a data key, in the same form as the keys set in init, not a PIN value.
     */
    val pin = "ZipLineCardData.pin"

    init {
        cardNumberKey = "ZipLineCardData.cardNumber"
        cardTypeKey = "ZipLineCardData.cardType"
        enrollmentStatusKey = "ZipLineCardData.enrollmentStatus.Zipline"
    }

    fun echoData(data: JsonData): JsonData = data

    /**
     * Loads the ACH card reset PIN HTML
     */
    fun loadAchResetPinPage(action: CcmdActionHandler): JsonData {
        val activity = action.getActivity()
        val btData = action.loadData

        // Handle the ZipLine ACH reset PIN HTML load
        runAction(activity, "ZIPLINEACHGETRESETPINHTML", btData, ZipLineDataLoadHelper())

        return action.loadData
    }

    /**
     * Stores the Base64-encoded enroll user HTML and reports success
     */
    fun showEnrollUserHtml(action: CcmdActionHandler): JsonData {
        val jsonData = JsonData()
        // NO_PADDING drops the trailing '=' characters, and without NO_WRAP the output still has
        // line breaks, so the reader of ZiplineEnrollUserHTMLData must accept both.
        val content = Base64.encodeToString(
            HtmlTemplates.enrollUserHtml().toByteArray(Charsets.UTF_8),
            Base64.NO_PADDING
        )
        jsonData.put("html", content)
        AppDataStore.getInstance().update("ZiplineEnrollUserHTMLData", jsonData)
        action.finish("success")

        return  action.loadData
    }

    /**
     * Replaces the ACH card
     */
    fun replaceAchCard(action: CcmdActionHandler): JsonData {
        // Set up post parameters
        ActionNames.postClient.post(action.loadData, "postParams", "email", email)
        ActionNames.postClient.post(action.loadData, "postParams", "oldcardnumber", cardNumber)

        // Create and add event task
        val eventTask = ReplaceCardRequestTask(action)
        // The listener is registered before handle sends the request, so a reply that arrives
        // quickly is not missed.
        EventManager.addEventTask("ZipLineReplaceCardDataAvailable", eventTask)

        // Only an interim status; the final success or failed comes later from
        // ReplaceCardStatusTask, after this flow forwards to the MWS replace command.
        action.finish("waiting")

        // Send replace card request
        val activity = action.getActivity()
        val btData = action.loadData
        runAction(activity, "ZipLineACHReplaceCard", btData, ZipLineDataLoadHelper())

        return action.loadData
    }

    /**
     * Replaces the MWS card
     */
    fun replaceMwsCard(action: CcmdActionHandler): JsonData {
        // Set up post parameters
        ActionNames.postClient.post(action.loadData, "postParams", "oldCardNumber", cardNumber)
        ActionNames.postClient.post(action.loadData, "postParams", "cardType", cardType)
        ActionNames.postClient.post(action.loadData, "postParams", "cardStatus", cardStatus)

        // Create and add event task
        val eventTask = ReplaceCardStatusTask(action)
        EventManager.addEventTask("MWSREPLACEZIPLINECARDAvailable", eventTask)

        // Send replace MWS card request
        val activity = action.getActivity()
        val btData = action.loadData
        runAction(activity, "MWSREPLACEZIPLINECARD", btData, ZipLineDataLoadHelper())

        return action.loadData
    }

    /**
     * Validates the ACH card
     */
    fun validateAchCard(action: CcmdActionHandler): JsonData {
        // Set up post parameters
        ActionNames.postClient.post(action.loadData, "postParams", "email", email)

        // Send validate card request
        val activity = action.getActivity()
        val btData = action.loadData
        runAction(activity, "ZipLineACHValidateCard", btData, ZipLineDataLoadHelper())

        return action.loadData
    }

    /**
     * Event task that reports the result of the MWS replace card request
     */
    class ReplaceCardStatusTask(private val action: CcmdActionHandler) : EventTask {
        override fun onEvent() {
            val mwsReplaceCard = AppDataStore.getInstance().getData("MWSReplaceCardData")
            // A missing MWSReplaceCardData entry, or any responseCode other than exactly "SUCCESS"
            // (including none), reports failed.
            if (mwsReplaceCard != null && mwsReplaceCard["responseCode"] == "SUCCESS") {
                action.finish("success")
            } else {
                action.finish("failed")
            }
        }
    }

    /**
     * Event task that forwards the MWS replace card command
     */
    class ReplaceCardRequestTask(private val action: CcmdActionHandler) : EventTask {
        override fun onEvent() {
            val update = JsonData()
            // Chains the ACH replacement into the MWS replace command, so both requests run in
            // turn.
            update.put("cmd", "MWSREPLACEZIPLINECARD")
            ActionDispatcher.forwardAction(action, update)
        }
    }
}
