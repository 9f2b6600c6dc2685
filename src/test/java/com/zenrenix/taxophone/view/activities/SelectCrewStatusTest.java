/*
 * Tests how the active order screen's status panel reacts to each order state by seeding a fake
 * server answer into the order cache and opening the screen through its own start intent. Each
 * test builds its orders with cacheOrder, opens the screen with open, and reads the result either
 * from the visible buttons (shownButtons), from started intents or from the latest dialog. Tests
 * that replace shared singletons rely on tearDown to undo them. Those singletons are the order
 * manager, the auth token, the customization and the Rx scheduler hooks.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import app.auth.AuthStorage;
import app.config2.CustomizationManager;
import app.dialog.OrderAbortedDialog2;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The active order screen's status panel follows the order's state: its buttons, the call, the
 * trip link, the client coming out, and what an ended, aborted or combined order does.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewStatusTest {

    /**
     * Crew data merged into every cached order. The call test expects the dial intent to carry
     * this driver_phone exactly.
     */
    private static final String CREW = "\"crew_info\":{\"crew_id\":12,\"driver_phone\":\"+70000000001\"}";

    /**
     * JUnit makes a new instance per test, so this reads the real manager before each test runs.
     * tearDown can then put it back after callDialsTheDriverAndShareSendsTheTripLink swaps in its
     * own.
     */
    private final OrderManager orderManager = ReflectionHelpers.getField(OrderController.getInstance(), "orderManager");

    @After
    public void tearDown() {
        // The singletons are cleared so the next test's open starts with no active order, no
        // token, default customization and the normal io scheduler.
        stopScreenTimers();
        OrderController.getInstance().removeActiveOrder();
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", orderManager);
        AuthStorage.setAuthToken(null);
        CustomizationManager.getInstance().reset();
        RxJavaPlugins.reset();
    }

    /** The order as the server's state answer makes it, cached by the app. */
    private static void cacheOrder(String state, String fields) {
        // 16, 128 and 8 are java.lang.reflect.Modifier's FINAL, TRANSIENT and STATIC. Passing them
        // replaces Gson's default exclusion set, so final fields are skipped too. The JSON is
        // built by concatenation, so fields must be one or more JSON members without a leading
        // comma. For example, state "new" with CREW gives
        // {"order_id":77,"state":"new",...,"crew_info":{...}}.
        CreatedOrders.getInstance().set(Collections.singletonList(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"" + state + "\",\"source_time\":\"20250301123000\"," + fields + "}",
                        OrderForStateResponse.class)));
    }

    /** The screen opened for the active order the way the app opens it. */
    private static SelectCrewActivity open(String state, String fields) {
        cacheOrder(state, fields);
        // The id 77 must match the order_id put in the cache, or the screen has no cached order to
        // show.
        OrderController.getInstance().setActiveOrder(77, false, false);
        Application app = RuntimeEnvironment.getApplication();
        // The screen is not built directly: start is called from a throwaway activity, and the
        // intent it fires is captured. That way the test uses whatever extras start puts in.
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        // Runs the work the screen posted while being set up, so the panel reflects the state
        // before the caller looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The buttons the screen shows under the order: the crew buttons, then the status panel's. */
    private static String shownButtons(SelectCrewActivity activity) {
        List<String> shown = new ArrayList<>();
        // isShown is true only when the view and all its ancestors are visible, so a hidden panel
        // hides every button in it.
        if (activity.findViewById(R.id.cancel_order_button).isShown()) shown.add("crew buttons");
        int[] ids = {R.id.order_cancel_button, R.id.driver_call_button, R.id.acceleration_button, R.id.chat_button,
                R.id.client_coming_button, R.id.share_trip_button};
        String[] names = {"cancel", "call", "accelerate", "chat", "coming out", "share"};
        // The names are added in array order, so the expected strings in the tests must list
        // buttons in this same order. With nothing shown, the join gives "".
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]).isShown()) shown.add(names[i]);
        }
        return String.join(", ", shown);
    }

    /**
     * The whole printed trace is returned so a test can look for a method name anywhere in the
     * causes.
     */
    private static String stackOf(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    @Test
    public void eachStateShowsTheButtonsItAllows() {
        // Searching for a car: the order can be cancelled.
        assertEquals("cancel", shownButtons(open("new", CREW)));
        // The driver refused: the crews are offered again with their own buttons.
        assertEquals("crew buttons", shownButtons(open("driver_refused", CREW)));
        // A crew is assigned or on its way: cancel, call and chat.
        assertEquals("cancel, call, chat", shownButtons(open("crew_assigned", CREW)));
        // Moving to the pickup point shows the same buttons as an assigned crew.
        assertEquals("cancel, call, chat", shownButtons(open("moving_to_source_address", CREW)));
        // At the place the client can say they are coming out.
        assertEquals("call, chat, coming out", shownButtons(open("crew_at_place", CREW)));
        // In the car, then with the trip completed.
        assertEquals("call, chat", shownButtons(open("client_inside", CREW)));
        // A completed calculation brings the cancel button back but drops chat.
        assertEquals("cancel, call", shownButtons(open("calc_completed", CREW)));

        // A state this app does not know.
        SelectCrewActivity unknown = open("rerouting", CREW);
        // An unknown state hides every button and shows only the status text.
        assertEquals("", shownButtons(unknown));
        TextView status = unknown.findViewById(R.id.order_status);
        assertTrue(status.isShown());
        assertEquals("The order status is not available", status.getText().toString());
    }

    @Test
    public void finishedOrderGoesToTheFinishScreenAndAnAbortedOneClosesAfterItsDialog() {
        // A finished order does not stay on this screen. It starts FinishOrderActivity and
        // finishes itself during setup.
        SelectCrewActivity finished = open("finished", CREW);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(finished.isFinishing());

        // An aborted order keeps the screen open until its dialog is dismissed.
        SelectCrewActivity aborted = open("aborted", CREW);
        assertFalse(aborted.isFinishing());
        OrderAbortedDialog2 dialog = null;
        // The dialog is found among the fragments. If more than one OrderAbortedDialog2 were
        // present, the last one wins.
        for (Fragment fragment : aborted.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderAbortedDialog2) dialog = (OrderAbortedDialog2) fragment;
        }
        assertNotNull(dialog);
        View ok = dialog.getDialog().findViewById(R.id.order_aborted_btn);
        assertTrue(hasText(dialog.getDialog().getWindow().getDecorView(), "The order was cancelled due to an error."));
        // Only the dialog's button closes the screen. The looper is idled so the posted finish
        // runs.
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(aborted.isFinishing());
    }

    /** The order joins a combined trip, then leaves it, as the screen follows it again after an update. */
    @Test
    public void joiningAndLeavingACombinedTripIsTold() {
        SelectCrewActivity activity = open("crew_assigned", CREW);
        // The cache is changed behind the open screen, and startOrderRefresh makes it read the
        // order again. The message comes from the change in the combined flags between two reads.
        cacheOrder("crew_assigned", CREW + ",\"can_be_combined\":true,\"is_part_of_combined\":true");
        SelectCrewActivity.startOrderRefresh(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your order is now part of a combined trip."));

        // Dropping the flags again is what produces the "no longer" message.
        cacheOrder("crew_assigned", CREW);
        SelectCrewActivity.startOrderRefresh(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your order is no longer part of a combined trip."));
    }

    /** The trip link is the order's frame page; the service's answer is given here in its place. */
    @Test
    public void callDialsTheDriverAndShareSendsTheTripLink() {
        // The trampoline scheduler runs io work at once on the calling thread, so the taps below
        // complete before the assertions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The share button appears only when the customization saved under the current program key
        // enables it. That is why the key and the customization use the same "vtm-1".
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"enable_share_order_button\":true}").getAsJsonObject()), "vtm-1");
        // Replaces the manager inside the controller so no service call is made. The frame URL is
        // the given base plus the order id, so order 77 gives a link ending in /77.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public String getOrderFrameUrl(long orderId) {
                return "https://trip.example/" + orderId;
            }
        });
        SelectCrewActivity activity = open("client_inside", CREW);
        Application app = RuntimeEnvironment.getApplication();

        // The tap goes to the inner clickable layer of the button, not to the button's root view.
        tap(activity, activity.findViewById(R.id.driver_call_button).findViewById(R.id.order_button_clickable_back));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from driver_phone in CREW.
        assertEquals("tel:+70000000001", dial.getDataString());

        tap(activity, activity.findViewById(R.id.share_trip_button).findViewById(R.id.order_button_clickable_back));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels inside the chooser intent's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://trip.example/77", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** "I'm coming out" tells the driver through the service (the request stops at native-lib). */
    @Test
    public void comingOutTellsTheDriver() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        SelectCrewActivity activity = open("crew_at_place", CREW);
        // The token is set only after the screen is open, before the tap that needs it.
        AuthStorage.setAuthToken("token-1");
        View comingOut = activity.findViewById(R.id.client_coming_button).findViewById(R.id.order_button_clickable_back);

        // The request ends in a LinkageError, such as UnsatisfiedLinkError. A setClientIsComing
        // frame in its trace shows the tap reached that call.
        LinkageError stop = assertThrows(LinkageError.class, () -> tap(activity, comingOut));
        assertTrue(stackOf(stop).contains("setClientIsComing"));
    }
}
