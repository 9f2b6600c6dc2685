/*
 * Presses MainActivity's order button against chosen server replies. The order helper swaps
 * OrderController's private orderManager for one whose createOrder returns the parsed reply, runs
 * the queued IO work on a separate thread, then idles the main looper so the result reaches the
 * screen. setUp caches empty settings and one crew group for vtm-1 and marks the crew types valid,
 * so the order checks find a crew type, and openMainScreen adds a departure and a destination that
 * both have coordinates. find searches the activity window and every shown dialog for a visible
 * text, which is how each refusal is checked. tearDown puts the real orderManager back and clears
 * clients, requirements and settings.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import app.garlavex.GarlaVexManager;
import app.order.OrderController;
import app.parser.CrewTypesParser;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import crewtypes.CrewTypeManager;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import requirements.RequirementsRepository;

/**
 * The main screen's order button with the server's reply to the new order given to OrderController
 * in the place of its request (which stops at native-lib here).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityOrderReplyTest {

    /**
     * A reply shaped like the server's, holding one crew group with id 3 named "Economy".
     * CrewTypesParser turns it into the crew types cached under the selected service, which gives
     * getSelectedCrewType something to return.
     */
    private static final String CREW_GROUPS = "{\"code\":0,\"timestamp\":42,\"data\":{\"crew_groups\":["
            + "{\"id\":3,\"name\":\"Economy\",\"crew_group_properties\":\"normal\",\"index\":0,\"min_cost\":120}]}}";

    private final TestScheduler io = new TestScheduler();
    /**
     * The manager OrderController had at setUp, kept so tearDown can put it back after order
     * replaced it.
     */
    private OrderManager orderManager;

    @Before
    public void setUp() {
        orderManager = ReflectionHelpers.getField(OrderController.getInstance(), "orderManager");
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // The company's crew type in the cache, as the loading screen leaves it.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{}").getAsJsonObject()), "vtm-1");
        CacheProvider.getInstance().saveCrewTypes(new CrewTypesParser().parseCrewTypes(
                JsonParser.parseString(CREW_GROUPS).getAsJsonObject()), GarlaVexManager.getInstance().getSelectedVtmKey());
        // Marks the cached crew types with the network-valid cache type, as after a successful
        // load.
        CrewTypeManager.getInstance().setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
    }

    @After
    public void tearDown() {
        stopScreenTimers();
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", orderManager);
        OrderController.getInstance().setNeedCustomValidate(true);
        ClientInfoRepository.getInstance().clearClients();
        CustomizationManager.getInstance().reset();
        RequirementsRepository.getInstance().reset();
        RxJavaPlugins.reset();
    }

    /** The main screen as the app opens it, with a trip in its order menu. */
    private static MainActivity openMainScreen() {
        MainActivity.launch(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // Both addresses carry coordinates, so the strict address check in onOrderRequested
        // passes. The last test shows that a departure without coordinates stops the order at that
        // check. The destination goes through the main screen's onAddressSelected, the way the
        // order menu hands it over.
        OrderController.getInstance().setDepartureAddress(address("Lenina 1", 55.75, 37.61));
        MainActivity.getMainScreen(activity).onAddressSelected(address("Mira 10", 55.78, 37.63), false);
        return activity;
    }

    private static AddressBeforeCreating address(String title, double latitude, double longitude) {
        AddressBeforeCreating address = new AddressBeforeCreating(title);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /**
     * The order button with this server reply: the request's work runs off the main thread as in
     * the app (other requests it starts stop at native-lib there), then the reply reaches the screen.
     */
    private void order(MainActivity activity, String reply) throws InterruptedException {
        // The reply is parsed before the button is pressed, so malformed JSON fails here. The
        // replacement manager ignores the token and the order and always returns this response.
        OrderForCreatingResponse response = new Gson().fromJson(reply, OrderForCreatingResponse.class);
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public OrderForCreatingResponse createOrder(String authToken, UncreatedOrder uncreatedOrder) {
                return response;
            }
        });
        activity.onOrderRequested();
        // True means every check passed and the request is queued on the IO scheduler. False would
        // mean that a check dialog stopped the order before any reply was used.
        assertTrue("the order checks stopped the order", activity.isOrderInProgress());
        // Queued IO actions run on their own thread, away from the main looper, as they do in the
        // app. A LinkageError thrown by one request escapes triggerActions, and the loop calls it
        // again so the actions still queued go on running. The thread returns only after a pass
        // that throws nothing.
        Thread worker = new Thread(() -> {
            while (true) {
                try {
                    io.triggerActions();
                    return;
                } catch (LinkageError stop) {
                    // a request that stops at native-lib; the work after it goes on
                }
            }
        });
        worker.start();
        // join waits for all IO work, then idling the main looper delivers what that work posted
        // to the screen.
        worker.join();
        ShadowLooper.idleMainLooper();
    }

    /** The text on the screen or in a dialog over it. */
    private static TextView find(MainActivity activity, String text) {
        // The activity's decor view comes first, followed by the decor view of each DialogFragment
        // that currently has a dialog. The first visible match in that order is returned.
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                roots.add(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
        for (View root : roots) {
            TextView found = find(root, text);
            // isShown excludes text inside hidden views. Only the first match found in each root
            // is tested, so a hidden copy found earlier hides a visible one later in the same
            // root.
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // contentEquals compares characters with the view's CharSequence, so styled text matches
        // as well. The search is depth-first and returns the first match whether or not it is
        // visible.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void signInClient(String name) throws Exception {
        // The name is placed straight into the JSON. Calling the repository's private
        // onClientsFetched with a one-client list makes the repository hold this client, as if a
        // fetch had returned it. The insufficient-funds message is built from that name.
        ClientInfo client = new Gson().fromJson(
                "{\"id\":5,\"name\":\"" + name + "\",\"client_type\":\"individual\"}", ClientInfo.class);
        ReflectionHelpers.callInstanceMethod(ClientInfoRepository.getInstance(), "onClientsFetched",
                ReflectionHelpers.ClassParameter.from(List.class, new ArrayList<>(Collections.singletonList(client))));
    }

    /** A created order opens its status screen, after OrderController made it the active order. */
    @Test
    public void aCreatedOrderOpensTheActiveOrderScreen() throws Exception {
        MainActivity activity = openMainScreen();
        try {
            order(activity, "{\"code\":0,\"data\":{\"order_id\":77}}");

            // A created order starts SelectCrewActivity, and the active order carries id 77 from
            // the reply. finally removes the active order so later tests do not see it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(77L, OrderController.getInstance().getActiveOrder().getOrderId());
        } finally {
            OrderController.getInstance().removeActiveOrder();
        }
    }

    /** Each refusal shows the dialog (or the message) made for it, and the order stays on the main screen. */
    @Test
    public void eachRefusalShowsItsDialogAndTheMainScreenStays() throws Exception {
        signInClient("Anna");
        // LinkedHashMap keeps the refusals in the order listed, and each one gets a freshly opened
        // screen. Codes 8 and -1 expect the same network error message. Code 135 appears twice:
        // once with can_create_order and a route, once with only a message, and in both cases the
        // server's message text is what must be shown.
        Map<String, String> shown = new LinkedHashMap<>();
        shown.put("{\"code\":109}", activityString(R.string.black_list_dialog_msg));
        shown.put("{\"code\":117}", activityString(R.string.activity_start_client_not_registered_error));
        shown.put("{\"code\":121}", activityString(R.string.activity_start_mobile_app_not_allowed));
        shown.put("{\"code\":122}", String.format(activityString(R.string.insufficient_funds_dialog_refil), "Anna"));
        shown.put("{\"code\":140}", activityString(R.string.negative_balance_dialog_refil));
        shown.put("{\"code\":135,\"data\":{\"message\":\"No such route\",\"can_create_order\":true,"
                + "\"route_info\":{\"routes\":[{\"route_id\":4}]}}}", "No such route");
        shown.put("{\"code\":135,\"data\":{\"message\":\"No child seat in Economy\"}}", "No child seat in Economy");
        shown.put("{\"code\":106}", activityString(R.string.crews_not_found_warning_text_2));
        shown.put("{\"code\":112}", activityString(R.string.available_crews_no_available_crews));
        shown.put("{\"code\":8}", activityString(R.string.dialog_network_error_msg));
        shown.put("{\"code\":-1}", activityString(R.string.dialog_network_error_msg));
        for (Map.Entry<String, String> refusal : shown.entrySet()) {
            MainActivity activity = openMainScreen();
            order(activity, refusal.getKey());

            assertNotNull(refusal.getKey(), find(activity, refusal.getValue()));
            assertFalse(activity.isFinishing());
            assertFalse(activity.isOrderInProgress());
            // getNextStartedActivity consumes what it returns, so a null here shows that this
            // refusal started nothing of its own.
            assertNull(refusal.getKey(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** "Top up" in the insufficient-funds dialog opens the top-up screen. */
    @Test
    public void topUpInTheInsufficientFundsDialogOpensTheTopUpScreen() throws Exception {
        signInClient("Anna");
        MainActivity activity = openMainScreen();
        order(activity, "{\"code\":122}");

        // The add-funds text is the clickable view itself. Clicking it closes the dialog and
        // starts the top-up screen, so the text is no longer found afterwards.
        find(activity, activityString(R.string.add_funds_bnt_title)).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FundsFillingActivity.class.getName(), next.getComponent().getClassName());
        assertNull(find(activity, activityString(R.string.add_funds_bnt_title)));
    }

    /** An option's value the crew type does not take: OK drops the crew type's options and goes back to the order. */
    @Test
    public void theAttributeErrorsOkDropsTheOptionsAndGoesBackToTheOrder() throws Exception {
        MainActivity activity = openMainScreen();
        // A boolean requirement with id 7 is added for the cached crew type. The refusal that
        // follows carries only a message, which shows the attribute error dialog.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        Requirement childSeat = new Gson().fromJson("{\"requirements\":[{\"id\":7,\"name\":\"Child seat\","
                + "\"value\":{\"value_type\":\"bool\",\"default_value\":false}}]}", ListRequirements.class)
                .getRequirements().get(0);
        RequirementsRepository.getInstance().addRequirement(crewType, childSeat);
        order(activity, "{\"code\":135,\"data\":{\"message\":\"No child seat in Economy\"}}");
        assertNotNull(find(activity, "No child seat in Economy"));

        find(activity, activityString(R.string.sp_transport_attr_error_pos_btn)).performClick();
        ShadowLooper.idleMainLooper();

        // After OK, the repository returns null for this crew type, meaning its options were
        // dropped, while the main screen stays shown and nothing is started.
        assertNull(RequirementsRepository.getInstance().getRequirementsFor(crewType, false, true));
        assertNull(find(activity, "No child seat in Economy"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(MainActivity.getMainScreen(activity).isShown());
    }

    /** A pickup address the map did not find: the order's check names that address in its dialog. */
    @Test
    public void anUnrecognizedPickupIsNamedInTheAddressCheck() {
        MainActivity activity = openMainScreen();
        // Replaces the departure with one that has no coordinates, so onOrderRequested stops at
        // the strict address check. The check's message is formatted with a newline followed by
        // the departure label, and the order is not left in progress.
        OrderController.getInstance().setDepartureAddress(new AddressBeforeCreating("Lenina 1"));

        activity.onOrderRequested();
        ShadowLooper.idleMainLooper();

        assertNotNull(find(activity, String.format(activityString(R.string.dialog_strict_addresses_check_alert),
                "\n" + activityString(R.string.departure_address_lable))));
        assertFalse(activity.isOrderInProgress());
    }

    private static String activityString(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }
}
