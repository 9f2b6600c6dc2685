package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.config2.CustomizationManager;
import customization.CustomizationHolder;

/**
 * Order options the controller reads from the company's customization.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderControllerTest {

    static void useCustomization(String json) throws Exception {
        Field store = CustomizationManager.class.getDeclaredField("customizationStore");
        store.setAccessible(true);
        JsonObject data = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        ((CustomizationHolder) store.get(CustomizationManager.getInstance()))
                .setCustomization(data == null ? null : new Customization(1L, data));
    }

    @After
    public void clearCustomization() throws Exception {
        useCustomization(null);
    }

    @Test
    public void preOrderPresetsKeepFiveMinuteStepsInAscendingOrder() throws Exception {
        useCustomization("{\"preset_minutes_for_prior_order\":\"30, 7,15 ,x, 10\"}");

        assertEquals(Arrays.asList(10, 15, 30), OrderController.getInstance().getPercentOptions());
    }

    @Test
    public void hiddenAttributeIdsApplyOnlyWithTheStopsRule() throws Exception {
        useCustomization("{\"attributes_ids\":\"12, 1 5,\"}");
        OrderController controller = OrderController.getInstance();

        assertEquals(Arrays.asList(12L, 15L), controller.getAmountOptions());
        assertFalse(controller.isTrialMode());

        useCustomization("{\"attributes_ids\":\"12\",\"hide_attributes_unless_use_stops\":true}");
        assertTrue(controller.isTrialMode());
    }
}
