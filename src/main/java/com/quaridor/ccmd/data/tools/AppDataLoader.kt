package com.quaridor.ccmd.data.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64

import app.account2.Analytics
import app.action.UiUtils
import app.actiondata.ApiActionsLoader
import app.actiondata.AppDataStore
import app.actiondata.ContentCache
import app.actiondata.JsonData
import app.actiondata.OfferDataManipulator
import app.auth.ApiRequest
import app.crypto.FieldFormat
import app.crypto.LinkSpanner
import app.crypto.Logger
import app.network.ApiClient
import app.ui2.ImageCdn

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Statically defined helper class to perform various utility operations across the code base
 * that are accomplished using DataManager resources and helper utilities
 */
abstract class AppDataLoader {

    /**
     *  The helper companion maintains utility related methods for data management and tasks, required for functionality in DataManager instances
     */
    companion object helper {
        /** Keeps the project's API error suppression table (page AppSuppressAPIError) for the error popups. */
        fun storeErrorSuppression(projectData: JsonData) {
            if (projectData.isEmpty()) return
            val table = UiUtils.parsePageData("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|")
            if (table.hasContent()) AppDataStore.getInstance().putData("AppApiErrorSuppressionData", table, "session")
        }

        private val tag = AppDataLoader::class.java.simpleName

        /**
         * The type Data comparator is custom comparator class that can compare low level JsonData values using the provided keypath to
         * access values in a list of JsonData objects and order the list depending on the ascending value provided
         *
         * @property key path to access common value keyed in each individual JsonData
         * @property ascending a boolean true to orded list in smallest to largest order, and false otherwise.
         * Non-numeric or empty values are ordered after numeric ones.
         */
        class DataComparator(private val key : String, private val ascending: Boolean) :
            Comparator<JsonData> {
            override fun compare(o1: JsonData, o2: JsonData): Int {
                var result = 1
                val num1 = o1.getString(key)
                val num2 = o2.getString(key)
                // Numeric values sort before non-numeric or empty ones in either direction. Values
                // compare as floats, so ascending puts "9" before "10", unlike string order.
                if (num1.isNotEmpty() && DataTools.isNumeric(num1)) {
                    if (num2.isNotEmpty() && DataTools.isNumeric(num2)) {
                        result = if (ascending) {
                            num1.toFloat().compareTo(num2.toFloat())
                        } else {
                            num2.toFloat().compareTo(num1.toFloat())
                        }
                    } else {
                        result = -1
                    }
                } else if (num2.isEmpty() || !DataTools.isNumeric(num2)) {
                    // two non-numeric values are equal
                    result = 0
                }
                return result
            }
        }

        /**
         * create a custom DataComparator instance to assist with generating ordered list, based on desired data key-path and order
         * @param key String - compiled data key path used to access data for sorting purpose
         * @param ascending Boolean - true to designate ascending order and false otherwise
         * @return DataComparator - custom comparator instance
         */
        private fun createComparator(key: String, ascending: Boolean): DataComparator {
            return DataComparator(key, ascending)
        }

        /**
         * Load user cached app project data
         * @param context Context
         * @return JsonData - object containing cached project data
         */
        private fun loadCachedProjectData(context: Context): JsonData {
            val data = JsonData()

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            val cachedProjectData = prefs.getString("projectData", "")
            var jPd = JsonData()
            if (!TextUtils.isEmpty(cachedProjectData)) {
                jPd = JsonData(cachedProjectData)
                val params = Bundle()
                params.putString("JSONVersion",
                    jPd.getStringOrDefault("JSON_VERSION", "no json version found"))
                params.putString("versionInfo",
                    DataTools.getVersionInfo(context).toString())
                // Cached project and component loads log the same event name; only the project one
                // carries JSONVersion.
                Analytics.firebaseLogOnly().logEvent("load_local_cached_JSON", params)
            }

            val cachedComponentData = prefs.getString("componentData", "")
            var cCd = JsonData()
            if (!TextUtils.isEmpty(cachedComponentData)) {

                cCd = JsonData(cachedComponentData)
                val params = Bundle()
                params.putString("versionInfo",
                    DataTools.getVersionInfo(context).toString())
                Analytics.firebaseLogOnly().logEvent("load_local_cached_JSON", params)
            }

            // Empty nodes are left out rather than stored as empty objects, so callers can test
            // for the key.
            if (!jPd.isEmpty()) {
                data.putObject("projectData", jPd)
            }
            if (!cCd.isEmpty()) {
                data.putObject("componentData", cCd)
            }

            return data
        }

        /**
         * Load default project and component data from the App.json and Default_Component.json files stored in assets folder
         * @param context Context
         * @return JsonData object containing default project and component data
         */
        private fun loadDefaultProjectData(context: Context): JsonData {
            val data = JsonData()

            var jO = JsonData()
            val loadedAppData: String = DataTools.readAsset("App.json", context)
            if (!TextUtils.isEmpty(loadedAppData)) {
                jO = JsonData(loadedAppData)
                val params = Bundle()
                params.putString("JSONVersion",
                    jO.getStringOrDefault("JSON_VERSION", "no json version found"))
                params.putString("versionInfo",
                    DataTools.getVersionInfo(context).toString())
                Analytics.firebaseLogOnly().logEvent("load_local_default_JSON", params)
            }

            var jC = JsonData()
            val loadedComponentData: String = DataTools.readAsset("Default_Component.json", context)
            if (!TextUtils.isEmpty(loadedComponentData)) {
                jC = JsonData(loadedComponentData)
                val params = Bundle()
                params.putString("versionInfo",
                    DataTools.getVersionInfo(context).toString())
                Analytics.firebaseLogOnly().logEvent("load_local_default_component_JSON", params)
            }

            if (!jO.isEmpty()) {
                data.putObject("projectData", jO)
            }

            if (!jC.isEmpty()) {
                data.putObject("componentData", jC)
            }

            return data
        }


        fun loadProjectData(context: Context): JsonData {
            var data = this.loadCachedProjectData(context)

            // Cached data is used only if it has non-empty projectData. Otherwise both nodes come
            // from the bundled defaults, even when cached componentData exists.
            if (data.isEmpty() || data.getObject("projectData") == null || data.getObject("projectData")!!.isEmpty()) {
                data = loadDefaultProjectData(context)
            }
            return data
        }


        /**
         *  verify if there is valid connectivity for the calling Application context
         *  @param context Context - Application context
         *  @return boolean - true if network connectivity is detected and false otherwise
         */
        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo // will be null for no active data network connection
            return info != null && info.isConnected
        }

