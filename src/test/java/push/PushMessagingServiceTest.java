package push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push handed to the messaging service goes through PushMessageHandler and PushFacade to
 * NotificationPoster, which posts the chat notification with its reply and close actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    @Test
    public void aChatPushIsPostedWithReplyAndCloseActions() {
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "chat_message").addData("msg", "I am here")
                .addData("order_id", "77").addData("vtm_key", "vtm").build());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("I am here", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ChatNotifyService.class.getName(), reply.getComponent().getClassName());
        assertEquals("MESSAGE_TO_DRIVER", notification.actions[0].getRemoteInputs()[0].getResultKey());
        Intent close = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(ChatUtilService.class.getName(), close.getComponent().getClassName());
        assertEquals(2, close.getIntExtra("NOTIFY ID", -1));
    }
}
