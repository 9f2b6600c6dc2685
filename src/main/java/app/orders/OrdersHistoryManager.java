/*
 * Keeps order history in memory and shares it through one instance. History pages come from the
 * server through OrdersHistoryLoader, are sorted with the formatter's comparator and are stored in
 * a PhotoCacheHelper. That helper also holds crews, photos and saved items, and later loads are
 * served from it until it is cleared, replaced or reset. Repeat-order actions are forwarded to
 * OrdersHistoryReorderHelper, and applyOrderState copies a server state response into an
 * OrdersHistoryItem. The selected item and last location are plain shared state that clearHistory
 * resets.
 */
package app.orders;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryFormatter;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryLoader;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistoryReorderHelper;
import com.zenrenix.taxophone.provider.orders_history_provider.internal.OrdersHistorySettings;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.log.AppLogger;
import app.order.OrderController;
import app.util3.DateUtils2;
import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import photo.PhotoCacheHelper;

public class OrdersHistoryManager {

    /**
     * Created on the first getInstance call and kept from then on; the private constructor forces
     * callers through getInstance.
     */
    private static OrdersHistoryManager instance;
    private final OrdersHistorySettings pager;
    private final OrdersHistoryFormatter formatter;
    private final OrdersHistoryReorderHelper itemActions;
    /**
     * Not final because resetCache swaps in a fresh PhotoCacheHelper, which drops every cached
     * order, crew and photo reference from the manager's view at once.
     */
    private PhotoCacheHelper historyCache;
    /**
     * Set only by setSelectedItem and cleared by clearHistory; resetCache leaves it alone.
     */
    private OrdersHistoryItem selectedItem;
    private Location lastLocation;

    private OrdersHistoryManager() {
        pager = new OrdersHistorySettings();
        formatter = new OrdersHistoryFormatter();
        itemActions = new OrdersHistoryReorderHelper();

        historyCache = new PhotoCacheHelper();
    }

    /**
     * The outer null check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from each building an instance.
     */
    public static OrdersHistoryManager getInstance() {
        if (instance == null) {
            synchronized (OrdersHistoryManager.class) {
                if (instance == null) {
                    instance = new OrdersHistoryManager();
                }
            }
        }

        return instance;
    }

    /**
     * A non-empty cached list is returned as is, with no network call and no re-sorting. Otherwise
     * the token, selected key, mode flag and page size are read now, at assembly time. The request
     * itself runs only when the Single is subscribed, and its result is sorted and cached, so the
     * next call takes the cached path.
     */
    public Single loadHistoryPage() {
        final List cached = historyCache.getOrders();
        if (cached != null && !cached.isEmpty()) {
            return Single.just(cached);
        }

        final String token = AuthProvider.getInstance().getAccessToken();
        final String key = GarlaVexManager
                .getInstance()
                .getSelectedVtmKey();

        final boolean passengerMode = !OrderController
                .getInstance()
                .isPassengerMode();

        final int pageSize = getPageSize();

        return Single
                .fromCallable(() -> loadOrders(token, passengerMode, key, pageSize))
                .map(list -> processLoadedOrders((List) list));
    }

    /**
     * The list is sorted before it is handed to the cache and emitted, so both see comparator
     * order.
     */
    private List processLoadedOrders(List list) {
        sortItems(list);
        historyCache.setOrders(list);
        return list;
    }

    public void applyPaymentOptions(OrdersHistoryItem item) {
        itemActions.applyPaymentOptions(item);
    }

    public void fillAddressesFromHistory(OrdersHistoryItem item, boolean isSilent) {
        itemActions.fillAddressesFromHistory(item, isSilent);
    }

    public void applyBonusOptions(OrdersHistoryItem item) {
        itemActions.applyBonusOptions(item);
    }

    public void saveClientInfo(OrdersHistoryItem item) {
        itemActions.saveClientInfo(item);
    }

    public void selectCrewType(OrdersHistoryItem item) {
        itemActions.selectCrewType(item);
    }

    public void setSelectedItem(OrdersHistoryItem item) {
        this.selectedItem = item;
    }

    public void restoreDepartureDetails(OrdersHistoryItem item) {
        itemActions.restoreDepartureDetails(item);
    }

    public void applyRequirements(OrdersHistoryItem item) {
        itemActions.applyRequirements(item);
    }

    /**
     * Empties the cache's lists and forgets the selected item and location, but keeps the same
     * PhotoCacheHelper instance, unlike resetCache.
     */
    public void clearHistory() {
        historyCache.clearLists();

        selectedItem = null;
        lastLocation = null;
    }

