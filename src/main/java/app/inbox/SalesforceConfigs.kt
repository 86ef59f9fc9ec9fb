/*
 * Sets up the Marketing Cloud push SDK and the Salesforce case-support UI from app configuration
 * resolved through DataTools. initSfmc configures the SDK when an application id is available;
 * otherwise it queues an InitSfmcTask on the "AppConfigurationSFMCConfigAvailable" event, and that
 * task calls initSfmc again. After a successful start, stored user data is passed to
 * setContactIdentity. That method registers the account number as the contact key and queues a
 * LogoutTask, which later overwrites the key through requestPushSdk. handleSupportAction fills two
 * shared companion fields that buildHiddenFieldsMap reads when the case SDK asks for hidden
 * fields, so it must run before those callbacks fire.
 */
package app.inbox

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.action.UiUtils
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import app.crypto.Logger
import com.quaridor.ccmd.data.tools.DataTools
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.quaridor.ccmd.ui.CcmdActivity
import com.outsitenetworks.citgo.R
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.salesforce.android.cases.core.CaseClientCallbacks
import com.salesforce.android.cases.core.CaseConfiguration
import com.salesforce.android.cases.ui.CaseUI
import com.salesforce.android.cases.ui.CaseUIConfiguration
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.notifications.NotificationManager
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface
import java.util.Random

/**
 * Has no instance members; its behaviour is in the SalesforceInit companion and the two EventTask
 * classes nested below.
 */
abstract class SalesforceConfigs {

