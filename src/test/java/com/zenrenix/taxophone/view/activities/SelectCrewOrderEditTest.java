/*
 * Exercises editing of the active order on its screen: opening an editor from a detail row, the
 * Done footer that commits it, and what the screen does with the server's answer. setUp caches
 * order 77 with an assigned crew, a comment and two addresses, makes it the active order and
 * builds its edited copy, all under a customization that turns on use_update_order. Tests may
 * replace that customization or the order before opening the screen. IO work is held in a
 * TestScheduler. Where a test needs a server answer, OrderController's private orderManager is
 * replaced by reflection with one that returns a chosen result, and tearDown puts it back along
 * with clearing every singleton the tests set.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.openFromDetail;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.requestStops;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import app.auth.AuthStorage;
import app.config2.CustomizationManager;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import requirements.RequirementsRepository;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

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
 * The active order's editing on its screen: the detail's rows open their editors with the Done
 * footer, Done sends the edited order, and an update refused for a requirement's value asks what
 * to do with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewOrderEditTest {

    /**
     * IO work waits here until a test runs it, so a test can check the screen while a send is
     * still pending.
     */
    private final TestScheduler io = new TestScheduler();
    private OrderManager orderManager;

    /** An order the service lets the client edit (use_update_order), cached as the state polling leaves it. */
    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // Saved before any test swaps it, so tearDown can restore it.
        orderManager = ReflectionHelpers.getField(OrderController.getInstance(), "orderManager");
        useCustomization("{\"use_update_order\":true}");
        // Gson skips fields with any of the given modifier flags; updateUpdatedOrder runs once the
        // active order is set, so the edited copy follows this order.
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"crew_assigned\",\"source_time\":\"20250301123000\","
                        + "\"source_time_iso8601\":\"2025-03-01T12:30:00+03:00\","
                        + "\"comment\":\"Entrance 2\",\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}],"
                        + "\"crew_info\":{\"crew_id\":12,\"car_number\":\"A123BC\"}}", OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(state));
        OrderController.getInstance().setActiveOrder(77, false, false);
        OrderController.getInstance().updateUpdatedOrder();
    }

    @After
    public void tearDown() {
        stopScreenTimers();
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", orderManager);
        OrderController.getInstance().setUpdatedOrder(null);
        OrderController.getInstance().removeActiveOrder();
        CustomizationManager.getInstance().reset();
        RequirementsRepository.getInstance().reset();
        AuthStorage.setAuthToken(null);
        AuthStorage.setPhoneNumber(null);
        RxJavaPlugins.reset();
    }

    private static void useCustomization(String json) {
        // The reset comes first, so a second call, as in the test without order editing, replaces
        // the customization setUp loaded instead of keeping it.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // Saved under the same program key just written to LastProgramKey.
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(json).getAsJsonObject()), "vtm-1");
    }

    private static SelectCrewActivity open() {
        // Starts through the app's starter and builds the screen from the Intent it recorded, so
        // the screen gets the starter's own extras.
        SelectCrewActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A tap on a row, then the editors' cross-fade (150 ms) to its end. */
    private static void tapAndSettle(Activity activity, View view) {
        tap(activity, view);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * The comment row opens the comment editor with the Done footer; Done commits the typed
     * comment and sends the edited order (the content waits under its loading cover); the request
     * stops at native-lib.
     */
    @Test
    public void commentRowOpensItsEditorAndDoneSendsTheEditedOrder() {
        // Only this test sets a token; tearDown clears it.
        AuthStorage.setAuthToken("token-1");
        SelectCrewActivity activity = open();
        TextView footer = activity.findViewById(R.id.footer_button_text_1);
        View footerButton = activity.findViewById(R.id.select_crew_footer_button);
        // Hidden while the detail is shown; it appears only with an editor.
        assertFalse(footerButton.isShown());

        openFromDetail(activity, R.id.detail_comment);
        EditText comment = activity.findViewById(R.id.menu_comment);
        assertTrue(activity.findViewById(R.id.comment_view).isShown());
        assertTrue(footerButton.isShown());
        // The Done label is the string resource named fragment_referral_code_checked_button.
        assertEquals(activity.getString(R.string.fragment_referral_code_checked_button), footer.getText().toString());

        comment.setText("Entrance 3");
        // Done copies the typed text into OrderController's edited order and sends it, and the
        // content waits under the loading cover.
        tapAndSettle(activity, footerButton);
        assertEquals("Entrance 3", OrderController.getInstance().getUpdatedOrder().getComment());
        assertFalse(footerButton.isShown());
        assertTrue(activity.findViewById(R.id.load_progress).isShown());

        // Running the held IO work shows the send goes through updateOrder.
        assertTrue(requestStops(io).contains("updateOrder"));
    }

    /** A phone cleared in its editor: Done leaves the order calling the client's own phone. */
    @Test
    public void phoneClearedInItsEditorGoesBackToTheClientsOwn() {
        AuthStorage.setPhoneNumber("+79001234567");
        // The order calls another number, so the detail shows its phone row.
        CreatedOrders.getInstance().set(Collections.singletonList(new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"crew_assigned\",\"source_time\":\"20250301123000\","
                        + "\"source_time_iso8601\":\"2025-03-01T12:30:00+03:00\",\"phone_to_dial\":\"+79007654321\","
                        + "\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}]}", OrderForStateResponse.class)));
        // setUp built the active order and its edited copy from the earlier order, so both are
        // rebuilt from the one with another phone to dial.
        OrderController.getInstance().setActiveOrder(77, false, false);
        OrderController.getInstance().updateUpdatedOrder();
        SelectCrewActivity activity = open();
        openFromDetail(activity, R.id.detail_phone);
        EditText phone = activity.findViewById(R.id.other_number);
        assertTrue(phone.isShown());

        // An emptied field is not sent as an empty phone; Done falls back to the number stored in
        // AuthStorage.
        phone.setText("");
        tapAndSettle(activity, activity.findViewById(R.id.select_crew_footer_button));

        assertEquals("+79001234567", OrderController.getInstance().getUpdatedOrder().getPhoneToDial());
    }

    /** The payment row opens the payment methods with the Done footer; Done closes them and sends the order. */
    @Test
    public void paymentRowOpensThePaymentMethodsAndDoneSendsTheOrder() {
        SelectCrewActivity activity = open();
        View footerButton = activity.findViewById(R.id.select_crew_footer_button);
        openFromDetail(activity, R.id.detail_payment);
        assertTrue(activity.findViewById(R.id.payments_view).isShown());
        assertTrue(footerButton.isShown());

        // No IO is run here, so the send stays pending and the loading cover remains shown over
        // the detail.
        tapAndSettle(activity, footerButton);
        assertFalse(activity.findViewById(R.id.payments_view).isShown());
        assertTrue(activity.findViewById(R.id.order_detail_view).isShown());
        assertTrue(activity.findViewById(R.id.load_progress).isShown());
    }

    /** Without the service's order editing, the rows open nothing. */
    @Test
    public void anOrderTheServiceDoesNotLetEditKeepsItsRowsClosed() {
        // Replaces setUp's customization before the screen opens, so use_update_order is absent.
        useCustomization("{}");
        SelectCrewActivity activity = open();
        openFromDetail(activity, R.id.detail_comment);
        assertFalse(activity.findViewById(R.id.comment_view).isShown());
        assertFalse(activity.findViewById(R.id.select_crew_footer_button).isShown());
    }

    /**
     * The server refuses the update for a requirement's value (code 135): the attribute error
     * dialog shows the server's message, and its OK drops the requirements of the order's crew
     * type and takes the screen back to the order.
     */
    @Test
    public void anUpdateRefusedForARequirementValueAsksAndOkGoesBackToTheOrder() throws InterruptedException {
        // The swapped manager answers every update with ATTR_ERROR and a message, which the dialog
        // is expected to show.
        ReflectionHelpers.setField(OrderController.getInstance(), "orderManager", new OrderManager() {
            @Override
            public UpdatedOrder.UpdateResult updateOrder(JsonObject jsonObject) {
                UpdatedOrder.UpdateResult result = new UpdatedOrder.UpdateResult();
                result.code = UpdatedOrder.ATTR_ERROR;
                result.message = "Child seat is not available";
                return result;
            }
        });
        // The order has no known crew group here, so its requirements are those of the fallback type.
        RequirementsRepository requirements = RequirementsRepository.getInstance();
        // One requirement is stored for the fallback type, so the test can see OK drop it.
        requirements.storeForCrewType(new FakeCrewType(), Collections.singletonList(
                new Gson().fromJson("{\"id\":5,\"index\":0,\"value\":{}}", Requirement.class)));
        SelectCrewActivity activity = open();
        openFromDetail(activity, R.id.detail_comment);
        tapAndSettle(activity, activity.findViewById(R.id.select_crew_footer_button));
        // The IO work runs off the main thread, as the app runs it (the addresses sent are kept in
        // the history database, which refuses the main thread).
        Thread ioThread = new Thread(io::triggerActions);
        ioThread.start();
        ioThread.join();
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
        View dialogView = dialog.getView();
        assertEquals("Child seat is not available",
                ((TextView) dialogView.findViewById(R.id.order_aborted_msg)).getText().toString());
        // The refusal lifts the loading cover, and the requirement is still stored before OK.
        assertFalse(activity.findViewById(R.id.load_progress).isShown());
        assertEquals(1, requirements.getRequirementsFor(new FakeCrewType(), false, true).size());

        // OK removes the dialog, returns to the detail with its rows enabled again, and drops the
        // stored requirements, so the lookup returns null.
        dialogView.findViewById(R.id.order_positive_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG"));
        assertTrue(activity.findViewById(R.id.order_detail_view).isShown());
        assertTrue(activity.findViewById(R.id.detail_comment).isEnabled());
        assertNull(requirements.getRequirementsFor(new FakeCrewType(), false, true));
    }

    /** The payment list's card authorization opens the add card screen with the gate's path. */
    @Test
    public void aCardAuthorizationOpensTheAddCardScreen() {
        SelectCrewActivity activity = open();
        // The order content view is the first child of its container.
        OrderContentView content = (OrderContentView) ((ViewGroup) activity
                .findViewById(R.id.select_crew_content_container)).getChildAt(0);
        content.onAuthorizationRequired("https://gate.example/auth/1");
        // The next Intent the activity started targets AddCardActivity and carries the given path
        // under auth_path.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://gate.example/auth/1", next.getStringExtra("auth_path"));
    }
}
