/*
 * Wraps a JSON object of settings, together with the time it was obtained, and reads values by key
 * through typed getters. Each getter looks the key up and converts it with Gson. On a missing key
 * or a value of the wrong type it returns a fixed default (false, 0, null or an empty list)
 * instead of throwing. getWorkStatus maps an integer setting onto the WorkStatus enum. mockParam
 * can overwrite entries in the same object only when the instrumentation test runner is on the
 * classpath, so later getter calls see the replaced values.
 */
package com.zenrenix.taxophone.provider.customization_provider.models;

import androidx.annotation.Keep;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Customization extends CacheableData {
    private static final String WORK_STATUS = "work_status";
    public static final String IMAGE_SRC = "src";

    private JsonObject jsonDataNode;

    private long timestamp;

    public Customization(long timestamp, JsonObject jsonDataNode) {
        this.timestamp = timestamp;
        this.jsonDataNode = jsonDataNode;
    }

    /**
     * True only when AndroidJUnitRunner can be loaded, that is under instrumented tests. In a
     * normal build the ClassNotFoundException leaves it false.
     */
    private boolean canMockParam() {
        boolean canMock = false;

        try {
            Class.forName("androidx.test.runner.AndroidJUnitRunner");
            canMock = true;
        } catch (ClassNotFoundException ex) {
        }

        return canMock;
    }

    public boolean getBooleanCustomization(String key) {
        boolean result = false;

        try {
            // A missing key makes get return null, and the NullPointerException from the next call
            // is what yields the default false.
            JsonElement value = jsonDataNode.get(key);
            result = value.getAsBoolean();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
        }

        return result;
    }

    public double getDoubleCustomization(String key) {
        double result = 0;

        try {
            JsonElement value = jsonDataNode.get(key);
            result = value.getAsDouble();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException
                | UnsupportedOperationException e) {
        }

        return result;
    }

    public int getIntegerCustomization(String key) {
        int result = 0;

        try {
            JsonElement value = jsonDataNode.get(key);
            // Non-numeric text throws NumberFormatException, which is caught and gives 0.
            result = value.getAsInt();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException
                | UnsupportedOperationException e) {
        }

        return result;
    }

    /**
     * Returns the live object, so changes made through it or through mockParam are seen by every
     * getter.
     */
    public JsonObject getJsonDataNode() {
        return jsonDataNode;
    }

    public long getLongCustomization(String key) {
        long result = 0;

        try {
            JsonElement value = jsonDataNode.get(key);
            result = value.getAsLong();
        } catch (NullPointerException | JsonParseException | IllegalStateException | NumberFormatException
                | UnsupportedOperationException e) {
        }

        return result;
    }

    public ArrayList<Object> getObjectArrayCustomization(String key) {
        ArrayList<Object> result = new ArrayList<>();

        try {
            JsonElement value = jsonDataNode.get(key);
            // Every element must be a JSON object. A non-object element throws
            // IllegalStateException, and the result is then the partly filled list built before
            // it.
            JsonArray array = value.getAsJsonArray();

            for (JsonElement node : array) {
                result.add(node.getAsJsonObject());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
        }

        return result;
    }

    public JsonObject getObjectCustomization(String key) {
        JsonObject result = null;

        try {
            JsonElement value = jsonDataNode.get(key);
            result = value.getAsJsonObject();
        } catch (NullPointerException | JsonParseException | IllegalStateException e) {
        }

        return result;
    }

    public ArrayList<String> getStringArrayCustomization(String key) {
        ArrayList<String> result = new ArrayList<>();

        try {
            JsonElement value = jsonDataNode.get(key);
            JsonArray array = value.getAsJsonArray();

            // Same partial-list behaviour: a JSON object element throws and stops the loop,
            // keeping the strings added before it.
            for (JsonElement node : array) {
                result.add(node.getAsString());
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
        }

        return result;
    }

    public String getStringCustomization(String key) {
        String result = null;

        try {
            JsonElement value = jsonDataNode.get(key);
            result = value.getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
        }

        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public WorkStatus getWorkStatus() {
        // A missing or unreadable work_status reads as 0, which fromCode maps to Ok; a stored 2
        // gives ServiceClosed.
        return WorkStatus.fromCode(getIntegerCustomization(WORK_STATUS));
    }

    public void mockParam(String key, Object value) {
        if (!canMockParam()) {
            return;
        }

        if (value == null || key == null || key.isEmpty()) {
            return;
        }

        // The value's runtime type picks how it is stored (string, number or boolean primitive),
        // replacing any earlier entry under the key.
        if (value instanceof String) {
            jsonDataNode.remove(key);
            jsonDataNode.addProperty(key, String.valueOf(value));
        } else if (value instanceof Number) {
            jsonDataNode.remove(key);
            jsonDataNode.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            jsonDataNode.remove(key);
            jsonDataNode.addProperty(key, (Boolean) value);
        } else if (value instanceof List) {
            // A list is typed by its first element, and the matching cast is applied to every
            // element. A list whose first element is none of the three types leaves the entry
            // untouched.
            Object first = ((List) value).get(0);
            if (first instanceof String) {
                jsonDataNode.remove(key);
                JsonArray array = new JsonArray();
                for (Object element : ((List) value).toArray()) {
                    array.add((String)element);
                }
                jsonDataNode.add(key, array);
            } else if (first instanceof Number) {
                jsonDataNode.remove(key);
                JsonArray array = new JsonArray();
                for (Object element : ((List) value).toArray()) {
                    array.add((Number)element);
                }jsonDataNode.add(key, array);
            } else if (first instanceof Boolean) {
                jsonDataNode.remove(key);
                JsonArray array = new JsonArray();
                for (Object element : ((List) value).toArray()) {
                    array.add((Boolean)element);
                }jsonDataNode.add(key, array);
            }
        }
    }

    public enum WorkStatus {
        Unknown(-1),
        Ok(0),
        TemorarilyUnavailable(1),
        ServiceClosed(2),
        ServiceClosedForNonpayment(3),
        ServiceAbandonedApplication(4),
        Count(5);

        private final int code;

        /**
         * Linear search over all constants. Any code without a constant, e.g. 9, falls back to Ok
         * rather than Unknown, so only -1 maps to Unknown.
         */
        public static WorkStatus fromCode(int code) {
            for (WorkStatus status : WorkStatus.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return WorkStatus.Ok;
        }

        WorkStatus(int code) {
            this.code = code;
        }
    }
}