    companion object SalesforceInit {

        /**
         * Both fields are lateinit and are assigned only in handleSupportAction when its context
         * is non-null, so reading them before that throws UninitializedPropertyAccessException.
         */
        private lateinit var generalConfig: JsonData
        private lateinit var hiddenFieldsConfig: JsonData
        private val TAG = SalesforceConfigs::class.java.simpleName

        fun initSfmc(application: Application) {
            // A new, empty JsonData is passed to each resolveField call below, and the values come
            // from the CurrentAppConfig templates.
            val jsonAppConfig = JsonData()
            val sfmcApplicationId = DataTools.resolveField("|~ CurrentAppConfig.SFMCApplicationId ~|", jsonAppConfig)
            val sfmcAccessToken = DataTools.resolveField("|~ CurrentAppConfig.SFMCAccessToken ~|", jsonAppConfig)
            val sfmcSenderId = DataTools.resolveField("|~ CurrentAppConfig.SFMCSenderId ~|", jsonAppConfig)
            val sfmcMarketingCloudServerUrl = DataTools.resolveField("|~ CurrentAppConfig.SFMCMarketingCloudServerUrl ~|", jsonAppConfig)
            val sfmcMid = DataTools.resolveField("|~ CurrentAppConfig.SFMCMid ~|", jsonAppConfig)

            Logger.log("SFMC", "sFMCApplicationId = $sfmcApplicationId")
            // Only whether a token is present is logged, never the token itself.
            Logger.log("SFMC", "sFMCAccessToken set = ${!sfmcAccessToken.isNullOrEmpty()}")
            Logger.log("SFMC", "sFMCSenderId = $sfmcSenderId")
            Logger.log("SFMC", "sFMCMarketingCloudServerUrl = $sfmcMarketingCloudServerUrl")
            Logger.log("SFMC", "sFMCMid = $sfmcMid")
            // Only the application id gates configuration; the other four values are passed to the
            // builder as resolved, even if empty.
            if (sfmcApplicationId.isNotEmpty()) {
                // The trailing lambda after the module config receives the initialization status
                // once the SDK has tried to start.
                SFMCSdk.Companion.configure(
                    application,
                    SFMCSdkModuleConfig.Builder()
                        .setPushModuleConfig(
                            MarketingCloudConfig.builder().run {
                                // Inside run these setters act on the MarketingCloudConfig
                                // builder, and the final build(application) is the block's result,
                                // which becomes the push module config.
                                setApplicationId(sfmcApplicationId)
                                setAccessToken(sfmcAccessToken)
                                setSenderId(sfmcSenderId)
                                setMarketingCloudServerUrl(sfmcMarketingCloudServerUrl)
                                setMid(sfmcMid)
                                // Customize notification options by passing in a implementation.
                                setNotificationCustomizationOptions(

                                    NotificationCustomizationOptions.create(
                                        R.mipmap.ic_launcher,
                                        { context,
                                          notificationMessage: NotificationMessage ->
                                            val requestCode = Random().nextInt() //generate
                                            // random code for pending intent
                                            val url = notificationMessage.url()
                                            Logger.log("SFMC", "PushNotification url = $url")

                                            if (!url.isNullOrEmpty()) {
                                                // When the message carries a url, tapping opens it
                                                // with ACTION_VIEW, and the same Uri is set both in
                                                // the constructor and again as data. Both branches
                                                // add the same launchFrom extra. FLAG_UPDATE_CURRENT
                                                // replaces the extras of a matching existing
                                                // PendingIntent, and Android 12 and later require an
                                                // explicit mutability flag such as FLAG_IMMUTABLE.
                                                PendingIntent.getActivity(
                                                    context,
                                                    requestCode,
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(url)
                                                    ).apply {
                                                        data = (Uri.parse(url))
                                                        putExtra("launchFrom", "PushNotification")
                                                    },
                                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                                )
                                            } else {
                                                // No url in the message: open the app itself
                                                PendingIntent.getActivity(
                                                    context,
                                                    requestCode,
                                                    Intent(context, CcmdActivity::class.java).apply {
                                                        putExtra("launchFrom", "PushNotification")
                                                    },
                                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                                                )
                                            }
                                        },
                                        { context,
                                          notificationMessage: NotificationMessage ->
                                            NotificationManager.createDefaultNotificationChannel(
                                                context
                                            )
                                        }
                                    )
                                )
                                // Let the SDK know if the InboxMessageManager should be enabled.
                                setInboxEnabled(true)
                                // Let the SDK know if the Analytics should be enabled.
                                setAnalyticsEnabled(true)
                                // Let the SDK know if the support for delayed registration should be enabled.
                                setDelayRegistrationUntilContactKeyIsSet(true)
                                // Finally, build this config for use when configuring the SDK.
                                build(application)
                            },
                        )
                        .build(),
                ) {
                    // Only status 1 and -1 are acted on; any other status falls into the empty
                    // else branch.
                    when {
                        it.status == 1 -> {
                            Logger.log("SFMC_TAG", "SetIdentity after SFMC initialization success.")

                            // The contact is registered only when a non-empty "UserData" entry is
                            // stored, so with no saved user the device gets no contact key at this
                            // point.
                            val jsonUserData = AppDataStore.getInstance().getData("UserData")
                            if (jsonUserData != null && !jsonUserData.isEmpty()) {
                                setContactIdentity(jsonUserData)
                            }
                            Logger.log("SFMC", "Marketing Cloud initialization successful.")
                        }
                        it.status == -1 -> {
                            Logger.error("SFMC", "Marketing Cloud initialization failed.  Exiting Learning App with exception.")
                            // The exception is thrown inside the SDK's status callback rather than
                            // from initSfmc itself.
                            throw RuntimeException("Init failed")
                        }
                        else -> {}
                    }
                }
            } else {
                Logger.log("SFMC", "SFMCApplicationId not available. SFMC SDK not initialized. Will initialize when SFMC config available. ")
                // When the event fires, InitSfmcTask reruns initSfmc and the id check. If the id
                // is still empty, that run adds another task.
                EventManager.addEventTask("AppConfigurationSFMCConfigAvailable", InitSfmcTask(application))
            }
        }

        /**
         * The SDK instance arrives asynchronously, and the block given to sdk.mp receives the
         * PushModuleInterface that resetRegistration expects.
         */
        fun requestPushSdk() {
            SFMCSdk.requestSdk { sdk ->
                sdk.mp {
                    resetRegistration(it)
                }
            }
        }

