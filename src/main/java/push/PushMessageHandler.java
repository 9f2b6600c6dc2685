/*
 * Holds the payload of the push being handled and answers questions about it. Notification display
 * and cancellation go to PushFacade, device registration to PushRegistrar, and stored flags to
 * PushPrefs. Callers set the payload map with setData and the action string with setAction, then
 * query them; the action-based checks read their details from the map, and reset clears both. A
 * few methods instead take a message map and test its own "type" key. Registration and
 * unregistration are wrapped in deferred RxJava Singles, and subscribe runs registration on the io
 * scheduler.
 */
package push;

import android.text.TextUtils;

import app.log.AppLogger;
import app.order.OrderController;
import app.orderpush.OrderConflictChecker;
import app.orderpush.PushPrefs;
import app.promotion.PromotionRepository;
import app.push2.PushRegistrar;
import app.push3.PushFacade;
import app.garlavex.GarlaVexManager;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import news.NewsRepository;

import java.util.Map;

public class PushMessageHandler {

    private static PushMessageHandler instance;

    /**
     * Holds the registration started by subscribe until its success or error callback disposes and
     * clears it.
     */
    private Disposable disposable = null;

    /**
     * Handed out as-is by the getters; a PublishSubject delivers only items emitted after an
     * observer subscribes.
     */
    private final PublishSubject primaryStore =
            PublishSubject.create();
    private final PublishSubject secondaryStore =
            PublishSubject.create();

    private final PushFacade messageQueue = new PushFacade();
    private final PushRegistrar requestHelper = new PushRegistrar();

    /**
     * Raw push payload whose values are cast to String when read, so a non-String value under a
     * key these methods read throws ClassCastException.
     */
    private Map data;
    private boolean dataLoaded;

    private String action;
    /**
     * Set by callers through setNeedsRefresh and cleared by isVtmKeyChanged when the push brings
     * no new VTM key.
     */
    private boolean needsRefresh;

    private PushMessageHandler() {

    }

    public static PushMessageHandler getInstance() {
        if (instance == null) {
            synchronized (PushMessageHandler.class) {
                if (instance == null) instance = new PushMessageHandler();
            }
        }
        return instance;
    }

    public PublishSubject getPrimaryStore() {
        return primaryStore;
    }

    public PublishSubject getSecondaryStore() {
        return secondaryStore;
    }

    public boolean isPushNotificationsAvailable() {
        return PushPrefs.isPushNotificationsAvailable();
    }

    public String getPushToken() {
        return PushPrefs.getPushToken();
    }

    public boolean isChannelsUpdated() {
        return PushPrefs.isChannelsUpdated();
    }

    public boolean isPushTokenProcessed() {
        return PushPrefs.isPushTokenProcessed();
    }

    public String vtmKey() {
        return data != null ? (String) data.get("vtm_key") : null;
    }

    public boolean isChatMessage() {
        return data != null && "chat_message".equals(action);
    }

    /**
     * Only the four order-related actions expose an order id; for example, action
     * "balance_changed" returns null even when the map has order_id.
     */
    public String orderId() {
        if (!"orderState".equals(action) && !"chat_message".equals(action) &&
                !"client_order_message".equals(action) &&
                !"employee_created_order".equals(action)) {
            return null;
        }
        return data != null ? (String) data.get("order_id") : null;
    }

    /**
     * Returns -1 when there is no payload, when client_id is missing or empty, or when it does not
     * parse; "12a" is logged and gives -1.
     */
    public int clientId() {
        if (data != null) {
            String cid = (String) data.get("client_id");
            if (cid != null && !cid.isEmpty()) {
                try {
                    return Integer.parseInt(cid);
                } catch (NumberFormatException error) {
                    AppLogger.getInstance().logException(error);
                }
            }
        }
        return -1;
    }

    /**
     * Checks the passed map's own type and state, not the stored action; state matches
     * "crew_at_place" ignoring case, while type must be exactly "orderState".
     */
    public boolean isCrewAtPlace(Map messageData) {
        if (messageData != null) {
            String state = (String) messageData.get("state");
            return isOrderStateMessage(messageData) && state != null && state.equalsIgnoreCase("crew_at_place");
        }
        return false;
    }

