/*
 * Drives the active order screen through its auction offers and its price raise, using orders
 * written straight into the order cache. The IO scheduler is a single `TestScheduler` kept in a
 * field, so requests wait until a test either lets them stop at native-lib through `requestStops`
 * or runs them on a worker thread through `runRequests`. Some tests swap `OrderController`'s
 * private `orderManager` for a subclass that records the call or fails it. `setUp` keeps the
 * manager it found and `tearDown` puts it back, then clears the token, the active and edited
 * orders, the server time, the requirements and the cache.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.forgetEarlierSnackbars;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.nextFrames;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.requestStops;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tapThroughFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.auction.AuctionRequestParam;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView;

import app.auth.AuthStorage;
import app.departure.DepartureTimeManager;
import app.garlavex.GarlaVexManager;
import app.order.OrderController;
import app.parser.CrewTypesParser;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import app.util3.DateUtils2;

import crewtypes.CrewTypeManager;
import requirements.RequirementsRepository;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The active order screen's auction offers and acceleration, with the order cached as the order
 * state leaves it. Requests are held by the IO scheduler until the test lets them run: up to
 * native-lib, or to the order manager's test-side reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class SelectCrewAuctionTest {

    /**
     * One scheduler for the whole test, so the requests queued by several taps wait together until
     * the test releases them.
     */
    private final TestScheduler io = new TestScheduler();
    /**
     * The manager found in the controller before the test, kept so `tearDown` can put it back
     * after a test replaces it.
     */
    private Object orderManager;

    @Before
    public void setUp() {
        // The offers' search progress runs without end: frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        AuthStorage.setAuthToken("token");
        // Read through reflection because the field is private; this must happen before any test
        // replaces it.
        orderManager = ReflectionHelpers.getField(OrderController.getInstance(), "orderManager");
    }

    @After
    public void tearDown() {
        stopScreenTimers();
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", orderManager);
        ShadowChoreographer.setPaused(false);
        RxJavaPlugins.setIoSchedulerHandler(null);
        AuthStorage.setAuthToken(null);
        OrderController.getInstance().removeActiveOrder();
        OrderController.getInstance().clearUpdatedOrder();
        ReflectionHelpers.setField(DepartureTimeManager.getInstance(), "departureDate", null);
        RequirementsRepository.getInstance().reset();
        // Clears the crew types and requirements that `cacheAcceleratingOrder` stored.
        CacheProvider.getInstance().clearAll();
    }

    private static void cacheOrder(String json) {
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson(json, OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(state));
        // Id 77 matches the `order_id` in every JSON used here, so the cached order becomes the
        // active one.
        OrderController.getInstance().setActiveOrder(77, false, false);
    }

    private static ActivityController<SelectCrewActivity> openScreen() {
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the intent the starter recorded; the controller is returned so a test can
        // pause and resume the screen.
        ActivityController<SelectCrewActivity> screen = Robolectric.buildActivity(SelectCrewActivity.class, started).setup();
        // The choreographer is paused, so the first layout and animations run only here.
        nextFrames();
        return screen;
    }

    /** Lets the held requests run: each stops at native-lib; the stop names the request. */
    private void assertRequestStopsAtNativeLib(String request) {
        // The full stops text also serves as the failure message, so a failed assertion shows
        // where each request stopped.
        String stops = requestStops(io);
        assertTrue(stops, stops.contains(request));
    }

    /** Lets the held requests run off the main thread, as on the IO scheduler (the app's database refuses the main thread). */
    private void runRequests() throws InterruptedException {
        // `triggerActions` runs on a separate thread and `join` waits for it, so every held
        // request has finished before the frames run.
        Thread worker = new Thread(io::triggerActions);
        worker.start();
        worker.join();
        // Lets the screen draw the changes the replies made.
        nextFrames();
    }

    /** An auction order waiting for its driver with these drivers' offers, valid for ten minutes from now. */
    private static void cacheAuctionOrder(int... prices) {
        // One instant is both the saved server time and each offer's start, so every offer counts
        // as current.
        Date now = new Date();
        // The server time the app loads at its start; offers are kept only when they end after it.
        ReflectionHelpers.callInstanceMethod(DepartureTimeManager.getInstance(), "setDepartureDate",
                ClassParameter.from(Date.class, now));
        StringBuilder offers = new StringBuilder();
        for (int i = 0; i < prices.length; i++) {
            // Crew ids count up from 21 in the order of the prices, so prices 450 and 480 come
            // from crews 21 and 22; each offer ends ten minutes, 600,000 ms, after `now`.
            offers.append(i > 0 ? "," : "").append("{\"crew_id\":").append(21 + i)
                    .append(",\"car_mark\":\"Kia\",\"car_model\":\"Rio\",\"driver_cost\":").append(prices[i])
                    .append(",\"offer_time\":\"").append(DateUtils2.formatCompactDateTime(now))
                    .append("\",\"timeout\":\"").append(DateUtils2.formatCompactDateTime(new Date(now.getTime() + 600_000)))
                    .append("\"}");
        }
        cacheOrder("{\"order_id\":77,\"state\":\"new\",\"is_auction\":true,\"source_time\":\"20250301123000\","
                + "\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}],\"auction_drivers\":[" + offers + "]}");
    }

    /** The offer rows' prices, in the list's order. */
    private static String offeredPrices(View panel) {
        RecyclerView list = panel.findViewById(R.id.auction_drivers_recycler);
        StringBuilder prices = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            prices.append(((TextView) list.getChildAt(i).findViewById(R.id.auction_price)).getText()).append(' ');
        }
        // Prices are joined with spaces and the last space trimmed, so offers of 450 and 520 read
        // "450.00 520.00".
        return prices.toString().trim();
    }

    private static View offerButton(View panel, int row, int button) {
        RecyclerView list = panel.findViewById(R.id.auction_drivers_recycler);
        return list.getChildAt(row).findViewById(button);
    }

    /** An auction order waiting for its driver shows the offers; one declined goes, one accepted is asked for. */
    @Test
    public void auctionOffersDeclineOneDriverAndAcceptAnother() {
        cacheAuctionOrder(450, 520);
        SelectCrewActivity activity = openScreen().get();
        View panel = activity.findViewById(R.id.select_crew_auction_container);
        assertTrue(panel.isShown());
        assertEquals("450.00 520.00", offeredPrices(panel));

        // Declining the first row removes it at once, leaving only the 520 offer, and queues the
        // cancel request.
        tapThroughFrames(activity, offerButton(panel, 0, R.id.auction_crew_rejected));
        assertEquals("520.00", offeredPrices(panel));
        assertRequestStopsAtNativeLib("ApiClient.cancelAuction");

        // Row 0 is now the 520 offer, since the declined row has gone.
        tapThroughFrames(activity, offerButton(panel, 0, R.id.auction_crew_accepted));
        assertRequestStopsAtNativeLib("ApiClient.acceptAuction");
    }

    /** A tap beside the offers hides them; a new offer brings them back; the driver's acceptance closes them. */
    @Test
    public void auctionOffersHideOnTheBackgroundReturnWithANewOfferAndCloseOnceAccepted() throws InterruptedException {
        List<Long> accepted = new ArrayList<>();
        // The replacement manager records which crew was asked for and reports success, so no
        // request leaves the test.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public boolean requestAuction(String token, AuctionRequestParam param) {
                accepted.add(param.crewId);
                return true;
            }
        });
        // The device's notification sound, which a new offer plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        cacheAuctionOrder(450);
        ActivityController<SelectCrewActivity> screen = openScreen();
        SelectCrewActivity activity = screen.get();
        View panel = activity.findViewById(R.id.select_crew_auction_container);

        tapThroughFrames(activity, panel.findViewById(R.id.auction_drivers_black_background));
        assertFalse(panel.isShown());

        // The order state brings a second offer while the screen is away.
        cacheAuctionOrder(450, 480);
        screen.pause().resume();
        nextFrames();
        assertTrue(panel.isShown());
        assertEquals("450.00 480.00", offeredPrices(panel));

        // Row 1 is the 480 offer, so accepting it must send crew 22, which the assertion after the
        // requests have run checks.
        tapThroughFrames(activity, offerButton(panel, 1, R.id.auction_crew_accepted));
        runRequests();
        assertEquals(List.of(22L), accepted);
        assertFalse(panel.isShown());
    }

    /** The company's crew group and its price raise, as the loading screen caches them; the order has the raise switched on. */
    private static void cacheAcceleratingOrder() {
        // The company key is stored first so that `getSelectedVtmKey` returns it and the crew
        // types and requirements are cached under it.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        CacheProvider.getInstance().saveCrewTypes(new CrewTypesParser().parseCrewTypes(JsonParser.parseString(
                "{\"code\":0,\"timestamp\":42,\"data\":{\"crew_groups\":[{\"id\":3,\"name\":\"Economy\","
                        + "\"crew_group_properties\":\"normal\",\"index\":0,\"min_cost\":120}]}}").getAsJsonObject()), vtmKey);
        // Marked as valid network data, so the managers use the cached values and do not ask for
        // new ones.
        CrewTypeManager.getInstance().setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        // Requirement 9 is the raise: its values run from 0 to 300 in steps of 50 and start at 0.
        ListRequirements requirements = new Gson().fromJson("{\"timestamp\":1,\"requirements\":[{\"id\":9,"
                + "\"name\":\"Raise the price\",\"index\":0,\"can_use_in_orders\":true,\"car_search_acceleration\":true,"
                + "\"value\":{\"value_type\":\"num\",\"type_num_min_value\":0,\"type_num_max_value\":300,"
                + "\"type_num_increment\":50,\"default_value\":0}}]}", ListRequirements.class);
        requirements.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        CacheProvider.getInstance().saveRequirements(requirements, vtmKey);
        RequirementsRepository.getInstance().enableRequirements(requirements.getRequirements());
        // Crew group 3 ties the order to the cached group.
        cacheOrder("{\"order_id\":77,\"state\":\"new\",\"crew_group_id\":3,\"source_time\":\"20250301123000\","
                + "\"source_time_iso8601\":\"2025-03-01T12:30:00\","
                + "\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}]}");
        // The order state's edit copy, as each state update makes it.
        OrderController.getInstance().updateUpdatedOrder();
    }

    /** The status panel in the order state's accepted state, with its acceleration button. */
    private static SelectCrewOrderStatusView acceptedStatus(SelectCrewActivity activity) {
        ViewGroup container = activity.findViewById(R.id.select_crew_status_container);
        SelectCrewOrderStatusView status = (SelectCrewOrderStatusView) container.getChildAt(0);
        // Puts the panel into the accepted state by hand, which is the state that has the
        // acceleration button.
        status.showAcceptedState(false);
        nextFrames();
        return status;
    }

    private static String accelerationButtonText(SelectCrewOrderStatusView status) {
        return ((TextView) status.getAccelerationButton().findViewById(R.id.button_text)).getText().toString();
    }

    private static View openAcceleration(SelectCrewActivity activity, SelectCrewOrderStatusView status) {
        // The tap goes to the button's clickable backing view.
        tapThroughFrames(activity, status.getAccelerationButton().findViewById(R.id.order_button_clickable_back));
        View panel = activity.findViewById(R.id.select_crew_acceleration_container);
        assertTrue(panel.isShown());
        return panel;
    }

    /**
     * The status panel's acceleration button opens the acceleration; a raised value goes out as the
     * order's update, the button edits the price while it is unanswered, and the answer closes the
     * panel.
     */
    @Test
    public void accelerationOpensFromTheStatusPanelAndRequestsTheRaise() throws InterruptedException {
        List<JsonObject> sent = new ArrayList<>();
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public UpdatedOrder.UpdateResult updateOrder(JsonObject update) {
                sent.add(update);
                return new UpdatedOrder.UpdateResult();
            }
        });
        cacheAcceleratingOrder();
        SelectCrewActivity activity = openScreen().get();
        SelectCrewOrderStatusView status = acceptedStatus(activity);
        assertEquals("Speed up", accelerationButtonText(status));

        View panel = openAcceleration(activity, status);
        // One press of plus moves the raise from 0 to 50, and the accelerate button sends it.
        tapThroughFrames(activity, panel.findViewById(R.id.value_plus));
        tapThroughFrames(activity, panel.findViewById(R.id.accelerate_button));
        // While the update is unanswered, the status button offers to change the price instead of
        // speeding up.
        assertTrue(accelerationButtonText(status), accelerationButtonText(status).startsWith("Change price"));

        runRequests();
        assertEquals(1, sent.size());
        // Exactly one update went out, and it carries requirement 9 with the value 50.
        assertEquals("[{\"id\":9,\"num_value\":50}]", sent.get(0).get("requirements").toString());
        assertFalse(panel.isShown());
        // Once the reply has come, the panel closes and the status button returns to its first
        // text.
        assertEquals("Speed up", accelerationButtonText(status));
    }

    /** Unchanged, the panel's button cancels; a refused raise shows the error and leaves the panel to try again. */
    @Test
    public void accelerationCancelsUnchangedAndShowsARefusedRaise() throws InterruptedException {
        forgetEarlierSnackbars();
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public UpdatedOrder.UpdateResult updateOrder(JsonObject update) {
                // Every update fails with an exception, as a refused raise would.
                throw new IllegalStateException("refused");
            }
        });
        cacheAcceleratingOrder();
        SelectCrewActivity activity = openScreen().get();
        SelectCrewOrderStatusView status = acceptedStatus(activity);

        View panel = openAcceleration(activity, status);
        // With the value unchanged, the accelerate button only closes the panel and no update is
        // queued.
        tapThroughFrames(activity, panel.findViewById(R.id.accelerate_button));
        assertFalse(panel.isShown());

        // Reopening shows the same panel view as before, so the `panel` reference still points at
        // it.
        openAcceleration(activity, status);
        tapThroughFrames(activity, panel.findViewById(R.id.value_plus));
        tapThroughFrames(activity, panel.findViewById(R.id.accelerate_button));
        runRequests();
        // After the failed update, the error text is somewhere in the window's views.
        assertTrue(hasText(activity.getWindow().getDecorView(), "Error"));
        assertTrue(panel.isShown());
        // The panel stays open with its button enabled for another try, and the status button has
        // not changed to the price-edit text.
        assertTrue(panel.findViewById(R.id.accelerate_button).isEnabled());
        assertEquals("Speed up", accelerationButtonText(status));
    }
}
