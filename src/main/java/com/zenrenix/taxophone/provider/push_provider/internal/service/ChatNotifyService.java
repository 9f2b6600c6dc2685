/*
 * Handles each intent on the IntentService worker thread. It reads the reply text from the
 * RemoteInput results and the push map from the extra, then sends the message through ChatManager
 * with the current access token. The notification is cancelled in every case: after a send, a skip
 * or a failure.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.zenrenix.taxophone.provider.order_provider.internal.ChatManager;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;

import java.io.IOException;
import java.util.Map;

import app.log.AppLogger;
import auth.AuthProvider;

/**
 * Sends the answer typed into a chat notification (RemoteInput key MESSAGE_TO_DRIVER) to the
 * driver of the push's order, then removes the notification.
 */
public class ChatNotifyService extends IntentService {

    public ChatNotifyService() {
        super("ChatNotifyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence answer = results != null ? results.getCharSequence("MESSAGE_TO_DRIVER") : null;
        Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("com.zenrenix.taxophone.push_extra");
        try {
            // Sends only text that is not blank, and only for a push naming an order. The text is
            // trimmed, so "  hi " is sent as "hi".
            if (answer != null && answer.toString().trim().length() > 0 && data != null && data.get("order_id") != null) {
                new ChatManager().sendMessage(AuthProvider.getInstance().getAccessToken(), data.get("vtm_key"),
                        new ChatMessage(answer.toString().trim()), Long.parseLong(data.get("order_id")));
            }
        } catch (IOException | RuntimeException e) {
            // This also covers a non-numeric order_id. The error is logged and not retried.
            AppLogger.getInstance().logException(e);
        } finally {
            // Placed in finally so the notification goes away even after a failure; a missing id
            // extra gives 0.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFY ID", 0));
        }
    }
}
