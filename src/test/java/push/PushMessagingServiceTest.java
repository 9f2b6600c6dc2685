/*
 * Drives the app's FCM service with hand-built data messages and reads back what it posted through
 * Robolectric's shadow of the notification manager. Each test sends one push and lets the main
 * looper run. It then checks the text, group, channel and action intents of the notification. The
 * chat test also runs the close action's service to see it cancel the notification it points at.
 * Notification ids differ by type: 0 for order state, 2 for chat.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push handed to the messaging service goes through PushMessageHandler and PushFacade to
 * NotificationPoster, which posts the notification of the push's type in the type's group: order
 * state (crew at place, with the "client is coming" action), chat (reply and close actions), news.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    /**
     * Robolectric gives one application per test, so this is the manager the service posts to. Its
     * shadow keeps every posted notification by id.
     */
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Arguments come in key, value pairs; an odd count throws at keysAndValues[i + 1]. The service
     * is created through its lifecycle so its onCreate runs, then called directly as FCM would
     * call it. Idling the main looper runs any work posted there, so the notification exists
     * before the asserts.
     */
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOrderStatePushIsPostedInTheOrderSlotWithTheClientIsComingAction() {
        receive("type", "orderState", "state", "crew_at_place", "msg", "The car is waiting", "order_id", "77");

        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("The car is waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("ORDER_GROUP", notification.getGroup());
        // getSavedIntent gives the intent wrapped by the action's PendingIntent, so the test sees
        // which service it starts and what extras it carries.
        Intent coming = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(SendRequestFromNotifyService.class.getName(), coming.getComponent().getClassName());
        // The "NOTIFY ID" extra equals the notification's id, 0 here, which is how the action's
        // service knows which notification to act on.
        assertEquals(0, coming.getIntExtra("NOTIFY ID", -1));
    }

    @Test
    public void aNewsPushIsPostedWithItsHeaderInTheNewsGroup() {
        receive("type", "client_news", "msg", "New tariff", "header", "Cheaper rides at night");

        // The news group may also hold a summary notification. The loop skips anything flagged
        // FLAG_GROUP_SUMMARY and keeps the last other one. If none is found, news stays null and
        // the asserts below fail with a NullPointerException.
        Notification news = null;
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if ("NEWS_GROUP".equals(posted.getGroup()) && (posted.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                news = posted;
            }
        }
        // The push's "msg" ends up as the title and its "header" as the text.
        assertEquals("New tariff", news.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cheaper rides at night", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("NEWS_CHANNEL_ID", news.getChannelId());
    }

    @Test
    public void aChatPushIsPostedWithReplyAndCloseActions() {
        receive("type", "chat_message", "msg", "I am here", "order_id", "77", "vtm_key", "vtm");

        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("I am here", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ChatNotifyService.class.getName(), reply.getComponent().getClassName());
        // The reply action's remote input stores what the user types under this key.
        assertEquals("MESSAGE_TO_DRIVER", notification.actions[0].getRemoteInputs()[0].getResultKey());
        Intent close = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(ChatUtilService.class.getName(), close.getComponent().getClassName());
        assertEquals(2, close.getIntExtra("NOTIFY ID", -1));

        // Running ChatUtilService on the close intent and then finding id 2 gone shows that it
        // cancels the notification named by its "NOTIFY ID" extra.
        Robolectric.buildIntentService(ChatUtilService.class, close).create().handleIntent();
        assertNull(shadowOf(manager).getNotification(2));
    }
}
