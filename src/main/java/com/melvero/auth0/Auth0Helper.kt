/*
 * Wraps Auth0 sign-in state for the app: it builds the Auth0 account from string resources,
 * fetches and refreshes credentials through the credentials manager from Auth0ActionHandler, and
 * logs the user out of the web session. Credentials and progressive-profiling data are mirrored
 * into CommonInit.dataManager under fixed keys. Other parts of the app read those keys.
 * Callback-based Auth0 calls are bridged into coroutines or blocking calls with suspendCoroutine
 * and runBlocking. Failed credential reads are reported to Firebase, and logout clears the stored
 * user id and profiling data.
 */
package com.melvero.auth0

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.auth0.android.jwt.JWT
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.Callback
import com.auth0.android.management.UsersAPIClient
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile
import com.melvero.common.CommonInit
import com.melvero.common.exception.InvalidActionException
import com.melvero.common.extensions.MapExtension
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

class Auth0Helper {
    companion object {
        /**
         * Set to true each time clearAuth0Data runs; nothing in this class sets it back to false.
         */
        var reInitPP = false

        /**
         * Evaluated again on every read, so a change in the app config takes effect on the next
         * credentials request.
         */
        val authScope: String
            get() = CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Scope ~|")

        /**
         * String.toBoolean gives true only for "true" in any letter case; an empty or missing
         * value gives false.
         */
        val isExternalAuthEnabled: Boolean
            get() {
                val enabled = CommonInit.evaluator.evaluate("|~ CurrentAppConfig.auth0Enabled ~|")
                return enabled.toBoolean()
            }

        /**
         * Reads client id and domain from app string resources; if either is null or blank, e.g.
         * domain "", it logs both values and returns null, which callers treat as "no Auth0
         * configured".
         */
        fun getAuth0Account(context: Context): Auth0? {
            val clientId = CommonInit.util.getString("auth0_clientId")
            val domain = CommonInit.util.getString("auth0_domain")
            if (clientId.isNullOrBlank() || domain.isNullOrBlank()) {
                Log.e("Auth0Helper", "missing auth0 clientID or domain: $clientId, $domain")
                return null
            }
            return Auth0(clientId, domain)
        }

        /**
         * Stores the ID token, not the access token, under memberAccessToken, and adds the refresh
         * token only when present.
         */
        fun saveTokens(credentials: Credentials) {
            val jwt = JWT(credentials.idToken)
            val tokenMap: HashMap<String, String> = hashMapOf(
                    "memberAccessToken" to credentials.idToken
            )
            credentials.refreshToken?.let { tokenMap.put("memberRefreshToken", it) }
            // The expiry is kept as epoch milliseconds in text, e.g. exp 1000 seconds gives
            // "1000000"; when the token has no exp claim the safe call yields null and the stored
            // text is "null".
            tokenMap.put("memberAccessTokenExpiration", jwt.expiresAt?.time.toString())
            CommonInit.dataManager.put("MemberAccessTokenContainer", tokenMap, "secure")
        }

        /**
         * Suspends until the credentials manager calls back, returning the access token on success
         * and null on any failure or when no manager is available.
         */
        suspend fun getAccessToken(context: Context): String? {
            return suspendCoroutine { cont ->
                val credentialsManager = Auth0ActionHandler.getCredentialsManager(context)
                // Resumes with null at once; the safe call on the next line then skips the
                // request, so the continuation is resumed only once.
                if (credentialsManager == null) cont.resume(null)
                // A minimum TTL of 5 seconds makes the manager renew the credentials when they
                // expire within that window.
                credentialsManager?.getCredentials(authScope, 5, HashMap(), object : Callback<Credentials, CredentialsManagerException> {
                    override fun onSuccess(credentials: Credentials) {
                        // The credentials are saved back to the manager and mirrored into
                        // dataManager, so both stores hold the same tokens.
                        credentialsManager.saveCredentials(credentials)
                        saveTokens(credentials)
                        Log.v("AAAAA", "getAccessToken() success")
                        cont.resume(credentials.accessToken)
                    }

                    override fun onFailure(error: CredentialsManagerException) {
                        Log.v("AAAA", "getAccessToken() failure : $error")
                        recordGetCredentialsError(credentialsManager, error)
                        var authenticationHashMap = HashMap<String,String>()
                        // Every failure type is recorded as UserCancelled under Auth0Data,
                        // whatever the cause.
                        authenticationHashMap.put("Auth0Error","UserCancelled")
                        CommonInit.dataManager.put("Auth0Data",authenticationHashMap)
                        cont.resume(null)
                    }
                })
            }
        }


        /**
         * Fire-and-forget logout: local data is cleared only after the web logout succeeds, or at
         * once when no Auth0 account can be built.
         */
        fun logoutExternalAuth(context: Context) {
            Log.v("AAAAA", "logoutExternalAuth")
            getAuth0Account(context)?.let {
                WebAuthProvider.logout(it).withFederated().withScheme(CommonInit.util.getString("auth0_scheme") ).start(context, object : Callback<Void?, AuthenticationException> {
                    override fun onSuccess(payload: Void?) {
                        Log.v("AAAAA", "logoutExternalAuth -onSuccess")
                        // Log out is successful
                        val credentialsManager = Auth0ActionHandler.getCredentialsManager(context)
                            credentialsManager?.clearCredentials()

                        val logoutParams = HashMap<String, String>()
                        logoutParams.put("client_id", CommonInit.util.getString("auth0_clientId"))
                        // After the browser logout, a plain-text request is also sent to the
                        // tenant's /v2/logout endpoint with the client id.
                        val logoutUrl = "https://${CommonInit.util.getString("auth0_domain")}/v2/logout"
                        CommonInit.util.triggerHttpRequest(logoutUrl, logoutParams, null, null, "plainText")
                        clearAuth0Data()

                    }
                    // On failure, credentials and stored Auth0 data are left in place.
                    override fun onFailure(error: AuthenticationException) {
                        Log.v("AAAAA", "logoutExternalAuth -onFailure")
                        // Log out is unsuccessful
                    }
                })
            } ?: run {
                clearAuth0Data()
            }
        }

        /**
         * Suspends without blocking the calling thread until a logout callback resumes.
         */
        suspend fun logoutExternalAuthSync(context: Context): Boolean =
            suspendCoroutine<Boolean> { cont ->
                Log.v("AAAAA", "logoutExternalAuth")
                // Same steps as logoutExternalAuth, but the caller receives true only after the
                // web logout succeeds and credentials are cleared.
                getAuth0Account(context)?.let {
                    WebAuthProvider.logout(it).withFederated().withScheme(CommonInit.util.getString("auth0_scheme") ).start(context, object : Callback<Void?, AuthenticationException> {
                        override fun onSuccess(payload: Void?) {
                            Log.v("AAAAA", "logoutExternalAuth -onSuccess")
                            // Log out is successful
                            val credentialsManager = Auth0ActionHandler.getCredentialsManager(context)
                            credentialsManager?.clearCredentials()

                            val logoutParams = HashMap<String, String>()
                            logoutParams.put("client_id", CommonInit.util.getString("auth0_clientId"))
                            val logoutUrl = "https://${CommonInit.util.getString("auth0_domain")}/v2/logout"
                            CommonInit.util.triggerHttpRequest(logoutUrl, logoutParams, null, null, "plainText")
                            clearAuth0Data()
                            // resume is called after clearAuth0Data, so the caller sees the data
                            // already removed.
                            cont.resume(true)

                        }
                        // The logout failure reports false and clears nothing.
                        override fun onFailure(error: AuthenticationException) {
                            cont.resume(false)
                            Log.v("AAAAA", "logoutExternalAuth -onFailure")
                        }
                    })
                } ?: run {
                    // resume only schedules the caller, so clearAuth0Data still runs in this block
                    // before suspendCoroutine returns false.
                    cont.resume(false)
                    clearAuth0Data()
                }
            }


        /**
         * Blocks the calling thread with runBlocking until the callback fires; passing true as
         * forceRefresh asks the manager for new tokens even when the current ones are still valid.
         */
        fun refreshExternalAuthToken(context: Context): Boolean {
            return runBlocking {
                suspendCoroutine<Boolean> { cont ->
                    val credentialsManager = Auth0ActionHandler.getCredentialsManager(context)
                    if (credentialsManager == null) cont.resume(false)
                    credentialsManager?.getCredentials(authScope, 5, LinkedHashMap(), true, object : Callback<Credentials, CredentialsManagerException> {
                        override fun onSuccess(credentials: Credentials) {
                            // Credentials will always be refreshed.
                            credentialsManager.saveCredentials(credentials)
                            Log.v("AAAA", "refreshExternalAuthToken onSuccess.")
                            // The refreshed credentials go through the same success handler as a
                            // sign-in, with the flag set to true.
                            Auth0ActionHandler.handleAuth0Success(context, credentials, true)
                            cont.resume(true)
                        }

                        override fun onFailure(error: CredentialsManagerException) {
                            Log.v("AAAA", "refreshExternalAuthToken onFailure : $error")
                            recordGetCredentialsError(credentialsManager, error)
                            var authenticationHashMap = HashMap<String,String>()
                            authenticationHashMap.put("Auth0Error","UserCancelled")
                            CommonInit.dataManager.put("Auth0Data",authenticationHashMap)
                            // A failed refresh records UserCancelled and logs the app user out
                            // before returning false.
                            CommonInit.util.logout()
                            cont.resume(false)
                        }
                    })
                }
            }

        }

        /**
         * Needs a user id already stored under Auth0UserIdData; with none stored, it returns null
         * without a network call.
         */
        fun getUserProfile(context: Context, accessToken: String): UserProfile? {
            val userId = MapExtension.getString(CommonInit.dataManager.get("Auth0UserIdData"),"userId")
            if (userId.isNullOrBlank() ) return null

            val auth0Account = getAuth0Account(context)
            // A missing Auth0 configuration here logs the user out rather than only returning
            // null.
            if (auth0Account == null) {
                CommonInit.util.logout()
                return null
            }
            val client = UsersAPIClient(auth0Account, accessToken)
            Log.v("AAAAA","getUserProfile()")
            // execute runs the profile request synchronously on the calling thread, so this must
            // not run on the main thread; any exception is logged and turned into null.
            val deferred = client.getProfile(userId)
            return runBlocking {
                try {
                    deferred.execute()
                } catch (e: Exception) {
                    Log.v("AAAAA", "getUserProfile() exception:" + e)
                    null
                }
            }
        }

        /**
         * Removes both the persistent and in-memory copies of the user id and profiling data, then
         * flags reInitPP.
         */
        private fun clearAuth0Data(){
            Log.v("AAAAA", "clearAuth0Data")
            CommonInit.dataManager.removePersistentData("Auth0UserIdData")
            CommonInit.dataManager.removePersistentData("Auth0ProgressiveProfilingData")
            CommonInit.dataManager.remove("Auth0UserIdData")
            CommonInit.dataManager.remove("Auth0ProgressiveProfilingData")
            reInitPP = true
        }

        /**
         * Sends diagnostics to Firebase before the exception itself: whether the manager still has
         * valid credentials, the stored Auth0 preference entries and the account number from
         * UserData.
         */
        private fun recordGetCredentialsError(credentialsManager: CredentialsManager, error: CredentialsManagerException) {
            val sharedPreferences: SharedPreferences? = CommonInit.util.applicationContext?.getSharedPreferences("auth0Preferences", Context.MODE_PRIVATE)
            CommonInit.util.logFirebase("auth0 has valid credentials: " + credentialsManager.hasValidCredentials())
            // Token values are only reported as present or empty
            CommonInit.util.logFirebase("KEY_ACCESS_TOKEN: " + sharedPreferences?.getString("com.auth0.access_token", "")?.let { if (it.isEmpty()) it else "<redacted>" })
            CommonInit.util.logFirebase("KEY_REFRESH_TOKEN: " + sharedPreferences?.getString("com.auth0.refresh_token", "")?.let { if (it.isEmpty()) it else "<redacted>" })
            CommonInit.util.logFirebase("KEY_ID_TOKEN: " + sharedPreferences?.getString("com.auth0.id_token", "")?.let { if (it.isEmpty()) it else "<redacted>" })
            // Token type and scope are logged as stored, without the empty-or-redacted mapping
            // used for the tokens.
            CommonInit.util.logFirebase("KEY_TOKEN_TYPE: " + sharedPreferences?.getString("com.auth0.token_type", ""))
            CommonInit.util.logFirebase("KEY_SCOPE: " + sharedPreferences?.getString("com.auth0.scope", ""))
            CommonInit.util.logFirebase("idAccount: " + CommonInit.dataManager.get("UserData").get("accountNumber"))
            CommonInit.util.reportFirebaseException(InvalidActionException(error))
        }

        /**
         * Turns off both progressive-profiling page flags, creating configData if it is absent and
         * keeping its other keys, then persists the whole map.
         */
        fun setPPPtoFalse(){
            val progressiveProfilingData = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()
            val configData = MapExtension.getMap(progressiveProfilingData,"configData")?.toMutableMap() ?: mutableMapOf()
            configData.put("showProgressiveProfilingPage",false)
            configData.put("showPostSignUpProgressiveProfilingPage",false)
            progressiveProfilingData.put("configData",configData)
            CommonInit.dataManager.put("Auth0ProgressiveProfilingData", progressiveProfilingData, "persist")
        }

        // Stores the ready flag and hides the progressive profiling page when no missing or shown param remains
        fun setDataReady(ready: Boolean){
            val progressiveProfilingData = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()

            val configData = MapExtension.getMap(progressiveProfilingData,"configData")?.toMutableMap() ?: mutableMapOf()
            configData.put("dataReady",ready)

            // Hiding is only considered when data is ready and the page is currently set to show;
            // otherwise only dataReady changes.
            if (ready && MapExtension.getBoolean(configData,"showProgressiveProfilingPage",false)) {
                // A missing entry gives an empty list, but a present string never does: "" splits
                // to [""] and "a,b" to ["a","b"], so those cases go on to the score check.
                val emptyParamList =
                        MapExtension.getString(progressiveProfilingData, "emptyParamsList")?.split(",")
                                ?: listOf<String>()

                if (emptyParamList.isEmpty()) {
                    configData.put("showProgressiveProfilingPage", false)
                    Log.v("AAAAA", "setDataReady - showProgressiveProfilingPage replaced to false because no missing param was found")

                } else {
                    val scoreData = MapExtension.getMap(progressiveProfilingData, "scoreData")

                    var show = false
                    // The page stays enabled if any scoreData entry has show set to true; e.g.
                    // {x:{show:false}, y:{show:true}} keeps it, while all false or a missing
                    // scoreData hides it.
                    scoreData?.forEach {
                        if (MapExtension.getBoolean(MapExtension.getMap(scoreData, it.key), "show")) {
                            show = true
                        }
                    }
                    if (!show) {
                        configData.put("showProgressiveProfilingPage", false)
                        Log.v("AAAAA", "setDataReady - showProgressiveProfilingPage replaced to false because no param to show was found")
                    }
                }
            }

            // configData is written back even when no flag changed, so dataReady is always
            // persisted.
            progressiveProfilingData.put("configData", configData)
            CommonInit.dataManager.put("Auth0ProgressiveProfilingData", progressiveProfilingData, "persist")
            Log.v("AAAAA", "setDataReady $ready")
        }

    }
}