        /**
         * Reads the account number and last name from the Local paths of the given user data. An
         * empty account number skips both the registration and the logout hook.
         */
        fun setContactIdentity(userData: JsonData) {
            val accountNumber = DataTools.resolveField("|~ Local.accountNumber ~|", userData)
            val lastName = DataTools.resolveField("|~ Local.lastName ~|", userData)
            Logger.log("SFMC", "accountNumber = $accountNumber")
            Logger.log("SFMC", "LastName = $lastName")
            if (accountNumber.isNotEmpty()) {
                SFMCSdk.requestSdk { sdk ->
                    sdk.mp {
                        registerContact(accountNumber, it, lastName)
                    }
                }

                // The logout task is added on every call with a non-empty account number, so
                // repeated calls add more than one task for "LogoutEvent".
                EventManager.addEventTask("LogoutEvent", LogoutTask())
            } else {
                Logger.log("SFMC", "account number is empty - not setting the contact key.")
            }
        }

        /**
         * Always returns action.getLoadData(). A null context, an empty general config or an empty
         * hidden-fields config all reach the check after the outer branch, and it fails the action
         * only if no state was set. For example, a non-empty URL with an empty generalConfig
         * finishes nothing inside the branch, then finishes "failed" there.
         */
        fun handleSupportAction(action: CcmdActionHandler, context: Context?): JsonData {
            if (context != null) {
                generalConfig = UiUtils.parsePageData("|~ StaticContent.SalesforceConfiguration.GeneralConfiguration.Settings ~|")
                hiddenFieldsConfig = UiUtils.parsePageData("|~ StaticContent.SalesforceConfiguration.SalesforceHiddenFields.Settings ~|")
                val communityUrl = DataTools.resolveConfig("|~ CurrentAppConfig.salesforceCommunityURL ~|")
                val snapinActionName = DataTools.resolveConfig("|~ CurrentAppConfig.salesforceSnapinActionName ~|")
                // The !! throws if the community URL resolves to null; an empty URL marks the
                // action failed.
                if (communityUrl!!.isNotEmpty()) {
                    // Here generalConfig is checked only for emptiness, and its contents are not
                    // read elsewhere in this class.
                    if (!generalConfig.isEmpty()) {
                        if (!hiddenFieldsConfig.isEmpty()) {

                            // The map is rebuilt each time the case SDK invokes the callback, from
                            // whatever hiddenFieldsConfig holds then.
                            val clientCallbacks = CaseClientCallbacks { buildHiddenFieldsMap() }

                            val configuration = CaseConfiguration.Builder(communityUrl, snapinActionName)
                                .callbacks(clientCallbacks)
                                .build()
                            // The UI configuration is applied before uiClient() is requested, so
                            // the client uses this community URL and snap-in action.
                            CaseUI.with(context).configure(CaseUIConfiguration.create(configuration))
                            CaseUI.with(context)
                                .uiClient()
                                .onResult { _, _ ->
                                    val casesIntent = Intent(context, CasePublisherActivity::class.java)
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the context passed
                                    // in may not be an Activity.
                                    casesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(casesIntent)
                                }
                                .onError { _, _ -> }
                                .onComplete {}
                            // Success is reported as soon as the UI client is requested, before
                            // onResult has opened the publisher screen.
                            action.finish("success")
                        }
                    }
                } else {
                    action.finish("failed")
                    return action.getLoadData()
                }
            }
            // A non-empty state means one of the branches above already finished the action, so
            // that result is kept.
            if (action.getActionState().isEmpty()) {
                action.finish("failed")
            }
            return action.getLoadData()
        }
        /**
         * Example: given {"FP_Account_ID__c": "", "Other": ""}, the first key gets "N/A" from
         * mCHiddenField and is kept, while "Other" stays empty and is left out. Any non-empty
         * configured value is kept unchanged.
         */
        private fun buildHiddenFieldsMap(): Map<String, CharSequence> {
            val map = HashMap<String, CharSequence>()
            hiddenFieldsConfig.keys().forEach {
                var value = hiddenFieldsConfig.getString(it)
                if (value.isEmpty()) {
                    value = mCHiddenField(it)
                }
                if (value.isNotEmpty()) {
                    map.put(it, value)
                }
            }
            return map
        }

