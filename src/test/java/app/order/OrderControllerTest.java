/*
 * Drives OrderController through the customization cache: each test stores company settings under
 * a selected key, then reads options derived from them. It also checks that the preliminary-cost
 * subject replays the latest value, and that tips are saved and read back under the selected
 * company. The controller, CustomizationManager and GarlaVexManager are singletons. For that
 * reason the customization is reset after every test, and the injected group info is cleared in a
 * finally block.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import io.reactivex.observers.TestObserver;

import app.config2.CustomizationManager;
import app.garlavex.GarlaVexManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * Order options the controller reads from the company's customization.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderControllerTest {

    /** The company settings as the app keeps them after loading: cached under the selected service. */
    static void useCustomization(String json) {
        // The reset comes first so that a customization read by an earlier call is not reused.
        CustomizationManager.getInstance().reset();
        // The last program key selects which cached customization counts as current.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    @After
    public void clearCustomization() {
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void preOrderPresetsKeepFiveMinuteStepsInAscendingOrder() throws Exception {
        useCustomization("{\"preset_minutes_for_prior_order\":\"30, 7,15 ,x, 10\"}");

        // From "30, 7,15 ,x, 10" the blanks are trimmed, x is dropped as not a number, and 7 is
        // dropped as not a multiple of five; 10, 15 and 30 come out sorted.
        assertEquals(Arrays.asList(10, 15, 30), OrderController.getInstance().getPercentOptions());
    }

    @Test
    public void hiddenAttributeIdsApplyOnlyWithTheStopsRule() throws Exception {
        useCustomization("{\"attributes_ids\":\"12, 1 5,\"}");
        OrderController controller = OrderController.getInstance();

        // "12, 1 5," yields 12 and 15: the inner blank in "1 5" is removed and the trailing empty
        // entry is skipped.
        assertEquals(Arrays.asList(12L, 15L), controller.getAmountOptions());
        // Without hide_attributes_unless_use_stops the flag stays false, even though ids are set.
        assertFalse(controller.isTrialMode());

        useCustomization("{\"attributes_ids\":\"12\",\"hide_attributes_unless_use_stops\":true}");
        assertTrue(controller.isTrialMode());
    }

    private static OrderPreliminaryInfo costing(int cost) {
        // Each call parses a new object with a single cost for crew group 3, so the three costings
        // are distinct and differ in amount.
        return new Gson().fromJson("{\"costs\":[{\"crew_group_id\":3,\"cost\":" + cost + "}]}", OrderPreliminaryInfo.class);
    }

    /** A screen subscribing later (the crew type menu) gets the latest cost, then the changes until it unsubscribes. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aLateSubscriberGetsTheLatestPreliminaryInfoUntilItLeaves() {
        OrderController controller = OrderController.getInstance();
        OrderPreliminaryInfo first = costing(250), latest = costing(300), next = costing(350);
        controller.setPreliminaryInfo(first);
        controller.setPreliminaryInfo(latest);

        // The observer subscribes after two sets and receives only the latest one, 300, not 250.
        TestObserver menu = controller.getPreliminaryInfoSubject().test();
        controller.setPreliminaryInfo(next);
        // After disposal, the next set (250 again) is not recorded, and setting null must not
        // throw.
        menu.dispose();
        controller.setPreliminaryInfo(first);
        controller.setPreliminaryInfo(null);

        // The observer therefore saw exactly 300 and then 350.
        menu.assertValues(latest, next);
    }

    /** The tip left on the finish screen reads back under the company the client works with. */
    @Test
    public void aSavedTipReadsBackForTheSelectedCompany() {
        VtmInfo company = new VtmInfo("vtm-tips");
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(Collections.singletonList(company)));
        // A group whose only company is selected makes that company the one tips are keyed under;
        // the finally block clears it so other tests see no group.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
        try {
            // Saves a tip of 150.0 for order 77.
            OrderController.getInstance().saveOrderTips(77L, 150.0);

            assertEquals(150.0, OrderController.getInstance().getOrderTips(77L), 0.0);
        } finally {
            ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
        }
    }
}
