/*
 * Keeps the app's JsonData models in one process-wide singleton, where writes always land in a
 * static in-memory cache and, depending on a per-id storage type, also in a PreferenceStore, a
 * session map or a list of page-scoped ids. Reads fall through the cache to the default
 * SharedPreferences and then the PreferenceStore, and each hit is cached. The storage type
 * recorded for an id decides what remove and update later do. Non-null writes announce the id as a
 * data-change broadcast, or queue it while broadcasts are off. init must run first with a Context,
 * because it resets the cache, rebuilds SystemData (launch counts, install date, battery
 * optimization level), loads default launch actions and flags a core version change, and every
 * storage read uses that Context.
 */
package app.actiondata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.ui.AppActions;
import com.outsitenetworks.citgo.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import com.melvero.common.module.IPermissionModule;

import app.action.UiUtils;
import app.crypto.Logger;
import app.modules.ModuleLoader;
import storage.PreferenceStore;
import versioning.VersionInfo;
import broadcast.BroadcastHelper;
import location.LocationPermissions;
import tracking.AppTrackingPermissions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Single process-wide store for JsonData models, read in the order memory cache, default
 * SharedPreferences, PreferenceStore. The maps are static, so every caller sees the same data.
 */
public class AppDataStore {

    /**
     * Tag passed to Logger when the package info lookup in updateInstallInfo fails.
     */
    private static final String logTag = "v";

    /**
     * Set by init; preference reads, broadcasts and system-service queries all go through it, so
     * storage access depends on init having run.
     */
    private Context context;
    private PreferenceStore preferences;

    /**
     * Ensures updateLoggedInLaunchCount adds at most one to loggedInAppLaunchCount per init,
     * however often it is called; init resets it.
     */
    private boolean loggedInLaunchCounted = false;
    /**
     * Same per-init guard for the per-version logged-in count in updateLaunchCounts.
     */
    private boolean launchCountedForVersion = false;

    /**
     * Starts false, so changes made before enableBroadcasts are queued rather than sent.
     */
    private boolean broadcastsEnabled = false;
    /**
     * Flushed last-in first-out by enableBroadcasts; the same id can be queued several times and
     * is then broadcast once per entry.
     */
    private Stack<String> pendingBroadcasts = new Stack<String>();

    /**
     * Ids stored with the "page" type, for clearPages; entries are never taken out of this set.
     */
    private static HashSet<String> pageKeys = new HashSet<String>();

    /**
     * Static, so every instance and caller shares it. An id mapped to null counts as present, so
     * getData returns null for it without consulting storage.
     */
    private static Map<String, JsonData> cache = new HashMap<String, JsonData>();
    /**
     * Holds session-typed data next to the cache; remove drops entries whose recorded type is
     * "session".
     */
    private static Map<String, JsonData> sessionCache = new HashMap<String, JsonData>();

    /**
     * The first storage type seen for each id; later puts with another type do not replace it.
     * getData also records "persist" or "secure" for ids it first finds in storage.
     */
    private static Map<String, String> storageTypes = new HashMap<String, String>();

    /**
     * Must be called before other use. Calling it again resets the cache and counters but keeps
     * storageTypes, pageKeys and sessionCache.
     */
    public void init(Context context) {
        this.context = context;

        // Forces the reads below to reload models from preference storage instead of returning
        // stale in-memory copies.
        cache.clear();

        loggedInLaunchCounted = false;
        launchCountedForVersion = false;

        // Runs first so SystemData exists and carries fresh per-version counts before the
        // following updates read and rewrite it.
        initSystemData();
        updateInstallInfo();
        updateLoggedInLaunchCount();
        loadDefaultLaunchActions(context);
        updateOptimizationLevel();
        // Reads SettingsData, which after the cache clear comes back from preference storage.
        updateCoreVersionFlag();

        // Drops the ids queued by the writes above while broadcasts were off, so a later
        // enableBroadcasts does not announce init's own changes; if broadcasts were already on,
        // those were sent immediately.
        pendingBroadcasts.clear();
    }

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE on the first call, and class
     * initialization makes that creation thread-safe.
     */
    public static AppDataStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static abstract class InstanceHolder {
        public static final AppDataStore INSTANCE = new AppDataStore();
    }

