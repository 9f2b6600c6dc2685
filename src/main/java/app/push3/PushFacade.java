/*
 * Public entry point that passes cancel requests and local messages straight to one
 * NotificationPoster. Remote messages get through only when PushMessageHandler reports push
 * notifications as available.
 */
package app.push3;

import com.google.firebase.messaging.RemoteMessage;

import push.PushMessageHandler;

public class PushFacade {

    private final NotificationPoster notifier = new NotificationPoster();

    public void cancelDefaultNotification() {
        notifier.cancelDefault();
    }

    public void cancelAllNotifications() {
        notifier.cancelAll();
    }

    public void cancelOrderNotification() {
        notifier.cancelOrder();
    }

    public void cancelNotification(int id) {
        notifier.cancel(id);
    }

    public void showLocalMessage(String type, String message) {
        notifier.handleLocalMessage(type, message);
    }

    /**
     * When notifications are unavailable, remote pushes are dropped entirely, including the
     * order-finished refresh.
     */
    public void onRemoteMessage(RemoteMessage message) {
        if (PushMessageHandler.getInstance().isPushNotificationsAvailable()) {
            notifier.handleRemoteMessage(message);
        }
    }

}