    /**
     * Stores the list without sorting; run sortItems first if comparator order is wanted.
     */
    public void replaceItems(List list) {
        historyCache.setOrders(list);
    }

    public void resetCache() {
        historyCache = new PhotoCacheHelper();
    }

    /**
     * Null and empty lists are ignored. Otherwise the list is sorted in place, and
     * Collections.sort is stable, so items that compare equal keep their relative order.
     */
    public void sortItems(List list) {
        if (list == null || list.isEmpty())
            return;

        Collections.sort(list, formatter.comparator());
    }

    public boolean isOrderIdShown() {
        return pager.isOrderIdShown();
    }

    public void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    public Single deleteEntry(Object param) {
        return historyCache.deleteEntry(param);
    }

    public boolean isCrewTypeUnset() {
        return itemActions.isCrewTypeUnset();
    }

    public boolean isAddressInputAllowed() {
        return itemActions.isAddressInputAllowed();
    }

    public boolean isAddressWithoutCoordinatesAllowed() {
        return itemActions.isSimpleAddressMode();
    }

    public boolean canShareOrder() {
        return itemActions.isShareAllowed();
    }

    public CrewInfo loadCrew(CrewInfo crew) {
        return historyCache.loadCrew(crew);
    }

    public String saveImage(Bitmap image, OrdersHistoryItem item, int crewGroup) {
        return historyCache.savePhoto(image, item, crewGroup);
    }

    public Single readOrderState(OrdersHistoryItem item) {
        return historyCache.readOrderState(item);
    }

    public void cacheCrew(CrewInfo crew) {
        historyCache.addCrew(crew);
    }

    /**
     * Returns the first cached crew whose id and driver id both match, skipping null entries. Null
     * comes back when the cache is empty, when either id is zero or negative (findCrew(5, 0) never
     * scans), or when nothing matches.
     */
    public CrewInfo findCrew(int crewId, int driverId) {
        List historyCache = this.historyCache.getCrewList();
        if (historyCache != null && !historyCache.isEmpty()) {
            if (crewId > 0 && driverId > 0) {
                for (Object crew : historyCache) {
                    if (crew != null) {
                        CrewInfo info = (CrewInfo) crew;
                        if (info.getId() == crewId
                                && info.getDriverId() == driverId)
                            return info;
                    }
                }
            }
        }

        return null;
    }

    public void saveItem(Object order) {
        historyCache.saveItem(order);
    }

    public void registerItem(Object item) {
        historyCache.addItem(item);
    }

    /**
     * For a null item or an order id of zero or less, logs a debug message and returns a
     * Completable that completes at once without contacting the server. Otherwise the token is
     * read now, the delete runs only on subscription, and an IOException from it becomes the
     * Completable's error.
     */
    public Completable deleteOrderFromHistoryAsync(OrdersHistoryItem item) {
        if (item != null && item.getOrderId() > 0) {
            String token = AuthProvider.getInstance().getAccessToken();
            return Completable.fromAction(() -> deleteFromServer(token, item));
        } else {
            AppLogger.getInstance().debug(OrdersHistoryManager.class,
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043a\u0430\u0437 \u0438\u0437 \u0438\u0441\u0442\u043e\u0440\u0438\u0438, \u0442\u0430\u043a \u043a\u0430\u043a \u0435\u0433\u043e \u043d\u0435\u0442");
            return Observable.empty().ignoreElements();
        }
    }

    private static void deleteFromServer(String token, OrdersHistoryItem item) throws IOException {
        OrdersHistoryLoader.deleteOrderFromHistory(token, item);
    }

    public void clearPhotos() {
        historyCache.clearPhotos();
    }

    /**
     * Nothing is removed until the returned Completable is subscribed.
     */
    public Completable clearExpiredAsync() {
        return Completable.fromAction(historyCache::clearExpired);
    }

    public OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }

    public AddressBeforeCreating convertAddress(AddressAfterCreating address) {
        return itemActions.toAddressBeforeCreating(address);
    }

    public String getCrewGroupName(int crewGroup) {
        return itemActions.getCrewGroupName(crewGroup);
    }

    /**
     * Membership is decided by the cache's containsCrew against its current crew list.
     */
    public boolean isCrewAllowed(CrewInfo crew) {
        final List list = historyCache.getCrewList();
        return historyCache.containsCrew(crew, list);
    }

    public String getCreatedOrderTitle(CreatedOrder order) {
        return formatter.formatOrderNumber(order);
    }