    // region CACHE & PERSIST

    // helper functions

    /**
     * Stores JsonData in cache
     */
    private void storeInCache(String id, JsonData config) {
        // A null config is cached too, which hides any stored copy from getData, but only non-null
        // values trigger a change notification.
        cache.put(id, config);
        if(config != null) {
            notifyDataChanged(this.context, id);
        }
    }

    private void persistToPreferences(String id, JsonData config) {
        // A null config writes a null string into the PreferenceStore; loadSecure then sees no
        // usable data for the id.
        getPreferences(this.context).putString(id, config != null ? config.toString() : null);
    }

    /**
     * Any id containing "Internal_" is neither broadcast nor queued.
     */
    private void notifyDataChanged(Context context, String name) {
        // don't advertise any changes to session data
        if (name.contains("Internal_")) return;

        // do not notify on local messages to avoid recursion
        if (name.equalsIgnoreCase("Internal_LocalMessageState")) return;

        if (broadcastsEnabled) {
            // Receivers get the changed model's id in the "dataContainer" extra.
            Intent i = new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED");
            i.putExtra("dataContainer", name);
            BroadcastHelper.getInstance(context).sendBroadcast(i);
        } else {
            // Held until enableBroadcasts flushes the queue.
            pendingBroadcasts.push(name);
        }
    }

    /**
     * Compares versionInfo.coreVersion in SettingsData with the loader's version and stores
     * isCoreVersion as true when they differ, e.g. "2.1" against "2.2" gives true. The step is
     * skipped when SettingsData or versionInfo is missing.
     */
    private void updateCoreVersionFlag() {
        if(getInstance().getData("SettingsData") != null && getInstance().getData("SettingsData").getObject("versionInfo") != null) {
            String jsonVersion = getInstance().getData("SettingsData").getObject("versionInfo").getString("coreVersion");
            boolean isNew = !jsonVersion.equals(AppDataLoader.helper.getVersion());
            JsonData newVersionInfo = getInstance().getData("SettingsData");
            // The object from getData is the cached instance, so the flag is already visible in
            // memory before putData persists it.
            newVersionInfo.putBoolean("isCoreVersion", isNew);
            // Persist updated settings
            getInstance().putData("SettingsData", newVersionInfo, "persist");
        }
    }

    /**
     * Mutates config in place; the caller persists it. Example: stored version equal to the
     * running one, counts 4 and 2, user logged in, first call since init: counts become 5 and 3.
     * When VersionInfo reports a different version, both counts restart at 1, whether or not the
     * user is logged in.
     */
    private void updateLaunchCounts(JsonData config) {
        int appLaunchCountPerVersion = config.getInt("appLaunchCountPerVersion", 0);
        int loggedInAppLaunchCountPerVersion = config.getInt("loggedInAppLaunchCountPerVersion", 0);
        // With no stored version, "1.0.0" is compared against the running version.
        String appVersion = config.getStringOrDefault("appVersion", "1.0.0");

        // cached appVersion missing or differs from the running app
        VersionInfo currentVersion = new VersionInfo(appVersion);

        String launcherAppVersion = context.getString(R.string.version_name_string);
        if(currentVersion.differsFrom(launcherAppVersion)) {
            // new version opened: restart the per-version counts
            appLaunchCountPerVersion = 1;
            loggedInAppLaunchCountPerVersion = 1;

        } else {
            appLaunchCountPerVersion++;
            // logged in?
            if (UiUtils.hasCredentials() && !launchCountedForVersion) {
                launchCountedForVersion = true;
                loggedInAppLaunchCountPerVersion++;
            }
        }

        config.putInt("appLaunchCountPerVersion", appLaunchCountPerVersion);
        config.putInt("loggedInAppLaunchCountPerVersion", loggedInAppLaunchCountPerVersion);
        // Stores the running version so the next launch compares against it.
        config.putString("appVersion", launcherAppVersion);
    }

