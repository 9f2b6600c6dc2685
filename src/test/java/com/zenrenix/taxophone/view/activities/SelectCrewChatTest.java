/*
 * Robolectric tests of the driver chat on SelectCrewActivity. setUp sends io and computation work
 * to one TestScheduler and swaps the controller's ChatManager for an in-test fake. The fake serves
 * driverMessages, records sends in sent, and fails loads while wrongTokens lasts. It also seeds
 * order 77, with the crew at the place and chat allowed. Tests open the screen, tap into the chat,
 * and call runRequests so background answers reach the views; panels are read as the last child of
 * their containers. tearDown restores the real chat manager, the customization and the Rx hooks,
 * because OrderController is a singleton.
 */
package com.zenrenix.taxophone.view.activities;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.stopScreenTimers;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.internal.ChatManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;
import com.zenrenix.taxophone.view.view.select_crew.MapChatView;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView;

import app.config2.CustomizationManager;
import app.dialog2.MessageDialog;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import app.tls.WrongAuthTokenException;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
 * The chat with the driver on the active order screen: opened from the status panel, a typed
 * message and a place picked on the map sent to the driver, the driver's place shown on the map.
 * The chat's server (ChatManager) answers from the test; the requests run on a test scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewChatTest {

    /**
     * A single scheduler serves both io and computation, so one advanceTimeBy runs the background
     * requests and any timed work together.
     */
    private final TestScheduler scheduler = new TestScheduler();
    /**
     * The messages the fake server returns; each fetch returns a fresh copy.
     */
    private final List<ChatMessage> driverMessages = new ArrayList<>();
    /**
     * Each send is recorded as "orderId: text", so one string assertion checks both the order and
     * the text.
     */
    private final List<String> sent = new ArrayList<>();
    private final List<String> stops = new ArrayList<>();
    /**
     * Counts every fetch, including the ones that fail.
     */
    private int loads;
    /**
     * The number of upcoming fetches that throw WrongAuthTokenException.
     */
    private int wrongTokens;
    /**
     * The real manager, kept so tearDown can put it back.
     */
    private ChatManager appChatManager;

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> scheduler);
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        // Read before the field is replaced below.
        appChatManager = ReflectionHelpers.getField(OrderController.getInstance(), "chatManager");
        ReflectionHelpers.setField(OrderController.getInstance(), "chatManager", new ChatManager() {
            @Override
            public List<ChatMessage> fetchMessages(String authToken, String crewId, long orderId) throws IOException {
                loads++;
                // Post-decrement: with wrongTokens at 2, the first and second fetches throw and
                // later fetches return the messages.
                if (wrongTokens-- > 0) {
                    throw new WrongAuthTokenException();
                }
                return new ArrayList<>(driverMessages);
            }

            @Override
            public boolean sendMessage(String authToken, String crewId, ChatMessage message, long orderId) {
                // Always reports success, so a send never fails in these tests.
                sent.add(orderId + ": " + message.getText());
                return true;
            }

            @Override
            public long markMessageRead(String authToken, String crewId, long orderId, long messageId) {
                return 0;
            }
        });
        // The order allows chat with the driver. The driver and car fields are what the chat
        // header shows.
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":77,\"state\":\"crew_at_place\",\"source_time\":\"20250301123000\",\"client_can_chat_with_driver\":true,"
                        + "\"addresses\":[{\"address\":\"Lenina 1\"}],"
                        + "\"crew_info\":{\"crew_id\":12,\"driver_name\":\"Ivan\",\"car_mark\":\"Kia\",\"car_model\":\"Rio\",\"car_number\":\"A123BC\"}}",
                        OrderForStateResponse.class);
        CreatedOrders.getInstance().set(Collections.singletonList(state));
        OrderController.getInstance().setActiveOrder(77, false, false);
        // The departure address's time zone, as the app keeps it for the order.
        OrderController.getInstance().getActiveOrder().setDepartureTimezone(new TaxophoneTimeZone(180));
    }

    @After
    public void tearDown() {
        stopScreenTimers();
        OrderController.getInstance().removeActiveOrder();
        ReflectionHelpers.setField(OrderController.getInstance(), "chatManager", appChatManager);
        CustomizationManager.getInstance().reset();
        RxJavaPlugins.reset();
    }

    /** The company settings as the app keeps them after loading: chat on, a Yandex map centred on the service. */
    private static void useCustomization() {
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // The map centre set here, 55.75 and 37.62, is where the map chat's pin starts, and is
        // what the pin test expects to be sent.
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"use_client_driver_chat\":true,\"map_type\":2,\"map_latitude\":\"55.75\",\"map_longitude\":\"37.62\"}")
                .getAsJsonObject()), "vtm-1");
    }

    private static SelectCrewActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // As in the cancel tests, start's intent is captured and used to build the real screen.
        SelectCrewActivity.start(from);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        // The crew at place state's buttons, chat among them, as the order state shows them.
        statusView(activity).showCrewAtPlaceState(false);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static SelectCrewOrderStatusView statusView(Activity activity) {
        return (SelectCrewOrderStatusView) ((ViewGroup) activity.findViewById(R.id.select_crew_status_container)).getChildAt(0);
    }

    private static <T extends View> T panel(Activity activity, int containerId) {
        ViewGroup container = activity.findViewById(containerId);
        // Returns the container's last child, or null when it is empty. The cast is unchecked, so
        // the caller's variable type decides the view type.
        return container.getChildCount() == 0 ? null : (T) container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * The requests the screen made run and their answers reach it; the ones to the servers (the
     * order state, the driver's photo) stop at native-lib.
     */
    private void runRequests() {
        // advanceTimeBy throws LinkageError when a task reaches a native call. TestScheduler
        // removes a task from its queue before running it, so after the catch the loop resumes
        // with the remaining tasks and ends after the first advance that throws nothing. Each
        // caught error's stack is searched for its api.ApiClient frame, and that method name is
        // stored in stops. An error with no such frame fails the test with NoSuchElementException.
        while (true) {
            try {
                scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
                break;
            } catch (LinkageError stop) {
                stops.add(Arrays.stream(stop.getStackTrace()).filter(e -> e.getClassName().equals("api.ApiClient"))
                        .findFirst().get().getMethodName());
            }
        }
        // Results delivered to the main thread are applied only once its looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private ChatView openChat(SelectCrewActivity activity) {
        // The tap opens the chat; runRequests then loads the messages and the driver's photo.
        tap(activity, statusView(activity).findViewById(R.id.chat_button_clickable));
        runRequests();
        return panel(activity, R.id.select_crew_chat_container);
    }

    @Test
    public void theChatOpensFromTheStatusPanelAndSendsATypedMessage() {
        SelectCrewActivity activity = open();
        ChatView chat = openChat(activity);

        assertTrue(chat.isShown());
        // The photo request stopped in ApiClient, which shows that the chat asked for the photo.
        assertTrue(stops.contains("fetchDriverPhoto"));
        assertTrue(hasText(chat, "Ivan"));
        // With no driver messages, the chat shows its empty text.
        assertTrue(hasText(chat, activity.getString(R.string.chat_no_msg)));
        ((EditText) chat.findViewById(R.id.message_txt)).setText("I'm at the gate");
        tap(activity, chat.findViewById(R.id.send_message));
        runRequests();

        // Exactly one send, tagged with order 77.
        assertEquals(Collections.singletonList("77: I'm at the gate"), sent);
        assertTrue(hasText(chat, "I'm at the gate"));
    }

    @Test
    public void thePlaceUnderThePinIsSentToTheDriver() {
        useCustomization();
        SelectCrewActivity activity = open();
        ChatView chat = openChat(activity);

        // Opens the map chat with its pin at the map's starting point.
        tap(activity, chat.findViewById(R.id.get_current_location));
        MapChatView mapChat = panel(activity, R.id.select_crew_map_chat_container);
        assertTrue(mapChat.isShown());
        assertTrue(mapChat.findViewById(R.id.pre_screen_position_pin).isShown());
        tap(activity, mapChat.findViewById(R.id.geocoding_finish));
        runRequests();

        assertFalse(mapChat.isShown());
        // The pin's place is sent as coordinates with six decimals, wrapped in the ### markers.
        assertEquals(Collections.singletonList("77: ###{\"coords\":[55.750000, 37.620000]}###"), sent);
    }

    @Test
    public void thePlaceTheDriverSentShowsOnTheMapWithNothingToSend() {
        useCustomization();
        // The driver's message uses the same format; its id, 5, is what onCoordsClick looks up
        // below.
        ChatMessage driverPlace = new ChatMessage("###{\"coords\":[55.700000,37.500000]}###");
        driverPlace.setId(5L);
        driverPlace.setSenderType(ChatMessage.SenderType.DRIVER);
        driverPlace.setTime("2025-03-01T12:35:00+03:00");
        driverMessages.add(driverPlace);
        SelectCrewActivity activity = open();
        ChatView chat = openChat(activity);

        // The driver's message with a place: its coordinates link.
        chat.onCoordsClick(5L);
        ShadowLooper.idleMainLooper();
        MapChatView mapChat = panel(activity, R.id.select_crew_map_chat_container);

        assertTrue(mapChat.isShown());
        // When a received place is opened, the pin and the finish button are hidden, so there is
        // nothing to send.
        assertFalse(mapChat.findViewById(R.id.pre_screen_position_pin).isShown());
        assertFalse(mapChat.findViewById(R.id.geocoding_finish).isShown());
        ViewGroup container = activity.findViewById(R.id.select_crew_map_chat_container);
        // The map is the container's first child, while the map chat panel is its last.
        com.zenrenix.taxophone.view.view.map.maps.BaseMapView map =
                (com.zenrenix.taxophone.view.view.map.maps.BaseMapView) container.getChildAt(0);
        // The map is centred on the coordinates from the driver's message.
        assertEquals(55.7, map.getCurrentPosition().getLatitude(), 1e-6);
        assertEquals(37.5, map.getCurrentPosition().getLongitude(), 1e-6);
    }

    /** Each panel's top bar (its back button) closes it: the map chat back to the chat, the chat back to the order. */
    @Test
    public void theTopBarsCloseTheMapChatThenTheChat() {
        SelectCrewActivity activity = open();
        ChatView chat = openChat(activity);
        tap(activity, chat.findViewById(R.id.get_current_location));
        MapChatView mapChat = panel(activity, R.id.select_crew_map_chat_container);

        // Each panel's back button sits inside its own top bar.
        tap(activity, mapChat.findViewById(R.id.top_bar_view).findViewById(R.id.top_bar_back_button_image_view));
        assertFalse(mapChat.isShown());
        assertTrue(chat.isShown());
        tap(activity, chat.findViewById(R.id.top_bar_view).findViewById(R.id.top_bar_back_button_image_view));
        assertFalse(chat.isShown());
        // Closing the panels sends nothing.
        assertTrue(sent.isEmpty());
    }

    /** A wrong token while the messages load: its dialog shows, and the load is not repeated. */
    @Test
    public void aWrongTokenShowsItsDialogAndTheLoadIsNotRepeated() {
        // The first two fetches will throw.
        wrongTokens = 2;
        SelectCrewActivity activity = open();
        openChat(activity);
        // The extra run gives the screen a chance to repeat the failed load.
        runRequests();

        // Only one fetch happened, so after the wrong-token error the load was not repeated and
        // the second failure was never used.
        assertEquals(1, loads);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageDialog));
    }
}
