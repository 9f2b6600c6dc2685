/*
 * Drives the SMS consent receiver through the auth screen. The presenter is told the code was
 * sent, then hand-made SMS_RETRIEVED_ACTION broadcasts carrying an error, a success and a timeout
 * status are sent in turn. After each one the test checks what the screen started and which
 * receivers are still registered.
 */
package com.zenrenix.taxophone.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SMS consent receiver the auth screen registers once the code is sent: an error status is
 * ignored, success starts the consent screen for result 848 (whose SMS code the screen sends on),
 * a timeout unregisters the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoProvidersTest {

    @Test
    public void codeStageStartsTheConsentScreenAndStopsListeningOnTimeout() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission that SMS retriever broadcasts are sent under, so the app's own
        // broadcasts below come from a sender holding it.
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AuthActivity.start(caller);
        // taken from the started-for-result list, which also records plain starts, to leave it empty
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        // the server's answer to the code request: the code was sent
        ((AuthPresenterImpl) activity.presenter).onStartAuthSuccess(true);
        // Runs what that call queued on the main looper before the first broadcast goes out.
        ShadowLooper.idleMainLooper();

        send(app, CommonStatusCodes.ERROR, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Any Intent serves here; assertSame below proves the receiver starts this very instance.
        Intent consent = new Intent("consent");
        send(app, CommonStatusCodes.SUCCESS, consent);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertSame(consent, started.intent);
        assertEquals(AuthPresenterImpl.REQUEST_SMS_CONSENT, started.requestCode);
        // Delivers RESULT_OK with an SMS body to the screen, matched to the start made for the
        // consent intent.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 1234"));
        assertTrue("the code from the SMS was not sent", activity.presenter.isBusy());

        send(app, CommonStatusCodes.TIMEOUT, null);
        // After the timeout, no registered receiver is a GeoProviders.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof GeoProviders));
    }

    /**
     * Broadcasts the status and consent extras the receiver reads, then idles the main looper,
     * where Robolectric delivers broadcasts. As a result, onReceive has already run when this
     * returns.
     */
    private static void send(Application app, int statusCode, Intent consent) {
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        ShadowLooper.idleMainLooper();
    }
}
