/*
 * Checks that the payment icon in two views follows the card chosen when paying by card with a
 * bonus. Each test builds a view inside a Robolectric activity and fills the shared client, card
 * and payment-option singletons through payByCardWithABonus. It then switches the chosen card,
 * runs the view's private update method by reflection, and compares the shown bitmap pixel by
 * pixel with one built from the expected drawable. These singletons outlive a test, so tearDown
 * puts each one back.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import appstate.PaymentManager;
import payment.CardStorage;

/**
 * The payment icons of the main menu's views, which share PaymentMenuBaseView's icon fields.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentMenuBaseViewTest {

    /**
     * Sets only the id, the brand and the sbp flag; every other field keeps whatever the
     * no-argument constructor gives.
     */
    private static CardForStorage card(String id, String brand, boolean sbp) {
        CardForStorage card = new CardForStorage();
        card.setCardId(id);
        card.setBrand(brand);
        card.setSbp(sbp);
        return card;
    }

    /**
     * Runs the private method named by update through reflection, then reads the icon's drawable.
     * The cast throws ClassCastException if the view set anything but a BitmapDrawable, so the
     * drawable's type is checked as well.
     */
    private static Bitmap paymentIcon(PaymentMenuBaseView view, String update, int iconId) {
        ReflectionHelpers.callInstanceMethod(view, update);
        ImageView icon = view.findViewById(iconId);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    /** Shows view in activity, signs a client in with a MasterCard (card-1) and an SBP card (card-2), and pays by card with a bonus. */
    private static PaymentOptions payByCardWithABonus(AppCompatActivity activity, PaymentMenuBaseView view) {
        // The view is attached and the main looper drained before any payment state is set, so
        // work posted while attaching has already run when the card and bonus change.
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        ClientInfo client = new Gson().fromJson("{\"id\":1,\"name\":\"Me\",\"client_type\":\"individual\"}", ClientInfo.class);
        // The repository's private cachedClients is replaced by a mutable list holding one parsed
        // client; tearDown sets it back to null.
        ReflectionHelpers.setField(ClientInfoRepository.getInstance(), "cachedClients", new ArrayList<>(List.of(client)));
        CardStorage.setCards(new ArrayList<>(List.of(card("card-1", "mastercard", false), card("card-2", "", true))));
        // options is the PaymentManager singleton's own object, so the card and bonus set here and
        // in the tests reach the view without being passed in.
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        options.setCurrentPaymentType("card");
        options.setBonusSum(100);
        return options;
    }

    /**
     * Runs after each test: the cards, cached clients, bonus sum and customization all live in
     * singletons and would otherwise carry into the next test.
     */
    @After
    public void tearDown() {
        CardStorage.setCards(new ArrayList<>());
        ReflectionHelpers.setField(ClientInfoRepository.getInstance(), "cachedClients", null);
        PaymentManager.getInstance().getPaymentOptions().setBonusSum(0);
        CustomizationManager.getInstance().reset();
    }

    /** In the main menu, with a bonus payment, switching from a MasterCard to an SBP card shows the SBP logo. */
    @Test
    public void theMainMenuBonusCardIconFollowsTheCardChosen() {
        // The program key is written before the activity and the view are created.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainMenuView2 view = new MainMenuView2(activity);
        PaymentOptions options = payByCardWithABonus(activity, view);

        // card-1 has a brand and sbp false, so the bonus icon for that brand is expected. The
        // expected bitmap comes from the view's own buildIconBitmap with the same false flag, so
        // only the drawable differs between the two sides of sameAs.
        options.setUseCard("card-1");
        assertTrue(paymentIcon(view, "updatePaymentTab", R.id.select_payment_options_icon)
                .sameAs(view.buildIconBitmap(R.drawable.ic_mastercard_bonus, false)));
        // card-2 has the sbp flag and an empty brand. The update method is run again after the
        // switch, so the icon is read for the new card.
        options.setUseCard("card-2");
        assertTrue(paymentIcon(view, "updatePaymentTab", R.id.select_payment_options_icon)
                .sameAs(view.buildIconBitmap(R.drawable.ic_sbp_large, false)));
    }

    /** In the payment tabs, with a bonus payment, switching from a MasterCard to an SBP card shows the SBP logo. */
    @Test
    public void theTabsBonusCardIconFollowsTheCardChosen() {
        // a second tab (the order comment) is on, so the payment tab is shown
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // The customization is saved under vtm-1, the same key written to LastProgramKey just
        // above, with use_order_comment turned on.
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"use_order_comment\":true}").getAsJsonObject()), "vtm-1");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Same setup as the main-menu test, but this view's icon sits in payment_type_icon and is
        // refreshed by updatePaymentTypeView.
        PaymentTabsView view = new PaymentTabsView(activity);
        PaymentOptions options = payByCardWithABonus(activity, view);

        options.setUseCard("card-1");
        assertTrue(paymentIcon(view, "updatePaymentTypeView", R.id.payment_type_icon)
                .sameAs(view.buildIconBitmap(R.drawable.ic_mastercard_bonus, false)));
        options.setUseCard("card-2");
        assertTrue(paymentIcon(view, "updatePaymentTypeView", R.id.payment_type_icon)
                .sameAs(view.buildIconBitmap(R.drawable.ic_sbp_large, false)));
    }
}
