package actiondata;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melvero.common.data.DataLoadHelperInterface;
import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account2.MemberService;
import app.actiondata.ApiActionsLoader;
import app.actiondata.ApiResponse;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.PageTracker;
import app.crypto.Logger;
import broadcast.BroadcastHelper;

/**
 * Runs API loads off the main thread: the action's definition merged with the load data goes to
 * MemberService.dispatch; a success is stored in the action's data container; every answer is
 * reported by a DATA_LOAD_FINISHED broadcast and the container's Available/Error event.
 */
public final class ActionDispatcher {
    public static final Companion companion = new Companion();
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static final class Companion {
        private Companion() {
        }

        public final void load(Context context, CcmdActivity activity, JsonData loadData, DataLoadHelperInterface helper) {
            String actionName = loadData.getString("actionName").toUpperCase();
            cancelled.remove(actionName);
            executor.execute(() -> run(context, actionName, loadData, helper));
        }

        /** The answer of a running load of this action is dropped. */
        public final void cancel(String actionName) {
            cancelled.add(actionName.toUpperCase());
        }
    }

    private static void run(Context context, String actionName, JsonData loadData, DataLoadHelperInterface helper) {
        JsonData actionData = ApiActionsLoader.getInstance().resolveAction(loadData).copy().merge(loadData);
        boolean more = "LoadMore".equals(loadData.getString("LoadType"));
        PageTracker tracker = PageTracker.Companion.getInstance();
        if (more || actionData.has("PageSize")) {
            tracker.applyPaging(actionData);
            if (actionData.getInt("PageNumber", 0) == -1) {
                // no further pages: reported as done without a request
                report(context, "{}", loadData, actionData);
                return;
            }
        }
        ApiResponse response;
        try {
            response = MemberService.getInstance().dispatch(actionData, helper);
        } catch (Exception e) {
            Logger.error("DataLoader", actionName + " failed: " + e.getMessage());
            response = null;
        }
        if (cancelled.remove(actionName)) {
            return;
        }
        String container = ApiActionsLoader.getInstance().getDataContainerName(actionData);
        boolean success = response != null && response.isSuccessful();
        if (success) {
            store(container, actionData, response, more);
            tracker.updatePage(actionData, response);
        }
        // "<container>Available" / "<container>Error" and "<ACTIONNAME>Available" on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!container.isEmpty()) {
                EventManager.executeEvent(container + (success ? "Available" : "Error"));
            }
            if (success) {
                EventManager.executeEvent(actionName + "Available");
            }
        });
        report(context, response == null ? null : response.toString(), loadData, actionData);
    }

    private static void report(Context context, String responseData, JsonData loadData, JsonData actionData) {
        Intent intent = new Intent("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED");
        intent.putExtra("responseData", responseData);
        intent.putExtra("actionData", loadData.toString());
        intent.putExtra("suppressError", actionData.getBoolean("suppressError"));
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /** Into the data container; a "load more" appends its lists to the stored ones. */
    private static void store(String container, JsonData actionData, JsonData response, boolean more) {
        if (container.isEmpty()) {
            return;
        }
        AppDataStore store = AppDataStore.getInstance();
        JsonData stored = store.getData(container);
        if (more && stored != null) {
            List<String> keys = new ArrayList<>();
            response.keys().forEachRemaining(keys::add);
            for (String key : keys) {
                List<JsonData> items = stored.getList(key);
                if (!items.isEmpty()) {
                    items.addAll(response.getList(key));
                    response.putList(key, items);
                }
            }
        }
        String storage = actionData.getString("cacheType");
        store.putData(container, response, storage.isEmpty() ? "no" : storage);
    }
}
