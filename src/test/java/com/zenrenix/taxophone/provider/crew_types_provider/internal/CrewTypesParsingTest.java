/*
 * Checks how CrewTypesParser turns the crew groups answer into a ListCrewTypes, and how that list
 * survives a save and load through CacheProvider. One shared answer feeds both tests. The first
 * test reads the fields of two groups that are shaped differently. The second saves the parsed
 * list under a key, calls clearAll, and loads it back under the same key.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.parser.CrewTypesParser;
import app.storage.CacheProvider;

/**
 * The crew groups answer and its cache file (as CacheProvider keeps it), both read by CrewTypesParser.
 */
@RunWith(RobolectricTestRunner.class)
public class CrewTypesParsingTest {

    /**
     * Two groups on purpose: the first sends geo_object_id as an array, a fractional min_cost and
     * both flags true; the second sends a bare number and no flags, so both branches of the reader
     * run.
     */
    private static final String ANSWER = "{\"code\":0,\"timestamp\":42,\"data\":{\"crew_groups\":["
            + "{\"id\":3,\"name\":\"Courier\",\"crew_group_properties\":\"delivery\",\"geo_object_id\":[5,7],"
            + "\"min_cost\":120.5,\"use_combined_orders\":true,\"in_super_group\":true},"
            + "{\"id\":4,\"name\":\"Bus\",\"crew_group_properties\":\"buses\",\"geo_object_id\":9}]}}";

    /**
     * Gson's JsonParser gives a JsonElement, and the parser takes the object form; text that is
     * not a JSON object fails here, before the parser is called.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void readsTheCrewGroupsOfTheAnswer() {
        // The whole answer, with code, timestamp and data, goes in, and the timestamp comes from
        // the top level, not from data.
        ListCrewTypes crewTypes = new CrewTypesParser().parseCrewTypes(json(ANSWER));

        assertEquals(42, crewTypes.getTimestamp());
        CrewType courier = crewTypes.getCrewTypes().get(0);
        assertEquals(Integer.valueOf(3), courier.getCrewTypeId());
        assertEquals(120.5, courier.getMinCost(), 0);
        // The single crew_group_properties value "delivery" makes both the delivery check and the
        // no-destination check true.
        assertTrue(courier.isDeliveryType());
        assertTrue(courier.isNoDestinationType());
        // geo_object_id comes as an array here and as a number below
        assertEquals(Arrays.asList(5, 7), courier.getGeoObjectIdsList());
        // When the array form is read, the single id stays at its default of 0; the bus below
        // shows the number form filling it instead.
        assertEquals(0, courier.getGeoObjectId());
        // a group with combined orders is never shown inside a super group
        assertFalse(courier.isInSuperGroup());
        CrewType bus = crewTypes.getCrewTypes().get(1);
        assertTrue(bus.isBusType());
        assertEquals(9, bus.getGeoObjectId());
    }

    @Test
    public void theCachedListReadsBackAsUnchecked() {
        ListCrewTypes fetched = new CrewTypesParser().parseCrewTypes(json(ANSWER));
        CacheProvider cache = CacheProvider.getInstance();
        cache.saveCrewTypes(fetched, "vtm-crew-types");
        // clearAll runs between save and load, and assertNotSame below confirms that load returns
        // a new object rather than the one just saved.
        cache.clearAll();

        ListCrewTypes cached = cache.loadCrewTypes("vtm-crew-types");
        assertNotSame(fetched, cached);
        assertEquals(42, cached.getTimestamp());
        assertEquals(Integer.valueOf(4), cached.getCrewTypes().get(1).getCrewTypeId());
        assertTrue(cached.getCrewTypes().get(1).isBusType());
        // A list read back from the cache is not counted as valid data, even though its timestamp
        // and groups match the fetched ones.
        assertFalse(CacheableData.isCachedDataValid(cached));
    }
}
