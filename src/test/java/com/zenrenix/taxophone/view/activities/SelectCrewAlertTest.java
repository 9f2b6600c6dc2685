/*
 * Checks the order detail's alert icon on the active order screen against the auction offers held
 * in the order cache. Each test writes an order into `CreatedOrders`, makes it active and opens
 * the screen through its starter, then lets frames run with `nextFrames` or `tapThroughFrames`
 * because `setUp` pauses the choreographer. Requests get an IO scheduler that is never triggered,
 * so no request ever runs. The screen controller is kept in a field, and `tearDown` finishes and
 * destroys it and clears the active order and the saved server time.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.nextFrames;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tapThroughFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import app.auth.AuthStorage;
import app.departure.DepartureTimeManager;
import app.order.OrderController;
import app.util3.DateUtils2;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The order detail's alert icon on the active order screen: it shows the drivers' auction offers,
 * and is there only while the screen holds them. The order is cached as the order state leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SelectCrewAlertTest {

    /**
     * Set by `openScreen` and used by `tearDown` to end the screen, so every test has to open the
     * screen.
     */
    private ActivityController<SelectCrewActivity> screen;

    @Before
    public void setUp() {
        // The offers' search progress runs without end: frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        // Each request for the IO scheduler gets a new `TestScheduler` that nothing triggers, so
        // network work is held for the whole test.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        // A token is set so the screen acts as for a signed-in user.
        AuthStorage.setAuthToken("token");
    }

    @After
    public void tearDown() {
        stopScreenTimers();
        // The screen ends as when it is left: the offers' countdowns (real-time timers) stop with it.
        screen.get().finish();
        screen.pause().stop().destroy();
        ShadowChoreographer.setPaused(false);
        // Setting the handler to null removes the IO hook installed in `setUp`.
        RxJavaPlugins.setIoSchedulerHandler(null);
        AuthStorage.setAuthToken(null);
        OrderController.getInstance().removeActiveOrder();
        // Clears the server time that `cacheAuctionOrder` set through reflection, since the
        // manager is a singleton.
        ReflectionHelpers.setField(DepartureTimeManager.getInstance(), "departureDate", null);
    }

    private static void cacheOrder(String json) {
        // Gson skips fields that carry any of the given modifier bits, so the state object is
        // filled as a parsed server answer would fill it.
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson(json, OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(state));
        // Id 77 matches the `order_id` in every JSON used here, so the order just cached becomes
        // the active one.
        OrderController.getInstance().setActiveOrder(77, false, false);
    }

    /** An auction order waiting for its driver with one driver's offer, valid for ten minutes from now. */
    private static void cacheAuctionOrder() {
        // One instant serves both as the saved server time and as the offer's start, so the offer
        // counts as current.
        Date now = new Date();
        // The server time the app loads at its start; offers are kept only when they end after it.
        ReflectionHelpers.callInstanceMethod(DepartureTimeManager.getInstance(), "setDepartureDate",
                ClassParameter.from(Date.class, now));
        // The offer ends 600,000 ms, that is ten minutes, after `now`, which is later than the
        // saved server time, so the screen keeps it.
        cacheOrder("{\"order_id\":77,\"state\":\"new\",\"is_auction\":true,\"source_time\":\"20250301123000\","
                + "\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}],\"auction_drivers\":[{\"crew_id\":21,"
                + "\"car_mark\":\"Kia\",\"car_model\":\"Rio\",\"driver_cost\":450,\"offer_time\":\""
                + DateUtils2.formatCompactDateTime(now) + "\",\"timeout\":\""
                + DateUtils2.formatCompactDateTime(new Date(now.getTime() + 600_000)) + "\"}]}");
    }

    private static void cachePlainOrder(String state) {
        cacheOrder("{\"order_id\":77,\"state\":\"" + state + "\",\"source_time\":\"20250301123000\","
                + "\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}]}");
    }

    private SelectCrewActivity openScreen() {
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the intent the starter recorded, and the controller is kept in the field for
        // `tearDown`.
        screen = Robolectric.buildActivity(SelectCrewActivity.class, started).setup();
        // Lets the paused choreographer run the frames the new screen needs for its first layout
        // and animations.
        nextFrames();
        return screen.get();
    }

    /** The first offer row's price. */
    private static String offeredPrice(View panel) {
        RecyclerView list = panel.findViewById(R.id.auction_drivers_recycler);
        // Reads the price from the first row the list has laid out; with one offer that row is the
        // only one.
        return ((TextView) list.getChildAt(0).findViewById(R.id.auction_price)).getText().toString();
    }

    /** Offers hidden by a tap beside them come back with the order detail's alert icon. */
    @Test
    public void theAlertIconShowsTheHiddenAuctionOffers() {
        cacheAuctionOrder();
        SelectCrewActivity activity = openScreen();
        View panel = activity.findViewById(R.id.select_crew_auction_container);
        // A tap on the dark background beside the offers hides the whole panel.
        tapThroughFrames(activity, panel.findViewById(R.id.auction_drivers_black_background));
        assertFalse(panel.isShown());

        tapThroughFrames(activity, activity.findViewById(R.id.detail_alert));
        assertTrue(panel.isShown());
        // The driver's cost of 450 shows with two decimals, as "450.00".
        assertEquals("450.00", offeredPrice(panel));
    }

    /** No icon for an order without offers; it comes with an auction order's offers and goes once they close. */
    @Test
    public void theAlertIconIsThereOnlyWhileTheScreenHoldsAuctionOffers() {
        // A plain order with no auction flag and no offers gives the screen nothing to alert
        // about.
        cachePlainOrder("new");
        View alert = openScreen().findViewById(R.id.detail_alert);
        assertEquals(View.GONE, alert.getVisibility());

        cacheAuctionOrder();
        // Pausing and resuming makes the open screen read the changed cache again, as it would on
        // returning to the screen.
        screen.pause().resume();
        nextFrames();
        assertEquals(View.VISIBLE, alert.getVisibility());

        // The driver is assigned: the order no longer waits for offers.
        cachePlainOrder("car_assigned");
        screen.pause().resume();
        nextFrames();
        assertEquals(View.GONE, alert.getVisibility());
    }
}