    private boolean isOrderFinished() {
        if (data == null) return false;
        String state = (String) data.get("state");
        // Unlike crew_at_place, "finished" is compared case-sensitively.
        return state != null && state.equals("finished");
    }

    private boolean isOrderStateMessage(Map data) {
        if (data != null) {
            String type = (String) data.get("type");
            return type != null && type.equals("orderState");
        }
        return false;
    }

    public boolean isClientMessage() {
        return "client_message".equals(action);
    }

    private boolean hasOrderBundle() {
        String orderBundleId = data != null ? (String) data.get("order_bundle_id") : null;
        // "0" means no bundle, and a conflict reported by OrderConflictChecker also counts as no
        // bundle. isSameOrder is reached only after orderBundleId is non-null, which already
        // implies data is non-null for its reads.
        return orderBundleId != null && !orderBundleId.equals("0") && !isSameOrder();
    }

    /**
     * Registers the device with notifications enabled on the io scheduler; both outcomes dispose
     * the subscription, and errors also go to the logger.
     */
    public void subscribe() {
        disposable = registerDeviceAsync(true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> disposeRequest((Boolean) result),
                        error -> onRequestError((Throwable) error));
    }

    /**
     * Deferred: registerDevice runs only when the Single is subscribed, once per subscription.
     */
    public Single<Boolean> registerDeviceAsync(boolean notificationsEnabled) {
        return Single.fromCallable(() -> {
            return registerDevice(notificationsEnabled);
        });
    }

    public void showLocalMessage(String type, String message) {
        messageQueue.showLocalMessage(type, message);
    }

