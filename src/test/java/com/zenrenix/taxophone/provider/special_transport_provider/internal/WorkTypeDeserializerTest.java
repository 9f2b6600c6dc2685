package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One work type of the order bundle types answer, as JaldaToLoader reads it. */
@RunWith(RobolectricTestRunner.class)
public class WorkTypeDeserializerTest {

    private static final String TYPE = "{\"id\":2,\"default_duration\":60,\"name\":\"Van\","
            + "\"can_change_duration\":true,\"requirements\":[]}";

    private static WorkType workType(String json) {
        return new WorkTypeDeserializer().deserialize(JsonParser.parseString(json), WorkType.class, null);
    }

    /** A work type with a null name or a duration that is no number becomes null alone. */
    @Test
    public void workTypeWithAnUnreadableFieldBecomesNull() {
        assertEquals("Van", workType(TYPE).getName());
        assertNull(workType(TYPE.replace("\"Van\"", "null")));
        assertNull(workType(TYPE.replace(":60", ":\"an hour\"")));
    }

    /** Requirements that are null, no array, or no objects give an empty list. */
    @Test
    public void unreadableRequirementsGiveAnEmptyList() {
        assertTrue(WorkTypeDeserializer.parseRequirements(JsonParser.parseString("null")).isEmpty());
        assertTrue(WorkTypeDeserializer.parseRequirements(JsonParser.parseString("\"none\"")).isEmpty());
        assertTrue(WorkTypeDeserializer.parseRequirements(JsonParser.parseString("[5]")).isEmpty());
    }
}
