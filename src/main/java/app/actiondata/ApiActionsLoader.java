/*
 * Keeps a process-wide table of API action definitions and starts data loads through
 * ActionDispatcher. initialize has to run first: it stores the application Context, reads four
 * bundled asset files into the upper-cased action table and initialises PageTracker. Load requests
 * are JsonData objects that the start, refresh and load-more methods fill with actionName and
 * LoadType before dispatching. getDataContainerName and clearCacheOnLoad resolve a request's
 * action to find the store key it uses. Both maps and the Context are static, so every caller of
 * getInstance shares them.
 */
package app.actiondata;

import android.content.Context;

import apiactions.ActionNames;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.melvero.common.data.DataLoadHelperInterface;

import actiondata.ActionDispatcher;

import app.crypto.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ApiActionsLoader {
    /**
     * Set only by initialize and null until then; the load methods skip dispatch while it is null.
     */
    private static Context appContext;
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    /**
     * The same Companion object as companion, under a second name.
     */
    public static final Companion Companion = companion;
    // Action definitions from the bundled action files, keyed by action name
    private static final HashMap<String, JsonData> apiActions = new HashMap<>();
    // Action definitions registered per data manager key
    private static final HashMap<String, JsonData> dataManagerActions = new HashMap<>();

    /**
     * Returns null before initialize has run.
     */
    public static final Context getAppContext() {
        return appContext;
    }

    /**
     * Static shortcut to the single loader held by Holder.
     */
    public static ApiActionsLoader getInstance() {
        return companion.getInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        public final ApiActionsLoader getInstance() {
            return Holder.INSTANCE.getInstance();
        }

        public final ApiActionsLoader get() {
            return getInstance();
        }

        /** The loader, as its callers name it here. */
        public final ApiActionsLoader getAppContext() {
            return getInstance();
        }

        /**
         * Takes the marker argument only to delegate to the private constructor; the marker value
         * is not used.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    /**
     * The nested holder creates the single ApiActionsLoader on first use. The action maps are static,
     * so every instance shares them.
     */
    private static final class Holder {
        public static final Holder INSTANCE = new Holder();
        /**
         * Created when Holder is first initialised, on the first getInstance call; JVM class
         * initialisation runs this once per class loader.
         */
        private static final ApiActionsLoader loader = new ApiActionsLoader();

        public final ApiActionsLoader getInstance() {
            return loader;
        }
    }

    /**
     * Reads each asset path in list as JSON and copies every top-level entry into apiActions. An
     * asset that yields empty data is logged and skipped, and the remaining files are still read.
     * Example: a file with keys getUser and login adds the entries GETUSER and LOGIN.
     */
    private final void parseActionFiles(ArrayList list, Context context) {
        for (Object next : list) {
            JsonData apiData = new JsonData(DataTools.readAsset((String) next, context));
            if (!apiData.isEmpty()) {
                Iterator iterator = apiData.keys();
                Intrinsics.checkNotNullExpressionValue(iterator, "keys(...)");
                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    Map hashMap = apiActions;
                    String actionKey = String.valueOf(key);
                    JsonData actionData = apiData.getData(actionKey);
                    Intrinsics.checkNotNullExpressionValue(actionData, "getData(...)");
                    // Keys go in upper case. A name that repeats, within one file
                    // or across files, keeps the definition read last.
                    hashMap.put(actionKey.toUpperCase(), actionData);
                }
            } else {
                Logger.log("DataLoader", next + " not found in assets");
            }
        }
    }

    /**
     * The list order sets precedence: an action in a later file replaces one of the same name from
     * any earlier file.
     */
    private final void loadDefaultActionFiles(Context context) {
        ArrayList arrayList = new ArrayList();
        arrayList.add("ApiActions.json");
        arrayList.add("ZipLineApiActions.json");
        arrayList.add("ArityApiActions.json");
        arrayList.add("FoursquareApiActions.json");
        parseActionFiles(arrayList, context);
    }

    /**
     * refreshDataManager and loadMoreDataManager look these actions up by exactly this key, with
     * its case kept, unlike apiActions. Registering the same key again replaces the earlier data.
     */
    public final void registerDataManagerActions(String dataManagerKey, JsonData actionsData) {
        Intrinsics.checkNotNullParameter(dataManagerKey, "dataManagerKey");
        Intrinsics.checkNotNullParameter(actionsData, "actionsData");
        dataManagerActions.put(dataManagerKey, actionsData);
    }

    /**
     * Delegates cancellation by name to ActionDispatcher; this class keeps no record of running
     * loads.
     */
    public final void cancelAction(String actionName) {
        Intrinsics.checkNotNullParameter(actionName, "actionName");
        ActionDispatcher.companion.cancel(actionName);
    }

    /**
     * Uses actionName, or cmd when actionName is empty, to find the action's definition. Returns
     * an empty JsonData when the cache has none and the request names no file to load it from.
     */
    public final JsonData resolveAction(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        String actionName = loadData.getString("actionName");
        Intrinsics.checkNotNull(actionName);
        if (actionName.length() == 0) {
            actionName = loadData.getString("cmd");
        }
        Intrinsics.checkNotNull(actionName);
        JsonData findCachedAction = findCachedAction(actionName);
        // Not cached yet: load the action from the file named in the request
        if (findCachedAction.isEmpty() && loadData.has("apiActionsFileName")) {
            String fileName = loadData.getString("apiActionsFileName");
            ActionNames.PostClient postClient = ActionNames.companion;
            Intrinsics.checkNotNull(fileName);
            Context context = appContext;
            // Needs the Context stored by initialize; before that this null check throws.
            Intrinsics.checkNotNull(context);
            findCachedAction = postClient.loadAction(actionName, fileName, context);
            // Stored under the upper-cased name so that findCachedAction finds it on the next
            // request.
            apiActions.put(actionName.toUpperCase(), findCachedAction);
        }
        return findCachedAction;
    }

    /**
     * Looks up apiActions without regard to case. It returns a new empty JsonData instead of null,
     * both when nothing is loaded and when the name is unknown, so callers test isEmpty. Example:
     * getuser and GetUser both find the entry stored as GETUSER.
     */
    public final JsonData findCachedAction(String apiName) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        HashMap hashMap = apiActions;
        if (hashMap.isEmpty()) {
            return new JsonData();
        }
        String upperCase = apiName.toUpperCase();
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
        // Keys are stored and looked up in upper case.
        if (!hashMap.containsKey(upperCase)) {
            return new JsonData();
        }
        Object obj = hashMap.get(apiName.toUpperCase());
        Intrinsics.checkNotNull(obj);
        return (JsonData) obj;
    }

    /**
     * Works out the store key for the request's data. When actionName is blank it first takes the
     * command from actionsData.cmd. It returns an empty string when the request is empty or names
     * no command at all.
     */
    public final String getDataContainerName(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        if (loadData.isEmpty()) {
            return "";
        }
        CharSequence actionName = loadData.getString("actionName");
        Intrinsics.checkNotNull(actionName);
        if (actionName.length() == 0 || StringsKt.isBlank(actionName)) {
            JsonData actionsData = loadData.getData("actionsData");
            if (actionsData == null || !actionsData.has("cmd")) {
                return "";
            }
            // This writes into the caller's loadData, so the request keeps this actionName
            // afterwards.
            loadData.putString("actionName", actionsData.getString("cmd"));
        }
        JsonData resolveAction = resolveAction(loadData);
        // By default the key is the dataManagerKey of the resolved action definition.
        String dataManagerKey = resolveAction.getString("dataManagerKey");
        String dataContainer = loadData.getStringAtPath("actionsData.dataContainer");
        Intrinsics.checkNotNull(dataContainer);
        // A "CUSTOM_" data container overrides the action's data manager key
        if (dataContainer.length() > 0 && StringsKt.startsWith(dataContainer.toUpperCase(), "CUSTOM_", false)) {
            dataManagerKey = dataContainer;
        }
        Intrinsics.checkNotNull(dataManagerKey);
        return dataManagerKey;
    }

    /**
     * Returns the postApiAction list of the resolved action. It returns null, not an empty list,
     * when the definition has none, so callers must check for null.
     */
    public final List getNestedActions(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        JsonData resolveAction = resolveAction(loadData);
        if (resolveAction.has("postApiAction")) {
            return resolveAction.getList("postApiAction");
        }
        return null;
    }

    public final void clearCacheOnLoad(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        // The container name is resolved before the flags are checked. Resolving can write
        // actionName into loadData even when nothing is cleared.
        String dataContainerName = companion.getInstance().getDataContainerName(loadData);
        String cacheType = loadData.getString("cacheType");
        // Only "Load" requests clear, ignoring case, so "LoadMore" requests never clear.
        if (loadData.getBoolean("clearCacheOnLoad") && StringsKt.equals("Load", loadData.getString("LoadType"), true)) {
            // Stores null under the container name with the request's cacheType, then removes the
            // registry entries that match the same name.
            AppDataStore.getInstance().putData(dataContainerName, (JsonData) null, cacheType);
            VariableRegistry.getInstance().removeMatching(dataContainerName);
        }
    }

    /**
     * Must run before any load. It stores the Context used for dispatch and for on-demand file
     * reads, then fills apiActions from the bundled files. Calling it again re-reads the files
     * over the existing entries, and entries the files do not name stay in place.
     */
    public final void initialize(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        appContext = context;
        loadDefaultActionFiles(context);
        PageTracker.Companion.getInstance().init(context);
    }

    /**
     * Returns true when the request names no dataContainer, or one that starts with CUSTOM_ in any
     * case. It returns false only for a non-empty container without that prefix. Example:
     * Custom_list gives true and feed gives false.
     */
    public final boolean isCustomDataContainer(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        String dataContainer = loadData.getStringAtPath("actionsData.dataContainer");
        if (dataContainer == null || Intrinsics.areEqual((Object) dataContainer, (Object) "")) {
            return true;
        }
        String upperCase = dataContainer.toUpperCase();
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
        return StringsKt.startsWith(upperCase, "CUSTOM_", false);
    }

    /**
     * Marks the request as a fresh Load of apiName and passes it to PageTracker remove before
     * dispatch. Without a stored Context the fields are still written, but nothing is dispatched
     * and no error is raised.
     */
    public final void startLoad(CcmdActivity activity, String apiName, JsonData loadData) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        // Overwrites any actionName or LoadType already present in loadData.
        loadData.putString("actionName", apiName);
        loadData.putString("LoadType", "Load");
        PageTracker.Companion.getInstance().remove(loadData);
        if (appContext != null) {
            ActionDispatcher.Companion dispatcher = ActionDispatcher.companion;
            Context context = appContext;
            Intrinsics.checkNotNull(context);
            dispatcher.load(context, activity, loadData, (DataLoadHelperInterface) null);
        }
    }

    /**
     * Works like startLoad, except that dataLoadHelper goes to the dispatcher in place of null, so
     * it must be non-null.
     */
    public final void startLoadWithHelper(CcmdActivity activity, String apiName, JsonData loadData, DataLoadHelperInterface dataLoadHelper) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(dataLoadHelper, "dataLoadHelper");
        loadData.putString("actionName", apiName);
        loadData.putString("LoadType", "Load");
        PageTracker.Companion.getInstance().remove(loadData);
        if (appContext != null) {
            ActionDispatcher.Companion dispatcher = ActionDispatcher.companion;
            Context context = appContext;
            Intrinsics.checkNotNull(context);
            dispatcher.load(context, activity, loadData, dataLoadHelper);
        }
    }

    /**
     * Re-runs the actions registered for dataManagerKey as a fresh Load, using the registered cmd
     * in upper case. Nothing is dispatched for an empty key, for an unregistered or empty entry,
     * or when no command is found.
     */
    public final void refreshDataManager(CcmdActivity activity, String dataManagerKey, JsonData loadData) {
        Intrinsics.checkNotNullParameter(dataManagerKey, "dataManagerKey");
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        if (dataManagerKey.length() != 0) {
            JsonData managerActions = (JsonData) dataManagerActions.get(dataManagerKey);
            if (managerActions != null && !managerActions.isEmpty()) {
                String cmd = managerActions.getString("cmd");
                Intrinsics.checkNotNullExpressionValue(cmd, "getString(...)");
                String upperCase = cmd.toUpperCase();
                Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                // actionsData is replaced before the command is checked, so the replacement stays
                // even when nothing is dispatched.
                loadData.putData("actionsData", managerActions);
                // Fall back to the command of the nested actions data
                if (upperCase.length() == 0 || StringsKt.isBlank(upperCase)) {
                    if (managerActions.getData("actionsData").has("cmd")) {
                        JsonData nestedActions = managerActions.getData("actionsData");
                        String nestedCmd = nestedActions.getString("cmd");
                        Intrinsics.checkNotNullExpressionValue(nestedCmd, "getString(...)");
                        // Merges the registered fields into loadData, then replaces the outer
                        // actionsData with the nested one. Example: registered data with an empty
                        // cmd and a nested cmd of list ends with actionName list, not upper-cased.
                        loadData.merge(managerActions);
                        loadData.putData("actionsData", managerActions.getData("actionsData"));
                        upperCase = nestedCmd;
                    }
                }
                if (upperCase.length() != 0) {
                    loadData.putString("actionName", upperCase);
                    loadData.putString("LoadType", "Load");
                    // A refresh passes the request to PageTracker remove; loadMoreDataManager does
                    // not.
                    PageTracker.Companion.getInstance().remove(loadData);
                    if (appContext != null) {
                        ActionDispatcher.Companion dispatcher = ActionDispatcher.companion;
                        Context context = appContext;
                        Intrinsics.checkNotNull(context);
                        dispatcher.load(context, activity, loadData, (DataLoadHelperInterface) null);
                    }
                }
            }
        }
    }

    /**
     * Uses the same lookup and fallback as refreshDataManager, but marks the request LoadMore and
     * does not call PageTracker remove.
     */
    public final void loadMoreDataManager(CcmdActivity activity, String dataManagerKey, JsonData loadData) {
        Intrinsics.checkNotNullParameter(dataManagerKey, "dataManagerKey");
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        if (dataManagerKey.length() != 0) {
            JsonData managerActions = (JsonData) dataManagerActions.get(dataManagerKey);
            if (managerActions != null && !managerActions.isEmpty()) {
                String cmd = managerActions.getString("cmd");
                Intrinsics.checkNotNullExpressionValue(cmd, "getString(...)");
                String upperCase = cmd.toUpperCase();
                Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                loadData.putData("actionsData", managerActions);
                // Fall back to the command of the nested actions data
                if (upperCase.length() == 0 || StringsKt.isBlank(upperCase)) {
                    if (managerActions.getData("actionsData").has("cmd")) {
                        // The nested command is used as it is, without upper-casing.
                        upperCase = managerActions.getData("actionsData").getString("cmd");
                        Intrinsics.checkNotNullExpressionValue(upperCase, "getString(...)");
                        loadData.merge(managerActions);
                        loadData.putData("actionsData", managerActions.getData("actionsData"));
                    }
                }
                if (upperCase.length() != 0) {
                    loadData.putString("actionName", upperCase);
                    // LoadMore makes clearCacheOnLoad skip clearing for this request.
                    loadData.putString("LoadType", "LoadMore");
                    if (appContext != null) {
                        ActionDispatcher.Companion dispatcher = ActionDispatcher.companion;
                        Context context = appContext;
                        Intrinsics.checkNotNull(context);
                        dispatcher.load(context, activity, loadData, (DataLoadHelperInterface) null);
                    }
                }
            }
        }
    }
}
