package app.actiondata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.crypto.ColorValue;
import app.crypto.DimenProvider;
import app.crypto.GradientBuilder;

/**
 * The app's JSON value: a JSONObject with string-first accessors. Missing strings read as "";
 * paths are dotted keys with [index] or numeric segments for arrays ("a.b[0].c", "a.b.0.c").
 * A JsonData made from text that is absent or not a JSON object is invalid: toString() gives null.
 */
public class JsonData {
    public JSONObject json;
    private boolean valid = true;

    public JsonData() {
        json = new JSONObject();
    }

    public JsonData(String text) {
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            json = new JSONObject();
            valid = false;
        }
    }

    public JsonData(JSONObject object) {
        json = object != null ? object : new JSONObject();
    }

    public JsonData(Map map) {
        json = map != null ? new JSONObject(map) : new JSONObject();
    }

    // region wrapping
    static Object wrap(Object value) {
        if (value instanceof JsonData) {
            return ((JsonData) value).json;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable) value) {
                array.put(wrap(item));
            }
            return array;
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        return value == null ? JSONObject.NULL : value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonData((JSONObject) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    static String text(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof JSONArray) {
            return String.valueOf(((JSONArray) value).length());
        }
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
            return String.valueOf(((Double) value).longValue());
        }
        return value.toString();
    }
    // endregion

    // region paths
    private static List<String> segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("\\.")) {
            int bracket = part.indexOf('[');
            if (bracket >= 0 && part.endsWith("]")) {
                if (bracket > 0) {
                    parts.add(part.substring(0, bracket));
                }
                for (String index : part.substring(bracket + 1, part.length() - 1).split("\\]\\[")) {
                    parts.add(index);
                }
            } else {
                parts.add(part);
            }
        }
        return parts;
    }

    private static Object step(Object node, String key) {
        if (node instanceof JSONObject) {
            return ((JSONObject) node).opt(key);
        }
        if (node instanceof JSONArray) {
            try {
                return ((JSONArray) node).opt(Integer.parseInt(key));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** The raw value at a path; a path whose first segment is not a key is read without it (a model's own name). */
    public Object valueAt(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (json.has(path)) {
            return json.opt(path);
        }
        List<String> parts = segments(path);
        if (parts.size() > 1 && !json.has(parts.get(0))) {
            parts.remove(0);
        }
        Object node = json;
        for (String part : parts) {
            node = step(node, part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public String getPathValue(String path) {
        return text(valueAt(path));
    }

    public String getStringAtPath(String path) {
        return getPathValue(path);
    }

    public void setPathValue(String path, Object value) {
        List<String> parts = segments(path);
        Object node = json;
        try {
            for (int i = 0; i < parts.size() - 1; i++) {
                Object next = step(node, parts.get(i));
                if (!(next instanceof JSONObject) && !(next instanceof JSONArray)) {
                    next = new JSONObject();
                    if (node instanceof JSONObject) {
                        ((JSONObject) node).put(parts.get(i), next);
                    } else {
                        ((JSONArray) node).put(Integer.parseInt(parts.get(i)), next);
                    }
                }
                node = next;
            }
            String last = parts.get(parts.size() - 1);
            if (node instanceof JSONObject) {
                ((JSONObject) node).put(last, wrap(value));
            } else {
                ((JSONArray) node).put(Integer.parseInt(last), wrap(value));
            }
        } catch (JSONException | NumberFormatException e) {
            // a path through a value that is not an object or array is left as it is
        }
    }

    public void putStringAt(String path, String value) {
        setPathValue(path, value);
    }

    /** Wraps this data in the given keys: ["a","b"] turns {x} into {"a":{"b":{x}}}. */
    public void wrapInPath(String[] keys) {
        JSONObject inner = json;
        for (int i = keys.length - 1; i >= 0; i--) {
            JSONObject outer = new JSONObject();
            try {
                outer.put(keys[i], inner);
            } catch (JSONException e) {
                return;
            }
            inner = outer;
        }
        json = inner;
    }

    /** Stores a list at "Model.path" in the data store's model named by the first segment. */
    public static void putListAtPath(String path, List list) {
        putValueAtPath(path, list);
    }

    public static void putValueAtPath(String path, Object value) {
        int dot = path.indexOf('.');
        String model = dot < 0 ? path : path.substring(0, dot);
        AppDataStore store = AppDataStore.getInstance();
        JsonData data = store.getData(model);
        if (data == null) {
            data = new JsonData();
        }
        if (dot < 0) {
            data.put("value", value);
        } else {
            data.setPathValue(path.substring(dot + 1), value);
        }
        store.update(model, data);
    }
    // endregion

    // region reads
    public boolean has(String key) {
        return key != null && (json.has(key) || (key.contains(".") || key.contains("[")) && valueAt(key) != null);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public boolean containsField(String key) {
        return has(key);
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public boolean isNull(String key) {
        return unwrap(valueAt(key)) == null;
    }

    public boolean isEmpty() {
        return json.length() == 0;
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    /** The first top-level key, or "" when there is none. */
    public String firstKey() {
        Iterator<String> it = json.keys();
        return it.hasNext() ? it.next() : "";
    }

    /** True for no data, or data that carries an error ("error", "errors" or "errorCode"). */
    public boolean hasError() {
        return isEmpty() || has("error") || has("errors") || has("errorCode");
    }

    public boolean hasContent() {
        return !isEmpty();
    }

    public String getString(String key) {
        return text(valueAt(key));
    }

    public String getString(String key, String defaultValue) {
        return has(key) ? getString(key) : defaultValue;
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public Object get(String key) {
        return unwrap(valueAt(key));
    }

    public JsonData getObject(String key) {
        Object value = valueAt(key);
        if (value instanceof JSONObject) {
            return new JsonData((JSONObject) value);
        }
        if (value instanceof String) {
            JsonData parsed = new JsonData((String) value);
            return parsed.valid ? parsed : null;
        }
        return null;
    }

    public JsonData getData(String key) {
        return getObject(key);
    }

    public JsonData getJson(String key) {
        return getObject(key);
    }

    public JsonData getJsonData(String key) {
        return getObject(key);
    }

    /** The object at key, or an empty one when there is none. */
    public JsonData getChild(String key) {
        JsonData child = getObject(key);
        return child != null ? child : new JsonData();
    }

    public List<JsonData> getList(String key) {
        List<JsonData> list = new ArrayList<>();
        Object value = valueAt(key);
        if (value instanceof String) {
            try {
                value = new JSONArray((String) value);
            } catch (JSONException e) {
                return list;
            }
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    list.add(new JsonData((JSONObject) item));
                } else {
                    JsonData wrapped = new JsonData();
                    wrapped.put("value", item);
                    list.add(wrapped);
                }
            }
        }
        return list;
    }

    public List<JsonData> getDataList(String key) {
        return getList(key);
    }

    public List<JsonData> getJsonList(String key) {
        return getList(key);
    }

    public List<JsonData> getArray(String key) {
        return getList(key);
    }

    /** The top-level array of a JsonData made by wrapping one ({"array": [...]}) or its first array value. */
    public List<JsonData> getArray() {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (json.opt(key) instanceof JSONArray) {
                return getList(key);
            }
        }
        return new ArrayList<>();
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        Object value = valueAt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(text(array.opt(i)));
            }
        }
        return list;
    }

    public int getInt(String key, int defaultValue) {
        try {
            return (int) Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key) {
        try {
            String value = getString(key);
            return value.matches("[-+]?\\d{1,18}") ? Long.parseLong(value) : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double getNumber(String key) {
        return getDouble(key);
    }

    public float getFloat(String key) {
        Double value = getDouble(key);
        return value != null ? value.floatValue() : 0f;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        if (value.isEmpty()) {
            return defaultValue;
        }
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean isArray(String key) {
        return valueAt(key) instanceof JSONArray;
    }

    /** The value's JSON text as stored ("" when absent). */
    public String getRaw(String key) {
        Object value = valueAt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public GradientBuilder getGradient(String key) {
        return new GradientBuilder(getString(key));
    }

    /** The size under key; null when the key is missing and no default is given. */
    public DimenProvider getDimen(String key, String defaultValue) {
        return !has(key) && defaultValue == null ? null : new DimenProvider(getString(key, defaultValue));
    }

    public DimenProvider getDimension(String key, String defaultValue) {
        return getDimen(key, defaultValue);
    }

    /** The "elements" list (a tab header's tabs, which it wraps itself), or the values of an "elements" object. */
    public List<JsonData> getElements() {
        JsonData keyed = json.opt("elements") instanceof JSONObject ? getObject("elements") : null;
        if (keyed == null) {
            return getList("elements");
        }
        List<JsonData> list = new ArrayList<>();
        Iterator<String> it = keyed.keys();
        while (it.hasNext()) {
            JsonData child = keyed.getObject(it.next());
            if (child != null) {
                list.add(child);
            }
        }
        return list;
    }

    public ColorValue getColorValue(String key, String defaultColor) {
        String value = getString(key);
        return new ColorValue(value.isEmpty() ? defaultColor : value, defaultColor);
    }
    // endregion

    // region writes
    public JsonData put(String key, Object value) {
        try {
            json.put(key, wrap(value));
        } catch (JSONException e) {
            // a null key is ignored
        }
        return this;
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    public void putText(String key, String value) {
        put(key, value);
    }

    public void putValue(String key, Object value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putAmount(String key, double value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putFlag(String key, boolean value) {
        put(key, value);
    }

    public void putData(String key, JsonData value) {
        put(key, value);
    }

    public void putObject(String key, JsonData value) {
        put(key, value);
    }

    public void putJson(String key, JsonData value) {
        put(key, value);
    }

    public void putJsonObject(String key, JsonData value) {
        put(key, value);
    }

    public void putJsonData(String key, JsonData value) {
        put(key, value);
    }

    public void putList(String key, Iterable list) {
        put(key, list);
    }

    public void setList(String key, List list) {
        put(key, list);
    }

    public void putArray(String key, List list) {
        put(key, list);
    }

    /** Puts an array given as JSON text; text that is not an array is stored as it is. */
    public void putArray(String key, String arrayText) {
        try {
            json.put(key, new JSONArray(arrayText));
        } catch (JSONException e) {
            put(key, arrayText);
        }
    }

    public void appendToArray(String key, JsonData item) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            put(key, array);
        }
        array.put(wrap(item));
    }

    public void append(String key, JsonData item) {
        appendToArray(key, item);
    }

    public void remove(String key) {
        json.remove(key);
    }

    public void removeKey(String key) {
        json.remove(key);
    }

    /** Copies every key of other into this, replacing values of the same key. */
    public JsonData merge(JsonData other) {
        if (other != null) {
            Iterator<String> it = other.json.keys();
            while (it.hasNext()) {
                String key = it.next();
                put(key, other.json.opt(key));
            }
        }
        return this;
    }

    public void replaceWith(JsonData other) {
        json = other != null ? other.copy().json : new JSONObject();
        valid = true;
    }

    public JsonData copy() {
        try {
            return new JsonData(new JSONObject(json.toString()));
        } catch (JSONException e) {
            return new JsonData();
        }
    }

    /** Moves this data's entries under the path name ("a.b", or ".a.b" as relative); an empty name leaves them at the top. */
    public void setKeyName(String name) {
        String path = name.startsWith(".") ? name.substring(1) : name;
        if (!path.isEmpty()) {
            wrapInPath(path.split("\\."));
        }
    }

    /** Indexes the objects of the list at listKey by their nameKey value. */
    public HashMap<String, JsonData> toMap(String listKey, String nameKey) {
        HashMap<String, JsonData> map = new HashMap<>();
        for (JsonData item : getList(listKey)) {
            map.put(item.getString(nameKey), item);
        }
        return map;
    }
    // endregion

    // region added for the data area
    public int size() {
        return json.length();
    }

    public int count() {
        return json.length();
    }
    // endregion

    // region added for the member area
    /** A new JsonData with each key of keyMap that this has, renamed to its mapped name. */
    public JsonData remapKeys(Map keyMap) {
        JsonData mapped = new JsonData();
        for (Object key : keyMap.keySet()) {
            if (json.has((String) key)) {
                mapped.put((String) keyMap.get(key), json.opt((String) key));
            }
        }
        return mapped;
    }

    /** The top-level keys that match the regular expression. */
    public List<String> keysMatching(String regex) {
        List<String> matching = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.matches(regex)) {
                matching.add(key);
            }
        }
        return matching;
    }
    // endregion

    @Override
    public String toString() {
        return valid ? json.toString() : null;
    }
}
