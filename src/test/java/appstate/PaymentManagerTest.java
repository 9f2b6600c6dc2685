package appstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.config2.CustomizationManager;
import customization.CustomizationHolder;

/**
 * Whether the client has a way to pay for an order with the company's payment settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    private static void useCustomization(String json) throws Exception {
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
    public void paymentSystemNeedsACardOrTheCashlessAccount() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        ClientInfo plain = new Gson().fromJson("{\"use_cashless_account\":false}", ClientInfo.class);
        ClientInfo cashless = new Gson().fromJson("{\"use_cashless_account\":true}", ClientInfo.class);

        useCustomization("{\"hide_cash_individual\":true}");
        assertTrue(manager.isPaymentAllowed(plain));

        useCustomization("{\"hide_cash_individual\":true,\"payment_system\":\"bisys\"}");
        assertFalse(manager.isPaymentAllowed(plain));
        assertTrue(manager.isPaymentAllowed(cashless));
        assertTrue(manager.isPaymentAllowed(null));
    }
}
