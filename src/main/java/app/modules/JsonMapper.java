package app.modules;

import app.actiondata.JsonData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Converts between JsonData and the plain maps that modules use. */
public final class JsonMapper {
    private JsonMapper() {
    }

    public static JsonData toJsonData(Map map) {
        return map == null ? null : new JsonData(map);
    }

    public static JsonData fromMap(Map map) {
        return toJsonData(map);
    }

    public static Map<String, Object> fromJsonData(JsonData data) {
        return toMap(data);
    }

    /** The request's definition as a map: the key a loader shapes its response by. */
    public static Map<String, Object> getRequestKey(JsonData params) {
        return toMap(params);
    }

    public static Map<String, Object> toMap(JsonData data) {
        return data == null ? null : toMap(data.json);
    }

    public static String toJson(JsonData data) {
        return String.valueOf(data);
    }

    public static String describe(JsonData data) {
        return toJson(data);
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, unwrap(object.opt(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
