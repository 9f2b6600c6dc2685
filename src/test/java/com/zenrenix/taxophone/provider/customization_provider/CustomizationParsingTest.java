/*
 * Checks how Customization values come through parsing and the cache. One test parses an options
 * answer with CrewTypesParser, saves it, calls clearAll and reads it back, so the result is a
 * different object. The other builds a Customization straight from JSON in which every option is
 * an explicit null. Both check that absent or null keys read as false, 0 or null, and the second
 * also checks that a null inside a string array is dropped.
 */
package com.zenrenix.taxophone.provider.customization_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.parser.CrewTypesParser;
import app.storage.CacheProvider;

import java.util.Collections;

/**
 * The options answer, and its cache file get_options-<key>.json as CacheProvider keeps it, read by
 * CrewTypesParser.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationParsingTest {

    @Test
    public void optionsReadBackFromTheCacheWithTheirDefaults() {
        // timestamp 7 sits at the top level and the options sit in data; work_status 2 is read
        // back as ServiceClosed.
        String answer = "{\"code\":0,\"timestamp\":7,\"data\":{\"use_stops\":true,\"map_zoom\":14,"
                + "\"phone_mask\":\"+7 (___) ___-__-__\",\"work_status\":2}}";
        Customization fetched = new CrewTypesParser().parseCustomization(JsonParser.parseString(answer).getAsJsonObject());
        CacheProvider cache = CacheProvider.getInstance();
        cache.saveCustomization(fetched, "vtm-options");
        // After clearAll, the read below must not return the saved object, which assertNotSame
        // checks.
        cache.clearAll();

        Customization cached = cache.getCustomization("vtm-options");
        assertNotSame(fetched, cached);
        // A customization read back from the cache is marked CACHE_UNCHECKED.
        assertEquals(CacheableData.CacheDataType.CACHE_UNCHECKED, cached.getCacheType());
        assertEquals(7, cached.getTimestamp());
        assertTrue(cached.getBooleanCustomization("use_stops"));
        assertEquals(14, cached.getIntegerCustomization("map_zoom"));
        assertEquals("+7 (___) ___-__-__", cached.getStringCustomization("phone_mask"));
        assertEquals(Customization.WorkStatus.ServiceClosed, cached.getWorkStatus());
        // keys the server did not send read as false / 0
        assertFalse(cached.getBooleanCustomization("use_prior_orders"));
        // The delta of 0 requires exactly 0.
        assertEquals(0, cached.getDoubleCustomization("map_latitude"), 0);
    }

    @Test
    public void optionsSentAsJsonNullReadAsTheirDefaults() {
        // Timestamp 7; every option here is sent as JSON null.
        Customization options = new Customization(7, JsonParser.parseString("{\"use_stops\":null,"
                + "\"map_zoom\":null,\"map_latitude\":null,\"crew_track_delay\":null,\"phone_mask\":null,"
                + "\"phone_codes\":[\"+7\",null]}").getAsJsonObject());

        assertFalse(options.getBooleanCustomization("use_stops"));
        assertEquals(0, options.getIntegerCustomization("map_zoom"));
        assertEquals(0, options.getDoubleCustomization("map_latitude"), 0);
        assertEquals(0, options.getLongCustomization("crew_track_delay"));
        // A null string option reads as null, not as an empty string.
        assertNull(options.getStringCustomization("phone_mask"));
        // The null element is dropped, leaving only +7.
        assertEquals(Collections.singletonList("+7"), options.getStringArrayCustomization("phone_codes"));
    }
}