    public String getHistoryItemTitle(OrdersHistoryItem item) {
        return formatter.formatOrderNumber(item);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * allowDepartures receives the mode flag computed in loadHistoryPage, and an IOException
     * surfaces as the Single's error.
     */
    private static List loadOrders(String token, boolean allowDepartures, String key, int pageSize) throws IOException {
        return OrdersHistoryLoader.loadOrdersHistory(token, allowDepartures, key, pageSize);
    }

    private int getPageSize() {
        return pager.getOrdersCount();
    }

    public String getItemImagePath(OrdersHistoryItem item, int crewGroup) {
        return historyCache.getPhotoPath(item, crewGroup);
    }

    public List getCachedItems() {
        return historyCache.getOrders();
    }

    /**
     * A null response leaves the item untouched and emits a new empty response. Otherwise the item
     * is marked as loaded and filled in place. Addresses are copied only when present, and an
     * OrderDetails is built from the crew, client, feedback, requirements and bill fields. The
     * total sum, finish time and track follow, and the same response object is emitted.
     */
    public Single applyOrderState(OrderForStateResponse response, OrdersHistoryItem item) {
        if (response == null) {
            return Single.just(new OrderForStateResponse());
        }

        item.setDetailsLoaded(true);

        OrderDetails builder = new OrderDetails();

        List<AddressAfterCreating> addresses = response.getAddresses();
        if (addresses != null && !addresses.isEmpty()) {
            item.setAddresses(addresses);
        }

        CrewInfo crew = new CrewInfo(response.getCrewInfo());
        builder.setCrewId(crew.getId());
        builder.setDriverId(crew.getDriverId());
        builder.setDriverInfo(crew.getDriverInfo());
        builder.setPartnerInfo(crew.getPartnerInfo());
        builder.setFiscalOperations(response.getFiscalOperations());

        if (response.getFeedback() != null) {
            builder.setFeedback(response.getFeedback());
        }

        if (response.getRequirements() != null && !response.getRequirements().isEmpty()) {
            builder.setRequirements(response.getRequirements());
        }

        builder.setCrewGroupId(response.getCrewGroup());
        builder.setClientId(response.getClientId());
        builder.setAbortReason(response.getAbortReason());

        CrewInfoForState crewInfo = response.getCrewInfo();
        // The driver phone is read only when crew data is present; otherwise the phone is set to
        // null.
        builder.setPhone(crewInfo != null
                ? response.getCrewInfo().getDriverPhone()
                : null);

        BillForState bill = response.getBill();

        // Payment options are attached only when a bill exists, and the pay system stays null
        // unless an auto-payment block is present.
        if (bill != null) {
            builder.setPaymentOptions(new OrderHistoryPaymentOptions(
                    bill.getSum(),
                    bill.getCashSum(),
                    bill.getCashlessSum(),
                    bill.getBonusSum(),
                    bill.getBankCardSum(),
                    bill.getTripTime(),
                    bill.getTripDistance(),
                    response.getAutoPayment() != null
                            ? response.getAutoPayment().getPaySystem()
                            : null,
                    bill.isClientUseBonus()
            ));
        }

        if (!TextUtils.isEmpty(response.getClientName())) {
            builder.setClientName(response.getClientName());
        }

        if (!TextUtils.isEmpty(response.getClientType())) {
            builder.setClientType(response.getClientType());
        }

        item.setHistoryItemDetails(builder);

        // The bill sum replaces the stored total, so a list item refreshed from state shows the
        // server's amount.
        if (bill != null) {
            if (item.getTotalSum() != bill.getSum()) {
                item.setTotalSum(bill.getSum());
            }
        }

        // Stored in the compact form produced by formatFinishTime, not as the ISO string received.
        if (!TextUtils.isEmpty(response.getFinishTime())) {
            item.setFinishTime(formatFinishTime(response.getFinishTime()));
        }

        if (response.getOrderTrack() != null) {
            item.setOrderTrack(response.getOrderTrack());
        }

        return Single.just(response);
    }

    /**
     * Parses the ISO string and rewrites it as 14 digits, year through seconds, with no
     * separators. An empty string falls back to the current time. Locale.US keeps the digits
     * ASCII, and SimpleDateFormat uses the default time zone for the output.
     */
    private String formatFinishTime(String finishTimeIso) {
        Date date = !TextUtils.isEmpty(finishTimeIso)
                ? DateUtils2.parseIsoDateTime(finishTimeIso)
                .getTime()

                : new Date();

        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US);

        return format.format(date);
    }

    public Date parseDate(String dateTimeStr) {
        return formatter.parseDate(dateTimeStr);
    }

    public String formatDate(Date date) {
        return formatter.formatDateTime(date);
    }
}