        /**
         *  return the stored data for the given key, or load it from the given asset path when missing or empty
         *  @param dmKey String - DataManager key of the data
         *  @param path String? - asset file to load the data from, if any
         *  @return JsonData - return stored or loaded JsonData instance, or empty JsonData object otherwise
         */
        fun getOrLoadData(dmKey: String, path: String?) : JsonData {

            return if (AppDataStore.getInstance().cache.containsKey(dmKey)) {

                val data = AppDataStore.getInstance().getData(dmKey)

                // An entry that is stored but empty is treated as missing and reloaded from the
                // asset.
                if (data == null || data.isEmpty()) {
                    createDataEntry(dmKey, path)
                } else {
                    data
                }

            } else {
                createDataEntry(dmKey, path)
            }

        }

        /**
         *  Load data from the given asset path (or empty data without a path) and store it under the given key
         *  @param ref String - designated key used to store the data
         *  @param path String? - asset file to load the data from, if any
         *  @return JsonData - return loaded JsonData instance, or empty JsonData object otherwise
         */
        private fun createDataEntry(ref: String, path: String?): JsonData {
            var compiled = JsonData()

            // Without a path an empty JsonData is stored, so the next getOrLoadData call for this
            // key tries again.
            if (!path.isNullOrEmpty()) {

                val rawData = DataTools.readAsset(path, ApiActionsLoader.getAppContext())
                compiled = JsonData(rawData)


            }

            AppDataStore.getInstance().update(ref, compiled)

            return compiled
        }

