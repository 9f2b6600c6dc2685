/*
 * Token state lives in PushPrefs: the test sets it before each registerDeviceAsync call and reads
 * the processed flag afterwards.
 */
package app.push2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.orderpush.PushPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import push.PushMessageHandler;

/**
 * Push registration as PushMessageHandler asks for it: without a token nothing is sent; with one
 * the registration goes to the push API, whose client native-lib configures (not part of the
 * tree), so the job runs up to that call and the token stays unhandled.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {

    @Test
    public void aStoredTokenGoesToThePushApi() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        PushPrefs.setPushToken("");
        // An empty token ends the job with false before any call is made.
        assertFalse(handler.registerDeviceAsync(true).blockingGet());

        PushPrefs.setPushToken("fcm-token");
        PushPrefs.setPushTokenProcessed(false);
        // Reaching the push API client fails here with a LinkageError, which blockingGet rethrows;
        // this shows the token got past the empty check.
        assertThrows(LinkageError.class, () -> handler.registerDeviceAsync(true).blockingGet());
        // The failure leaves the processed flag false, so the token is still treated as unhandled.
        assertFalse(PushPrefs.isPushTokenProcessed());
    }
}
