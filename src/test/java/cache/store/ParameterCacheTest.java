/*
 * Checks the parameter caches kept per company key: MemoryParameterCache on its own, and
 * CacheProvider, which also writes files. Saved objects come back from memory as the same
 * instances. After removeRemote the in-memory copy still answers, while a later clearAll leaves
 * nothing to load.
 */
package cache.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * The start-up parameters kept per company key, in memory and in files, as CacheProvider joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterCacheTest {

    private static Customization options(String json) {
        return new Customization(42L, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void memoryKeepsEveryKindSavedUnderAKey() {
        MemoryParameterCache memory = new MemoryParameterCache();
        Customization customization = options("{}");
        ListCrewTypes crewTypes = new ListCrewTypes(1L, new ArrayList<>());
        memory.saveCustomization(customization, "k2");
        memory.saveCrewTypes(crewTypes, "k2");

        // Memory returns the saved instance itself, not a copy.
        assertSame(customization, memory.getCustomization("k2"));
        assertSame(crewTypes, memory.loadCrewTypes("k2"));
        // The kinds are kept apart: a key holding a customization and crew types has no
        // requirements.
        assertNull(memory.loadRequirements("k2"));
        // An unknown key gives null.
        assertNull(memory.getCustomization("other"));
    }

    @Test
    public void providerAnswersFromMemoryAndRemovalDropsTheFiles() {
        CacheProvider cache = CacheProvider.getInstance();
        Customization saved = options("{\"payment_system\":\"bisys\"}");
        cache.saveCustomization(saved, "k3");

        // The in-memory copy survives removeRemote, so the next read still returns the saved
        // instance.
        cache.removeRemote("k3");
        assertSame(saved, cache.getCustomization("k3"));
        cache.clearAll();
        // clearAll empties memory, and with the files already removed nothing is left to load.
        assertNull(cache.getCustomization("k3"));
    }

    @Test
    public void withoutASelectedCompanyTheLastProgramKeyIsUsed() {
        PreferencesStore.putString("LastProgramKey", "k4");
        CacheProvider.getInstance().saveCustomization(options("{\"card_limit\":3}"), "k4");

        // currentCustomization falls back to the key stored as LastProgramKey, so card_limit reads
        // as 3 from the settings under k4.
        assertEquals(3, CacheProvider.getInstance().currentCustomization().getIntegerCustomization("card_limit"));
        // requirements and saves have no such fallback
        CacheProvider.getInstance().saveRequirements(new ListRequirements(1L, new ArrayList<>()), "k4");
        assertNull(CacheProvider.getInstance().currentRequirements());
    }
}