        /**
         *  store logged-in and logged-out launch actions from static content
         *  @return Void
         */
        fun storeLaunchActions() {
            val prdm = AppDataStore.getInstance()

            val ladmData = prdm.getData("AppLaunchActionsData") ?: JsonData()

            var pageRef1 = "|~ StaticContent.AppLaunchActions.AppLoggedInLaunchActions.actions ~|"
            // The !! throws if the static content lookup returns null.
            var output = DataTools.getStaticValue(pageRef1, null)!!

            // An empty value stores an empty list, so both launch action keys exist after this
            // runs.
            if (!output.isEmpty()) {
                ladmData.putArray("AppLoggedInLaunchActions", output)
            } else {
                ladmData.putList("AppLoggedInLaunchActions", listOf<JsonData>())
            }

            val pageRef2 = "|~ StaticContent.AppLaunchActions.AppLoggedOutLaunchActions.actions ~|"
            output = DataTools.getStaticValue(pageRef2, null)!!

            if (!output.isEmpty()) {
                ladmData.putArray("AppLoggedOutLaunchActions", output)
            } else {
                ladmData.putList("AppLoggedOutLaunchActions", listOf<JsonData>())
            }

            prdm.putData("AppLaunchActionsData", ladmData, "persist")

        }


        /**
         *  load Branch data into designated DataManager for storage; keys prefixed with $, + or ~ are stored without the prefix
         *  @param data JsonData - JsonData instance containing Branch data elements
         *  @return void
         */
        fun storeBranchParams(data: JsonData) {

            // New params are added to any previously stored Branch data rather than replacing it.
            val deepLinkParamData = AppDataStore.getInstance().getData("BranchParamData") ?: JsonData()

            for (key in data.keys()) {

                // Only the first character is stripped: "$canonical_url" becomes "canonical_url"
                // and "~channel" becomes "channel". A prefixed key and an unprefixed key with the
                // same name overwrite each other, and the one later in iteration order wins.
                if (key.startsWith("$") || key.startsWith("+") || key.startsWith("~")) {
                    var modifiedKey = key.substring(1)
                    deepLinkParamData.putString(modifiedKey, data.getString(key))
                } else {
                    deepLinkParamData.putString(key, data.getString(key))

                }
            }

            AppDataStore.getInstance().putData("BranchParamData", deepLinkParamData, "no")

        }

        /**
         *      Returns the value unchanged unless the status part before "|" is "closed",
         *      in which case the part after "|" is decoded from Base64
         *
         *      @param value String in the form status|content
         *      @return selected key value
         * **
         */
        fun selectValue(value : String) : String {
            // Only the text before the first "|" is checked, trimmed and case-insensitive, so "
            // Closed |..." also decodes. For any other status the full input is returned, prefix
            // included.
            val u =  value.substringBefore("|")
            val toDecode = u.trim().lowercase()

            if ("closed" == toDecode) {
                val r =  value.substringAfter("|")

                return decodeBase64(r)
            }

            return value
        }

        /**
         *      Decode value from Base64
         *      @param value String
         *      @return decoded String
         * **
         */
        fun decodeBase64(value : String) : String {
            var decodedString = ""

                // Invalid Base64 is recorded to Crashlytics and yields an empty string instead of
                // throwing.
                try {
                    val value = value.trim()
                    val decodedByteArray: ByteArray = Base64.decode(value, Base64.DEFAULT)
                    decodedString = String(decodedByteArray, StandardCharsets.UTF_8)
                } catch (e: java.lang.IllegalArgumentException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
            }
            return decodedString
        }

