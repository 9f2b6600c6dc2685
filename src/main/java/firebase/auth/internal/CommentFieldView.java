/*
 * Parses JSON text into plain Java collections. decodeClaims parses and guards, toMap walks one
 * object's keys, and toValue recurses through nested objects and arrays, so the result holds no
 * org.json types.
 */
package firebase.auth.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON object (token claims, a provider's user info) into a Map: nested objects become
 * Maps and arrays Lists.
 */
public final class CommentFieldView {
    private CommentFieldView() {
    }

    /**
     * An empty map for null, empty or malformed JSON.
     */
    public static Map<String, Object> decodeClaims(String json) {
        if (json == null || json.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // Text that is not a JSON object, such as "[1]" or "abc", throws JSONException and
            // yields an empty map.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // HashMap keeps no key order, so the map's iteration order need not match the JSON
            // text.
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through as
        // org.json produced them.
        return value == JSONObject.NULL ? null : value;
    }
}
