/*
 * Checks VelvaDexUtils.filterActiveEvents, which keeps the road events whose start and finish
 * times include the present. Each event is built from a JsonObject via Gson into
 * RoadEventResponse, then wrapped in RoadEvent. Times that are null, empty, in another format, or
 * not a real calendar time add no limit.
 */
package com.zenrenix.taxophone.provider.road_events_provider.internal;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Road events on the map are those active now. Their times come in the compact server form; an
 * unset end, or a time outside that form, does not limit the event.
 */
@RunWith(RobolectricTestRunner.class)
public class VelvaDexUtilsTest {

    /**
     * Builds one event from an id and two raw time strings; addProperty with a null value stores
     * JSON null.
     */
    private static RoadEvent event(long id, String start, String finish) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("start_time", start);
        json.addProperty("finish_time", finish);
        return new RoadEvent(new Gson().fromJson(json, RoadEventResponse.class));
    }

    @Test
    public void onlyActiveEventsAreShownAndUnsetOrUnreadableTimesDoNotLimit() {
        List<?> shown = VelvaDexUtils.filterActiveEvents(Arrays.asList(
                event(1, "20000101000000", "29990101000000"),
                event(2, null, null),
                event(3, "", ""),
                event(4, "29990101000000", null),     // not begun
                event(5, null, "20000101000000"),     // over
                event(6, "2999-01-01 00:00", null),   // not the compact form
                event(7, "29991341000000", null)));   // no month 13: not read leniently

        List<Long> ids = new ArrayList<>();
        for (Object event : shown) ids.add(((RoadEvent) event).getId());
        // Only 4, which has not begun, and 5, which is over, are dropped, and the input order is
        // kept.
        assertEquals(Arrays.asList(1L, 2L, 3L, 6L, 7L), ids);
    }
}