        /**
         *  Extracts URI from JsonData object and returns its path without slashes
         *  @param launchData JsonData - JsonData launch instance, containing Uri reference from deepLinkDataNode
         *  @return String - path of the launch Uri without slashes
         */
        fun getLaunchPath(launchData : JsonData): String {
            var path = ""
            val deeplinkURI = getLaunchUri(launchData)
            if (deeplinkURI != null) {
                // All slashes are removed, so "/offers/detail/" becomes "offersdetail".
                path = deeplinkURI.path!!.replace("/", "")
            }
            return path
        }

        /**
         *  Return parsed valid Uri from launch class to extract deep link information for launch processing
         *  @param launchData JsonData - JsonData launch instance, containing Uri reference from deepLinkDataNode
         *  @return Uri - return parsed Uri instance with expected deeplink details
         */
        fun getLaunchUri(launchData : JsonData): Uri {
            return Uri.parse(launchData.getString("launchDeepLinkUri"))
        }

        /**
         *  @param projectData JsonData - project datamanager data containing settings node data
         *  @return String - containing appropriate page choice
         */
        fun getDefaultPage(projectData: JsonData): String {
            return if (UiUtils.hasCredentials())
                UiUtils.getSettings(projectData).getString("loggedInDefaultPage") else
                UiUtils.getSettings(projectData).getString("loggedOutDefaultPage")
        }

        /**
         *  return device information data entry
         *  @return String - containing device information from OS
         */
        fun getDeviceInfo(): String {
            var outPut = ""
            try {
                val jsonArray = JSONArray()
                val jsonObject = JSONObject()
                jsonObject.put("deviceType", "and")
                jsonObject.put("deviceModeType", "cons")
                jsonObject.put("deviceOSVer", Build.VERSION.RELEASE)
                jsonObject.put("DeviceID", Build.MODEL)
                jsonArray.put(jsonObject)
                // The result is a one-element JSON array on a single line. On JSONException it is
                // empty.
                outPut = jsonArray.toString().replace("\n", "")
            } catch (ex: JSONException) {
                Logger.error("DeviceTag", "Caught JSONException", ex)
            }
            return outPut
        }

        /**
         *  helper function for component class to generate coroutine instance for fetch operation
         *  @param scope CoroutineScope - designated coroutine for async operation
         *  @param url String - designated url to perform fetch operation using async request
         *  @param contentType String - content-type element value for Http method
         *  @param data String? - possible input data for given url, if necessary
         *  @return Deferred<String> - execution context of designated fetch request of api resource, empty string when no response
         */
        fun fetchUrlAsync(
            scope: CoroutineScope,
            url: String,
            contentType: String,
            data: String?
        ): Deferred<String> = scope.async {

            // Always a GET; a body is attached only when data is non-empty.
            val apiReq = ApiRequest(ApiRequest.HttpMethod.GET)
            apiReq.setUrl(url)
            apiReq.putHeader("Content-Type", contentType)

            if (!data.isNullOrEmpty()) {
                apiReq.setBody(data)
            }

            // A null response becomes an empty string, the documented no-response value.
            val result = ApiClient.getInstance().performRequest(apiReq) ?: ""

            result
        }