    /**
     * Collects the doomed keys into a separate set first, because removing from the cache while
     * streaming its keySet would throw ConcurrentModificationException. Only ids currently in the
     * cache are affected; stored data that was never loaded stays in storage.
     */
    private void removeKeysExcept(Set<String> except) {
        Map<String, JsonData> cachedObjects = AppDataStore.cache;
        Set<String> excluded = cachedObjects.keySet().stream().filter(k -> notInSet(except, k)).collect(Collectors.toSet());
        excluded.forEach(k -> remove(k));
    }

    private static boolean notInSet(Set<String> keys,String key) {
        return !keys.contains(key);
    }

    /**
     * The storage type is recorded only on an id's first store, so remove and update keep acting
     * on that first type. Example: putData("X", a, "session") followed by putData("X", b,
     * "persist") leaves the type as "session".
     */
    public void putData(String id, JsonData config, String storageType) {
        // the storage type is remembered only the first time an id is stored,
        // so that remove can find where the data lives
        if (!storageTypes.containsKey(id)) {
            storageTypes.put(id, storageType);
        }
        storeInCache(id, config);

        switch (storageType) {
            case "secure":
            case "persist":
                // Both types write to the PreferenceStore, which loadSecure reads back when the
                // cache misses.
                persistToPreferences(id, config);
                break;
            case "page":
                // keys requiring page-level cleanup
                pageKeys.add(id);
                break;
            case "session":
                sessionCache.put(id, config);
                break;
            default:
                // "no" and other types are kept in memory only
                break;
        }
    }

    /**
     * Stores data in memory only.
     */
    public void putTransient(String id, JsonData config) {
        // Unlike putData, no change notification is sent and nothing is written to storage.
        if (!storageTypes.containsKey(id)) {
            storageTypes.put(id, "no");
        }

        cache.put(id, config);
    }

    /**
     * Removes data from the cache and, depending on its storage type, from the session map or SharedPreferences
     */
    public void remove(String id) {
        // The cache entry is always dropped. Stored copies go only for ids recorded as session,
        // persist or secure; "page", "no" and unknown ids live only in memory. The recorded type
        // itself is kept, so a later put reuses it.
        cache.remove(id);

        // check storage class to determine where to remove
        if (storageTypes.containsKey(id)) {
            String storageType = storageTypes.get(id);
            switch (storageType) {
                case "session":
                    sessionCache.remove(id);
                    break;
                case "persist":
                    removeFromPreferences(id);
                    break;
                case "secure":
                    removeFromPreferences(id);
                    break;
            }
        }
    }

    /**
     * Sets the storage type for the top-level model of the given id and clears its data.
     *
     * @param storageType one of [no, persist, secure, session, page]
     */
    public void setStorageType(String id, String storageType) {
        // Uses only the segment before the first dot, e.g. "Cart.items" becomes "Cart". Storing
        // null hides any stored copy from getData. For persist or secure it also writes null to
        // the PreferenceStore. The explicit notify is needed because storeInCache skips null
        // values.
        if (id != null && !id.isEmpty()) {
            String key = id.contains(".") ? id.substring(0, id.indexOf(".")) : id;
            putData(key, null, storageType);
            notifyDataChanged(context, key);
        }
    }

    public void removeFromPreferences(String id) {
        // Clears the id from the default SharedPreferences with a synchronous commit and writes
        // null to the PreferenceStore, the two places getData reads from.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        prefs.remove(id);
        prefs.commit();
        getPreferences(this.context).putString(id, null);
    }

    /**
     * Removes key from SystemData and persists the result. Does nothing if
     * SystemData is not found.
     */
    public void removeFromSystemData(String key) {
        // Persists through putData, so the change is cached, stored and announced.
        JsonData systemData = getData("SystemData");
        if (systemData != null) {
            systemData.removeKey(key);
            putData("SystemData", systemData, "persist");
        }
    }

    public void disableBroadcasts() {
        // From now on, changed ids are queued instead of sent.
        broadcastsEnabled = false;
    }

    public void enableBroadcasts() {
        // Set before the loop so the notifyDataChanged calls below send rather than re-queue; with
        // the flag still off, the loop would never end.
        broadcastsEnabled = true;

        while (!pendingBroadcasts.isEmpty()) {
            notifyDataChanged(this.context, pendingBroadcasts.pop());
        }
    }

