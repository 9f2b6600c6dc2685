/*
 * Cancels the notification whose id is in the "NOTIFY ID" extra, using 0 when the extra is absent,
 * and does nothing else.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Runs the close action of a chat notification: removes the notification with the intent's id.
 */
public class ChatUtilService extends IntentService {

    public ChatUtilService() {
        super("ChatUtilService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFY ID", 0));
        }
    }
}