        /**
         * Get Data List From DataManager Path
         *  @param target String - path for accessing corresponding list of data from dataManager
         *  @return List<JsonData> - return corresponding list or empty list
         */
        fun getDataListByPath(target: String): List<JsonData> {
            // Same path form as getDataByPath, but the final segment names a list, e.g.
            // "Offers.sections[0].items". A path without a dot, or with a missing node, yields an
            // empty list.
            var outputList: List<JsonData> = ArrayList<JsonData>()
            var jsonDataNode: JsonData? = null
            var outerMostIndex = target.indexOf('.')
            val endIndex = target.lastIndexOf('.')
            val endKey = target.substring(endIndex + 1)

            if (outerMostIndex > 0 && endIndex > 0) {
                val dmKey = target.substring(0, outerMostIndex)
                var nestedPath = target.substring(outerMostIndex + 1)
                val nestedPathArray = nestedPath.split('.')

                jsonDataNode = AppDataStore.getInstance().getData(dmKey)

                for ((index, value) in nestedPathArray.withIndex()) {

                    if (jsonDataNode == null) {
                        break
                    }

                    if (index == nestedPathArray.size - 1 && value.equals(endKey)) {
                        outputList = jsonDataNode.getList(value)
                        break
                    } else {
                        if (value.endsWith("]")) {

                            val arrayIndex = value.indexOf('[')
                            val tag1 = value.substring(0, arrayIndex)
                            val index1 = value.indexOf('[')
                            val closeIndex = value.indexOf(']')
                            val key1 = value.substring(index1 + 1, closeIndex)
                            jsonDataNode = jsonDataNode.getList(tag1)[key1.toInt()]

                        } else {

                            jsonDataNode = jsonDataNode.getObject(value)

                        }
                    }

                }
            }

            return outputList
        }

        /**
         * Get data from DataManager via Path
         *  @param target String - path for accessing corresponding data from dataManager
         *  @return JsonData object or empty JsonData object
         */
        fun getDataByPath(target: String): JsonData {
            // Path form is "<dmKey>.<seg>.<seg>", and a segment may carry a list index. E.g.
            // "Offers.sections[1].header" reads list "sections", item 1, then object "header".
            val outerMostIndex = target.indexOf('.')
            val endIndex = target.lastIndexOf('.')
            val endKey = target.substring(endIndex + 1)
            if (outerMostIndex > 0 && endIndex > 0) {
                val dmKey = target.substring(0, outerMostIndex)
                val nestedPath = target.substring(outerMostIndex + 1)
                val nestedPathArray = nestedPath.split('.')

                var jsonDataNode = AppDataStore.getInstance().getData(dmKey)

                for ((index, value) in nestedPathArray.withIndex()) {

                    if (jsonDataNode == null) {
                        break
                    }

                    if (index == nestedPathArray.size - 1 && value.equals(endKey)) {

                        // A trailing index selects a list item, e.g. "Offers.items[2]" returns the
                        // third item. An index past the end of the list throws.
                        if (value.endsWith("]")) {

                            val arrayIndex = value.indexOf('[')
                            val tag1 = value.substring(0, arrayIndex)
                            val index1 = value.indexOf('[')
                            val closeIndex = value.indexOf(']')
                            val key1 = value.substring(index1 + 1, closeIndex)
                            return if (jsonDataNode!!.hasKey(tag1)) {
                                jsonDataNode!!.getList(tag1)[key1.toInt()]
                            } else {
                                JsonData()
                            }

                        }

                        return jsonDataNode.getObject(value) ?: JsonData()

                    } else {
                        if (value.endsWith("]")) {

                            val arrayIndex = value.indexOf('[')
                            val tag : String = value.substring(0, arrayIndex)
                            val session = value.indexOf('[')
                            val closeIndex = value.indexOf(']')
                            val key : String = value.substring(session + 1, closeIndex)
                            jsonDataNode = jsonDataNode?.getList(tag)?.get(key.toInt())

                        } else {

                            jsonDataNode = jsonDataNode.getObject(value)

                        }
                    }

                }
            }

            // Reached when the path has no dot or a segment is missing. The whole target is then
            // tried as a plain DataManager key, e.g. "Offers" returns the stored Offers entry.
            return AppDataStore.getInstance().getData(target) ?: return JsonData()
        }

        /**
         *  parse colon separated values of latitude and longitude bounds into usable LatLngBounds instance
         *  @param latLngString String - location bounds string source
         *  @return LatLngBounds - location bounds instance
         */
        fun parseBounds(latLngString: String): LatLngBounds {
            // Expects "neLat:neLng:swLat:swLng", the same order formatBounds writes, e.g.
            // "40.8:-73.9:40.7:-74.0". Fewer than four parts or a non-number throws.
            val latLngSplitArray = latLngString.split(":")
            val northeast =
                LatLng(latLngSplitArray[0].toDouble(), latLngSplitArray[1].toDouble())
            val southwest =
                LatLng(latLngSplitArray[2].toDouble(), latLngSplitArray[3].toDouble())
            // LatLngBounds takes southwest first, so the argument order differs from the string
            // order.
            return LatLngBounds(southwest, northeast)
        }

