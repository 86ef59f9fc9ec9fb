package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Key/value text store of the data store's "persist" and "secure" models: the default SharedPreferences. */
public class PreferenceStore {
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
