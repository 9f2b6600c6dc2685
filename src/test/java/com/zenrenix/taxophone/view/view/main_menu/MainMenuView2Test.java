package com.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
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
import app.prefs.PreferencesStore;
import appstate.PaymentManager;
import payment.CardStorage;

/**
 * The tabs and order button under the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuView2Test {

    private static CardForStorage card(String id, String brand, boolean sbp) {
        CardForStorage card = new CardForStorage();
        card.setCardId(id);
        card.setBrand(brand);
        card.setSbp(sbp);
        return card;
    }

    private static Bitmap paymentIcon(MainMenuView2 view) {
        ReflectionHelpers.callInstanceMethod(view, "updatePaymentTab");
        ImageView icon = view.findViewById(R.id.select_payment_options_icon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    @After
    public void tearDown() {
        CardStorage.setCards(new ArrayList<>());
        ReflectionHelpers.setField(ClientInfoRepository.getInstance(), "cachedClients", null);
        PaymentManager.getInstance().getPaymentOptions().setBonusSum(0);
    }

    /** With a bonus payment, switching from a MasterCard to an SBP card shows the SBP logo. */
    @Test
    public void theBonusCardIconFollowsTheCardChosen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainMenuView2 view = new MainMenuView2(activity);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        ClientInfo client = new Gson().fromJson("{\"id\":1,\"name\":\"Me\",\"client_type\":\"individual\"}", ClientInfo.class);
        ReflectionHelpers.setField(ClientInfoRepository.getInstance(), "cachedClients", new ArrayList<>(List.of(client)));
        CardStorage.setCards(new ArrayList<>(List.of(card("card-1", "mastercard", false), card("card-2", "", true))));
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        options.setCurrentPaymentType("card");
        options.setBonusSum(100);

        options.setUseCard("card-1");
        assertTrue(paymentIcon(view).sameAs(view.buildIconBitmap(R.drawable.ic_mastercard_bonus, false)));
        options.setUseCard("card-2");
        assertTrue(paymentIcon(view).sameAs(view.buildIconBitmap(R.drawable.ic_sbp_large, false)));
    }
}
