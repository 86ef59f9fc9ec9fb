/*
 * Plugs an Auth0-backed external login into the app's module system and keeps
 * progressive-profiling state in the shared data manager under "Auth0ProgressiveProfilingData".
 * init either sets the data-ready flag from Auth0Helper right away or registers an event task that
 * does so once the Auth0 config arrives. onRenderFirstScreen blocks on a coroutine that loads the
 * access token and user profile, lists the missing profile fields with processMetadata, picks the
 * post-signup page with shouldShowStaticPP, persists the result and then may run computeScore.
 * initPPP separately decides from stored dates and launch counts whether the regular profiling
 * page is due. Each step reads the persisted map, copies it into mutable maps, changes keys such
 * as configData, emptyParamsList, paramsShownData or scoreData, and writes it back with "persist".
 */
package com.melvero.auth0

import android.content.Context
import android.net.Uri
import android.util.Log

import com.melvero.common.CommonInit
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import com.melvero.common.extensions.MapExtension.getBoolean
import com.melvero.common.extensions.MapExtension.getInt
import com.melvero.common.extensions.MapExtension.getMap
import com.melvero.common.extensions.MapExtension.getString
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IExternalAuthModule
import com.melvero.common.module.IInitModule
import com.melvero.common.module.Module

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import com.auth0.android.authentication.AuthenticationException

class Auth0Init : Module(), IInitModule, IActionHandlerModule, IExternalAuthModule {
    override fun getActionHandler(): IActionHandler = Auth0ActionHandler

    override fun hasActionHandler(): Boolean = true

    private val TAG = "Auth0Init"

    override fun hasInit(): Boolean = true

    override fun isPermission(): Boolean = false

    override fun isExternalAuthEnabled(): Boolean {
        return Auth0Helper.isExternalAuthEnabled
    }

    override fun logoutExternalAuth(context: Context) {
        Auth0Helper.logoutExternalAuth(context)
    }

    /**
     * Logout and onboarding remove the same two keys, so later reads of either key start from
     * whatever the data manager returns for a missing entry.
     */
    override fun clearDataOnLogout() {
        CommonInit.dataManager.remove("Auth0ProgressiveProfilingData")
        CommonInit.dataManager.remove("Auth0UserIdData")
    }

    override fun clearDataOnOnboarding() {
        CommonInit.dataManager.remove("Auth0ProgressiveProfilingData")
        CommonInit.dataManager.remove("Auth0UserIdData")
    }

    /**
     * The context stored here is what onRenderFirstScreen and refreshExternalAuthToken use later;
     * because the field is lateinit, calling them before init throws
     * UninitializedPropertyAccessException.
     */
    override suspend fun init(context: Context) {
        this.context = context
        val brazeScope = Auth0Helper.authScope
        val brazeEnabled = Auth0Helper.isExternalAuthEnabled
        Log.v(TAG, "Auth0 init: Auth0 scope: $brazeScope, auth0Enabled = $brazeEnabled, setting dataReady to ${!brazeEnabled} ")
        // A non-empty authScope is treated as config already loaded: data is marked ready at once
        // only when external auth is off, because with it on, onRenderFirstScreen sets the flag
        // after loading the profile.
        if (Auth0Helper.authScope.isNotEmpty()) {
            Auth0Helper.setDataReady(!brazeEnabled)
        } else {
            // With no scope yet, the same dataReady decision is deferred to
            // Auth0ConfigAvailableTask, run when this event fires.
            EventManager.addEventTask("AppConfigurationAuth0ConfigAvailable", Auth0ConfigAvailableTask(context), false)
        }
    }

    /**
     * Only a null uri makes initPPP evaluate the page rules; a non-null uri just resets the
     * data-ready flag to false.
     */
    override fun initAuth0PPP(uri: Uri?) {
        initPPP(uri)
    }

    override fun refreshExternalAuthToken(): Boolean  {
        return Auth0Helper.refreshExternalAuthToken(context)
    }

