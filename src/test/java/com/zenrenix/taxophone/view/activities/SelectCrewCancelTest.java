/*
 * Robolectric tests that drive SelectCrewActivity through its cancel, confirm and auto search
 * flows. Each test seeds process-wide singletons through open and useCustomization: the
 * CreatedOrders cache, the OrderController active order and last state, and the cached
 * customization. It swaps the controller's OrderManager for an anonymous subclass that scripts the
 * cancel outcome. It then taps a button, answers the MessageDialog found by its text, and runs the
 * io TestScheduler and the main looper so the background work and its UI result land. Because all
 * of this state outlives a test, tearDown must restore each piece, including the captured real
 * OrderManager.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.requestStops;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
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

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.exceptions.CancelOrderException;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView;

import app.auth.AuthStorage;
import app.config2.CustomizationManager;
import app.crews.SettingsStore;
import app.dialog2.MessageDialog;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import ordercancel.CancelReasonsRepository;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Cancelling the active order on its screen: the status panel's and the crew buttons' cancel, the
 * confirmation, the refusals, the reasons panel; the crew buttons' confirm and auto search.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewCancelTest {

    /**
     * Work subscribed on the io scheduler waits here until a test calls triggerActions or
     * requestStops, so a test can look at the screen between a request and its reply.
     */
    private final TestScheduler io = new TestScheduler();
    /**
     * Read when the test instance is built, before any test replaces the field, so tearDown can
     * hand the singleton controller its real manager back.
     */
    private final OrderManager orderManager = ReflectionHelpers.getField(OrderController.getInstance(), "orderManager");

    @Before
    public void setUp() {
        // Installed before any screen opens, so every io subscription the activity makes lands on
        // the test scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // A token is present while the screen runs; tearDown clears it again.
        AuthStorage.setAuthToken("token-1");
    }

    @After
    public void tearDown() {
        // The screen's timers are stopped first, so none of them fires while the singletons below
        // are being reset.
        stopScreenTimers();
        AuthStorage.setAuthToken(null);
        RxJavaPlugins.reset();
        OrderController controller = OrderController.getInstance();
        controller.removeActiveOrder();
        // open writes this field through reflection, bypassing any setter, so it is cleared the
        // same way.
        ReflectionHelpers.setField(controller, "lastOrderState", null);
        // Puts back the manager captured in the field initializer, replacing whichever fake the
        // test installed.
        ReflectionHelpers.setField(controller, "orderManager", orderManager);
        controller.getUncreatedOrder().setUseAutoSearch(false);
        controller.setSelectedCrew(null);
        SettingsStore.getInstance().setCrewConfirmed(false);
        CancelReasonsRepository.getInstance().reset();
        CustomizationManager.getInstance().reset();
    }

    /** The order cached as the server sends it, in this state, which the state poll saw last; its screen opened by its starter. */
    private static SelectCrewActivity open(String state) {
        // Passing modifiers to excludeFieldsWithModifiers replaces Gson's default exclusion set,
        // so only fields with exactly these modifiers are skipped. The JSON gives order 77 with
        // crew 12 in the requested state.
        OrderForStateResponse response = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"" + state + "\",\"source_time\":\"20250301123000\","
                        + "\"addresses\":[{\"address\":\"Lenina 1\"}],\"crew_info\":{\"crew_id\":12}}", OrderForStateResponse.class);
        // The cache holds only this order, so the active order id 77 set next resolves to it.
        CreatedOrders.getInstance().set(Collections.singletonList(response));
        OrderController.getInstance().setActiveOrder(77, false, false);
        // Written directly, so the screen starts in the given state without any state poll being
        // run.
        ReflectionHelpers.setField(OrderController.getInstance(), "lastOrderState", state);
        // start is called from a throwaway activity. The intent it fires is taken from the shadow
        // application and used to build the real screen, so the screen gets whatever extras start
        // puts in.
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        // Lets work posted during creation run before the test looks at the views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The company settings as the app keeps them after loading. */
    private static void useCustomization(String json) {
        // The cached customization is dropped first, so the next read comes from what is saved
        // below.
        CustomizationManager.getInstance().reset();
        // The same program key is stored as the last one used and as the key the customization is
        // cached under.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    private static SelectCrewOrderStatusView statusPanel(Activity activity) {
        // The status panel is the first child of its container.
        return (SelectCrewOrderStatusView) ((ViewGroup) activity.findViewById(R.id.select_crew_status_container)).getChildAt(0);
    }

    private static View clickable(Activity activity, int buttonId) {
        // Taps go to the button's inner clickable layer, which is found inside the button by its
        // id.
        return activity.findViewById(buttonId).findViewById(R.id.order_button_clickable_back);
    }

    /** The message dialog on the screen that shows this text, or null. */
    private static MessageDialog dialog(SelectCrewActivity activity, String text) {
        // Several MessageDialogs can be open at once, for example the confirmation and the
        // refusal, so dialogs are matched by type and text. Returning null lets a test assert that
        // a dialog is absent.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialog && hasText(fragment.getView(), text)) {
                return (MessageDialog) fragment;
            }
        }
        return null;
    }

    private static void press(MessageDialog dialog, int buttonId) {
        dialog.getView().findViewById(buttonId).performClick();
        // Lets the click's effects, such as dismissal or a queued request, run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The status panel's cancel asks first: "Close" gives the button back, "Yes" sends the cancel (it stops at native-lib). */
    @Test
    public void statusPanelCancelIsConfirmedThenRequested() {
        SelectCrewActivity activity = open("crew_assigned");
        // The panel is put into its accepted state by hand, which shows the cancel button.
        statusPanel(activity).showAcceptedState(false);
        ShadowLooper.idleMainLooper();
        View cancel = activity.findViewById(R.id.order_cancel_button);

        tap(activity, clickable(activity, R.id.order_cancel_button));
        // An alpha of 0.4 marks the button as held while the confirmation is open; pressing
        // app_dialog_1 restores it to 1.
        assertEquals(0.4f, cancel.getAlpha(), 0f);
        press(dialog(activity, "Cancel this order?"), R.id.app_dialog_1);
        assertEquals(1f, cancel.getAlpha(), 0f);

        tap(activity, clickable(activity, R.id.order_cancel_button));
        // app_dialog_3 is the confirming button; pressing it queues the cancel on the io
        // scheduler.
        press(dialog(activity, "Cancel this order?"), R.id.app_dialog_3);
        assertTrue(requestStops(io).contains("cancelActiveOrder"));
    }

    /**
     * Refused before the request where the order's state allows no cancel (the company hides it
     * once the car is at the place), and by the server's reply (code 169).
     */
    @Test
    public void refusedCancelShowsTheCannotCancelDialog() {
        // The expected text is read from resources, so the check follows the string resource
        // rather than a literal.
        String cannotCancel = RuntimeEnvironment.getApplication().getString(R.string.available_crews_status_unavailable_status);
        // With this flag set and the crew at the place, the tap refuses at once: no confirmation
        // opens and the alpha stays 1.
        useCustomization("{\"hide_cancel_button_for_crew_at_place\":true}");
        SelectCrewActivity atPlace = open("crew_at_place");
        statusPanel(atPlace).showCrewAtPlaceState(false);
        ShadowLooper.idleMainLooper();
        tap(atPlace, clickable(atPlace, R.id.order_cancel_button));
        assertNotNull(dialog(atPlace, cannotCancel));
        assertNull(dialog(atPlace, "Cancel this order?"));
        assertEquals(1f, atPlace.findViewById(R.id.order_cancel_button).getAlpha(), 0f);

        // In the second case the server refuses: cancelOrder throws CancelOrderException, and the
        // screen shows the same refusal once the io work and the main looper have run.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public void cancelOrder(CreatedOrder order) throws IOException {
                throw new CancelOrderException();
            }
        });
        // Opening again overwrites the cached order and the last state; the first screen stays
        // alive but is not checked again.
        SelectCrewActivity assigned = open("crew_assigned");
        statusPanel(assigned).showAcceptedState(false);
        ShadowLooper.idleMainLooper();
        tap(assigned, clickable(assigned, R.id.order_cancel_button));
        press(dialog(assigned, "Cancel this order?"), R.id.app_dialog_3);
        io.triggerActions();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(assigned, cannotCancel));
        assertEquals(1f, assigned.findViewById(R.id.order_cancel_button).getAlpha(), 0f);
    }

    /** Where the company asks why, the confirmed cancel opens the reasons; the one picked goes with the cancel, which closes them. */
    @Test
    public void cancelOpensTheReasonsAndTheirSubmitSendsTheCancelWithTheReason() {
        // Reasons are on and required, so the confirmed cancel opens the reasons panel instead of
        // sending the cancel.
        useCustomization("{\"use_order_cancel_reasons\":true,\"order_cancel_reasons_required\":true}");
        List<OrderCancelReason> reasons = Arrays.asList(new Gson().fromJson(
                "[{\"id\":3,\"name\":\"Plans changed\"},{\"id\":5,\"name\":\"Waited too long\"}]", OrderCancelReason[].class));
        // The reasons (ids 3 and 5) are put straight into the repository, so no load request is
        // needed.
        ReflectionHelpers.setField(CancelReasonsRepository.getInstance(), "reasons", new ArrayList<>(reasons));
        List<OrderCancelReason> sent = new ArrayList<>();
        // Records the reason attached to the order at the moment the cancel is sent; an empty list
        // means nothing was sent.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public void cancelOrder(CreatedOrder order) {
                sent.add(order.getOrderCancelReason());
            }
        });
        SelectCrewActivity activity = open("crew_assigned");
        statusPanel(activity).showAcceptedState(false);
        ShadowLooper.idleMainLooper();
        tap(activity, clickable(activity, R.id.order_cancel_button));
        press(dialog(activity, "Cancel this order?"), R.id.app_dialog_3);
        io.triggerActions();
        ShadowLooper.idleMainLooper();

        ViewGroup panel = activity.findViewById(R.id.select_crew_cancel_reasons_container);
        assertTrue(panel.isShown());
        assertTrue(hasText(panel, "Why are you cancelling?"));
        assertTrue(sent.isEmpty());
        View done = panel.findViewById(R.id.cancel_reasons_close_button);
        // Done starts disabled because a reason is required and none is picked yet.
        assertFalse(done.isEnabled());
        View second = panel.findViewById(R.id.cancel_reasons_recycler);
        // The second row is the reason with id 5. After picking it, done sends exactly one cancel
        // carrying that id.
        tap(activity, ((ViewGroup) second).getChildAt(1));
        tap(activity, done);
        io.triggerActions();
        ShadowLooper.idleMainLooper();

        assertEquals(1, sent.size());
        assertEquals(5, sent.get(0).getId());
        assertFalse(panel.isShown());
        // After a successful cancel the status panel's cancel button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.order_cancel_button).getVisibility());
    }

    /** The crew buttons' cancel asks too; a failed cancel shows their own error, a done one clears the status panel. */
    @Test
    public void crewButtonsCancelIsConfirmedAndReportsItsOutcome() {
        // Any IOException fails the cancel. The crew buttons report this with their own message,
        // not with the refusal dialog.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public void cancelOrder(CreatedOrder order) throws IOException {
                throw new IOException();
            }
        });
        // In the driver_refused state the crew buttons show their own cancel button,
        // cancel_order_button.
        SelectCrewActivity activity = open("driver_refused");
        tap(activity, clickable(activity, R.id.cancel_order_button));
        press(dialog(activity, "Cancel this order?"), R.id.app_dialog_3);
        io.triggerActions();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(activity, "Could not cancel the order."));

        // The manager is swapped on the same open screen, so the second cancel succeeds and the
        // status panel's cancel button is hidden.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public void cancelOrder(CreatedOrder order) {
            }
        });
        tap(activity, clickable(activity, R.id.cancel_order_button));
        press(dialog(activity, "Cancel this order?"), R.id.app_dialog_3);
        io.triggerActions();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.order_cancel_button).getVisibility());
    }

    /** Auto search asks for any crew, confirm for the selected one: both send the crew assignment (it stops at native-lib). */
    @Test
    public void crewButtonsAutoSearchAndConfirmSendTheCrewAssignment() {
        SelectCrewActivity activity = open("driver_refused");
        // Auto search sets the flag on the uncreated order and then sends the crew assignment.
        tap(activity, clickable(activity, R.id.auto_search_button));
        assertTrue(OrderController.getInstance().getUncreatedOrder().isUseAutoSearch());
        assertTrue(requestStops(io).contains("assignCrew"));

        // The selected crew's id, 12, matches the crew in the cached order.
        OrderController.getInstance().setSelectedCrew(new Gson().fromJson("{\"crew_id\":12}", CrewInfo.class));
        SelectCrewButtonsView buttons = (SelectCrewButtonsView) ((ViewGroup) activity.findViewById(R.id.select_crew_buttons_container)).getChildAt(0);
        // The confirm button is shown by hand before it can be tapped.
        buttons.setConfirmVisible(true);
        ShadowLooper.idleMainLooper();
        tap(activity, clickable(activity, R.id.confirm_button));
        // Confirm clears the auto search flag set by the earlier tap, so this assignment is for
        // the selected crew.
        assertFalse(OrderController.getInstance().getUncreatedOrder().isUseAutoSearch());
        assertTrue(requestStops(io).contains("assignCrew"));
    }
}