        /**
         *  return string formatted location bound values
         *  @param latLng LatLngBounds - location coordinates from map
         *  @return String - string formatted
         */
        fun formatBounds(latLng: LatLngBounds): String {
            val northeast: LatLng = latLng.northeast
            val southwest: LatLng = latLng.southwest
            return "${northeast.latitude}:${northeast.longitude}:${southwest.latitude}:${southwest.longitude}"
        }

        /**
         *  return app version name
         *  @return String - containing app version number
         */
        fun getVersion(): String {
            return "1.30.1"
        }

        fun getLogTag() : String {
            return tag
        }

        /**
         *  extract partner attribute data from sign up partner data key and format return individual list items
         *  @param data JsonData - JsonData for partner sign-up partner reference payload
         *  @return ArrayList<JsonData> - array of processed JsonData list entries
         */
        fun extractPartnerAttributes(data: JsonData): ArrayList<JsonData> {
            val processedAttributes = ArrayList<JsonData>()

            // This string check also matches values, but below only keys containing both the
            // marker and "_" are used.
            if (data.toString().contains("excPartnerAttributes")) {
                val tagBlock = mutableMapOf<String, HashMap<String, String>>()

                //sift through node attributes and isolate embedded tags
                for (attributeKey in data.keys()) {
                    when {
                        attributeKey.contains("excPartnerAttributes") && attributeKey.contains("_") -> {

                            // "excPartnerAttributes1_id" gives tag "excPartnerAttributes1" and
                            // field "id", and text after a second "_" is ignored. E.g.
                            // excPartnerAttributes1_id=7, excPartnerAttributes1_type=a and
                            // excPartnerAttributes2_id=9 give two blocks, {id:7,type:a} and
                            // {id:9}.
                            val attributeKeyArray = attributeKey.split("_")
                            val tagKey = attributeKeyArray[0]
                            val keyIndex = attributeKeyArray[1]

                            if (tagBlock.containsKey(tagKey)) {
                                tagBlock[tagKey]!![keyIndex] = data.getString(attributeKey)
                            } else {
                                val keyValueCollection: HashMap<String, String> = hashMapOf()
                                keyValueCollection[keyIndex] = data.getString(attributeKey)
                                tagBlock[tagKey] = keyValueCollection
                            }
                        }

                        else -> continue


                    }

                }

                //generate individual json data blocks for each tag
                for ((_, tagDataMap) in tagBlock) {

                    // Blocks follow the order in which tags were first seen, since mutableMapOf
                    // keeps insertion order.
                    val attributeDataBlock = JsonData()
                    for ((dataMapKey, dataMapValue) in tagDataMap) {
                        attributeDataBlock.putString(dataMapKey, dataMapValue)
                    }

                    processedAttributes.add(attributeDataBlock)

                }
            }

            return processedAttributes
        }


        /**
         *  Parse an error dialogue message into title and message entries
         *  @param errorMessage String - formatted dialog message element with <title> | <message> elements
         *  @return JsonData - containing title and message, "default" where missing
         */
        fun parseErrorMessage(errorMessage : String) : JsonData {
            val res = JsonData()

            if((errorMessage).contains("|")){

                // Only the first two parts are used. "Oops | Try again" gives title "Oops" and
                // message "Try again". "Oops|" gives message "default" because the trailing empty
                // part is kept.
                val messageArray = errorMessage.split("\\|".toRegex())

                Logger.debug(tag, "Title received: " + messageArray[0])
                Logger.debug(tag, "Message received: " + messageArray[1])

                val title = messageArray[0].trim()
                res.putString("title", if(!TextUtils.isEmpty(title)) title else "default")

                val message = messageArray[1].trim()
                res.putString("message", if(!TextUtils.isEmpty(message)) message else "default")

            } else  {

                // Without a separator the whole text becomes the message.
                res.putString("title", "default")
                val message = errorMessage.trim()
                res.putString("message", if(!TextUtils.isEmpty(message)) message else "default")

            }

            return res

        }

