/*
 * Gives access to the signed-in user's stored email, clears the cached and secure session data on
 * sign-out, and passes user data to the deep-link handler and the messaging contact identity.
 * clearSessionData removes the cached member data, sets the access tokens and UserData to null,
 * and ends the deep-link session. Before that, it registers SetIdentityTask on "UserDataUpdate",
 * so identity is applied again from whatever UserData is stored when that event next fires.
 */
package app.rewards

import app.actiondata.AppDataStore
import app.actiondata.BranchDeepLinkHandler
import app.actiondata.JsonData
import app.crypto.Logger
import app.inbox.SalesforceConfigs
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class UserSession : ActionHandler() {
    /** Retrieve the user's email address */
    val emailAddress: String
        get() = getValue(EMAIL_PATH)

    companion object UserHolder {
        /** Clear all session data */
        fun clearSessionData() {
            AppDataStore.getInstance().removeFromPreferences("MemberAttributesData")
            AppDataStore.getInstance().removeFromPreferences("MemberBalanceData")
            AppDataStore.getInstance().removeFromPreferences("RewardsInProgressData")
            AppDataStore.getInstance().removeFromPreferences("TransactionsHistoryData")
            AppDataStore.getInstance().removeFromPreferences("EarnedRewardsData")
            AppDataStore.getInstance().removeFromPreferences("MemberBalanceDetailsData")
            AppDataStore.getInstance().removeFromPreferences("RetailerCardsData")
            AppDataStore.getInstance().removeFromPreferences("CheckInSubmission")

            // The tokens and UserData are overwritten with null in the "secure" store, not removed
            // like the preference entries above.
            AppDataStore.getInstance().putData("ApiAccessTokenContainer", null, "secure")
            AppDataStore.getInstance().putData("MemberAccessTokenContainer", null, "secure")
            AppDataStore.getInstance().putData("UserData", null, "secure")
            // The task runs later, on the next UserDataUpdate, not during this clearing.
            EventManager.addEventTask("UserDataUpdate", SetIdentityTask())
            AppDataStore.getInstance().putData("Internal_BranchReferringParamData", null, "persist")
            BranchDeepLinkHandler.companion.endSession()
        }

        fun applyUserData(userData: JsonData) {
            BranchDeepLinkHandler.companion.setAccountNumber(userData)
            //Salesforce setIdentity
            SalesforceConfigs.setContactIdentity(userData)
        }
    }

    internal class SetIdentityTask : EventTask {
        override fun onEvent() {
            Logger.e("SFMC_TAG", "SetSDKIdentityTask")
            val userData = AppDataStore.getInstance().getData("UserData")
            // Needs UserData to be stored when the event fires; if it is null, the !! throws.
            applyUserData(userData!!)
        }
    }

    private val EMAIL_PATH = "UserData.emailAddress"
}