        /**
         * Only one key has a fallback, and every other key maps to an empty string, which the
         * caller drops.
         */
        private fun mCHiddenField(key: String): String {
            return when (key) {
                "FP_Account_ID__c" -> "N/A"
                else -> ""
            }
        }

        /**
         * Sets the account number as the contact key and adds a LastName attribute, then commits
         * the edit and logs the result.
         */
        private fun registerContact(
            accountNumber: String,
            sdk: PushModuleInterface,
            lastName: String
        ) {
            // Get the registration manager.
            val manager = (sdk as MarketingCloudSdk).registrationManager

            // Capture the editor for modifications.
            val editor = manager.edit()

            // User account number
            editor.setContactKey(accountNumber)

            // Put some attributes in.
            editor.setAttribute("LastName", lastName)

            val status = editor.commit()

            Logger.log("SFMC", "Registration Status = $status")
             // optJSONObject yields null for a missing section, and the safe call carries that
             // null into the log instead of throwing.
             var registration = sdk.getSdkState().optJSONObject("RegistrationManager")
            registration = registration?.optJSONObject("current_registration")
            Logger.log("SFMC", "Current Registration = $registration")

            (sdk as MarketingCloudSdk).sdkState.toString()
            // The SDK state is converted to JsonData only to log its NotificationManager and
            // PushMessageManager sections.
            val sfmcSdkState = JsonData(sdk.sdkState.toString())
            val notificationManagerState = sfmcSdkState.getJsonData("NotificationManager")
            val messagePushManagerState = sfmcSdkState.getJsonData("PushMessageManager")
            Logger.log("SFMC", "SDK state Notification Manager = : " + notificationManagerState)
            Logger.log( "SFMC", "SDK state Push Message Manager = : " + messagePushManagerState)

        }

        /**
         * Replaces the contact key with the fixed value below, leaving the LastName attribute as
         * it was, and commits the edit.
         */
        private fun resetRegistration(sdk: PushModuleInterface) {
            // Get the registration manager.
            val manager = (sdk as MarketingCloudSdk).registrationManager

            // Capture the editor for modifications.
            val editor = manager.edit()

            // Dummy contact key used on logout
            editor.setContactKey("000000")

            val status = editor.commit()
            Logger.log("SFMC", "Logout Dummy Registration Status = $status")
            var registration = sdk.getSdkState().optJSONObject("RegistrationManager")
            registration = registration?.optJSONObject("current_registration")
            Logger.log("SFMC", "Logout Dummy Registration = $registration")


            (sdk as MarketingCloudSdk).sdkState.toString()
            // Logs the same sections as registerContact, but at debug level.
            val sfmcSdkState = JsonData(sdk.sdkState.toString())
            val notificationManagerState = sfmcSdkState.getJsonData("NotificationManager")
            val messagePushManagerState = sfmcSdkState.getJsonData("PushMessageManager")
            Logger.debug("SFMC", "Logout SDK state Notification Manager = : $notificationManagerState")
            Logger.debug("SFMC", "Logout SDK state Push Message Manager = : $messagePushManagerState")
        }

    }

    /**
     * Keeps the Application so a deferred start can configure the SDK once the config event fires.
     */
    class InitSfmcTask(private val application: Application) : EventTask {
        override fun onEvent() {
            Logger.log("SFMC", "SFMC config available now. Initializing SFMC SDK...")
            SalesforceInit.initSfmc(application)
        }

    }

    /**
     * Registered for "LogoutEvent" by setContactIdentity, so it runs only after a contact key was
     * requested.
     */
    class LogoutTask : EventTask {
        override fun onEvent() {
            SalesforceInit.requestPushSdk()
        }

    }
}