    public void onRemoteMessage(RemoteMessage remoteMessage) {
        messageQueue.onRemoteMessage(remoteMessage);
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public boolean isOrderStateWithBundle() {
        return "orderState".equals(action) && hasOrderBundle();
    }

    public void setChannelsUpdated() {
        PushPrefs.setChannelsUpdated();
    }

    public boolean isBalanceZeroAccount() {
        if ("balance_changed".equals(action)) {
            // Only a balance_changed push with account_kind "0" qualifies; isBalanceOneAccount
            // checks "1" the same way.
            String accountKind = (String) data.get("account_kind");
            return accountKind != null && accountKind.equalsIgnoreCase("0");
        }
        return false;
    }

    public boolean isNeedAuth() {
        return "needAuth".equals(action);
    }

    public boolean isBalanceOneAccount() {
        if ("balance_changed".equals(action)) {
            String accountKind = (String) data.get("account_kind");
            return accountKind != null && accountKind.equalsIgnoreCase("1");
        }
        return false;
    }

    public void setData(Map data) {
        // A new payload also clears dataLoaded; the action is left untouched and must be set
        // separately.
        this.data = data;
        this.dataLoaded = false;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Forgets the handled push: its payload and action.
     */
    public void reset() {
        setData(null);
        setAction(null);
    }

    public void setNotificationsEnabled(boolean isEnabled) {
        PushPrefs.setPushNotificationsAvailable(isEnabled);
    }

    private void disposeRequest(Boolean result) {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    private void onRequestError(Throwable error) {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        AppLogger.getInstance().logException(error);
    }

    private Boolean registerDevice(boolean notificationsEnabled) {
        return requestHelper.registerDevice(notificationsEnabled);
    }

    private Boolean unregisterDevice(String userKey, boolean resetProcessed) {
        return requestHelper.unregisterDevice(userKey, resetProcessed);
    }

    public boolean isClientNewsWithPicture(Map messageData) {
        if (messageData != null) {
            String type = (String) messageData.get("type");
            String picture_url = (String) messageData.get("picture_url");
            return type != null && type.equals("client_news") && !TextUtils.isEmpty(picture_url);
        }
        return false;
    }

    public boolean isEmployeeFinishedOrder() {
        if ("employee_finished_order".equals(action)) {
            String orderId = data != null ? (String) data.get("order_id") : null;
            return orderId != null && !orderId.isEmpty();
        }
        return false;
    }

    public boolean handleClientNews() {
        // The payload is mapped to a NewsItem. On success the item is marked unread in the
        // background and its id and VTM key are recorded as sync state. The result says whether
        // mapping produced an item.
        if ("client_news".equals(action)) {
            NewsItem item = data != null ? NewsRepository.getInstance().mapItem(data) : null;
            if (item != null) {
                NewsRepository.getInstance().markUnreadAsync(item);
                NewsRepository.getInstance().setSyncState(item.getItemId(), item.getVtmKey());

            }
            return item != null;
        }
        return false;
    }

    public boolean isFamilyAccessOpened() {
        return "family_account_access_opened".equals(action);
    }

    public boolean handleReferralCode() {
        // Stores the referral code and marks it as shown by push; returns true only when the
        // payload carried a code.
        if ("referralCode".equals(action)) {
            String referral_code = data != null ? (String) data.get("referral_code") : null;
            if (referral_code != null) {
                PromotionRepository.getInstance().setReferralCode(referral_code);
                PromotionRepository.getInstance().setRefLastShownByPush(true);
            }
            return referral_code != null;
        }

        return false;
    }

    public Map getData() {
        return data;
    }

    public boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public Single<Boolean> unregisterDeviceAsync(String userKey, boolean resetProcessed) {
        return Single.fromCallable(() -> unregisterDevice(userKey, resetProcessed));
    }

    public boolean needsOrderAlert() {
        boolean isPassengerMode = OrderController.getInstance().isPassengerMode();
        // True when the action carries no usable employee order id; otherwise true only in
        // passenger mode. For example, orderState gives true, while employee_created_order with
        // order_id "5" gives false outside passenger mode.
        if (!hasOrderId()) return true;

        return hasOrderId() && isPassengerMode;
    }

    public void cancelDefaultNotification() {
        messageQueue.cancelDefaultNotification();
    }

    public boolean isOrderNotification() {
        // Needs one of four actions, a non-null order_id (an empty one still passes), a state
        // other than "finished" and no live bundle; orderState with order_id "7", state
        // "crew_at_place" and bundle "0" qualifies.
        if ("orderState".equals(action) || "client_order_message".equals(action)
                || "chat_message".equals(action) || "employee_created_order".equals(action)) {
            String orderId = data != null ? (String) data.get("order_id") : null;
            return orderId != null && !isOrderFinished() && !hasOrderBundle();
        }
        return false;
    }

    public void cancelAllNotifications() {
        messageQueue.cancelAllNotifications();
    }

    public void cancelOrderNotification() {
        messageQueue.cancelOrderNotification();
    }

    public void cancelNotification(int id) {
        messageQueue.cancelNotification(id);
    }

    public void resetPushTokenProcessed() {
        PushPrefs.setPushTokenProcessed(false);
    }

    public String orderBundleId() {
        // Returned only for orderState, and it may be "0", which hasOrderBundle treats as no
        // bundle.
        return "orderState".equals(action) ? (data != null ? (String) data.get("order_bundle_id") : null) : null;
    }

    private boolean hasOrderId() {
        // Only employee_finished_order and employee_created_order count, and an empty id counts as
        // absent.
        if ("employee_finished_order".equals(action) || "employee_created_order".equals(action)) {
            String orderId = data != null ? (String) data.get("order_id") : null;
            return orderId != null && !orderId.isEmpty();
        }
        return false;
    }

    private boolean isSameOrder() {
        String bundleId = (String) data.get("order_bundle_id");
        String orderId = (String) data.get("order_id");
        return OrderConflictChecker.hasConflictingOrder(bundleId, orderId);
    }

    public boolean isVtmKeyChanged() {
        // An empty or missing new key never counts as a change, and whenever there is no change
        // needsRefresh is cleared as a side effect; a pushed "a" with "a" selected returns false
        // and clears the flag.
        String newVtmKey = data != null ? (String) data.get("vtm_key") : null;
        String currentVtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        boolean isChanged = !TextUtils.isEmpty(newVtmKey) && !newVtmKey.equals(currentVtmKey);
        if (!isChanged) setNeedsRefresh(false);
        return isChanged;
    }
}
