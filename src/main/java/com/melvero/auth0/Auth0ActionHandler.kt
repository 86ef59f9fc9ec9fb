/*
 * Drives login and signup through the hosted Auth0 web page and turns the resulting credentials
 * into app state. executeCommand launches a background coroutine that logs out any earlier session
 * and then starts WebAuthProvider, whose callback lands in onSuccessAuth0 or onFailureAuth0.
 * onSuccessAuth0 saves the credentials and reads the ID token's memberId claim: no member id means
 * signup, which may take an email-verification path; otherwise control goes to handleAuth0Success.
 * handleAuth0Success writes profiling, user, token and user-id data through
 * CommonInit.dataManager, then either submits a signup and waits for the SUBMITSIGNUPFAILURE or
 * UserDataAvailable event, or runs post-login actions and navigates. The nested EventTask classes
 * handle those two events, each clearing the other so only one reacts.
 */
package com.melvero.auth0

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import com.auth0.android.jwt.JWT
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.melvero.common.CommonInit
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString
import com.melvero.common.extensions.toMap
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds no instance state; all behavior lives in the companion object, which implements
 * IActionHandler, and in the nested event tasks.
 */
class Auth0ActionHandler {

    companion object : IActionHandler {

        /**
         * Builds a new CredentialsManager on each call, backed by SharedPreferencesStorage named
         * "auth0Preferences", so callers share credentials only through that preferences file.
         * When Auth0Helper returns no account, the user is logged out and null is returned, so
         * callers must handle null.
         */
        fun getCredentialsManager(context: Context): CredentialsManager? {
            val account: Auth0? = Auth0Helper.getAuth0Account(context)
            if (account != null) {
                val auth0Storage = AuthenticationAPIClient(account)
                return CredentialsManager(auth0Storage, SharedPreferencesStorage(context, "auth0Preferences"))
            } else {
                CommonInit.util.logout()
                return null
            }
        }

        /**
         * Called from the web-login success callback. The flow is chosen from the memberId claim:
         * null or empty gives Signup, anything else gives Login. Only a signup whose token has
         * emailVerificationRequired set to true takes the early path; every other case continues
         * to handleAuth0Success with the same credentials.
         */
        fun onSuccessAuth0(context: Context, credentials: Credentials, resultData: MutableMap<String, Any>, setActionStatus: (String) -> Unit) {
            val credentialsManager = getCredentialsManager(context)
            // When no account is configured the manager is null and saving is skipped;
            // getCredentialsManager has already logged out in that case.
            credentialsManager?.saveCredentials(credentials)

            val jwt = JWT(credentials.idToken)
            val memberId = jwt.getClaim("https://pdisoftware.net/memberId").asString()
            var loginFlow = "Signup"
            if (memberId.isNullOrEmpty()) {
                loginFlow = "Signup"
            } else {
                loginFlow = "Login"
            }

            Log.v("AAAAA", "onSuccessAuth0 flow = $loginFlow")

            // Data is marked not ready before any flow runs. handleAuth0Success sets it back to
            // true only in its Signup and Login branches, so the email-verification path leaves it
            // false.
            Auth0Helper.setDataReady(false)

            if ("Signup" == loginFlow) {
                val mwsEmailVerificationRequired = jwt.getClaim("https://pdisoftware.net/emailVerificationRequired").asBoolean()
                val fpAccountId = jwt.getClaim("https://pdisoftware.net/fpAccountId").asString()
                val idmExternalId = jwt.subject

                Log.v("AAAAA", "emailVerificationRequired = $mwsEmailVerificationRequired")
                // Comparing with true treats a missing claim, which reads as null, like false, so
                // such a signup goes on to handleAuth0Success.
                if (mwsEmailVerificationRequired == true) {
                    // Whichever event comes first reports the email-not-verified failure and
                    // clears the other, so no navigation happens.
                    EventManager.addEventTask(
                        "SUBMITSIGNUPFAILURE",
                        object : EventTask { override fun onEvent() { EventManager.clearEvent("UserDataAvailable"); EmailNotVerifiedFlowTask(resultData, setActionStatus).onEvent() } }
                    )
                    EventManager.addEventTask(
                        "UserDataAvailable",
                        object : EventTask { override fun onEvent() { EventManager.clearEvent("SUBMITSIGNUPFAILURE"); EmailNotVerifiedFlowTask(resultData, setActionStatus).onEvent() } }
                    )
                    // toString turns a missing claim into the text "null" instead of failing. Both
                    // event tasks are registered before the submit, so whichever event the submit
                    // causes finds its handler.
                    signUpOnMWSEmailNotVerifiedFlow(fpAccountId.toString(), idmExternalId.toString())
                    // Returning here skips handleAuth0Success, so Auth0Helper stores no tokens and
                    // no navigation is set up; the outcome is reported only through the event
                    // tasks.
                    return
                }
            }

            Auth0ActionHandler.handleAuth0Success(context, credentials)
        }

        /**
         * Reads the fpAccountId, memberId, subject and emptyParameters claims, updates the
         * progressive profiling config, stores the account number, user id and tokens, then
         * branches by flow. With cpELoginFlow true it stops after storing data: neither the signup
         * submit nor the login navigation runs, but reInitPP is still set. Exceptions inside the
         * try block are printed and not rethrown, so callers never see them.
         */
        fun handleAuth0Success(context: Context, credentials: Credentials, cpELoginFlow: Boolean = false) {
            Log.v("AAAAA", "handleAuth0Success....")

            // A non-null deep link URI turns off both profiling pages and, in both flows, skips
            // the last-shown date and the score work.
            val incomingIntent: Uri? = CommonInit.util.getDeeplinkUri()

            val jwt = JWT(credentials.idToken)

            val fpAccountId = jwt.getClaim("https://pdisoftware.net/fpAccountId").asString()
            val memberId = jwt.getClaim("https://pdisoftware.net/memberId").asString()
            val idmExternalId = jwt.subject
            val emptyParametersList = jwt.getClaim("https://pdisoftware.net/emptyParameters").asObject(JsonObject::class.java)
            // Working copy of the stored profiling data; it is written back under the same key
            // each time it changes.
            val map: MutableMap<String, Any?> = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()
            var loginFlow = ""

            // configData is copied, so edits stay local until the Signup or Login branch puts the
            // copy back into map; with cpELoginFlow true the edited copy is never stored.
            var configDataMutable: MutableMap<String, Any?> = map.getMap("configData")?.toMutableMap() ?: mutableMapOf()

            if (memberId.isNullOrEmpty()) {
                loginFlow = "Signup"
            } else {
                loginFlow = "Login"
            }

            // Only a non-empty emptyParameters object changes the flags; when the claim is absent,
            // the stored flags are kept as they were.
            if (emptyParametersList != null && !emptyParametersList.isEmpty()) {
                // The object is expected to carry an emptyParamsList array, whose elements are
                // joined with commas below.
                val keys = emptyParametersList.getAsJsonArray("emptyParamsList")

                if (keys != null && !keys.isEmpty()) {
                    var emptyParametersSeparatedByComma = ""
                    for (key in keys) {
                        // Each element is appended as its JSON text, so string elements keep their
                        // quotes: the array ["phone","zip"] builds "phone","zip", with a trailing
                        // comma, and the trailing comma is trimmed next.
                        emptyParametersSeparatedByComma += "$key,"
                    }

                    // Remove last comma character
                    emptyParametersSeparatedByComma = emptyParametersSeparatedByComma.substring(
                        0,
                        emptyParametersSeparatedByComma.length - 1
                    )

                    val emptyParamsListMap = mutableMapOf<String, Any?>()
                    emptyParamsListMap["emptyParamsList"] = emptyParametersSeparatedByComma
                    // The joined list is stored at the top level of the profiling data, not inside
                    // configData.
                    map["emptyParamsList"] = emptyParametersSeparatedByComma

                    // Auth0Init decides from the joined list whether the static post-signup page
                    // appears; when it does, the shown-page counter restarts at 0.
                    val shouldShowStaticPP = Auth0Init.shouldShowStaticPP(emptyParametersSeparatedByComma)
                    configDataMutable["showPostSignUpProgressiveProfilingPage"] = shouldShowStaticPP
                    if (shouldShowStaticPP) {
                        configDataMutable["ppPageShownTotalCount"] = 0
                    }

                } else {
                    // An emptyParameters object whose list is missing or empty turns both pages
                    // off.
                    configDataMutable["showPostSignUpProgressiveProfilingPage"] = false
                    configDataMutable["showProgressiveProfilingPage"] = false
                }
            }


            // Progressive profiling pages are not shown when the app was opened through a deeplink
            if (incomingIntent != null) {
                configDataMutable["showPostSignUpProgressiveProfilingPage"] = false
                configDataMutable["showProgressiveProfilingPage"] = false
            }


            // This first write saves emptyParamsList before any tokens are stored; configData
            // changes are added only in the later writes.
            CommonInit.dataManager.put("Auth0ProgressiveProfilingData", map, "persist")

            var userMap: MutableMap<String, Any?>? = CommonInit.dataManager.get("UserData").toMutableMap()

            if (userMap == null) {
                userMap = hashMapOf()
            }

            // Store the account number in the secure user data
            userMap["accountNumber"] = fpAccountId
            // Stored with the "secure" mode, while the profiling and user-id data use "persist";
            // fpAccountId is null here when the claim is missing.
            CommonInit.dataManager.put("UserData", userMap, "secure")

            val idToken = credentials.idToken
            // An absent user id is stored as an empty string.
            val authId = credentials.user.getId() ?: ""

            // The progress bar shown when login started is hidden here on the success path;
            // onFailureAuth0 hides it on failure.
            CommonInit.util.hideProgressBar()

            try {
                val authUserId = hashMapOf<String, Any?>()
                authUserId["userId"] = authId

                CommonInit.dataManager.put("Auth0UserIdData", authUserId, "persist")

                // Tokens are saved before onboarding completion is signalled; the log after it
                // reports whether a MemberAccessTokenContainer entry exists at that point.
                Auth0Helper.saveTokens(credentials)

                Log.d("AAAA", "CommonInit.getUtil().onSuccessOfExternalOnboarding() called")
                CommonInit.util.onSuccessOfExternalOnboarding()
                Log.v("AAAA", "onSuccessAuth0 : token container stored = " + (CommonInit.dataManager.get("MemberAccessTokenContainer") != null))

                if (!cpELoginFlow) {
                    if ("Signup" == loginFlow) {
                        if (incomingIntent == null) {
                            // Records when profiling pages were last shown, using the evaluator's
                            // current-time expression; skipped for deep link launches.
                            configDataMutable["ppPageLastShownDate"] = CommonInit.evaluator.evaluate("|~ System.now ~|")
                        }

                        map["configData"] = configDataMutable

                        Log.v("AAAA", "SIGNUP PPEmptyParamList = $map")
                        CommonInit.dataManager.put("Auth0ProgressiveProfilingData", map, "persist")

                        val postParams = mutableMapOf<String, Any?>()
                        postParams["fpAccountId"] = fpAccountId.toString()
                        postParams["idmExternalId"] = idmExternalId.toString()


                        val actionMap = hashMapOf<String, Any?>()
                        actionMap["cmd"] = "SUBMITSIGNUP"
                        actionMap["postParams"] = postParams

                        // Set before the submit, unlike the email-verification path in
                        // onSuccessAuth0, which leaves it false.
                        Auth0Helper.setDataReady(true)

                        // The two tasks exclude each other: a failure logs out and drops the
                        // navigation task, while arriving user data navigates and drops the logout
                        // task.
                        EventManager.addEventTask(
                            "SUBMITSIGNUPFAILURE",
                            LogoutTask()
                        )
                        EventManager.addEventTask(
                            "UserDataAvailable",
                            NavigateToLoggedInPageTask()
                        )


                        // The submit runs only after both tasks are registered, so an event it
                        // raises at once still finds its handler.
                        CommonInit.util.executeAction(actionMap)
                    }

                    if (loginFlow == "Login") {
                        map["configData"] = configDataMutable

                        Log.v("AAAA", "Login PPEmptyParamList = $map")
                        CommonInit.dataManager.put("Auth0ProgressiveProfilingData", map, "persist")

                        // Login clears the page stack before rebuilding state;
                        // triggerPostLoginActions issues ClearPageStack again after
                        // GetMemberProfile.
                        clearPageStack()

                        if (incomingIntent == null) {

                            // reInitPP becomes true at the end of any earlier call of this method
                            // that finished its try block, so profiling is reinitialized on later
                            // logins from then on.
                            if (Auth0Helper.reInitPP) {
                                Auth0Init.initPPP()
                            }

                            Auth0Init.computeScore()
                        }


                        Auth0Helper.setDataReady(true)


                        // Sends the profile, page-stack, loyalty-card and preference actions, in
                        // that order, before navigation.
                        triggerPostLoginActions()

                        navigateToLoggedInPage()
                    }
                }

                Auth0Helper.reInitPP = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        /**
         * Turns an authentication error into the Auth0Data map, marks the action failed and,
         * unless the user cancelled, shows a popup. EmailNotVerifiedFlowTask also reaches it with
         * a synthetic error whose description is EMAIL_NOT_VERIFIED.
         */
        fun onFailureAuth0(error: AuthenticationException, resultData: MutableMap<String, Any>, setActionStatus: (String) -> Unit) {
            val errorMap = HashMap<String, Any>()

            Log.v("AAAAA", "error code = " + error.code)
            Log.v("AAAAA", "error description = " + error.description)

            // Only a definite cancel, isCanceled equal to true, is reported as UserCancelled;
            // anything else becomes Auth0Error.
            if (error.isCanceled == true) {
                errorMap["Auth0Error"] = "UserCancelled"
            } else {
                errorMap["Auth0Error"] = "Auth0Error"
            }

            val auth0EmailVerificationMessage : String?
            val auth0EmailVerificationTitle : String?
            val config = CommonInit.util.getCurrentConfigData()
            // The configured title and message replace the raw text only for email-not-verified
            // errors; the defaults apply when the config lacks them.
            auth0EmailVerificationMessage = config.getString("auth0EmailVerificationMessage", "Check your email, verify your email and login again.")
            auth0EmailVerificationTitle = config.getString("auth0EmailVerificationTitle", "Verify Email")

            // Matching is by substring of the description, so the synthetic error from
            // EmailNotVerifiedFlowTask and any server description containing that code take this
            // branch.
            if (error.description.contains("EMAIL_NOT_VERIFIED")) {
                errorMap["Auth0ErrorDescription"] = auth0EmailVerificationMessage!!
                errorMap["Auth0ErrorTitle"] = auth0EmailVerificationTitle!!

            } else {
                errorMap["Auth0ErrorDescription"] = error.description
                errorMap["Auth0ErrorTitle"] = "Error"
            }

            // Auth0Data is written before the status changes to failed.
            CommonInit.dataManager.put("Auth0Data", errorMap)

            CommonInit.util.hideProgressBar()

            resultData["status"] = "failed"
            setActionStatus("failed")

            // A cancel updates the status silently; every other error shows a popup with the title
            // and message chosen above.
            if (error.isCanceled != true) {
                val systemData = hashMapOf<String, Any>(
                    "title" to errorMap["Auth0ErrorTitle"]!!,
                    "message" to errorMap["Auth0ErrorDescription"]!!
                )
                CommonInit.util.handleSystemPopup(systemData)
            }
        }

        /**
         * Sends the same SUBMITSIGNUP command as the main signup path, adding suppressError
         * "true"; its outcome is seen only through the SUBMITSIGNUPFAILURE and UserDataAvailable
         * tasks registered by onSuccessAuth0.
         */
        private fun signUpOnMWSEmailNotVerifiedFlow(fpAccountId: String, idmExternalId: String) {
            val postParams = mutableMapOf<String, Any>()
            postParams["fpAccountId"] = fpAccountId
            postParams["idmExternalId"] = idmExternalId

            val actionMap = HashMap<String, Any?>()
            actionMap["cmd"] = "SUBMITSIGNUP"
            actionMap["postParams"] = postParams
            actionMap["suppressError"] = "true"

            CommonInit.util.executeAction(actionMap)
        }

        private fun triggerPostLoginActions() {
            // Each command is parsed from a JSON literal with toMap; the !! makes a parse that
            // returns null throw here.
            CommonInit.util.executeAction("{ \"cmd\": \"GetMemberProfile\"}".toMap()!!)
            CommonInit.util.executeAction("{ \"cmd\": \"ClearPageStack\"}".toMap()!!)
            CommonInit.util.executeAction("{ \"cmd\": \"GetLoyaltyCards\"}".toMap()!!)
            CommonInit.util.executeAction("{ \"cmd\": \"GetUserPreferences\"}".toMap()!!)
        }

        private fun navigateToLoggedInPage() {
            val navData : MutableMap<String, String> = hashMapOf<String, String>()
            navData["cmd"] = "GOTO"
            // When SettingsData has no loggedInDefaultPage, GOTO is sent without a target.
            CommonInit.dataManager.get("SettingsData").getString("loggedInDefaultPage")?.let { loggedInDefaultPage -> navData["target"] = loggedInDefaultPage }
            CommonInit.util.executeAction(navData)
        }

        private fun clearPageStack() {
            val clearPageStackData : MutableMap<String, String> = hashMapOf<String, String>()
            clearPageStackData["cmd"] = "CLEARPAGESTACK"
            CommonInit.util.executeAction(clearPageStackData)
        }

        /**
         * Reads cmd from the actionsData map in loadData; a missing cmd throws at the !!. Commands
         * match by case-insensitive prefix, so "submitLoginWithAuth0Google" also selects the login
         * branch. Any other cmd leaves resultData unchanged and returns it.
         */
        override fun executeCommand(loadData: Map<String, Any?>, resultData: MutableMap<String, Any>, setActionStatus: (String) -> Unit, activity: Activity): Map<String, Any?> {
            val actionData = loadData.getMap("actionsData") ?: mutableMapOf()
            val actionCmd = actionData.getString("cmd")!!

            when {
                actionCmd.startsWith("SUBMITLOGINWITHAUTH0", ignoreCase = true) -> {
                    // Runs on the IO dispatcher, so the blocking logout does not hold the caller's
                    // thread; the web login is then started from this coroutine with the activity.
                    CoroutineScope(Dispatchers.IO).launch {
                        CommonInit.util.onExternalOnboarding()

                        // Log out of any existing session synchronously before starting the new login
                        val logoutResult = runBlocking { Auth0Helper.logoutExternalAuthSync(activity) }
                        Log.v("AAAA", "logoutResult = $logoutResult")

                        val account = Auth0Helper.getAuth0Account(activity)

                        if (account != null) {
                            CommonInit.util.showProgressBar()
                            // The callback hands the result to onFailureAuth0 or onSuccessAuth0,
                            // which set the final status.
                            WebAuthProvider.login(account)
                                .withScheme(CommonInit.util.getString("auth0_scheme"))
                                .withScope(CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Scope ~|"))
                                .withAudience(CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Audience ~|"))
                                .withConnection(CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Connection ~|"))
                                .start(activity, object : Callback<Credentials, AuthenticationException> {
                                    override fun onFailure(error: AuthenticationException) {
                                        onFailureAuth0(error, resultData, setActionStatus)
                                    }

                                    override fun onSuccess(result: Credentials) {
                                        onSuccessAuth0(activity, result, resultData, setActionStatus)
                                    }
                                })
                        } else {
                            resultData["status"] = "failed"
                            setActionStatus("failed")
                            // Without an account the status becomes failed and the user is logged
                            // out, replacing the success already reported.
                            CommonInit.util.logout()
                        }
                    }
                    // Success is reported as soon as the coroutine is launched, before login
                    // finishes. A later failure (no configured account, or onFailureAuth0) sets
                    // the status to failed.
                    resultData["status"] = "success"
                    setActionStatus("success")
                }

                // Works like login, except the screen_hint parameter asks the hosted page for its
                // signup screen, and success is set again inside the coroutine once the login page
                // has been started.
                actionCmd.startsWith("SUBMITSIGNUPWITHAUTH0", ignoreCase = true) -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        CommonInit.util.onExternalOnboarding()

                        // Log out of any existing session synchronously before starting the new signup
                        val logoutResult = runBlocking { Auth0Helper.logoutExternalAuthSync(activity) }
                        Log.v("AAAA", "logoutResult = $logoutResult")

                        val account = Auth0Helper.getAuth0Account(activity)

                        if (account != null) {
                            CommonInit.util.showProgressBar()
                            WebAuthProvider.login(account)
                                .withParameters(mapOf("screen_hint" to "signup"))
                                .withScheme(CommonInit.util.getString("auth0_scheme"))
                                .withScope(CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Scope ~|"))
                                .withAudience(CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Audience ~|"))
                                .withConnection(CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Connection ~|"))
                                .start(activity, object : Callback<Credentials, AuthenticationException> {
                                    override fun onFailure(error: AuthenticationException) {
                                        onFailureAuth0(error, resultData, setActionStatus)
                                    }

                                    override fun onSuccess(result: Credentials) {
                                        onSuccessAuth0(activity, result, resultData, setActionStatus)
                                    }
                                })
                            resultData["status"] = "success"
                            setActionStatus("success")
                        } else {
                            resultData["status"] = "failed"
                            setActionStatus("failed")
                            CommonInit.util.logout()
                        }
                    }
                    resultData["status"] = "success"
                    setActionStatus("success")
                }
            }

            // Returns the same mutable map the caller passed in, so the caller sees status changes
            // made later by the coroutine or callbacks.
            return resultData
        }

        override fun executeApiAction(loadData: Map<String, Any?>, resultData: MutableMap<String, Any>, setActionStatus: (String) -> Unit, activity: Activity): Map<String, Any?> {
            // API actions return a new empty map and leave resultData and the status untouched.
            return HashMap<String, Any>()
        }
    }

    /**
     * Registered for UserDataAvailable after a signup submit; it drops the paired failure task,
     * then navigates to the logged-in page.
     */
    class NavigateToLoggedInPageTask: EventTask {
        override fun onEvent() {
            EventManager.clearEvent("SUBMITSIGNUPFAILURE")
            navigateToLoggedInPage()
        }
    }

    /**
     * Registered for SUBMITSIGNUPFAILURE; it drops the paired navigation task, then logs out.
     */
    class LogoutTask: EventTask {
        override fun onEvent() {
            EventManager.clearEvent("UserDataAvailable")
            CommonInit.util.logout()
        }
    }

    /**
     * Used for both events on the email-verification path, so either outcome ends in the same
     * not-verified failure report, written to the original action's resultData and status
     * callback.
     */
    class EmailNotVerifiedFlowTask (var resultData: MutableMap<String, Any>, var setActionStatus: (String) -> Unit): EventTask {
        override fun onEvent() {
            // The synthetic error has an empty code and EMAIL_NOT_VERIFIED as its description, so
            // onFailureAuth0 picks the configured verification title and message and, since it is
            // not a cancel, shows the popup.
            val error = AuthenticationException("", "EMAIL_NOT_VERIFIED")
            onFailureAuth0(error, resultData, setActionStatus)
        }
    }
}
