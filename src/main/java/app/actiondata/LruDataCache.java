/*
 * Keeps two in-memory least-recently-used stores, one for pages and one for sessions, behind a
 * single process-wide instance, and routes every get, put, evict and resize by the cacheType
 * string. Only "page" and "session" select a store; any other value makes get return null and the
 * other operations do nothing. Each store starts with a limit of 1024, which with LruCache's
 * default entry size of one means 1024 entries, and resize can change either limit later.
 */
package app.actiondata;

import android.util.LruCache;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LruDataCache {
    public static final Companion Companion = new Companion(null);
    /**
     * Declared after Companion so that Companion is already set when this initializer calls it;
     * the call loads SingletonHolder, whose object is what this field, getInstance() and
     * instance() all return.
     */
    public static final LruDataCache instance = Companion.getInstance();

    public static LruDataCache getInstance() {
        return Companion.getInstance();
    }

    public static LruDataCache instance() {
        return Companion.getInstance();
    }
    private final int maxSize = 1024;
    private final LruCache pageCache = new LruCache(this.maxSize);
    private final LruCache sessionCache = new LruCache(this.maxSize);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final LruDataCache getInstance() {
            return SingletonHolder.INSTANCE.getInstance();
        }
    }

    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        private static final LruDataCache instance = new LruDataCache();

        private SingletonHolder() {
        }

        public final LruDataCache getInstance() {
            return instance;
        }
    }

    /**
     * Returns null for an unknown cacheType, an empty store or an absent key; the size check skips
     * the lookup when the store holds nothing.
     */
    public final Object get(String cacheType, String key) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        Intrinsics.checkNotNullParameter(key, "key");
        Object obj = null;
        if (Intrinsics.areEqual(cacheType, "page")) {
            if (pageCache.size() > 0) {
                obj = pageCache.get(key);
            }
        } else if (Intrinsics.areEqual(cacheType, "session") && sessionCache.size() > 0) {
            obj = sessionCache.get(key);
        }
        return obj;
    }

    /**
     * Storing under an existing key replaces the old value; when a store passes its limit,
     * LruCache drops the least recently used entries.
     */
    public final void put(String cacheType, String key, Object value) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(cacheType, "page")) {
            pageCache.put(key, value);
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            sessionCache.put(key, value);
        }
    }

    public final void evict(String cacheType) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Intrinsics.areEqual(cacheType, "page")) {
            pageCache.evictAll();
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            sessionCache.evictAll();
        }
    }

    public final void evictAll() {
        pageCache.evictAll();
        sessionCache.evictAll();
    }

    public final void clear() {
        evictAll();
    }

    /**
     * Shrinking a store below its current entry count discards least recently used entries until
     * it fits.
     */
    public final void resize(String cacheType, int newMaxSize) {
        Intrinsics.checkNotNullParameter(cacheType, "cacheType");
        if (Intrinsics.areEqual(cacheType, "page")) {
            pageCache.resize(newMaxSize);
        } else if (Intrinsics.areEqual(cacheType, "session")) {
            sessionCache.resize(newMaxSize);
        }
    }
}