    override fun writeModuleVersion() {
        writeModuleVersion("CCMDAuth0", "2.1.0")
    }

    /**
     * Repeats init's first branch after the config-available event, reading the Auth0Helper flags
     * at event time rather than at registration.
     */
    class Auth0ConfigAvailableTask(private val context: Context) : EventTask {
        private val TAG = "Auth0ConfigAvlTask"
        override fun onEvent() {
            Log.d(TAG, "Auth0ConfigAvlTask config available")

            val brazeEnabled = Auth0Helper.isExternalAuthEnabled
            val brazeScope = Auth0Helper.authScope

            Log.v(TAG, "Auth0ConfigAvlTask: Auth0  scope: $brazeScope, enabled: $brazeEnabled, setting dataReady to ${!brazeEnabled}")
            Auth0Helper.setDataReady(!brazeEnabled)
        }
    }

    lateinit var context: Context

    /**
     * Clears the data-ready flag, runs the profile work on Dispatchers.Default and blocks the
     * caller with runBlocking until it finishes, so the returned isRedirect already reflects that
     * work. It returns false only when external auth is on, there is no deep link or forceUpdate,
     * and no access token exists; that path logs out and leaves data-ready false, while every
     * other path sets it true.
     */
    override fun onRenderFirstScreen(deepLinkUri: Uri?, forceUpdate: Boolean): Boolean {
        Auth0Helper.setDataReady(false)
        var isRedirect = true
        val goAuth0Waiter = CoroutineScope(Dispatchers.Default).async {

            if (Auth0Helper.isExternalAuthEnabled) {
                // a deep link skips progressive profiling
                if (deepLinkUri != null && deepLinkUri.toString().isNotBlank()) {
                    // Any non-blank deep link skips the profile fetch and the page flags are left
                    // as stored apart from what setPPPtoFalse changes.
                    Auth0Helper.setPPPtoFalse()
                    Auth0Helper.setDataReady(true)
                    return@async
                }
                if (!forceUpdate) {
                    // runBlocking here holds this Default-dispatcher worker until the token lookup
                    // completes.
                    val accessToken = runBlocking { Auth0Helper.getAccessToken(context) }
                    if(accessToken != null) {
                        val userProfileData = Auth0Helper.getUserProfile(context, accessToken)
                        // UserProfileData null check
                        if (userProfileData == null) {
                            Auth0Helper.setPPPtoFalse()
                            Auth0Helper.setDataReady(true)
                            return@async
                        }
                        // reInitPP is set only on this path, after a profile was actually loaded.
                        Auth0Helper.reInitPP = true

                        //add firstname and lastname in GetUserProfile.metadata
                        val modifiedMetadata = userProfileData.userMetadata.toMutableMap()
                        val firstName = userProfileData.givenName ?: ""
                        val lastName = userProfileData.familyName ?: ""
                        modifiedMetadata["firstName"] = firstName
                        modifiedMetadata["lastName"] = lastName
                        val processMetadataData = modifiedMetadata.toMutableMap()
                        Log.v("AAAAA", "Auth0 GetProfile processMetadata start")
                        val emptyParamsList = processMetadata(processMetadataData)
                        Log.v("AAAAA", "Auth0 GetProfile missingParamsString = $emptyParamsList")
                        LinkedHashMap<String, Any>().put("emptyParamsList", emptyParamsList)
                        //save the value in dataManger
                        val Auth0ProgressiveProfilingData = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()
                        Auth0ProgressiveProfilingData["emptyParamsList"] = emptyParamsList

                        // When no configData is stored a new empty map is used, so the flags below
                        // are still written.
                        var getUserProfileConfigData = Auth0ProgressiveProfilingData.getMap("configData")?.toMutableMap() ?: LinkedHashMap()
                        // True when any required field named by the app config appears in the
                        // missing list.
                        val showPostSignUpPP = shouldShowStaticPP(emptyParamsList)
                        getUserProfileConfigData.put("showPostSignUpProgressiveProfilingPage", showPostSignUpPP)
                        // A blank missing list means a complete profile, so both page flags are
                        // forced off.
                        if (emptyParamsList.isBlank()) {
                            getUserProfileConfigData["showPostSignUpProgressiveProfilingPage"] = false
                            getUserProfileConfigData["showProgressiveProfilingPage"] = false
                        }
                        // Showing the post-signup page restarts the page count that computeScore
                        // uses for its frequency cycle.
                        if (showPostSignUpPP) {
                            getUserProfileConfigData["ppPageShownTotalCount"] = 0
                        }
                        Auth0ProgressiveProfilingData["configData"] = getUserProfileConfigData
                        Log.v("AAAA", "Auth0 GetProfile = $Auth0ProgressiveProfilingData")

                        // Persisting before computeScore is needed because computeScore reads
                        // emptyParamsList and configData back from the data manager instead of
                        // taking them as arguments.
                        CommonInit.dataManager.put("Auth0ProgressiveProfilingData", Auth0ProgressiveProfilingData, "persist")

                        Log.v("AAAAA", "Auth0 GetProfile computeScore start")
                        // When the post-signup page is to be shown, no per-field scoring runs and
                        // the previous scoreData stays stored.
                        if (!showPostSignUpPP) { computeScore() }
                        Log.v("AAAA", "Auth0 GetProfile ComputeScore = ${CommonInit.dataManager.get("Auth0ProgressiveProfilingData")}")
                        Auth0Helper.setDataReady(true)
                    }else{
                        // With no access token, the user is logged out and the caller is told not
                        // to redirect.
                        CommonInit.util.logout()
                        isRedirect = false
                    }
                } else {
                    Auth0Helper.setPPPtoFalse()
                    Auth0Helper.setDataReady(true)
                }
            } else {
                // With external auth off, both page flags are forced off and persisted so no
                // profiling page is shown, while other stored keys are kept.
                val Auth0ProgressiveProfilingData = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()
                val configData = Auth0ProgressiveProfilingData.getMap("configData")?.toMutableMap() ?: LinkedHashMap()
                configData["showPostSignUpProgressiveProfilingPage"] = false
                configData["showProgressiveProfilingPage"] = false
                Auth0ProgressiveProfilingData["configData"] = configData
                Log.v("AAAA", "PP data = $Auth0ProgressiveProfilingData")
                CommonInit.dataManager.put("Auth0ProgressiveProfilingData", Auth0ProgressiveProfilingData, "persist")
                Log.v("AAAA", "Auth0 not enabled, setting dataReady to 'true'")
                Auth0Helper.setDataReady(true)
            }
        }
        // Blocks the calling thread until the coroutine ends; isRedirect is read only after this.
        runBlocking { goAuth0Waiter.await() }
        return isRedirect
    }