        /**
         *  helper function to sort data objects by a key
         *  @param key String - key element used to access given data elements for sorting
         *  @param offerData List<JsonData> - list of offer elements
         *  @param ascending Boolean - true if sort results should be ascending, and false if descending
         *  @return List<JsonData> - return ordered/sorted offer list from user input
         */
        fun sortByKey(offerData : List<JsonData>, key: String, ascending: Boolean): List<JsonData> {

            val comparableData =createComparator(key, ascending)

            // Returns a new sorted list; offerData itself is not reordered.
            return offerData.sortedWith(comparableData)

        }

        /**
         *  helper function to reference page DataManager and check and apply remotely modified service response data
         */
        class ApiActionTask(appPageName : String, data : JsonData) : EventTask {
            private var payload: JsonData
            private var pageName : String = ""
            init {
                pageName = appPageName
                payload = data
            }

            override fun onEvent() {
                // The payload must carry dataManagerKey and apiAction. Nothing happens when no
                // data is stored under the key.
                val key = payload.getString("dataManagerKey")
                val data = AppDataStore.getInstance().getData(key)

                if (data != null) {

                    val response = data


                    val manipulatedResponse: JsonData? =
                        OfferDataManipulator.manipulateServiceResponse(
                            payload.getString("apiAction"),
                            response,
                            null
                        )




                    // The manipulated response replaces the stored data under the same key.
                    AppDataStore.getInstance().update(key, manipulatedResponse)
                }

            }
        }

        /**
         *  register a service redirect action to be processed once corresponding service resource is loaded
         */
        fun registerPageTask(appPageName : String, apiActionData : JsonData) {

            // The task runs when the "<page>Available" event fires, e.g. "HomeAvailable" for page
            // "Home".
            EventManager.addEventTask(appPageName + "Available",
                ApiActionTask(appPageName, apiActionData))
        }

        /**
         *  extract settings node and apply its formats and styles when available
         */
        fun applyProjectSettings(projectRootData: JsonData) {
            // loading app settings data
            val appSettingsRaw = if (projectRootData.hasKey("settings")) {
                // Settings from the project root take precedence over the static content settings
                // container.
                projectRootData.getObject("settings")
            } else {
                UiUtils.parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|")
            } ?: JsonData()

            (if (appSettingsRaw.hasKey("formats")) appSettingsRaw.getObject("formats") else null)?.let {
                FieldFormat.apply(it)
            }
            (if (appSettingsRaw.hasKey("styles")) appSettingsRaw.getObject("styles") else null)?.let {
                LinkSpanner.apply(it)
            }

            // Runs even when neither formats nor styles were found.
            FormulaEvaluator.initSession()
        }

