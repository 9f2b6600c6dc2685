package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The SMS consent receiver, registered as the auth presenter registers it, reacting to broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GeoProvidersTest {

    private final List<Object> events = new ArrayList<>();
    private Context context;

    @Before
    public void register() {
        context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((android.app.Application) context).grantPermissions(SmsRetriever.SEND_PERMISSION);
        GeoProviders receiver = new GeoProviders();
        receiver.smsBroadcastReceiverListener = new GeoProviders.SmsListener() {
            @Override
            public void onConsent(Intent intent) {
                events.add(intent);
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
    }

    private void send(int statusCode, Intent consent) {
        Intent broadcast = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        context.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void successHandsOverTheConsentIntentAndTimeoutIsReported() {
        Intent consent = new Intent("consent");
        send(CommonStatusCodes.SUCCESS, consent);
        send(CommonStatusCodes.TIMEOUT, null);
        send(CommonStatusCodes.ERROR, null);

        assertEquals(2, events.size());
        assertSame(consent, events.get(0));
        assertEquals("timeout", events.get(1));
    }

}
