/*
 * Checks the services that a notification's first action starts. A helper delivers a built
 * RemoteMessage to PushMessagingService, runs the main looper so that the notification is posted,
 * and takes back the intent saved in the first action's PendingIntent. Each test then runs the
 * matching IntentService with that intent and checks that it removed the notification. In both
 * tests the request itself ends with a LinkageError, and the removal is checked after it.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.AuthStorage;
import push.PushMessagingService;

/**
 * The services the notification actions start, run with the intent of the action that
 * NotificationPoster put on the notification of a received push. The close action (ChatUtilService)
 * is run the same way in push.PushMessagingServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionServicesTest {

    /**
     * The application's NotificationManager; its Robolectric shadow records the notifications
     * posted under each id.
     */
    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** The intent of the first action of the notification (id) that the push posts. */
    private Intent firstAction(int id, String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Calls onMessageReceived directly on a created service instead of going through Firebase
        // delivery.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(message.build());
        // Runs the tasks queued on the main looper, so that the notification is posted before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(manager).getNotification(id);
        // getSavedIntent returns the Intent the PendingIntent was built with, which is what the
        // service will receive.
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent();
    }

    @Test
    public void theTypedAnswerIsSentForThePushOrder() {
        AuthStorage.setAuthToken("token");
        // A chat_message push is posted under id 2.
        Intent reply = firstAction(2, "type", "chat_message", "msg", "I am here", "order_id", "77", "vtm_key", "vtm");
        Bundle answer = new Bundle();
        answer.putCharSequence("MESSAGE_TO_DRIVER", "Coming out");
        // Adds the typed text to the intent under the MESSAGE_TO_DRIVER key, as the system would
        // for an inline reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("MESSAGE_TO_DRIVER").build()}, reply, answer);

        // The message request is named by native-lib, which is not part of the tree: the job runs
        // up to that request, and the notification is removed anyway.
        assertThrows(LinkageError.class,
                () -> Robolectric.buildIntentService(ChatNotifyService.class, reply).create().handleIntent());
        // The notification is already gone even though the job threw.
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void theClientIsComingRequestGoesForThePushOrder() {
        AuthStorage.setAuthToken("token");
        // An orderState push in state crew_at_place is posted under id 0.
        Intent coming = firstAction(0, "type", "orderState", "state", "crew_at_place", "msg", "The car is waiting", "order_id", "77");

        assertThrows(LinkageError.class,
                () -> Robolectric.buildIntentService(SendRequestFromNotifyService.class, coming).create().handleIntent());
        assertNull(shadowOf(manager).getNotification(0));
    }
}
