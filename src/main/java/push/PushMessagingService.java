/*
 * Thin service that forwards every Firebase callback to the PushMessageHandler singleton and keeps
 * no state of its own.
 */
package push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.orderpush.PushPrefs;

/**
 * Receives the Firebase Cloud Messaging pushes: each message goes to the push handler (which posts
 * its notification), and a new token is stored and registered with the push server.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        PushMessageHandler.getInstance().onRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The new token is stored first, then the handler's processed mark is reset, then
        // subscribe is called; all three run on every token change.
        PushPrefs.setPushToken(token);
        PushMessageHandler.getInstance().resetPushTokenProcessed();
        PushMessageHandler.getInstance().subscribe();
    }
}
