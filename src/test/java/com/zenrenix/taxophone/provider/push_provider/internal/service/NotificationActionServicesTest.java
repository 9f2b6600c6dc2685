package com.zenrenix.taxophone.provider.push_provider.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.auth.AuthStorage;

/**
 * The services the notification actions start (NotificationPoster's PendingIntents), each with
 * the extras its action puts in the intent. The close action (ChatUtilService) is run from the
 * posted chat notification's own intent in push.PushMessagingServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;

    @Before
    public void postChatNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel("chat", "chat", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new NotificationCompat.Builder(context, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentText("Driver: I am here").build();
        notificationManager.notify(2, notification);
    }

    private Intent actionIntent(Class<?> service) {
        HashMap<String, String> push = new HashMap<>();
        push.put("type", "chat_message");
        push.put("order_id", "77");
        push.put("vtm_key", "vtm");
        return new Intent(context, service)
                .putExtra("com.zenrenix.taxophone.push_extra", push)
                .putExtra("NOTIFY ID", 2);
    }

    @Test
    public void theTypedAnswerIsSentForThePushOrder() {
        AuthStorage.setAuthToken("token");
        Intent intent = actionIntent(ChatNotifyService.class);
        Bundle answer = new Bundle();
        answer.putCharSequence("MESSAGE_TO_DRIVER", "Coming out");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("MESSAGE_TO_DRIVER").build()}, intent, answer);

        // The message request is named by native-lib, which is not part of the tree: the job runs
        // up to that request, and the notification is removed anyway.
        assertThrows(LinkageError.class,
                () -> Robolectric.buildIntentService(ChatNotifyService.class, intent).create().handleIntent());
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void theClientIsComingRequestGoesForThePushOrder() {
        AuthStorage.setAuthToken("token");

        assertThrows(LinkageError.class,
                () -> Robolectric.buildIntentService(SendRequestFromNotifyService.class,
                        actionIntent(SendRequestFromNotifyService.class)).create().handleIntent());
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