    // endregion CACHE & PERSIST

    // region SYSTEM DATA

    private void initSystemData() {

        // os, deviceModel and appName are written only when SystemData is first created; osVersion
        // is refreshed on every init.
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData("{}");
            systemData.putString("os", "android");
            systemData.putString("deviceModel", Build.MODEL);
            systemData.putString("appName", AppActions.getAppName(context));
        }

        systemData.putString("osVersion", Build.VERSION.RELEASE);

        // update storage
        updateLaunchCounts(systemData);
        putData("SystemData", systemData, "persist");

        // let the modules refresh their data once they are initialized
        EventManager.addEventTask("OnModulesInit", new ModulesInitTask(this.context));
    }

    // accessors

    public JsonData getSystemData() {
        // Adds "now" to the cached SystemData object itself, so the timestamp stays in memory and
        // reaches storage with the next SystemData write. When SystemData is missing, a fresh
        // object is returned but not stored.
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        // Formatted with the default locale and time zone as yyyy-MM-dd HH:mm:ss.
        systemData.putString("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return systemData;
    }

    /**
     * An empty value counts as 0, and a stored "7" becomes 8 when credentials exist. A second call
     * within the same init leaves it at 8 because of loggedInLaunchCounted. Each call persists
     * SystemData, even when nothing changed.
     */
    public void updateLoggedInLaunchCount() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        String loggedInAppLaunchCount = systemData.getString("loggedInAppLaunchCount");
        if (TextUtils.isEmpty(loggedInAppLaunchCount)) {
            loggedInAppLaunchCount = "0";
        }
        int loggedInAppLaunchCountInt = Integer.parseInt(loggedInAppLaunchCount);
        if (UiUtils.hasCredentials() && !loggedInLaunchCounted) {
            loggedInAppLaunchCountInt++;
            loggedInLaunchCounted = true;
        }
        systemData.putInt("loggedInAppLaunchCount", loggedInAppLaunchCountInt);
        putData("SystemData", systemData, "persist");
    }

    public void updateInstallInfo() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        //To get install details
        String totalAppLaunchCount = systemData.getString("totalAppLaunchCount");
        if (TextUtils.isEmpty(totalAppLaunchCount)) {
            totalAppLaunchCount = "0";
        }
        int totalAppLaunchCountInt = Integer.parseInt(totalAppLaunchCount);
        totalAppLaunchCountInt++;
        systemData.putInt("totalAppLaunchCount", totalAppLaunchCountInt);

        long appInstallDate = 0;
        try {
            // firstInstallTime is in epoch milliseconds. If the package lookup fails, the previous
            // install date stays and the incremented count is still persisted.
            appInstallDate = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            systemData.putString("appInstallDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(appInstallDate));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(logTag, "Package Not Fond Exception : " + e.getMessage());
        }


        putData("SystemData", systemData, "persist");
    }

    public void updateOptimizationLevel() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }

        // Exempt from battery optimization is the first input to the four-way level below.
        PowerManager powerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
        // exempted from battery optimization?
        boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        boolean isBackgroundRestricted = false;

        // Below API 31 the app is treated as not background restricted.
        if (Build.VERSION.SDK_INT >= 31) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            isBackgroundRestricted = activityManager.isBackgroundRestricted();
        }

        // Exempt and restricted gives backgroundRestricted, exempt only gives unrestricted,
        // restricted only gives restricted, and neither gives batteryOptimized.
        String optimizationLevelText = isIgnoringBatteryOptimizations ? isBackgroundRestricted ? "backgroundRestricted" : "unrestricted" : isBackgroundRestricted ? "restricted" : "batteryOptimized";

        systemData.putString("optimizationLevel", optimizationLevelText);

        putData("SystemData", systemData, "persist");
    }

    /**
     * Read, change one key, persist: the same pattern as the two setters below. With no
     * SystemData, a new object holding only this key is stored as SystemData.
     */
    public void putSystemDataObject(String key, JsonData object) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putObject(key, object);
        putData("SystemData", systemData, "persist");
    }

    public void putSystemDataString(String key, String value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putString(key, value);
        putData("SystemData", systemData, "persist");
    }

    public void putSystemDataBoolean(String key, boolean value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putBoolean(key, value);
        putData("SystemData", systemData, "persist");
    }

    // endregion SYSTEM DATA

    // region DATA ACCESSORS

    public void clearTransientData() {
        // Ids in this set survive; every other cached id is dropped and, according to its recorded
        // type, removed from the session map or preferences.
        Set<String> keepLonger = new HashSet<>(Arrays.asList(
                "ConfigData", "ApiAccessTokenContainer", "CurrentLocation",
                "InstallData",
                "Internal_InstallData", "Internal_SessionData",
                "NotificationData", "RetailerRulesData", "SettingsData", "SystemData",
                "AppLaunchActionsData",
                "OneTimeContentData",
                "ContentRepoData", "FirebaseConfigData",
                "AppApiErrorSuppressionData"
        ));

        removeKeysExcept(keepLonger);
    }

    public void clearTransientDataOnLogout() {

        // Keeps four more ids than clearTransientData, those named for deep links and referring
        // parameters.
        Set<String> keepLonger = new HashSet<>(Arrays.asList(
                "ConfigData", "ApiAccessTokenContainer",
                "CurrentLocation",
                "InstallData",
                "Internal_InstallData",
                "Internal_SessionData",
                "NotificationData",
                "RetailerRulesData",
                "SettingsData",
                "SystemData",
                "AppLaunchActionsData",
                "OneTimeContentData",
                "ContentRepoData",
                "Internal_BranchReferringParamData", "AppApiErrorSuppressionData", "FirebaseConfigData",
                "Internal_DeferredDeepLinkData", "DeepLinkData", "BranchParamData"
        ));
        removeKeysExcept(keepLonger);
    }

    public void clearPages() {
        // pageKeys is not emptied, so each call removes every page id ever stored again.
        for (String key : pageKeys) {
            remove(key);
        }
    }

    // stores a copy of the model whose list at srcId holds the items named in dataList,
    // under the name nameValue + model name
    public boolean updateListItems(String nameValue, String srcId, String destId, ArrayList<String> dataList) {
        // Returns false without storing anything on any missing input. dataList must be non-null.
        // Example: source items whose destId values are "Alpha" and "Beta", dataList ["beta",
        // "gamma", ""]: the result holds the Beta item, a placeholder with id and name "gamma",
        // and an empty placeholder. It is stored under nameValue followed by the model name.
        if (TextUtils.isEmpty(srcId)) {
            return false;
        }

        // prepare request
        String modelName = srcId.split("\\.")[0];
        JsonData config = getData(modelName);

        if ((config == null) || (TextUtils.isEmpty(nameValue)) || (TextUtils.isEmpty(destId)) || (dataList.size() == 0)) {
            return false;
        }

        List<JsonData> selected = new ArrayList<>();
        List<JsonData> source = config.getList(srcId);
        Map<String, JsonData> lookup = new HashMap<>();
        for (JsonData config1 : source) {
            // Matching ignores case; if two items share a destId value, the later one wins.
            lookup.put(config1.getPathValue(destId).toUpperCase(), config1);
        }

        // With an empty source the selection stays empty, so the copy's list is cleared.
        if (dataList.size() > 0 && source.size() > 0) {
            for (String name : dataList) {
                if (lookup.containsKey(name.toUpperCase())) {
                    selected.add(lookup.get(name.toUpperCase()));
                } else {
                    if (name.equalsIgnoreCase("")) {
                        JsonData obj1 = new JsonData();
                        obj1.putString("id", "");
                        obj1.putString("image", "");
                        obj1.putString("name", "");
                        selected.add(obj1);
                        continue;
                    }
                    JsonData obj = new JsonData();
                    obj.putString("id", name);
                    obj.putString("image", "");
                    obj.putString("name", name);
                    selected.add(obj);
                }
            }
        }

        String targetName = new StringBuilder().append(nameValue).append(modelName).toString();

        // A serialize-and-parse copy, so replacing the list leaves the cached source model
        // untouched.
        JsonData d = new JsonData(config.toString());
        d.putList(srcId, selected);
        // Stored with the "no" type on first use, in memory only, and announced through
        // storeInCache.
        putData(targetName, d, "no");
        return true;
    }

    public JsonData getData(String id) {
        // looking for the cached object first
        JsonData content = null;

        // A cached null is returned as is; only a missing key reaches storage.
        if (cache.containsKey(id)) {
            content = cache.get(id);
        } else {
            // Persist takes second priority
            content = loadPersisted(id);
            // The type is inferred from where the data was found, but only for ids that have no
            // recorded type yet.
            if (!storageTypes.containsKey(id)) {
                if (content != null) {
                    storageTypes.put(id, "persist");
                }
            }

            // Secure
            if (content == null) {
                content = loadSecure(id);

                if (!storageTypes.containsKey(id)) {
                    if (content != null) {
                        storageTypes.put(id, "secure");
                    }
                }
            }

            // cache the result
            if (content != null) {
                // Only hits are cached, so a missing id rereads both stores on every call.
                cache.put(id, content);
            }
        }
        return content;
    }

    /** The data stored under id, or an empty JsonData when there is none. */
    public JsonData getSection(String id) {
        JsonData data = getData(id);
        // Callers always get an object; the empty one is not stored.
        return data != null ? data : new JsonData();
    }

    public Map<String, JsonData> getCache() {
        // Returns the live static map: changes through it skip storage and notifications.
        return cache;
    }

    public String getString(String query) {
        // check if the query has ${selected} and replaces
        if (TextUtils.isEmpty(query)) {
            return "";
        }
        // ${selected} is resolved before the model name is split off, since the replacement can
        // change the path.
        if (query.contains("${selected}")) {
            query = VariableRegistry.getInstance().replaceSelectedIndex(query);
        }

        String modelName = query.split("\\.")[0];
        // "SessionData.token" reads session key "token". With no dot, indexOf gives -1, so the
        // whole query becomes the key.
        if (modelName.startsWith("SessionData")) {
            final String key = query.substring(query.indexOf(".") + 1);
            return getSessionValue(key);
        }

        JsonData config = getData(modelName);
        // getPathValue receives the full query, model name included.
        return config != null ? config.getPathValue(query) : "";
    }

    public List getList(String query) {
        List<JsonData> list = new ArrayList<>();
        if (TextUtils.isEmpty(query)) {
            return list;
        }

        // check if the query has ${selected} and replaces
        if (query.contains("${selected}")) {
            query = VariableRegistry.getInstance().replaceSelectedIndex(query);
        }
        String modelName = query.split("\\.")[0];
        JsonData config = getData(modelName);
        // The model prefix is stripped before lookup, e.g. "Cart.items" asks Cart for "items". A
        // missing model gives the empty list.
        return config != null ? config.getList(query.replace(modelName + ".", "")) : list;
    }

    public String getPermissionValue(String query) {
        String value = "";
        // Tracking and precise location answer "1" or "0", location gives the text form of its
        // permission value, and any other query gives "".
        switch (query) {
            case "isAppTrackingAllowed":
                value = AppTrackingPermissions.isTrackingAllowed(context) ? "1" : "0";
                break;
            case "location":
                value = "" + LocationPermissions.getLocationPermission(context);
                break;
            case "isPrecise":
                value = "" + (LocationPermissions.isPreciseLocationGranted(context) ? "1" : "0");
                break;
        }
        return value;
    }

    public JsonData loadPersisted(String pid) {
        JsonData b = null;

        // checking for the object in the cache,
        // try to load the object if it is not there
        if (cache.containsKey(pid)) {
            // A cached entry, null included, is returned without touching SharedPreferences.
            b = cache.get(pid);
            return b;
        }

        // Reads the default SharedPreferences. A JsonData whose toString() is null is treated
        // as absent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dataString = prefs.getString(pid, null);
        b = new JsonData(dataString);

        if (b.toString() != null) {
            // Caches only data that parsed to a non-null string, so misses stay uncached.
            cache.put(pid, b);
        } else {
            b = null;
        }

        return b;
    }

    public JsonData getProjectData(JsonData contentRepoData) {
        JsonData projectData = new JsonData();
        if (contentRepoData == null) {
            // A null argument falls back to the stored ContentRepoData.
            contentRepoData = getData("ContentRepoData");
        }

        // With no projectData, an empty new JsonData is returned.
        if (contentRepoData != null && contentRepoData.has("projectData")) {
            // The nested object is returned, not a copy.
            projectData = contentRepoData.getObject("projectData");
        }
        return projectData;
    }

    public JsonData loadSecure(String cc) {
        JsonData cco = null;

        // checking for the object in the cache,
        // try to load the object if it is not there

        if (cache.containsKey(cc)) {
            cco = cache.get(cc);
            return cco;
        }

        PreferenceStore prefs = getPreferences(this.context);
        // Reads the PreferenceStore, where putData writes persist and secure data; like
        // loadPersisted, it caches only usable results.
        cco = new JsonData(prefs.getString(cc, ""));
        if (cco.toString() != null) {
            cache.put(cc, cco);
        } else {
            cco = null;
        }

        return cco;
    }

    public PreferenceStore getPreferences(Context context) {
        // Created with the Context from the first call; later calls get that instance whatever
        // Context they pass.
        if (this.preferences == null) {
            this.preferences = new PreferenceStore(context);
        }
        return this.preferences;
    }

    /**
     * Session entries are objects with "value" and an optional "expiry". An expired entry is
     * deleted and the shortened Internal_SessionData is stored, unannounced because of its
     * Internal_ name, and "" is returned.
     */
    public String getSessionValue(String key) {

        JsonData sessionData = AppDataStore.getInstance().getData("Internal_SessionData");
        if (sessionData == null) {
            return "";
        }

        JsonData value = sessionData.getObject(key);
        if (value == null) {
            return "";
        }

        if (AppDataStore.getInstance().isExpired(value)) {
            sessionData.removeKey(key);
            AppDataStore.getInstance().putData("Internal_SessionData", sessionData, "no");
            return "";
        }

        return value.getString("value");
    }

    /**
     * expiry is epoch milliseconds as a string: "1000" with the clock at 2000 is expired, and an
     * expiry equal to now already counts. A null value or missing expiry never expires.
     */
    public boolean isExpired(JsonData value) {

        boolean expired = false;
        String expiry = value != null ? value.getString("expiry") : "";
        if (TextUtils.isEmpty(expiry)) {
            return expired;

        }

        expired = (new Date().getTime() >= Long.parseLong(value.getString("expiry")));
        return expired;
    }
    // endregion DATA ACCESSORS

    public void update(String name, JsonData configObject) {
        // Rewrites the model with its recorded storage type; ids never seen before become
        // memory-only "no" data.
        String storageType = "no";
        if (storageTypes.containsKey(name)) {
            storageType = storageTypes.get(name);
        }

        putData(name, configObject, storageType);

    }

    /**
     * Registered by initSystemData; when its event fires, every permission module from
     * ModuleLoader refreshes its data with the stored Context.
     */
    private static class ModulesInitTask implements EventTask {

        private Context context;

        public ModulesInitTask(Context context) {
            this.context = context;
        }

        @Override
        public void onEvent() {
            ModuleLoader.Companion.getPermissionModules().forEach(module -> updateModuleData(module));
        }

        private void updateModuleData(IPermissionModule module) {
            module.updateDataOnStart(context);
        }

    }

    /**
     * Fills AppLaunchActionsData from the bundled asset only when it is absent or empty, and
     * persists it only when the file content is non-empty. Existing launch actions are never
     * overwritten, and with no asset nothing happens.
     */
    private void loadDefaultLaunchActions(Context context) {

        String fileName = "Default_App_Launch_Actions.json";
        // sanity check
        if (!AppDataLoader.helper.hasAsset(context, fileName)) {
            return;
        }

        // if launch actions is missing or empty, reload
        JsonData launchActionsData = getData("AppLaunchActionsData");
        if (launchActionsData == null || launchActionsData.isEmpty()) {
            launchActionsData = new JsonData(DataTools.readFile(fileName, this.context));
            if (!launchActionsData.isEmpty()) {
                putData("AppLaunchActionsData", launchActionsData, "persist");
            }
        }
    }
}
