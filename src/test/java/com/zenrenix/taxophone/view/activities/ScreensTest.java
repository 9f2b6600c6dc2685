/*
 * Robolectric tests that open each screen through its public starter method and check that its
 * main views are in place. Most tests run the starter, take the Intent it started from the shadow
 * Application, and build the target Activity from that same Intent, so the starter's extras reach
 * the screen. Some tests first seed process-wide singletons (OrderController, CreatedOrders,
 * AuthStorage, GarlaVexManager, ClientInfoRepository) or RxJava scheduler hooks. Where a test
 * restores that state, it does so in a finally block, so a failed assertion still leaves the next
 * test clean. Interaction checks drive views directly or through ScreenTestSupport.tap, and they
 * idle the main looper where posted work must run before an assertion.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.requestStops;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stackNames;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.main_menu.LinkToPaymentOptionView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import com.zenrenix.taxophone.view.view.main_menu.ReferralCodeMenuView;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import com.zenrenix.taxophone.view.view.select_crew.TransporterInfoView;

import app.auth.AuthStorage;
import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import app.garlavex.GarlaVexManager;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each screen opened from its own starter method, with its main views in place.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so the support helper's stop step
        // never depends on how a test ended.
        stopScreenTimers();
    }

    /**
     * Runs the starter and fails unless the Intent it started names the screen class. It then
     * builds that Activity from the same Intent through setup (create, start, resume, visible). If
     * the starter starts nothing, getNextStartedActivity returns null and the getComponent call
     * throws a NullPointerException instead of failing an assertion.
     */
    private static <T extends Activity> T open(Class<T> screen, Runnable starter) {
        Application app = RuntimeEnvironment.getApplication();
        starter.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starters are called from a screen (an Activity context). */
    private static Activity app() {
        // Each call builds and resumes a new plain Activity. Callers only hand it to a starter and
        // keep no reference to it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void mainScreenTakesADepartureAndADestinationInTheOrderMenu() {
        MainActivity activity = open(MainActivity.class, () -> MainActivity.launch(app()));
        ViewGroup menuContainer = activity.findViewById(R.id.main_activity_view_container);
        MainMenuView menu = MainActivity.getMainScreen(activity);
        // The menu must be the container's first child, and getMainScreen must return that very
        // instance, because the later steps act on it.
        assertSame(menu, menuContainer.getChildAt(0));
        assertNotNull(activity.findViewById(R.id.main_activity_location_button));

        AddressBeforeCreating departure = new AddressBeforeCreating("Lenina 1");
        AddressBeforeCreating destination = new AddressBeforeCreating("Mira 10");
        // The departure goes straight into the OrderController singleton, while the destination
        // comes in through the menu's address callback. Both must end up in the single uncreated
        // order that the controller returns.
        OrderController.getInstance().setDepartureAddress(departure);
        menu.onAddressSelected(destination, false);

        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        // assertSame checks identity, so the order must hold the same address objects, not copies.
        assertSame(departure, order.getDepartureAddress());
        assertSame(destination, order.getDestinationAddress());
    }

    /** Signed in, the main screen opens; its client request waits on the IO scheduler, where it stops at native-lib. */
    @Test
    public void signedInMainScreenRequestsTheClientsOffTheMainThread() {
        // From here on, every Schedulers.io() call returns this TestScheduler, which holds queued
        // IO work until its clock is driven. The client request therefore stays queued where
        // requestStops can report it.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // The token is set before the screen opens. The finally block clears it and resets the Rx
        // hooks even if an assertion fails.
        AuthStorage.setAuthToken("token-1");
        try {
            MainActivity activity = open(MainActivity.class, () -> MainActivity.launch(app()));
            assertTrue(MainActivity.getMainScreen(activity).isShown());
            assertTrue(requestStops(io).contains("fetchClientInfos"));
        } finally {
            AuthStorage.setAuthToken(null);
            RxJavaPlugins.reset();
        }
    }

    /** The transporter's download link asks for the active order's agreement (the request stops at native-lib). */
    @Test
    public void selectCrewAgreementLinkRequestsTheOrdersAgreement() {
        // Trampoline runs IO work at once on the calling thread. The agreement request therefore
        // runs inside performClick, and its failure surfaces there.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The order state as the server sends it: a crew is on its way.
        CreatedOrders.getInstance().set(Collections.singletonList(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":42,\"state\":\"crew_assigned\",\"source_time\":\"20261214100000\","
                        + "\"crew_info\":{\"crew_id\":12}}", OrderForStateResponse.class)));
        // The id 42 matches the order_id in the state set just above, so the active order is the
        // one built from that JSON.
        CreatedOrders.getInstance().setActive(42L, 0, new ArrayList<>(), false, false);
        AuthStorage.setAuthToken("token-1");
        try {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            SelectCrewActivity activity = open(SelectCrewActivity.class, () -> SelectCrewActivity.start(app()));
            TransporterInfoView transporter = activity.findViewById(R.id.transporter_view);
            // The test hands the order to the view and calls onAttached itself, instead of relying
            // on the screen to do either.
            transporter.setCreatedOrder(order);
            transporter.onAttached();
            View download = transporter.findViewById(R.id.transporter_partner_info_offer_title);
            // The error's stack must pass through getClientAgreement, which shows that the click
            // reached the agreement request and not some other call.
            LinkageError stop = assertThrows(LinkageError.class, download::performClick);
            assertTrue(stackNames(stop).contains("getClientAgreement"));
        } finally {
            AuthStorage.setAuthToken(null);
            // Clears the active order as well as the token, so later tests don't open screens on
            // order 42.
            OrderController.getInstance().removeActiveOrder();
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void selectCrewShowsTheOrderUnderItsTabs() {
        SelectCrewActivity activity = open(SelectCrewActivity.class, () -> SelectCrewActivity.start(app()));
        ViewGroup content = activity.findViewById(R.id.select_crew_content_container);
        assertTrue(content.getChildAt(0) instanceof OrderContentView);
        // The tab layout found by id must be the same instance the activity exposes.
        assertSame(activity.findViewById(R.id.select_crew_tab_layout), activity.getTabLayout());
    }

    /** The active order's state and detail show under the tabs; a tap on its parameters title folds them. */
    @Test
    public void selectCrewShowsTheActiveOrderAndFoldsItsParameters() {
        // The first entry of addresses is the one asserted below as the departure text.
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"crew_assigned\",\"source_time\":\"20250301123000\","
                        + "\"comment\":\"Entrance 2\",\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}],"
                        + "\"crew_info\":{\"crew_id\":12,\"car_number\":\"A123BC\"}}", OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(state));
        // The id 77 must match the order_id in the state above.
        OrderController.getInstance().setActiveOrder(77, false, false);
        try {
            SelectCrewActivity activity = open(SelectCrewActivity.class, () -> SelectCrewActivity.start(app()));
            TextView stateDesc = activity.findViewById(R.id.detail_header);
            TextView departure = activity.findViewById(R.id.detail_departure);
            TextView comment = activity.findViewById(R.id.detail_comment);
            // The header must show the text the active order computes for its state, not a fixed
            // string.
            assertEquals(OrderController.getInstance().getActiveOrder().getStateDesc(), stateDesc.getText().toString());
            assertShownWithSize(stateDesc);
            // getGlobalVisibleRect returns true only when some part of the view is visible in the
            // window, so a header clipped away by the scroll would fail here.
            assertTrue(stateDesc.getGlobalVisibleRect(new Rect()));
            assertEquals("Lenina 1", departure.getText().toString());
            assertEquals("Entrance 2", comment.getText().toString());
            assertShownWithSize(comment);

            // The user scrolls the detail to its parameters, then taps their title.
            View paramsTitle = activity.findViewById(R.id.detail_params_title);
            // The title's top within its parent, added to the parent's top, gives the title's
            // offset in the scrolled content when that parent sits directly in the content. For
            // example, a parent at 400 and a title at 30 give a scroll to 430.
            activity.findViewById(R.id.detail_scroll).scrollTo(0, ((View) paramsTitle.getParent()).getTop() + paramsTitle.getTop());
            // Lets the scroll and any layout posted to the main looper finish before the
            // visibility checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertShownWithSize(paramsTitle);
            assertTrue(paramsTitle.getGlobalVisibleRect(new Rect()));
            // The comment works as a marker of the folded content. The first tap must hide it and
            // the second must show it again, so each tap toggles the fold.
            tap(activity, paramsTitle);
            assertFalse(comment.isShown());
            tap(activity, paramsTitle);
            assertTrue(comment.isShown());
        } finally {
            // The singleton keeps order 77 active across tests unless it is removed here.
            OrderController.getInstance().removeActiveOrder();
        }
    }

    @Test
    public void finishOrderShowsItsContent() {
        FinishOrderActivity activity = open(FinishOrderActivity.class, () -> FinishOrderActivity.start(app()));
        assertNotNull(activity.findViewById(R.id.root));
        assertNotNull(activity.findViewById(R.id.finish_order_content_container));
    }

    /**
     * isShown alone can be true for a view laid out at 0×0, so the size check confirms the view
     * really occupies space.
     */
    private static void assertShownWithSize(View view) {
        assertTrue(view.isShown());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
    }

    /** A finished order held as the order state answer makes it; rated nothing, "Done" closes the screen. */
    @Test
    public void finishedOrderShowsTheRatingAndDoneClosesTheScreen() {
        // Only order_id and state are set. The JSON is parsed to a tree first, and Gson maps that
        // tree to the state object.
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson(JsonParser.parseString("{\"order_id\":77,\"state\":\"finished\"}").getAsJsonObject(), OrderForStateResponse.class);
        CreatedOrder finished = new CreatedOrder(state);
        // The same CreatedOrder instance is removed in finally. setActive then picks the order by
        // its id, 77.
        CreatedOrders.getInstance().set(finished);
        CreatedOrders.getInstance().setActive(77, 1, new ArrayList<>(), false, false);
        try {
            FinishOrderActivity activity = open(FinishOrderActivity.class, () -> FinishOrderActivity.startReadyToProcess(app()));
            // Runs work posted during startup so the rating and the Done control are laid out
            // before they are measured.
            shadowOf(Looper.getMainLooper()).idle();
            assertShownWithSize(activity.findViewById(R.id.finish_order_rating));
            View done = activity.findViewById(R.id.finish_order_comment_and_button);
            assertShownWithSize(done);

            tap(activity, done);

            assertTrue(activity.isFinishing());
            // open already took the starter's Intent from the queue, so the Intent read here is
            // the one Done started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            CreatedOrders.getInstance().remove(finished);
        }
    }

    /** Without special-transport access only the "not available" dialog shows; leaving must not crash. */
    @Test
    public void bundlesStatusWithoutSpecialTransportAccessOpensAndClosesWithoutItsViews() {
        BundlesStatusActivity.start(app());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built by hand instead of through open so the controller is kept and the screen can be
        // taken through pause, stop and destroy.
        ActivityController<BundlesStatusActivity> controller =
                Robolectric.buildActivity(BundlesStatusActivity.class, intent).setup();
        assertFalse(controller.get().isFinishing());
        // A null all_container shows that the screen's own layout was never set when access is
        // missing.
        assertNull(controller.get().findViewById(R.id.all_container));
        // Each lifecycle step runs in turn. Any exception thrown while leaving fails the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void exitActivityFinishesAtOnce() {
        // Built with no Intent. The screen must already be finishing when setup returns.
        assertTrue(Robolectric.buildActivity(ExitActivity.class).setup().get().isFinishing());
    }

    @Test
    public void selectCityListsTheCities() {
        SelectCityActivity activity = open(SelectCityActivity.class, () -> SelectCityActivity.startForNewCity(app()));
        assertNotNull(activity.findViewById(R.id.select_city_recycler));
        assertNotNull(activity.findViewById(R.id.select_city_activity_top_bar));
    }

    @Test
    public void selectVtmListsTheCompanies() {
        SelectVtmActivity activity = open(SelectVtmActivity.class, () -> SelectVtmActivity.launchWithCityInfo(app()));
        assertNotNull(activity.findViewById(R.id.select_vtm_button));
    }

    /** A company chosen before can be confirmed at once, without tapping its row again. */
    @Test
    public void selectVtmLetsTheStoredCompanyBeConfirmed() {
        VtmInfo company = new VtmInfo("vtm-1");
        company.setSelected(true);
        GarlaVexInfo group = new GarlaVexInfo();
        group.setVtmList(new ArrayList<>(Collections.singletonList(company)));
        // The stored company goes in by writing the singleton's private groupInfo field, already
        // marked selected. The button must then be enabled without any tap. The finally block sets
        // the field back to null.
        ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", group);
        try {
            SelectVtmActivity activity = open(SelectVtmActivity.class, () -> SelectVtmActivity.launchWithCityInfo(app()));
            assertTrue(activity.findViewById(R.id.select_vtm_button).isEnabled());
        } finally {
            ReflectionHelpers.setField(GarlaVexManager.getInstance(), "groupInfo", null);
        }
    }

    @Test
    public void taxiCompanyShowsTheCompanyInfo() {
        TaxiCompanyActivity activity = open(TaxiCompanyActivity.class, () -> TaxiCompanyActivity.startFromMenu(app()));
        assertNotNull(activity.findViewById(R.id.screen_root));
        assertNotNull(activity.findViewById(R.id.taxi_company_info));
    }

    @Test
    public void paymentOptionsShowsThePaymentMethods() {
        PaymentOptionsActivity activity = open(PaymentOptionsActivity.class, () -> PaymentOptionsActivity.start(app()));
        ViewGroup screen = activity.findViewById(R.id.screen_container);
        // Passes as long as the screen has at least one child. It does not check which views they
        // are.
        assertTrue(screen.getChildCount() > 0);
    }

    /**
     * The promo row of the payment list opens the promo-code panel in the screen's place, with its
     * code field shown. The client comes as the client request hands it to the repository.
     */
    @Test
    public void paymentOptionsPromoRowOpensTheCodeInput() throws Exception {
        // The program key and the cached customization use the same key, vtm-1. The customization
        // is built from an empty JSON object.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{}").getAsJsonObject()), "vtm-1");
        ClientInfo client = new Gson().fromJson(
                "{\"id\":5,\"name\":\"Anna\",\"client_type\":\"individual\",\"can_use_promo_codes\":true}", ClientInfo.class);
        // onClientsFetched is not public, so setAccessible is needed before invoking it. It is
        // passed a mutable ArrayList holding the one client.
        Method fetched = ClientInfoRepository.class.getDeclaredMethod("onClientsFetched", List.class);
        fetched.setAccessible(true);
        fetched.invoke(ClientInfoRepository.getInstance(), new ArrayList<>(Collections.singletonList(client)));
        try {
            PaymentOptionsActivity activity = open(PaymentOptionsActivity.class, () -> PaymentOptionsActivity.start(app()));
            ViewGroup rows = activity.findViewById(R.id.payment_options_list_layout);
            assertTrue(rows.getChildAt(0) instanceof LinkToPaymentOptionView);
            // The click goes to the row's inner clickable child, not to the row view itself.
            rows.getChildAt(0).findViewById(R.id.clickable).performClick();
            // Runs the posted work that puts the promo panel in place of the payment list.
            ShadowLooper.idleMainLooper();

            ViewGroup screen = activity.findViewById(R.id.screen_container);
            assertTrue(screen.getChildAt(0) instanceof ReferralCodeMenuView);
            EditText code = activity.findViewById(R.id.referral_edit);
            assertTrue(code.isShown());
            assertTrue(code.getHeight() > 0);
            // The typed code must read back unchanged from the field.
            code.setText("SPRING24");
            assertEquals("SPRING24", code.getText().toString());
        } finally {
            // Clears the client list and the customization state so later tests don't see this
            // client or its customization.
            ClientInfoRepository.getInstance().clearClients();
            CustomizationManager.getInstance().reset();
        }
    }

    @Test
    public void paymentAuthHostsTheWebPage() {
        // The caller is an AppCompatActivity, and the Intent is read from that caller's own shadow
        // rather than through open.
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PaymentAuthActivity.startForAuthResult(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PaymentAuthActivity activity = Robolectric.buildActivity(PaymentAuthActivity.class, intent).setup().get();
        // The screen must have put a fragment in its container by the time setup returns.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.payment_auth_container));
    }

    @Test
    public void cardAgreementShowsItsPage() {
        AgreementActivity activity = open(AgreementActivity.class, () -> AgreementActivity.start(app()));
        assertNotNull(activity.findViewById(R.id.screen_root));
        assertNotNull(activity.findViewById(R.id.agreement_container));
    }

    /** The exit screen (the base of the order screens) closes the app only on a second back press. */
    @Test
    public void appFinishClosesOnASecondBackPress() {
        AppFinishActivity activity = Robolectric.buildActivity(AppFinishActivity.class).setup().get();
        // The first press must leave the screen running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Left undestroyed: after the second press onDestroy ends the process.
        assertTrue(activity.isFinishing());
    }
}
