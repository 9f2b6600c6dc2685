/*
 * Turns push payloads (string maps keyed by "type", "msg", "state", "sound" and others) into
 * Android notifications, and cancels them by id. Remote and local messages both go through
 * dispatchMessage: news with a picture is fetched with Glide first, and every other message is
 * built and posted on the main looper. Building picks a channel from the type (created or updated
 * on Android O and later), posts a summary for the matching group, picks title and text keys, and
 * adds actions for crew arrival or chat replies. Ids come from notificationId, which both posting
 * and the pending intents' request codes use, so messages of a type with a fixed id replace each
 * other.
 */
package app.push3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;
import com.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import com.zenrenix.taxophone.view.activities.load.PushActivity;

import app.client.ClientInfoRepository;
import app.log.AppLogger;
import news.NewsRepository;
import push.PushMessageHandler;
import app.util3.DisplayUtils;
import app.util3.NumberUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationPoster {

    /**
     * Vibration timing in milliseconds as Android reads it: wait 1000, vibrate 1000, pause 1000.
     */
    private static final long[] vibrationPattern = {1000, 1000, 1000};

    /**
     * The order-finished check runs before dispatching, so a finished order starts the client
     * refresh before its notification is built; both steps read the same data map.
     */
    void handleRemoteMessage(RemoteMessage message) {
        onOrderFinished(message.getData());
        dispatchMessage(message.getData());
    }

    /**
     * Wraps a locally raised message in the same map shape a push carries, with only "type" and
     * "msg", so it follows the same path as remote data. With no order_bundle_id, a local
     * orderState message is never active and gets id 0.
     */
    void handleLocalMessage(String type, String message) {
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("msg", message);
        dispatchMessage(map);
    }

    /**
     * Clears every notification this app has posted, group summaries included.
     */
    void cancelAll() {
        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /**
     * Negative ids are ignored; any id from notificationId can be passed, e.g. 2 for chat.
     */
    void cancel(int id) {
        if (id >= 0) {
            NotificationManager nm = (NotificationManager) TaxophoneApplication.instance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(id);
            }
        }
    }

    /**
     * Id 10 is what notificationId gives an orderState message with a positive order_bundle_id, so
     * this removes the active-order notification.
     */
    void cancelDefault() {
        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(10);
        }
    }

    /**
     * Id 0 is what notificationId gives an orderState message without a positive order_bundle_id,
     * so this removes that order status notification.
     */
    void cancelOrder() {
        NotificationManager nm = (NotificationManager) TaxophoneApplication.instance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(0);
        }
    }

    private static void log(String msg) {
    }

    /**
     * Picture news has to load its bitmap before anything is posted, so it takes the asynchronous
     * Glide path. Every other message is posted to the main looper, so building and posting run on
     * the main thread whatever thread calls this.
     */
    private void dispatchMessage(final Map<String, String> data) {
        PushMessageHandler handler = PushMessageHandler.getInstance();

        boolean isNewsPicture = handler.isClientNewsWithPicture(data);
        if (isNewsPicture) {
            loadPictureAndPost(data);
        } else {
            final Context context = TaxophoneApplication.instance();
            new Handler(context.getMainLooper()).post(() -> postNotification(context, data));
        }
    }

    /**
     * Called from the Glide callback; moves to the main looper so picture posting runs on the same
     * thread as plain posting.
     */
    private void showPictureNotification(Bitmap bitmap, Map<String, String> data) {
        final Context context = TaxophoneApplication.instance();
        new Handler(context.getMainLooper()).post(() -> postPictureNotification(context, data, bitmap));
    }

    /**
     * Only an orderState push whose state is exactly "finished" triggers the client refresh; other
     * types or states leave the repository alone.
     */
    private void onOrderFinished(Map<String, String> data) {
        String type = data.get("type");
        String state = data.get("state");
        if ("orderState".equals(type) && "finished".equals(state)) {
            ClientInfoRepository.getInstance().refreshClients();
        }
    }

    /**
     * Builds first, and posts only when building produced a notification (its text key is present)
     * and the manager exists. A message without its text is dropped with no vibration. The id from
     * notificationId decides whether this replaces an earlier notification. The extra one-second
     * vibration runs unless isVibrationEnabled reports the message's channel at importance NONE.
     */
    private void postNotification(Context context, Map<String, String> data) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, data);
        if (notification != null && mNotificationManager != null) {
            mNotificationManager.notify(notificationId(data), notification);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && isVibrationEnabled(context, data)) {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * Same posting steps as postNotification, but with the downloaded picture. The news
     * repository's force-update flag is set from is_action before the null check, so it changes
     * even when nothing is posted.
     */
    private void postPictureNotification(Context context, Map<String, String> data, Bitmap picture) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildPictureNotification(context, data, picture);
        NewsRepository.getInstance().setForceUpdate(isActionPush(data));
        if (notification != null && mNotificationManager != null) {
            mNotificationManager.notify(notificationId(data), notification);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && isVibrationEnabled(context, data)) {
                vibrator.vibrate(1000);
            }
        }
    }

    /**
     * Deletes each sound-specific channel whose raw sound resource is bundled and that is already
     * registered. The deletes are guarded by PushMessageHandler's channels-updated flag, which is
     * set first, so they run only while that flag reads as not updated.
     */
    private void cleanupChannels(NotificationManager notificationManager, Context context) {
        if (!PushMessageHandler.getInstance().isChannelsUpdated()) {
            PushMessageHandler.getInstance().setChannelsUpdated();

            if (hasAcceptedSound(context) && channelExists(notificationManager, "ORDER_ACCEPTED_ID")) {
                deleteChannel(notificationManager, "ORDER_ACCEPTED_ID");
            }

            if (hasInplaceSound(context) && channelExists(notificationManager, "ORDER_INPLACE_ID")) {
                deleteChannel(notificationManager, "ORDER_INPLACE_ID");
            }

            if (hasQueueSound(context) && channelExists(notificationManager, "ORDER_QUEUE_ID")) {
                deleteChannel(notificationManager, "ORDER_QUEUE_ID");
            }

            if (hasAuctionSound(context) && channelExists(notificationManager, "AUCTION_DRIVERS_ID")) {
                deleteChannel(notificationManager, "AUCTION_DRIVERS_ID");
            }
        }
    }

    /**
     * Returns null when the message has no text for its type (see getMessageText), and callers
     * then post nothing. The group summary from createGroupChannel is posted before that text
     * check.
     */
    @Nullable
    private Notification buildNotification(Context context, Map<String, String> data) {
        PendingIntent groupIntent = emptyPendingIntent(context);
        String groupKey = createGroupChannel(context, groupIntent, data);

        NotificationCompat.Action replyAction;
        NotificationCompat.Action hideAction;

        final String messageText = getMessageText(data);

        if (messageText != null) {
            NotificationCompat.Builder builder;
            // On Android O and later the sound comes from the channel, so the channel is
            // registered and its id passed to the builder. Older versions take the sound straight
            // from the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = createChannel(context, data);
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context, data));
            }

            // The launcher icon is the large icon; if the drawable is not found, the large icon is
            // left null.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            Bitmap bitmap = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;

            builder.setLargeIcon(bitmap)
                    .setContentTitle(getNotificationText(context, data))
                    .setContentText(messageText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                    .setContentIntent(getContentIntent(context, data))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(vibrationPattern)
                    .setAutoCancel(true);
            // A null key means the type has no group, so the notification shows ungrouped.
            if (groupKey != null) {
                builder.setGroup(groupKey);
            }

            // Маленькая иконка
            builder.setSmallIcon(R.drawable.ic_notification_small);

            // Only one branch applies. Crew-at-place messages get the arrival action, chat
            // messages get an inline reply and a close action, and all other messages get no
            // actions.
            if (PushMessageHandler.getInstance().isCrewAtPlace(data)) {
                replyAction = buildArrivingAction(context, data);
                builder.addAction(replyAction);
            } else if (isChatMessage(data)) {
                replyAction = buildChatAnswerAction(context, data);
                builder.addAction(replyAction);
                hideAction = buildCloseAction(context, data);
                builder.addAction(hideAction);
            }

            return builder.build();
        }

        return null;
    }

    /**
     * Same channel, group and text checks as buildNotification, but the title comes from "header"
     * and the bitmap shows in BigPictureStyle. It sets no content text and adds no actions.
     * Returns null when getMessageText finds no text.
     */
    @Nullable
    private Notification buildPictureNotification(Context context, Map<String, String> data, Bitmap picture) {
        PendingIntent groupIntent = emptyPendingIntent(context);
        String groupKey = createGroupChannel(context, groupIntent, data);

        final String messageText = getMessageText(data);

        if (messageText != null) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = createChannel(context, data);
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context, data));
            }

            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            Bitmap bitmap = bitmapDrawable != null ? bitmapDrawable.getBitmap() : null;

            builder.setLargeIcon(bitmap);
            builder.setContentTitle(data.get("header"));
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
            builder.setContentIntent(getContentIntent(context, data));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setVibrate(vibrationPattern);
            builder.setSmallIcon(R.drawable.ic_notification_small);
            if (groupKey != null) {
                builder.setGroup(groupKey);
            }

            return builder.build();
        }
        return null;
    }


    /**
     * Picks a group key from the type and posts that group's summary under a fixed id, so repeated
     * posts replace the summary instead of adding new ones. Checks run in order. Order types
     * (orderState, active orderState, client_order_message) group under ORDER_GROUP only when no
     * custom sound resource is bundled; after that come news, chat, employee events, then balance
     * or promo. Example: with push_sound_accepted bundled, an orderState message skips the first
     * branch, matches none of the rest and gets null, so it is not grouped.
     */
    private String createGroupChannel(Context context, PendingIntent groupIntent, Map<String, String> data) {
        String groupKey = null;
        if (!hasCustomSound(context) && (isOrderStateType(data) || isActiveOrderState(data) || isClientOrderMessage(data))) {
            groupKey = "ORDER_GROUP";
            NotificationCompat.Builder ng_builder = new NotificationCompat.Builder(context, "ORDER_CHANNEL_ID")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setGroup(groupKey)
                    .setContentIntent(groupIntent);
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            final int group_id = 111;
            Notification group_notification = ng_builder.build();
            nm.notify(group_id, group_notification);
        } else {
            if (isClientNews(data)) {
                groupKey = "NEWS_GROUP";
                NotificationCompat.Builder ng_builder = new NotificationCompat.Builder(context, "NEWS_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setGroup(groupKey)
                        .setContentIntent(groupIntent);
                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                final int group_id = 222;
                Notification group_notification = ng_builder.build();
                nm.notify(group_id, group_notification);
            } else {
                if (isChatMessage(data)) {
                    groupKey = "CHAT_GROUP";
                    NotificationCompat.Builder ng_builder = new NotificationCompat.Builder(context, "CHAT_CHANNEL_ID")
                            .setSmallIcon(R.drawable.ic_notification_small)
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setGroup(groupKey)
                            .setContentIntent(groupIntent);

                    NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                    final int group_id = 333;
                    Notification group_notification = ng_builder.build();
                    nm.notify(group_id, group_notification);
                } else {
                    if (isEmployeeEvent(data)) {
                        groupKey = "EMPLOYEE_GROUP";

                        NotificationCompat.Builder ng_builder = new NotificationCompat.Builder(context, "EMPLOYEE_ORDER_CHANNEL_ID")
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .setGroupSummary(true)
                                .setAutoCancel(true)
                                .setGroup(groupKey)
                                .setContentIntent(groupIntent);

                        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                        final int group_id = 555;
                        Notification group_notification = ng_builder.build();
                        nm.notify(group_id, group_notification);
                    } else {
                        if (isBalanceChanged(data) || isSendPromoCode(data)) {
                            groupKey = "BALANCE_GROUP_KEY";

                            NotificationCompat.Builder ng_builder = new NotificationCompat.Builder(context, "BALANCE_CHANNEL_ID")
                                    .setSmallIcon(R.drawable.ic_notification_small)
                                    .setGroupSummary(true)
                                    .setAutoCancel(true)
                                    .setGroup(groupKey)
                                    .setContentIntent(groupIntent);

                            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                            final int group_id = 666;
                            Notification group_notification = ng_builder.build();
                            nm.notify(group_id, group_notification);
                        }
                    }
                }
            }
        }

        log("group key " + groupKey);

        return groupKey;
    }

    /**
     * Channels exist only on API 26 and later. On older versions, or with a null manager or empty
     * id, nothing happens.
     */
    private void deleteChannel(NotificationManager notificationManager, String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && channel_id != null && !channel_id.isEmpty()) {
                notificationManager.deleteNotificationChannel(channel_id);
            }
        }
    }

    /**
     * Returns false only on Android O and later, when the message's channel exists with importance
     * NONE. Older versions and missing channels give true. It calls createChannel, so the channel
     * is registered again along the way.
     */
    private boolean isVibrationEnabled(Context context, Map<String, String> data) {
        boolean isVibrationEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = createChannel(context, data);
            if (!TextUtils.isEmpty(channel_id)) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
                    if (channel != null) {
                        channel.enableVibration(false);
                        isVibrationEnabled = (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) ? false : true;
                    }
                }
            }
        }

        return isVibrationEnabled;
    }

    /**
     * Reports false below API 26, for a null manager or empty id, and when the channel is not
     * registered.
     */
    private boolean channelExists(NotificationManager notificationManager, String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && channel_id != null && !channel_id.isEmpty()) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel_id);
                return notificationChannel != null;
            }
        }

        return false;
    }

    /**
     * Downloads picture_url as a bitmap sized to the screen width and the news item image height,
     * skipping the disk cache, then hands it to showPictureNotification. With no URL nothing is
     * loaded and no notification appears. Only a successful load reaches the posting code.
     */
    private void loadPictureAndPost(final Map<String, String> data) {
        String url = data.get("picture_url");
        final int screenWidth = DisplayUtils.getScreenWidth();
        final int itemHeight = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);
        if (!TextUtils.isEmpty(url)) {
            Glide.with(TaxophoneApplication.instance()).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(url)
                    .override(screenWidth, itemHeight)
                    .into(new CustomTarget() {
                        // Exceptions while scheduling the picture post are logged, so they do not
                        // escape the Glide callback.
                        public void handleBitmap(Bitmap resource, Transition transition) {
                            try {
                                showPictureNotification(resource, data);
                            } catch (Exception ex) {
                                AppLogger.getInstance().logException(ex);
                            }
                        }

                        // Nothing here keeps the bitmap, so there is nothing to clear.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        // The target is raw-typed, so the resource arrives as Object and is cast
                        // to Bitmap, which the asBitmap request produces.
                        @Override
                        public void onResourceReady(Object o, Transition transition) {
                            handleBitmap((Bitmap) o, transition);
                        }
                    });
        }
    }

    /**
     * Maps a message type to its notification id. The same id is used for notify and as the
     * request code of that message's pending intents. Fixed ids make a new message replace the
     * previous one of its kind: chat 2, auth 3, unknown types 4, employee events 5, balance 6,
     * network 7, promo 9. An inactive orderState gets 0 and an active one keeps 10. News and
     * referral codes get a time-based id, and a missing type takes the counter value.
     */
    private static int notificationId(Map<String, String> map) {
        int id = 10;
        String type = map.get("type");
        // The counter advances on every call, whatever the type, though its value is used only
        // when type is null. Its first value is 5, because the counter starts at 4.
        int nextId = IdCounter.next(); //Текущий счетчик id для пушей
        if (type != null) {
            switch (type) {
                case "orderState":
                    // Example: {type=orderState, order_bundle_id=42} is active, so id stays 10;
                    // with no bundle id it becomes 0.
                    if (!isActiveOrderState(map))
                        id = 0;     //id уведомления со статусом заказа 0 (чтобы не множилось)
                    break;
                case "needAuth":
                    id = 3;         //id уведомления об авторизации всегда 3
                    break;
                case "chat_message":
                    id = 2;         //id уведомления о сообщениях из чата всегда 2
                    break;
                case "networkState":
                    id = 7;         //id пуша о состоянии сети
                    break;
                case "client_news":
                case "referralCode":
                    id = generateId();
                    break;
                case "employee_created_order":
                case "family_account_access_opened":
                case "employee_finished_order":
                    id = 5;
                    break;
                case "send_promo_code_to_client":
                    id = 9;
                    break;
                case "balance_changed":
                    id = 6;
                    break;
                default:
                    id = 4;         //id для всех неизвестных пушей
                    break;
            }
        } else {
            id = nextId;
        }
        log("notify id = " + id);
        return id;
    }

    /**
     * Keeps the low 28 bits of the current time in milliseconds. The result is a non-negative int
     * from 0 to 268435455 that changes every millisecond and wraps about every three days.
     */
    private static int generateId() {
        long time = System.currentTimeMillis();
        //noinspection NumericOverflow
        return (int) (time & 0xFFFFFFFL);
    }

    /**
     * Action titled with the client-is-coming string; tapping it starts
     * SendRequestFromNotifyService with the push data and notification id.
     */
    private NotificationCompat.Action buildArrivingAction(Context context, Map<String, String> data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_client_is_coming, context.getString(R.string.select_crew_status_view_client_is_coming),
                buildSendRequestIntent(context, data)).build();
    }

    /**
     * The service gets a copy of the push data under the push_extra key and the id under "NOTIFY
     * ID". The id is also the request code, so FLAG_CANCEL_CURRENT replaces an earlier pending
     * intent for the same id with one carrying the latest data. Android S and later require a
     * mutability flag; this intent is immutable.
     */
    private PendingIntent buildSendRequestIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, SendRequestFromNotifyService.class);
        int id = notificationId(data);
        intent.putExtra("com.zenrenix.taxophone.push_extra", new HashMap<String, String>(data));
        intent.putExtra("NOTIFY ID", id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Reply action whose free-text input is stored under the result key MESSAGE_TO_DRIVER.
     * Generated replies are allowed, so the system may offer suggested replies.
     */
    private NotificationCompat.Action buildChatAnswerAction(Context context, Map<String, String> data) {
        RemoteInput remoteInput = new RemoteInput.Builder("MESSAGE_TO_DRIVER")
                .setLabel(context.getString(R.string.chat_notification_answer_title))
                .build();
        return new NotificationCompat.Action.Builder(R.drawable.ic_answer_notify, context.getString(R.string.chat_notification_answer_title),
                buildChatAnswerIntent(context, data)).addRemoteInput(remoteInput).setAllowGeneratedReplies(true).build();
    }

    /**
     * Uses the same extras and request-code scheme as buildSendRequestIntent, but targets
     * ChatNotifyService. On S and later it is mutable, which RemoteInput needs so the system can
     * add the typed reply to the intent.
     */
    private PendingIntent buildChatAnswerIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, ChatNotifyService.class);
        int id = notificationId(data);
        intent.putExtra("com.zenrenix.taxophone.push_extra", new HashMap<String, String>(data));
        intent.putExtra("NOTIFY ID", id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Close action; tapping it starts ChatUtilService with only the notification id and no push
     * data.
     */
    private NotificationCompat.Action buildCloseAction(Context context, Map<String, String> data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_close_notify, context.getString(R.string.app_error_dialog_btn),
                buildCloseIntent(context, data)).build();
    }

    /**
     * Its request code is the same notification id as the reply intent's, but the target service
     * differs, so the two pending intents stay separate.
     */
    private PendingIntent buildCloseIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, ChatUtilService.class);
        int id = notificationId(data);
        intent.putExtra("NOTIFY ID", id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Content intent for group summaries: a bare Intent with request code 0 and
     * FLAG_CANCEL_CURRENT, so each call cancels the one made before it.
     */
    private PendingIntent emptyPendingIntent(Context context) {
        int flags;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent();
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intent = new Intent();
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * True when any of the four optional raw sound resources is bundled; createGroupChannel then
     * stops grouping order messages.
     */
    private boolean hasCustomSound(Context context) {
        return hasAcceptedSound(context) || hasInplaceSound(context) || hasQueueSound(context) || hasAuctionSound(context);
    }

    private boolean isChatMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "chat_message");
    }

    private boolean isClientMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_message");
    }

    private boolean isClientOrderMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    private boolean isEmployeeEvent(Map<String, String> data) {
        String type = data.get("type");

        return TextUtils.equals(type, "employee_created_order")
                || TextUtils.equals(type, "employee_finished_order")
                || TextUtils.equals(type, "family_account_access_opened");
    }

    private boolean isBalanceChanged(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "balance_changed");
    }

    /**
     * Active means type orderState with order_bundle_id parsed by NumberUtils.parseIntSafe to a
     * value above zero; a missing or empty id counts as 0. Static because notificationId uses it.
     */
    private static boolean isActiveOrderState(Map<String, String> data) {
        final String type = data.get("type");
        String bundleIdStr = data.get("order_bundle_id");
        int bundleId = 0;

        if (bundleIdStr != null && !bundleIdStr.isEmpty()) {
            bundleId = NumberUtils.parseIntSafe(bundleIdStr);
        }

        return TextUtils.equals(type, "orderState") && bundleId > 0;
    }

    private boolean isClientOrderPush(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    /**
     * Only the exact lowercase string "true" counts; null data or a missing key gives false.
     */
    private boolean isActionPush(Map<String, String> data) {
        if (data != null) {
            String is_action = data.get("is_action");
            return is_action != null && is_action.equals("true");
        } else {
            return false;
        }
    }

    private boolean isClientNews(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_news");
    }

    private boolean isOrderStateType(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "orderState");
    }

    private boolean isSendPromoCode(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "send_promo_code_to_client");
    }

    /**
     * Title rules: client order, client message and promo types use "msg" when it is not empty.
     * News uses "msg" as it is, even when null. Chat uses a fixed chat title. Anything else, or an
     * empty msg in the first group, falls back to the app name.
     */
    private String getNotificationText(Context context, Map<String, String> data) {
        if (isClientOrderPush(data) || isClientMessage(data) || isClientOrderMessage(data) || isSendPromoCode(data)) {
            String text = data.get("msg");
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        } else {
            if (isClientNews(data)) {
                return data.get("msg");
            } else {
                if (isChatMessage(data)) {
                    return context.getString(R.string.chat_msg_push_title);
                }
            }
        }

        return context.getString(R.string.app_name);
    }

    /**
     * getIdentifier returns 0 when the app has no such raw resource, so this reports whether
     * push_sound_accepted is bundled. The next three methods do the same for their names.
     */
    private boolean hasAcceptedSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("push_sound_accepted", "raw", context.getPackageName()) != 0;
    }

    private boolean hasAuctionSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("auction", "raw", context.getPackageName()) != 0;
    }

    private boolean hasInplaceSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("push_sound_inplace", "raw", context.getPackageName()) != 0;
    }

    private boolean hasQueueSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("push_sound_queue", "raw", context.getPackageName()) != 0;
    }

    /**
     * Text key by type: client order, client message and promo use "body", news uses "header", all
     * others use "msg". A null result makes both builders return null. Example: {type=client_news,
     * header=Sale} gives "Sale".
     */
    private String getMessageText(Map<String, String> data) {
        String textKey = "msg";
        if (isClientOrderPush(data) || isClientMessage(data) || isClientOrderMessage(data) || isSendPromoCode(data)) {
            textKey = "body";
        } else {
            if (isClientNews(data)) {
                textKey = "header";
            }
        }

        return data.get(textKey);
    }

    /**
     * Picks the channel id, name, description and importance from the type, registers the channel
     * with the message's sound, and returns the id. It uses NotificationChannel, so it must only
     * run on API 26 or later, which every caller here checks. Unknown or missing types get the
     * orders channel at IMPORTANCE_DEFAULT. For a channel already registered, the platform keeps
     * its existing sound.
     */
    private String createChannel(Context context, Map<String, String> data) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NotificationManager.class);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String channel_name_text = context.getString(R.string.push_provider_channel_name_orders);
        String channel_desc_text = context.getString(R.string.push_provider_channel_desc_orders);
        String channel_id = "ORDER_CHANNEL_ID";
        String type = data.get("type");
        if (type != null) {
            switch (type) {
                case "chat_message":
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    channel_name_text = context.getString(R.string.push_provider_channel_name_chat);
                    channel_desc_text = context.getString(R.string.push_provider_channel_desc_chat);
                    channel_id = "CHAT_CHANNEL_ID";
                    break;
                case "client_news":
                case "referralCode":
                    channel_name_text = context.getString(R.string.push_provider_channel_name_news);
                    channel_desc_text = context.getString(R.string.push_provider_channel_desc_news);
                    channel_id = "NEWS_CHANNEL_ID";
                    break;
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened":
                    channel_name_text = context.getString(R.string.nav_item_favorites_family_msg);
                    channel_desc_text = context.getString(R.string.employee_order_channel_id_desc);
                    channel_id = "EMPLOYEE_ORDER_CHANNEL_ID";
                    break;
                // orderState uses high importance. With a non-empty state, it first runs the
                // channel cleanup, then an auction sound wins over the state. Each known state
                // switches to its own channel only when that state's sound resource is bundled.
                // Example: state crew_at_place with push_sound_inplace bundled gives
                // ORDER_INPLACE_ID; without the resource it stays on ORDER_CHANNEL_ID.
                case "orderState":
                    importance = NotificationManager.IMPORTANCE_HIGH;
                    String state = data.get("state");
                    if (state != null && !state.isEmpty()) {
                        cleanupChannels(notificationManager, context);

                        String soundName = getSoundName(data.get("sound"));
                        // Example: sound "auction.mp3" becomes "auction" and selects
                        // AUCTION_DRIVERS_ID whatever the state is.
                        if (soundName != null && soundName.equals("auction")) {
                            channel_name_text = context.getString(R.string.push_provider_channel_name_auctions);
                            channel_desc_text = context.getString(R.string.push_provider_channel_desc_auctions);
                            channel_id = "AUCTION_DRIVERS_ID";
                        } else {
                            switch (state) {
                                case "crew_assigned":
                                    if (hasAcceptedSound(context)) {
                                        channel_name_text = context.getString(R.string.push_provider_channel_name_accepted);
                                        channel_desc_text = context.getString(R.string.push_provider_channel_desc_orders);
                                        channel_id = "ORDER_ACCEPTED_ID";
                                    }
                                    break;
                                case "crew_at_place":
                                    if (hasInplaceSound(context)) {
                                        channel_name_text = context.getString(R.string.push_provider_channel_name_inplace);
                                        channel_desc_text = context.getString(R.string.push_provider_channel_desc_orders);
                                        channel_id = "ORDER_INPLACE_ID";
                                    }
                                    break;
                                case "in_queue":
                                    if (hasQueueSound(context)) {
                                        channel_name_text = context.getString(R.string.push_provider_channel_name_queue);
                                        channel_desc_text = context.getString(R.string.push_provider_channel_desc_orders);
                                        channel_id = "ORDER_QUEUE_ID";
                                    }
                                    break;
                            }
                        }
                    }
                    break;
                case "send_promo_code_to_client":
                case "balance_changed":
                    channel_name_text = context.getString(R.string.push_channel_type_balance);
                    channel_desc_text = context.getString(R.string.push_channel_type_balance_desc);
                    channel_id = "BALANCE_CHANNEL_ID";
                    break;
            }
        }

        NotificationChannel channel = new NotificationChannel(channel_id, channel_name_text, importance);
        channel.setDescription(channel_desc_text);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION) // Не ALARM (будильник)
                .build();
        // Each channel takes the sound this message names; getSoundUri falls back to the default
        // notification sound.
        channel.setSound(getSoundUri(context, data), audioAttributes);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        log("type = " + type);
        log("category id = " + channel_id);
        log(data.toString());
        log("*********************");

        return channel_id;
    }

    /**
     * Opens PushActivity with a copy of the push data. The request code is the notification id, so
     * FLAG_CANCEL_CURRENT leaves each id one live content intent holding the newest data.
     */
    private PendingIntent getContentIntent(Context context, Map<String, String> data) {
        int id = notificationId(data);
        Intent notificationMessage = new Intent(context, PushActivity.class);
        notificationMessage.putExtra("com.zenrenix.taxophone.push_extra", new HashMap<String, String>(data));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(context, id, notificationMessage, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(context, id, notificationMessage, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Cuts at the first dot: "push_sound_queue.wav" gives "push_sound_queue". A null, empty or
     * dotless name gives null, which callers treat as no custom sound.
     */
    private String getSoundName(String fullSoundName) {
        if (fullSoundName != null && !fullSoundName.isEmpty()) {
            int extensionIndex = fullSoundName.indexOf(".");
            if (extensionIndex != -1) {
                return fullSoundName.substring(0, extensionIndex);
            }
        }
        return null;
    }

    /**
     * Builds an android.resource URI (package/raw/name) for one of the four known sound names when
     * that raw resource exists. Unknown names, missing resources or a failure while building fall
     * back to the default notification ringtone.
     */
    private Uri getSoundUri(Context context, Map<String, String> data) {
        int id = 0;
        Resources res = context.getResources();
        String soundName = getSoundName(data.get("sound"));

        if (soundName != null && !soundName.isEmpty()) {
            switch (soundName) {
                case "push_sound_accepted":
                    id = res.getIdentifier("push_sound_accepted", "raw", context.getPackageName());
                    break;
                case "push_sound_inplace":
                    id = res.getIdentifier("push_sound_inplace", "raw", context.getPackageName());
                    break;
                case "push_sound_queue":
                    id = res.getIdentifier("push_sound_queue", "raw", context.getPackageName());
                    break;
                case "auction":
                    id = res.getIdentifier("auction", "raw", context.getPackageName());
                    break;
            }

            if (id != 0) {
                try {
                    return new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(res.getResourcePackageName(id))
                            .appendPath(res.getResourceTypeName(id))
                            .appendPath(res.getResourceEntryName(id))
                            .build();
                } catch (Throwable ex) {
                    AppLogger.getInstance().logException(ex);
                }
            }
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Shared sequence for the ids of messages without a type. The AtomicInteger starts at 4 and
     * incrementAndGet is atomic, so concurrent callers get distinct values starting at 5. Past
     * Integer.MAX_VALUE it wraps to negative numbers.
     */
    private abstract static class IdCounter {

        private static final AtomicInteger counter = new AtomicInteger(4);

        static int next() {
            return increment();
        }

        private static int increment() {
            return counter.incrementAndGet();
        }

    }
}
