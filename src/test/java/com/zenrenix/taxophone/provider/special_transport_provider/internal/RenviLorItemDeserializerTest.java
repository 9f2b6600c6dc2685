package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One item of the bundles history answer, as JaldaToManager reads it. */
@RunWith(RobolectricTestRunner.class)
public class RenviLorItemDeserializerTest {

    private static final String ITEM = "{\"id\":5,\"order_bundle_type_id\":2,"
            + "\"start_time_iso8601\":\"2025-03-01T10:00:00+03:00\",\"finish_time_iso8601\":\"2025-03-01T11:00:00+03:00\","
            + "\"duration\":60,\"comment\":\"gate 3\",\"addresses\":[],\"requirements\":[]}";

    private static RenviLorItem item(String json) {
        return new RenviLorItemDeserializer().deserialize(JsonParser.parseString(json), RenviLorItem.class, null);
    }

    /** An item with a null comment or a duration that is no number becomes null alone. */
    @Test
    public void itemWithAnUnreadableFieldBecomesNull() {
        assertEquals(60, item(ITEM).getDuration());
        assertNull(item(ITEM.replace("\"gate 3\"", "null")));
        assertNull(item(ITEM.replace(":60", ":\"an hour\"")));
    }
}
