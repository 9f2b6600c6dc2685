/*
 * Each read checks the object, the key and the element in turn, and gives null instead of
 * throwing. A caller can therefore probe optional fields without guarding them first.
 */
package app.search;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-tolerant reads of optional fields in the address-suggestion JSON.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * The field as a string, or null when the object is null, the field is absent or JSON null.
     * A number or boolean comes back in its string form; an array or object is not a string and
     * also gives null.
     */
    public static String getString(String key, JsonObject json) {
        // A null key also gives null. has() guards get() so that a missing field never reaches the
        // primitive check.
        if (json == null || key == null || !json.has(key)) return null;
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return null;
        return element.getAsString();
    }
}
