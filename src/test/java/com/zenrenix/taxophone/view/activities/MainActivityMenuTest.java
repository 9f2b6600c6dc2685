/*
 * Opens MainActivity with vtm-1 selected and its settings cached, so the order menu is built, then
 * calls the menu's payment page directly and checks which screen the activity starts. setUp fills
 * the GarlaVexManager group and the settings cache before openMainScreen runs. tearDown takes the
 * kept controller through pause, stop and destroy before clearing the group and the settings.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuPagerView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;

import app.config2.CustomizationManager;
import app.garlavex.GarlaVexManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the main screen does with what its order menu hands it, with the selected service's
 * settings cached as the loading screen leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {

    /**
     * The controller is kept so that tearDown can take the screen through pause, stop and destroy.
     * openMainScreen is what sets it.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        // The handler returns a new TestScheduler on every request and none is ever triggered, so
        // the IO requests the screen starts stay queued for the whole test.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        VtmInfo company = new VtmInfo("vtm-1");
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(List.of(company)));
        // The private group field is set directly so vtm-1 is the selected service. The key must
        // match the one LastProgramKey holds and the one the settings are cached under.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"app_mode\":1}").getAsJsonObject()), "vtm-1");
    }

    @After
    public void tearDown() {
        // Timers are stopped before the screen is destroyed, so no poll runs against a screen that
        // is being torn down.
        stopScreenTimers();
        screen.pause().stop().destroy();
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
        CustomizationManager.getInstance().reset();
        RxJavaPlugins.reset();
    }

    private MainActivity openMainScreen() {
        MainActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(MainActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** The payment methods page the screen's menu set up in its steps' pager. */
    private static PaymentMenuView paymentPage(MainActivity activity) {
        // Reads the main screen's private pager and scans its pages. When no page is a
        // PaymentMenuView, it throws an AssertionError naming the problem rather than failing
        // later on a null page.
        MainMenuPagerView pager = ReflectionHelpers.getField(MainActivity.getMainScreen(activity), "pagerView");
        for (Object page : pager.getPagerAdapter().getPages()) {
            if (page instanceof PaymentMenuView) {
                return (PaymentMenuView) page;
            }
        }
        throw new AssertionError("the menu has no payment methods page");
    }

    /** A card that needs authorization in the menu's payments list opens the add card screen with the gate's path. */
    @Test
    public void aCardAuthorizationInTheMenuOpensTheAddCardScreen() {
        MainActivity activity = openMainScreen();
        // As the payments list asks its page (PaymentOptionsListView.PaymentListener).
        paymentPage(activity).onAuthorizationRequired("https://gate.example/auth/1");

        // The Intent is taken from the activity's shadow, so it is the start made by this screen.
        // The authorization path must arrive unchanged in the "auth_path" extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://gate.example/auth/1", next.getStringExtra("auth_path"));
    }
}
