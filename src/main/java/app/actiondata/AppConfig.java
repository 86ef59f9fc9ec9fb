package app.actiondata;

import android.content.Context;

import accesstoken.AccessTokenStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's configuration ("CurrentAppConfig"): every name/value item of the project's
 * AppConfiguration pages, read when the pages are built.
 */
public class AppConfig {
    public static final Companion companion = new Companion();
    private static JsonData config = new JsonData();
    private static final List<AccessTokenStore> listeners = new ArrayList<>();

    public static final class Companion {
        private Companion() {
        }

        public final JsonData getActiveConfig() {
            return config;
        }

        /** Reads the configuration again from the stored project. */
        public final JsonData getConfig(String unused) {
            List<JsonData> pages = new ArrayList<>();
            for (JsonData page : AppDataStore.getInstance().getProjectData(null).getList("children")) {
                if (page.getString("name").startsWith("AppConfiguration")) {
                    pages.add(page);
                }
            }
            loadConfig(pages);
            return config;
        }
    }

    public static void init(Context context, boolean reload) {
        if (reload || config.isEmpty()) {
            companion.getConfig(null);
        }
    }

    public static void loadConfig(List pages) {
        JsonData values = new JsonData();
        for (Object page : pages) {
            collect(((JsonData) page).json, values);
        }
        config = values;
    }

    private static void collect(Object node, JsonData values) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("name") && object.has("value") && !(object.opt("value") instanceof JSONObject)) {
                values.put(object.optString("name"), object.opt("value"));
            }
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                collect(object.opt(it.next()), values);
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                collect(((JSONArray) node).opt(i), values);
            }
        }
    }

    public static void addListener(AccessTokenStore listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static String getValue(String key) {
        return config.getString(key);
    }

    public static String getConfigValue(String key) {
        return config.getString(key);
    }

    public static JsonData getApplicationConfigMap() {
        return config;
    }
}