        /**
        Check if the assets of the context contain the given file name
        @param context, fileName
        return Boolean
         */
        fun hasAsset(context: Context, fileName: String): Boolean {
            // Lists only the top level of assets, so a name with a subfolder is never found.
            return fileName in context.resources.assets.list("")!!
        }
    }


    /**
     *  define DataManager task for concurrent use to load externalized code data asynchronously
     *
     */
    class ExternalCodeTask() : EventTask {
        override fun onEvent() {

            if (ContentCache.getInstance().hasComponent("ExternalizedCode")) {

                val codeData =
                    UiUtils.parsePageData("|~ StaticContent.ExternalizedCode ~|") ?: JsonData()


                val extData =
                    AppDataStore.getInstance().getData("ExternalCodeData") ?: JsonData()

                // Built from scratch so that only keys whose fetch produced usable JSON are listed
                // in the saved ExternalCodeData.
                val finalData = JsonData()
                extData.merge(codeData)


                // The latch holds one count per key after the merge, and each coroutine below
                // counts down once at its end, so await returns only after every key has been
                // fetched or dropped. With no keys it returns at once and an empty
                // ExternalCodeData is saved.
                val countDownLatch = CountDownLatch(extData.size())

                for (key in extData.keys()) {

                    // Initialize and start a coroutine for each key
                    CoroutineScope(Dispatchers.IO).launch {

                        var isDeleted = true

                        if (codeData.hasKey(key)) {
                            // Perform the fetchUrlAsync operation and store the result
                            val htmlCode = helper.fetchUrlAsync(
                                this,
                                codeData.getString(key),
                                "application/json",
                                null
                            ).await()

                            if (htmlCode.isNotEmpty()) {
                                val char = htmlCode.first()

                                // Only a body starting with '{' is treated as JSON. An empty or
                                // non-JSON response, or a key missing from the static content,
                                // leaves isDeleted true and the key is dropped.
                                if (char == '{') {
                                    val htmlData = JsonData(htmlCode)

                                    if (!htmlData.isEmpty()) {

                                        // httpCode is stripped before the response is persisted
                                        // under the key.
                                        htmlData.remove("httpCode")

                                        AppDataStore.getInstance().putData(
                                            key,
                                            htmlData,
                                            "persist"
                                        )

                                        finalData.putString(key, codeData.getString(key))

                                        isDeleted = false
                                    }
                                }
                            }
                        }

                        // Keys no longer in the static content, or whose fetch gave nothing
                        // usable, are cleared from both the in-memory store and shared
                        // preferences.
                        if (isDeleted) {
                            // clear from the external code cache
                            AppDataStore.getInstance().remove(key)

                            // clear from the shared preference
                            AppDataStore.getInstance().removeFromPreferences(key)
                        }
                        // Signal that this task is done
                        countDownLatch.countDown()
                    }
                }

                try {
                    // Blocks the calling thread. If interrupted, ExternalCodeData is not
                    // overwritten.
                    countDownLatch.await() // Wait for all the fetchUrlAsync operations to finish
                    // saving the final content
                    AppDataStore.getInstance().putData("ExternalCodeData", finalData, "persist")
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }


            }

        }
    }

    /**
     *  define DataManager task for concurrent use to load FieldFormats data asynchronously
     *
     */
    class FormatsTask : EventTask {
        override fun onEvent() {
            if (ContentCache.getInstance().hasComponent("AppFormats")) {

                // Formats are applied only once project data has loaded.
                if (!AppDataStore.getInstance().getProjectData(null).isEmpty()) {

                    val formats = UiUtils.parsePageData("|~ StaticContent.AppFormats.Container.FormatsContainer ~|")
                    if(formats != null)FieldFormat.apply(formats)
                    // The formula session is restarted after formats change; StylesTask does not
                    // do this.
                    FormulaEvaluator.initSession()
                }

            }
        }

    }

    /**
     *  define DataManager task for concurrent use to load Styles data asynchronously
     *
     */
    class StylesTask : EventTask {
        override fun onEvent() {
            if (ContentCache.getInstance().hasComponent("AppStyles")) {

                // Styles are applied only once project data has loaded.
                if (!AppDataStore.getInstance().getProjectData(null).isEmpty()) {

                    val styles = UiUtils.parsePageData("|~ StaticContent.AppStyles.Container.StylesContainer ~|")
                    if (styles != null) LinkSpanner.apply(styles)
            }

            }
        }
    }

    class ImageCacheTask(private val context: Context) : EventTask {
        override fun onEvent() {

            // ImageCdn is set up only when the AppImageCDN component is present in the content
            // cache.
            if (ContentCache.getInstance().hasComponent("AppImageCDN")) {

                ImageCdn.init(context)
            }

        }
    }

}
