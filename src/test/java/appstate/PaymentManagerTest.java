/*
 * Checks PaymentManager's answers as the company customization changes: whether a client can pay
 * at all, which payment type is the default, and the fallback from cashless to cash. Each test
 * caches settings under key k1, which the last program key points at. The manager reads those
 * settings through CustomizationManager, so that manager is reset before each write and after each
 * test. The last test needs an active order in OrderController, which is removed in finally.
 */
package appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config2.CustomizationManager;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import payment.PaymentSelectionCache;

/**
 * Whether the client has a way to pay for an order, and which payment method is chosen, with the
 * company's payment settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /** The company settings as the app keeps them after loading: cached under the selected service "k1". */
    private static void useCustomization(String json) {
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "k1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(json).getAsJsonObject()), "k1");
    }

    @After
    public void clearCustomization() {
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void paymentSystemNeedsACardOrTheCashlessAccount() throws Exception {
        PaymentManager manager = PaymentManager.getInstance();
        ClientInfo plain = new Gson().fromJson("{\"use_cashless_account\":false}", ClientInfo.class);
        ClientInfo cashless = new Gson().fromJson("{\"use_cashless_account\":true}", ClientInfo.class);

        useCustomization("{\"hide_cash_individual\":true}");
        // With hide_cash_individual set but no payment_system, a client without a cashless account
        // is still allowed to pay.
        assertTrue(manager.isPaymentAllowed(plain));

        useCustomization("{\"hide_cash_individual\":true,\"payment_system\":\"bisys\"}");
        // Once payment_system is also set, the plain client has no way left to pay.
        assertFalse(manager.isPaymentAllowed(plain));
        // The cashless account keeps that client able to pay.
        assertTrue(manager.isPaymentAllowed(cashless));
        // A null client counts as allowed.
        assertTrue(manager.isPaymentAllowed(null));
    }

    @Test
    public void withNothingChosenGooglePayIsPickedBeforeCash() throws Exception {
        // This uses putString rather than putStringSync; useCustomization writes the key again
        // with the sync call anyway.
        PreferencesStore.putString("LastProgramKey", "k1");
        PaymentManager manager = PaymentManager.getInstance();

        useCustomization("{}");
        // Empty settings leave cash chosen, and cash is not an online payment.
        assertTrue(manager.getPaymentOptions().useCash());
        assertFalse(manager.isOnlinePaymentSelected());

        useCustomization("{\"gpay_enable\":true}");
        // gpay_enable makes that method the default ahead of cash, and it counts as online.
        assertTrue(manager.getPaymentOptions().useGooglePay());
        assertTrue(manager.isOnlinePaymentSelected());
    }

    @Test
    public void cashAndCashlessBecomeCashlessWhichFallsBackToCashWithoutTheRight() throws Exception {
        PreferencesStore.putString("LastProgramKey", "k1");
        useCustomization("{}");
        PaymentManager manager = PaymentManager.getInstance();
        manager.getPaymentOptions().setCurrentPaymentType(PaymentOptions.PAYMENT_TYPE_CASHLESS_AND_CASH);

        // resetChanges stores the combined type in PaymentSelectionCache as plain cashless.
        manager.resetChanges();

        assertEquals(PaymentOptions.PAYMENT_TYPE_CASHLESS, PaymentSelectionCache.getCurrentPaymentType());
        // no client with a cashless right: the choice turns into cash when it is read
        assertFalse(manager.getPaymentOptions().useCashless());
        assertTrue(manager.getPaymentOptions().useCash());
    }

    @Test
    public void aCardChosenForAClientDuringAnOrderIsTheOneReadBackForIt() throws Exception {
        useCustomization("{}");
        PaymentManager manager = PaymentManager.getInstance();
        // Order 77 is made active so that the card choice is made while an order is in progress.
        OrderController.getInstance().setActiveOrder(77, false, false);
        try {
            manager.getPaymentOptions().useCash(); // the order's payment is read, as the screens do

            manager.setCardForClient("card-7", 15);

            // The card stored for client 15 is read back by that same client id.
            assertEquals("card-7", manager.getClientCardId(15));
        } finally {
            OrderController.getInstance().removeActiveOrder();
        }
    }
}
