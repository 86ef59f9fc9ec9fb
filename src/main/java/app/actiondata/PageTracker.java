/*
 * Tracks which page of results each data request has reached, so repeated loads of the same action
 * and data container fetch successive pages of 20 records. applyPaging reads the last stored page
 * for a request and writes the next page number into the request, and updatePage records after a
 * response either that page or -1 when no more records are reported. The two are meant to be
 * called in that order with the same loadData. Page numbers live in one static map shared by every
 * instance, emptied by init and clear, while remove forgets a single request.
 */
package app.actiondata;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PageTracker {
    public static final Companion Companion = new Companion(null);
    private static Context appContext;
    private static final HashMap pageNumbers = new HashMap();

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final PageTracker getInstance() {
            return SingletonHolder.INSTANCE.getInstance();
        }
    }

    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final PageTracker instance = new PageTracker();

        private SingletonHolder() {
        }

        public final PageTracker getInstance() {
            return instance;
        }
    }

    /**
     * Builds the map key from the action name and the data container name ApiActionsLoader reports
     * for the request; callers upper-case it with Locale.ROOT so keys match regardless of letter
     * case and device locale.
     */
    private final String buildKey(JsonData loadData) {
        return loadData.getString("actionName") + "-" + ApiActionsLoader.Companion.getInstance().getDataContainerName(loadData);
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        appContext = context;
        clear();
    }

    public final void clear() {
        pageNumbers.clear();
    }

    /**
     * After removal the next applyPaging for this request starts again at page 1.
     */
    public final void remove(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        String key = buildKey(loadData);
        HashMap hashMap = pageNumbers;
        String upperCase = key.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
        hashMap.remove(upperCase);
    }

    public final JsonData applyPaging(JsonData loadData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        String key = buildKey(loadData);
        HashMap hashMap = pageNumbers;
        String upperCase = key.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
        // Requests with no stored entry start from 0, so a stored page n yields n+1: no entry
        // gives page 1, a stored 3 gives page 4.
        int i = 0;
        if (hashMap.containsKey(upperCase)) {
            HashMap hashMap2 = pageNumbers;
            String upperCase2 = key.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase2, "this as java.lang.String).toUpperCase(locale)");
            Object obj = hashMap2.get(upperCase2);
            Intrinsics.checkNotNull(obj);
            i = ((Number) obj).intValue();
        }
        // A stored -1 means there are no further pages and is passed on unchanged
        if (i != -1) {
            i++;
        }
        loadData.put("PageNumber", i);
        loadData.put("PageSize", 20);
        return loadData;
    }

    public final void updatePage(JsonData loadData, JsonData currentData) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(currentData, "currentData");
        String key = buildKey(loadData);
        Map map = pageNumbers;
        String upperCase = key.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
        // -1 marks the end of the data unless more records are reported below
        map.put(upperCase, -1);
        // With more records reported, the page just requested is kept, e.g. PageNumber 2 is stored
        // and the next applyPaging asks for 3; without that flag the -1 stays.
        if (currentData.has("moreRecordsAvailable") && currentData.getBoolean("moreRecordsAvailable")) {
            Map map2 = pageNumbers;
            String upperCase2 = key.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase2, "this as java.lang.String).toUpperCase(locale)");
            map2.put(upperCase2, Integer.valueOf(loadData.getInt("PageNumber", 1)));
        }
    }
}
