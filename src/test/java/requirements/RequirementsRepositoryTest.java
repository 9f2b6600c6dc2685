/*
 * Checks how the singleton RequirementsRepository orders and filters what it stores for a crew
 * type, and how the cached company settings change the filter. useCustomization writes settings
 * the way the app leaves them. tearDown resets both singletons, since their state would otherwise
 * carry into the next test.
 */
package requirements;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

/**
 * The requirements chosen for a crew type, as the order screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class RequirementsRepositoryTest {

    /**
     * Built with Gson from JSON so the id and index are set without a constructor; the empty value
     * object is enough for these tests.
     */
    private static Requirement requirement(long id, int index) {
        return new Gson().fromJson("{\"id\":" + id + ",\"index\":" + index + ",\"value\":{}}", Requirement.class);
    }

    /**
     * Keeps the list's order, so the asserts check ordering as well as membership.
     */
    private static List<Long> ids(List<Requirement> requirements) {
        List<Long> ids = new ArrayList<>();
        for (Requirement requirement : requirements) {
            ids.add(requirement.getRequirementId());
        }
        return ids;
    }

    /** The company settings as the app keeps them after loading: cached under the selected service. */
    private static void useCustomization(String json) {
        // The manager is reset first so it reads the settings anew. The selected service key and
        // the cache key are both "vtm-1", so the cached customization is the one found.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    @After
    public void tearDown() {
        CustomizationManager.getInstance().reset();
        RequirementsRepository.getInstance().reset();
    }

    @Test
    public void listedAttributesAreHiddenWhileTheOrderHasNoStops() throws Exception {
        // attributes_ids lists the requirement ids to hide, here 7, and the flag turns hiding on.
        useCustomization("{\"attributes_ids\":\"7\",\"hide_attributes_unless_use_stops\":true}");
        CrewType crewType = new FakeCrewType();
        RequirementsRepository repository = RequirementsRepository.getInstance();
        // Stored with indexes 2, 1 and 0 for ids 8, 7 and 9, so index order is 9, 7, 8.
        repository.storeForCrewType(crewType, Arrays.asList(requirement(8, 2), requirement(7, 1), requirement(9, 0)));

        // sorted by index; id 7 is left out for an order without stops unless asked for
        assertEquals(Arrays.asList(9L, 8L), ids(repository.getRequirementsFor(crewType, false, false)));
        assertEquals(Arrays.asList(9L, 7L, 8L), ids(repository.getRequirementsFor(crewType, false, true)));

        // The stored list is the same but the settings are new. Without the flag, id 7 is kept
        // even when the third argument is false. So the settings are read when the list is asked
        // for, not when it is stored.
        useCustomization("{\"attributes_ids\":\"7\"}");
        assertEquals(Arrays.asList(9L, 7L, 8L), ids(repository.getRequirementsFor(crewType, false, false)));
    }

    @Test
    public void addingARequirementAgainReplacesTheStoredOne() {
        CrewType crewType = new FakeCrewType();
        RequirementsRepository repository = RequirementsRepository.getInstance();
        repository.addRequirements(crewType, Arrays.asList(requirement(5, 1), requirement(4, 0)));
        // Id 5 again, now with index 3.
        repository.addRequirements(crewType, Arrays.asList(requirement(5, 3)));

        List<Requirement> stored = repository.getRequirementsFor(crewType, false, true);
        // Index order is 4 (index 0) then 5 (index 3), with one entry for id 5, not two.
        assertEquals(Arrays.asList(4L, 5L), ids(stored));
        // Index 3, not 1, shows the later requirement replaced the first one.
        assertEquals(3, stored.get(1).getIndex());
    }
}
