/*
 * Parses a requirements answer with CrewTypesParser, saves it through CacheProvider, clears memory
 * and loads it again, so the result can only come from the file. The test then checks that the
 * values survive that round trip and how the reloaded data is marked.
 */
package com.zenrenix.taxophone.provider.cached_parameters_repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.parser.CrewTypesParser;
import app.storage.CacheProvider;

/**
 * The cached requirements (crew_props) as RequirementsManager keeps them through CacheProvider.
 * Memory/file order, removal and the last-program-key fallback: cache/store/ParameterCacheTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedParametersTest {

    @Test
    public void requirementsReadBackFromTheirFileWithDefaultsAsUnchecked() {
        // One crew_props entry with id 7 and a bool value defaulting to true; the answer's
        // top-level timestamp of 11 should become the list's timestamp.
        String answer = "{\"code\":0,\"timestamp\":11,\"data\":{\"crew_props\":["
                + "{\"id\":7,\"index\":0,\"can_use_for_order_bundles\":true,"
                + "\"value\":{\"value_type\":\"bool\",\"default_value\":true}}]}}";
        ListRequirements fetched = new CrewTypesParser().parseRequirements(JsonParser.parseString(answer).getAsJsonObject());
        CacheProvider cache = CacheProvider.getInstance();
        cache.saveRequirements(fetched, "vtm-requirements");

        // clearAll empties memory, which forces loadRequirements to read the file.
        cache.clearAll();
        ListRequirements cached = cache.loadRequirements("vtm-requirements");

        // A different instance shows that the read went through the file.
        assertNotSame(fetched, cached);
        assertEquals(11, cached.getTimestamp());
        Requirement seat = cached.getRequirements().get(0);
        assertEquals(7, seat.getRequirementId());
        assertEquals(Boolean.TRUE, seat.getValue().getDefaultValue());
        // Data read back from a file is marked unchecked, and unchecked data does not count as
        // valid.
        assertEquals(CacheableData.CacheDataType.CACHE_UNCHECKED, cached.getCacheType());
        assertFalse(CacheableData.isCachedDataValid(cached));
    }
}