    private fun onFailureAuth0(failure: AuthenticationException) {
    }

    /**
     * score and weight drive the sort in computeScore; when every missing field fits, score is the
     * field's position and weight is 0.
     */
    data class Param(val name: String, val score: Int, val weight: Int, val mandatory: Boolean)

    companion object {
        /** What a missing primary address reports. */
        private const val PRIMARY_ADDRESS_FIELDS = "primaryStreet1,primaryStreet2,primaryCity,primaryStateCode,primaryZipCode,"

        /**
         * Decides whether the regular profiling page is due on this launch and stores the decision
         * in configData. It clears data-ready first and never sets it back itself. Negative
         * thresholds switch a rule off, and a missing threshold counts as 0. Any exception, such
         * as a stored date that does not match the format, is logged, and the stored data stays
         * unchanged because the write is the last step in the try.
         */
        fun initPPP(uri: Uri? = null) {
            Auth0Helper.setDataReady(false)
            if (uri == null) {
                try {
                    val configData = CommonInit.util.getCurrentConfigData()

                    val showAfterDaysOnUpdate = configData.getInt("showAfterDaysOnUpdate", 0)
                    val showAfterAppLaunchesOnUpdate = configData.getInt("showAfterAppLaunchesOnUpdate", 0)
                    val showAfterDaysOnSkip = configData.getInt("showAfterDaysOnSkip", 0)
                    val showAfterAppLaunchesOnSkip = configData.getInt("showAfterAppLaunchesOnSkip", 0)

                    val Auth0ProgressiveProfilingData = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()
                    var getConfigData = Auth0ProgressiveProfilingData.getMap("configData")?.toMutableMap() ?: LinkedHashMap()
                    // The stored dates are strings in the pattern given to SimpleDateFormat below;
                    // blank means the event never happened.
                    var ppPageLastShownDate = getConfigData.getString("ppPageLastShownDate", "") ?: ""
                    var ppPageShownTotalCount = getConfigData.getInt("ppPageShownTotalCount", 0)
                    var appLaunchesSinceLastShown = getConfigData.getInt("ppPageLaunchesSinceLastShown", 0)
                    var pppSkipClickedDate = getConfigData.getString("ppPageSkipClickedDate", "") ?: ""
                    var pppUpdateClickedDate = getConfigData.getString("ppPageUpdateClickedDate", "") ?: ""
                    var showPPP = false

                    // SimpleDateFormat uses the device's default locale and time zone, and parse
                    // throws ParseException on text that does not match the pattern.
                    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = Date()

                    // A page never shown starts as due, but a stored skip or update date below
                    // overrides this.
                    if (ppPageLastShownDate.isBlank()) {
                        showPPP = true
                    }
                    if (pppSkipClickedDate.isNotBlank()) {
                        val pppSkipClickedDateParsed = dateFormat.parse(pppSkipClickedDate)
                        // TimeUnit.convert truncates, so 47 hours between the click and now counts
                        // as 1 day.
                        val diffInMillis = date.time - (pppSkipClickedDateParsed?.time ?: 0L)
                        val days = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS)
                        Log.v("AAAA", "pppSkipClickedDate.isNotBlank() days = $days")
                        Log.v("AAAA", "pppSkipClickedDate.isNotBlank() showAfterDaysOnSkip = $showAfterDaysOnSkip")
                        Log.v("AAAA", "pppSkipClickedDate.isNotBlank() showAfterAppLaunchesOnSkip = $showAfterAppLaunchesOnSkip")
                        Log.v("AAAA", "pppSkipClickedDate.isNotBlank() appLaunchesSinceLastShown = $appLaunchesSinceLastShown")
                        // With both thresholds at or above 0, either rule is enough: days 3 ≥ 7
                        // fails, but 5 launches ≥ 5 shows the page. If only one threshold is
                        // negative, just the other rule decides. If both are negative, the page is
                        // shown.
                        showPPP = if (showAfterDaysOnSkip < 0 || showAfterAppLaunchesOnSkip < 0) {
                                if (showAfterDaysOnSkip >= 0) days>=showAfterDaysOnSkip else (showAfterAppLaunchesOnSkip < 0 || showAfterAppLaunchesOnSkip<=appLaunchesSinceLastShown)
                            }else{
                                days>=showAfterDaysOnSkip || showAfterAppLaunchesOnSkip<=appLaunchesSinceLastShown
                            }
                        Log.v("AAAA", "initPPP pppSkipClickedDate.isNotBlank() showPPP = $showPPP")
                    }
                    // The update rule runs after the skip rule and replaces its result when both
                    // dates are stored.
                    if (pppUpdateClickedDate.isNotBlank()){
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() pppUpdateClickedDate = $pppUpdateClickedDate")
                        val pppUpdateClickedDateParsed = dateFormat.parse(pppUpdateClickedDate)
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() pppUpdateClickedDate = $pppUpdateClickedDateParsed")
                        val diffInMillis = date.time - (pppUpdateClickedDateParsed?.time ?: 0L)
                        val days = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS)
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() days = $days")
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() showAfterDaysOnUpdate = $showAfterDaysOnUpdate")
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() showAfterAppLaunchesOnUpdate = $showAfterAppLaunchesOnUpdate")
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() appLaunchesSinceLastShown = $appLaunchesSinceLastShown")
                        // The negation makes the update rule match the skip rule: with both
                        // thresholds at or above 0, the page stays hidden only while both windows
                        // are open, e.g. 12 days < 30 and 4 launches < 10 hides it. With both
                        // thresholds negative, the page is shown.
                        showPPP = !if (showAfterDaysOnUpdate < 0 || showAfterAppLaunchesOnUpdate < 0) {
                            if (showAfterDaysOnUpdate >= 0) days<showAfterDaysOnUpdate else (showAfterAppLaunchesOnUpdate >= 0 && showAfterAppLaunchesOnUpdate>appLaunchesSinceLastShown)
                        }else{
                            days<showAfterDaysOnUpdate && showAfterAppLaunchesOnUpdate>appLaunchesSinceLastShown
                        }
                        Log.v("AAAA", "pppUpdateClickedDate.isNotBlank() showPPP = $showPPP")
                    }
                    // With no skip or update click stored, the page is always due, whatever the
                    // last-shown date.
                    if (pppSkipClickedDate.isBlank() && pppUpdateClickedDate.isBlank()) {
                        showPPP = true
                    }
                    // The post-signup flag written by onRenderFirstScreen takes priority over the
                    // regular page.
                    var showPPPConfig = getConfigData.getBoolean("showPostSignUpProgressiveProfilingPage", false)
                    if (showPPP) {
                        // The stored last-shown value comes from CommonInit.evaluator, not from
                        // dateFormat, and the launch counter restarts at 0.
                        getConfigData["ppPageLastShownDate"] = CommonInit.evaluator.evaluate("|~ System.now ~|")
                        getConfigData["ppPageLaunchesSinceLastShown"] = 0
                        if (!showPPPConfig){
                            getConfigData["showProgressiveProfilingPage"] = true
                            // The total count goes up by one per page shown, e.g. 3 to 4, and
                            // feeds computeScore's frequency cycle.
                            getConfigData["ppPageShownTotalCount"] = ppPageShownTotalCount + 1
                        }else{
                            // A pending post-signup page suppresses the regular page and restarts
                            // the counters.
                            getConfigData["showProgressiveProfilingPage"] = false
                            getConfigData["ppPageShownTotalCount"] = 0
                            getConfigData["ppPageLaunchesSinceLastShown"] = 0
                        }
                    } else {
                        getConfigData["showProgressiveProfilingPage"] = false
                        // Each launch on which the page is not due adds one to the launch counter
                        // that the launch thresholds compare against.
                        getConfigData["ppPageLaunchesSinceLastShown"] = appLaunchesSinceLastShown + 1
                    }

                    Auth0ProgressiveProfilingData["configData"] = getConfigData
                    CommonInit.dataManager.put("Auth0ProgressiveProfilingData", Auth0ProgressiveProfilingData, "persist")
                    Log.v("AAAAA", "initPPP = ${CommonInit.dataManager.get("Auth0ProgressiveProfilingData")}")
                } catch (e: Exception) {
                    Log.v("AAAA", "initPPP Exception : ${e.message}")
                }
            }
        }

        /**
         * Builds scoreData, a map from each missing field name to {show, mandatory}, and increases
         * the per-field counts in paramsShownData for the fields chosen. Per-field settings come
         * from the current app config as param_<name>_weight, _showFrequency, _hideFrequency,
         * _hideForEverAfter and _mandatory. A stored emptyParamsList is a precondition:
         * onRenderFirstScreen writes it before calling, and the !! below throws
         * NullPointerException without it.
         */
        fun computeScore() {
            val showProgressiveProfilingPages = CommonInit.util.getCurrentConfigData() //get the config data
            val Auth0ProgressiveProfilingData = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").toMutableMap()
            val configData = Auth0ProgressiveProfilingData.getMap("configData")
            val showProgressiveProfilingPage = configData.getBoolean("showProgressiveProfilingPage", false)
            val emptyParamsList = CommonInit.dataManager.get("Auth0ProgressiveProfilingData").getString("emptyParamsList")
            var emptyParamSplitList: Array<String> = arrayOf()
            // The guard is needed because "".split(",") returns one empty element, not an empty
            // array.
            if(emptyParamsList!!.isNotEmpty()) {
                emptyParamSplitList = emptyParamsList.split(",").toTypedArray()
            }
            val ppPageShownTotalCount = configData.getInt("ppPageShownTotalCount", 0)

            var paramsShownData =
                Auth0ProgressiveProfilingData.getMap("paramsShownData") ?: LinkedHashMap()

            val noOfParamsShown =
                if (showProgressiveProfilingPages.getInt("noOfParamsShown") > -1) showProgressiveProfilingPages.getInt("noOfParamsShown") else null
            Log.v("AAAAA", "computeScore: showPpp - $showProgressiveProfilingPage")
            // Scoring runs only when the regular page is on, at least one field is missing and
            // noOfParamsShown is not negative.
            if (!(!showProgressiveProfilingPage || emptyParamSplitList.isEmpty() || noOfParamsShown == null)) {
                var pppParams: List<Param> = emptyList()

                Log.v("AAAAA", "computeScore: compute score start")

                // When every missing field fits on the page, no frequency math is needed: the
                // score is the position, so the descending sort shows later fields first, e.g.
                // "a,b" with 3 slots scores a=0 and b=1 and shows both. The index advances even
                // for fields that are skipped.
                if (emptyParamSplitList.size <= noOfParamsShown) {
                    // every missing param fits: the position in the list is the score
                    var index = 0
                    for (param in emptyParamSplitList) {
                        val actualParam = param.removeSurrounding("\"")
                        val hideForEverAfter = showProgressiveProfilingPages
                            .getString("param_$actualParam" + "_hideForEverAfter", null)?.toIntOrNull()
                        val isMandatory =
                            showProgressiveProfilingPages.getString("param_$actualParam" + "_mandatory", null)
                                .toBoolean()
                        val weight = showProgressiveProfilingPages
                            .getString("param_$actualParam" + "_weight", null)?.toIntOrNull()
                        val showFrequency = showProgressiveProfilingPages
                            .getString("param_$actualParam" + "_showFrequency", null)?.toIntOrNull()
                        val hideFrequencyAfterShows = showProgressiveProfilingPages
                            .getString("param_$actualParam" + "_hideFrequency", null)?.toIntOrNull()
                        // A field is usable only if weight, showFrequency and hideFrequency are
                        // all set as integers, and it has been shown fewer than hideForEverAfter
                        // times when that limit is set.
                        val isParamShowable = weight != null && showFrequency != null && hideFrequencyAfterShows != null &&
                                (hideForEverAfter == null || paramsShownData.getInt(actualParam) < hideForEverAfter)
                        if (isParamShowable) {
                            pppParams = pppParams + Param(actualParam, index, 0, isMandatory)
                        }
                        index++
                    }
                } else {
                    // More missing fields than slots: fields compete by weight within a repeating
                    // show/hide cycle over the page count.
                    for (param in emptyParamSplitList) {
                        val paramName = param.removeSurrounding("\"")
                        if (paramName.isNotBlank()) {
                            val hideForEverAfter = showProgressiveProfilingPages
                                .getString("param_$paramName" + "_hideForEverAfter", null)?.toIntOrNull()
                            val isMandatory =
                                showProgressiveProfilingPages
                                    .getString("param_$paramName" + "_mandatory", null).toBoolean()
                            val weight = showProgressiveProfilingPages
                                .getString("param_$paramName" + "_weight", null)?.toIntOrNull()
                            val showFrequency = showProgressiveProfilingPages
                                .getString("param_$paramName" + "_showFrequency", null)?.toIntOrNull()
                            val hideFrequencyAfterShows = showProgressiveProfilingPages
                                .getString("param_$paramName" + "_hideFrequency", null)?.toIntOrNull()
                            if (weight != null && showFrequency != null && hideFrequencyAfterShows != null) {
                                // A field is dropped for good only when it has a shown count and
                                // that count has reached hideForEverAfter.
                                val isParamShowable = !(paramsShownData.containsKey(paramName) &&
                                        hideForEverAfter != null &&
                                        paramsShownData.getInt(paramName) >= hideForEverAfter)
                                if (isParamShowable) {
                                    val score =
                                        if ((ppPageShownTotalCount - 1) % (showFrequency + hideFrequencyAfterShows) > showFrequency - 1) {
                                            0
                                        } else {
                                            (weight * weight * showFrequency)
                                        }
                                    pppParams = pppParams + Param(paramName, score, weight, isMandatory)
                                }
                            }
                        }
                    }
                }

                Log.v("AAAAA", "computeScore: compute score end")
                Log.v("AAAAA", "computeScore: sorting start")

                // score descending, then weight descending, then name descending
                val sortedPppParams = pppParams.sortedWith(Comparator<Param> { first, second ->
                    when {
                        second.score - first.score != 0 -> second.score - first.score
                        second.weight - first.weight != 0 -> second.weight - first.weight
                        else -> second.name.compareTo(first.name)
                    }
                })

                Log.v("AAAAA", "computeScore: sorting end")

                var showParams = mutableMapOf<String, Any?>()

                Log.v("AAAAA", "computeScore: iterate start")

                // The first noOfParamsShown fields in sorted order get show=true and one more
                // shown count; the rest are still listed with show=false. With 2 slots and 3
                // fields, indexes 0 and 1 are shown.
                for ((index, param) in sortedPppParams.withIndex()) {
                    var paramMap = mutableMapOf<String, Any?>().apply {
                        put("show", index < noOfParamsShown)
                        if (index < noOfParamsShown) {
                            paramsShownData[param.name] = paramsShownData.getInt(param.name, 0) + 1
                        }
                        put("mandatory", param.mandatory)
                    }
                    showParams[param.name] = paramMap
                }

                Log.v("AAAAA", "computeScore: iterate end")

                Log.v("AAAAA", "computeScore: saving start")

                Auth0ProgressiveProfilingData["paramsShownData"] = paramsShownData
                Auth0ProgressiveProfilingData["scoreData"] = showParams
                // If no field passed the filters, both page flags are turned off so no empty page
                // is shown.
                if (showParams.keys.size == 0) {
                    val newConfigData = Auth0ProgressiveProfilingData.getMap("configData")?.toMutableMap() ?: LinkedHashMap()
                    newConfigData.put("showProgressiveProfilingPage", false)
                    newConfigData.put("showPostSignUpProgressiveProfilingPage", false)
                    Auth0ProgressiveProfilingData["configData"] = newConfigData
                }
            }
            // This runs even when scoring was skipped, so an empty missing list always turns both
            // flags off.
            if (emptyParamSplitList.isEmpty()) {
                val newConfigData = Auth0ProgressiveProfilingData.getMap("configData")?.toMutableMap() ?: LinkedHashMap()
                newConfigData["showProgressiveProfilingPage"] = false
                newConfigData["showPostSignUpProgressiveProfilingPage"] = false
                Auth0ProgressiveProfilingData["configData"] = newConfigData
            }
            // The map is written back on every call, including when scoring was skipped.
            CommonInit.dataManager.put("Auth0ProgressiveProfilingData", Auth0ProgressiveProfilingData, "persist")
            Log.v("AAAAA", "computeScore: saving end")
            Log.v("AAAAA", "computeScore: config: ${CommonInit.dataManager.get("Auth0ProgressiveProfilingData")}")
        }

         /**
          * Builds a comma-separated list of missing profile fields from the metadata. Blank
          * strings and null values report their key; phoneNumbers reports each of primaryPhone and
          * secondaryPhone it lacks; addresses reports one address's empty fields. Numbers,
          * non-blank strings and other maps or lists add nothing. Example: {firstName: "",
          * phoneNumbers: {primaryPhone: "x"}, age: null} gives "firstName,secondaryPhone,age".
          */
         fun processMetadata(metadata: Map<String, Any?>): String {
            var emptyParamsList = ""

            for (user in metadata) {
                when {
                    user.value is String && (user.value as String).isBlank() -> emptyParamsList += "${user.key},"
                    user.value is Map<*, *> && user.key == "phoneNumbers" -> {
                        listOf("primaryPhone", "secondaryPhone").forEach {
                            if ((user.value as? Map<*, *>)?.get(it) == null) emptyParamsList += "$it,"
                        }
                    }
                    user.value is List<*> && user.key == "addresses" -> {
                        var primaryEmpty: String? = null
                        var secondaryEmpty: String? = null
                        (user.value as List<*>).forEach { addressMap ->
                            if (addressMap is Map<*, *>) {
                                // A missing or non-string type matches neither branch; a later
                                // entry of the same type replaces the result of an earlier one.
                                when (addressMap["type"] as? String ?: "") {
                                    "P" -> primaryEmpty = findMissingAddressParams(addressMap, "primary")
                                    "S" -> secondaryEmpty = findMissingAddressParams(addressMap, "secondary")
                                }
                            }
                        }
                        // An absent secondary address is checked as an empty map, which yields "".
                        // A list with no "P" entry reports the primary address fields, as a null
                        // addresses entry does.
                        primaryEmpty = primaryEmpty ?: PRIMARY_ADDRESS_FIELDS
                        secondaryEmpty = secondaryEmpty ?: findMissingAddressParams(HashMap<String, Any>(), "secondary")
                        // Only one address is reported: the primary's gaps if it has any,
                        // otherwise the secondary's. A complete primary and a secondary of {city:
                        // ""} give "secondaryCity,".
                        emptyParamsList += if (!primaryEmpty.isNullOrBlank()) primaryEmpty
                        else if (!secondaryEmpty.isNullOrBlank()) secondaryEmpty
                        else ""
                    }
                    // A null addresses or phoneNumbers entry reports the same fields as an empty
                    // one would.
                    user.value == null -> emptyParamsList += when (user.key) {
                        "addresses" -> PRIMARY_ADDRESS_FIELDS
                        "phoneNumbers" -> "primaryPhone,secondaryPhone,"
                        else -> "${user.key},"
                    }
                }
            }

            // Every fragment ends with a comma, so dropping the last character turns "a,b," into
            // "a,b"; a blank result is returned unchanged.
            if (emptyParamsList.isNotBlank()) emptyParamsList =
                emptyParamsList.substring(0, emptyParamsList.length - 1)
            return emptyParamsList
        }

        /**
         * Each entry whose value is not a String, or is an empty String, becomes prefix + key with
         * its first letter in upper case + ",". For example, {city: "", zipCode: null} with
         * "primary" gives "primaryCity,primaryZipCode,", while a non-empty type value is not
         * reported.
         */
        private fun findMissingAddressParams(arrayItem: Map<*, *>, addressPrefix: String): String {
            var addressEmptyKeys = ""
            arrayItem.forEach { entry ->
                if (entry.value !is String || (entry.value as String).isNullOrEmpty()) {
                    val key = entry.key as? String ?: ""
                    addressEmptyKeys += addressPrefix + key[0].uppercaseChar() + key.substring(1) + ","
                }
            }
            return addressEmptyKeys
        }

        /**
         * Splits the evaluated required-fields list on commas and returns true if any non-blank
         * entry occurs anywhere in the missing list. The match is by substring, so a required
         * "Phone" matches "primaryPhone", and a blank missing list never matches.
         */
        fun shouldShowStaticPP(missingParamsString: String): Boolean {
            val staticPPParams =
                CommonInit.evaluator.evaluate("|~ CurrentAppConfig.requiredFields ~|")
            var show = false
            staticPPParams.split(",").forEach {
                show = show || (it.isNotBlank() && missingParamsString.contains(it))
            }
            return show
        }
    }
}
