/*
 * Runs on the IntentService worker thread. It reads the order id from the push map, calls
 * OrderManager.notifyDriver with it, logs a failure, and always cancels the notification.
 */
package com.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.zenrenix.taxophone.provider.order_provider.internal.OrderManager;

import java.io.IOException;
import java.util.Map;

import app.log.AppLogger;

/**
 * Runs the "client is coming" action of a crew-at-place notification: tells the driver of the
 * order named in the push that the client is on the way, then removes the notification.
 */
public class SendRequestFromNotifyService extends IntentService {

    public SendRequestFromNotifyService() {
        super("SendRequestFromNotifyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("com.zenrenix.taxophone.push_extra");
        String orderId = data != null ? data.get("order_id") : null;
        try {
            if (orderId != null) {
                // A non-numeric id throws NumberFormatException here, which is caught below.
                new OrderManager().notifyDriver(Long.parseLong(orderId));
            }
        } catch (IOException | NumberFormatException e) {
            // Only IOException and NumberFormatException are logged; nothing is retried.
            AppLogger.getInstance().logException(e);
        } finally {
            // Placed in finally so the notification goes away whether the request was sent,
            // skipped or failed.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("NOTIFY ID", 0));
        }
    }
}
