package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * Optional string fields of the address-suggestion JSON: what reads as a value and what as absent.
 */
public class JsonHelperTest {

    @Test
    public void readsStringsAndPrimitivesButTreatsMissingNullAndStructuresAsAbsent() {
        JsonObject json = new JsonObject();
        json.addProperty("street", "Тверская");
        json.addProperty("house", 7);
        json.addProperty("poi", true);
        json.add("district", JsonNull.INSTANCE);
        json.add("city", new JsonArray());
        json.add("description", new JsonObject());

        assertEquals("Тверская", JsonHelper.getString("street", json));
        assertEquals("7", JsonHelper.getString("house", json));
        assertEquals("true", JsonHelper.getString("poi", json));
        assertNull(JsonHelper.getString("district", json));
        assertNull(JsonHelper.getString("city", json));
        assertNull(JsonHelper.getString("description", json));
        assertNull(JsonHelper.getString("entrance", json));
        assertNull(JsonHelper.getString("street", null));
    }
}
