/*
 * Shows the drivers who answered an auction order in a list over a dark backdrop, with an animated
 * progress strip, and passes the user's choices to an AuctionDriversListener. When attached, it
 * reads the active order's auction drivers and keeps those whose timeout is later than both the
 * departure date and the server-shifted current time. It then sorts them by distance and hands a
 * copy to the adapter. The adapter reports accept and reject clicks and finished removal
 * animations back through AuctionActionListener, and these reach the listener as driver ids. A
 * sound and an alert request follow when an update brings a driver not already listed, but never
 * on the first load.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import appstate.PaymentManager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.AuctionDriversAdapter;
import app.client.ClientInfoRepository;
import app.departure.DepartureTimeManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.util3.DateUtils2;
import app.util3.GeoUtils;
import app.util3.SystemUtils;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.internal.CrewListUtils;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import crewtypes.CrewTypeManager;

public class AuctionDriversView extends OverScrollContainer implements AuctionDriversAdapter.AuctionActionListener {

    private TextView titleView;
    private View progressView;
    private RecyclerView driversList;
    private TextView messageView;
    private View progressBack;
    private View progressBackBack;
    private View blackBackground;
    private PropertyAnimator progressAnimator;

    /**
     * Created with the view, so bindTexts can attach it to the recycler and register this view as
     * its action listener.
     */
    private final AuctionDriversAdapter driversAdapter = new AuctionDriversAdapter();

    private AuctionDriversListener listener;
    /**
     * Crew chosen by the last accept click whose position was in range; it stays until another
     * valid accept replaces it.
     */
    private CrewInfo acceptedCrew;

    /**
     * While true, no auction sound plays.
     */
    private boolean activityPaused;
    /**
     * False until the first list update finishes, so the very first refresh plays no sound even
     * though every driver is new to the empty adapter.
     */
    private boolean dataLoaded = false;

    public AuctionDriversView(Context context) {
        super(context);
        setupViews();
    }

    private boolean isDriverAvailable(CrewInfo crew) {
        // Compares against the current time shifted to server time, so a crew whose timeout has
        // passed counts as unavailable.
        Date crewTimeout = DateUtils2.parseCompactDateSafe(crew.getTimeout());
        Date now = DepartureTimeManager.getInstance().shiftByServerOffsetMillis(new Date());
        return now.before(crewTimeout);
    }

    private List filterByTimeout(List list) {
        // Null or empty input comes back as the same object, not a copy.
        if (list == null || list.isEmpty()) return list;

        List result = new ArrayList<>();
        for (CrewInfo c : (List<CrewInfo>) list) {
            String crewTimeout = c.getTimeout();
            // Crews with no timeout string are dropped before any date is parsed.
            if (crewTimeout == null || crewTimeout.isEmpty()) continue;

            Date crewTimeoutDate = DateUtils2.parseCompactDateSafe(crewTimeout);
            // Keeps only timeouts strictly later than the departure date, so a timeout equal to it
            // is dropped; getDrivers checks the same timeouts again against the current server
            // time.
            if (crewTimeoutDate.after(DepartureTimeManager.getInstance().getDepartureDate())) {
                result.add(c);
            }
        }

        return result;
    }

    private int getDriverIdAt(int position) {
        List items = driversAdapter.getItems();
        // A null list or any position outside it gives -1, e.g. position 3 with two items; the
        // click handlers still pass that -1 to the listener.
        if (items == null || position < 0 || position >= items.size()) return -1;

        CrewInfo crewInfo = (CrewInfo) items.get(position);
        return crewInfo.getId();
    }

    /**
     * True only if auctions are enabled, a current client, a crew type and preliminary cost info
     * all exist, and both the client and the type allow auction orders. The type comes from the
     * active order's crew group when there is an order, otherwise from the current selection.
     */
    public boolean canUseAuctionOrders() {
        boolean canUseAuction = false;
        if (OrderController.getInstance().isAuctionEnabled()) {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
            CrewType type = null;
            if (activeOrder != null) {
                type = CrewTypeManager.getInstance().findByGroupId(activeOrder.getCrewGroupId());
            } else {
                type = CrewTypeManager.getInstance().getSelectedType();
            }
            // The preliminary info is only checked for null; none of its content is used here.
            OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
            if (client != null && type != null && info != null &&
                client.canUseAuctionOrders() && type.canUseAuctionOrders()) {
                canUseAuction = true;
            }
        }

        return canUseAuction;
    }

    /**
     * With an active order, it counts only for an owned auction with no assigned crew and state
     * new or driver_refused. Without an order, isOrderOwner is true, so the result rests on the
     * payment auction flag or canUseAuctionOrders.
     */
    public boolean isAuctionOrderActive() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            CrewInfo crew = order.getAssignedCrew();
            return order.isAuction() && isOrderOwner() && crew == null && order.getState() != null &&
                (order.getState().equals("new") ||
                    order.getState().equals("driver_refused"));
        } else {
            return (PaymentManager.getInstance().isAuction() || canUseAuctionOrders()) && isOrderOwner();
        }
    }

    private boolean isOrderOwner() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Having no active order counts as ownership.
        return (order == null || order.isOrderOwner());
    }

    /**
     * Inflation must come first so findViews finds the children, and findViews must run before
     * bindTexts, which uses those fields.
     */
    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_drivers_view, this, true);
        findViews();
        bindTexts();
        applyOverScrollMode(driversList);
        showProgress();
    }

    private void bindTexts() {
        titleView.setText(R.string.auction_drivers_title);
        driversAdapter.setListener(this);
        driversList.setLayoutManager(new LinearLayoutManager(getContext()));
        driversList.setAdapter(driversAdapter);
        Configuration configuration = getContext().getResources().getConfiguration();
        float fontScale = configuration.fontScale;
        String text = getContext().getString(R.string.auction_drivers_msg);
        // With enlarged system fonts, the message's line breaks become spaces so the text wraps on
        // its own; at scale 1.0 or below they stay.
        if (fontScale > 1) {
            text = text.replaceAll("\\n", " ");
        }
        messageView.setText(text);
        blackBackground.setOnClickListener(this::onBlackBackgroundClick);
    }

    private void findViews() {
        titleView = findViewById(R.id.auction_drivers_title);
        progressView = findViewById(R.id.auction_drivers_progress);
        driversList = findViewById(R.id.auction_drivers_recycler);
        messageView = findViewById(R.id.auction_drivers_msg);
        progressBack = findViewById(R.id.auction_drivers_progress_back);
        blackBackground = findViewById(R.id.auction_drivers_black_background);
        progressBackBack = findViewById(R.id.auction_drivers_progress_back_back);
        // The progress backing is more transparent in dark theme: 0.25 against 0.4.
        progressBack.setAlpha(SystemUtils.isDarkThemeActive() ? 0.25f : 0.4f);
    }

    private void onBlackBackgroundClick(View v) {
        if (listener == null) return;

        listener.onBackgroundClicked();
    }

    private List<CrewInfo> getDrivers() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Null, not an empty list, stands for no drivers here.
        if (order == null) return null;
        if (!order.isAuction()) return null;

        List list = filterByTimeout(order.getAuctionDrivers());
        if (list == null || list.isEmpty()) {
            return null;
        }

        List<CrewInfo> res = new ArrayList<>();

        for (CrewInfo c : (List<CrewInfo>) list) {
            if (!isDriverAvailable(c)) {
                continue;
            }

            res.add(c);
        }

        // Distances must be set on the crews before the distance comparator sorts them.
        GeoUtils.setCrewDistances(res, true, true);
        Collections.sort(res, CrewListUtils.distanceComparator());
        return res;
    }

    /**
     * Returns true as soon as one given crew is missing from the adapter's items, checked with
     * List.contains and so with CrewInfo.equals. A null argument is treated as empty and gives
     * false.
     */
    private boolean hasNewDrivers(List list) {
        List checkList = list != null ? list : new ArrayList<CrewInfo>();
        List mainList = driversAdapter.getItems() != null ? driversAdapter.getItems() : new ArrayList<CrewInfo>();
        for (CrewInfo c : (List<CrewInfo>) checkList) {
            if (!mainList.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private void playSoundIfAllowed() {
        try {
            // Any exception from playing the sound or alerting is logged, not thrown.
            if (!isAttachedToWindow() || activityPaused || SystemUtils.isRingerSilent() || !dataLoaded) {
                return;
            }

            playAuctionSound();

            if (listener != null) {
                listener.onAlertRequested();
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
    }

    private void playAuctionSound() {
        Resources resources = getContext().getResources();
        // getIdentifier returns 0 when there is no raw resource named auction, and the system's
        // default notification sound is used instead.
        int identifier = resources.getIdentifier("auction", "raw", getContext().getPackageName());

        Uri soundUri = identifier != 0 ? new Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(identifier))
            .appendPath(resources.getResourceTypeName(identifier))
            .appendPath(resources.getResourceEntryName(identifier))
            .build() : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Ringtone r = RingtoneManager.getRingtone(getContext(), soundUri);
        r.play();
    }

    private void showProgress() {
        startProgressAnimation();
        progressBack.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        progressBackBack.setVisibility(VISIBLE);
    }

    private void startProgressAnimation() {
        // Keeps a second animator from starting while one exists; stopProgressAnimation nulls the
        // field so a later start can run.
        if (progressAnimator != null) return;
        progressAnimator = ViewAnimations.expandWidth(progressView);
        progressAnimator.start();
    }

    private void stopProgressAnimation() {
        if (progressAnimator == null) return;
        // The end listener is removed before cancelling, so the cancelled animator keeps no
        // callback.
        progressAnimator.setEndListener(null);
        progressAnimator.cancel();
        progressAnimator = null;
    }

    /**
     * An empty list is made INVISIBLE, not GONE, so it keeps its layout space. The new-driver
     * check must run before setItems because it compares against the items still in the adapter.
     */
    private void refreshDrivers() {
        List<CrewInfo> drivers = getDrivers();
        if (drivers != null && !drivers.isEmpty()) {
            driversList.setVisibility(View.VISIBLE);
        } else {
            driversList.setVisibility(INVISIBLE);
        }

        if (hasNewDrivers(drivers)) {
            playSoundIfAllowed();
        }

        // The adapter gets its own copy of the list, or null when there are no drivers.
        driversAdapter.setItems(drivers != null ? new ArrayList<>(drivers) : null);
        driversAdapter.notifyDataSetChanged();
        dataLoaded = true;
    }

    /**
     * Resets the adapter and stops the progress animation; the listed drivers stay.
     */
    public void clear() {
        driversAdapter.resetState();
        stopProgressAnimation();
    }

    /**
     * Removes every listed crew whose id equals actionId and keeps the rest in order. An unknown
     * id leaves the content unchanged, but the list is still reassigned and redrawn. The listener
     * is not called.
     */
    public void removeDriver(long actionId) {
        List<CrewInfo> currentItems = driversAdapter.getItems();
        if (currentItems == null) currentItems = new ArrayList<>();
        List<CrewInfo> res = new ArrayList<>();
        int itemsSize = currentItems.size();
        for (int i = 0; i < itemsSize; i++) {
            CrewInfo c = currentItems.get(i);
            if (c.getId() != actionId) {
                res.add(c);
            }
        }

        if (!res.isEmpty()) {
            driversList.setVisibility(View.VISIBLE);
        } else {
            driversList.setVisibility(INVISIBLE);
        }

        if (hasNewDrivers(currentItems)) {
            playSoundIfAllowed();
        }
        driversAdapter.setItems(res);
        driversAdapter.notifyDataSetChanged();
        dataLoaded = true;
    }

    public CrewInfo getAcceptedCrew() {
        return acceptedCrew;
    }

    public View getBlackBackground() {
        return blackBackground;
    }

    public void setListener(AuctionDriversListener listener) {
        this.listener = listener;
    }

    public void setActivityPaused(boolean paused) {
        this.activityPaused = paused;
    }

    @Override
    public void onAnimationFinished(int positionToRemove) {
        if (listener != null ) {
            // The listener hears onListChanging before the list is rebuilt and onDriversUpdated
            // after it.
            listener.onListChanging();

        }

        List currentItems = driversAdapter.getItems();
        if (currentItems == null) {
            currentItems = new ArrayList();
        }

        List items = new ArrayList();
        int itemsSize = currentItems.size();
        for (int i = 0; i < itemsSize; i++) {
            // Only the item at positionToRemove is skipped, so a position outside the list removes
            // nothing.
            if (i == positionToRemove) continue;
            CrewInfo c = (CrewInfo) currentItems.get(i);
            items.add(c);
        }

        if (!items.isEmpty()) {
            driversList.setVisibility(View.VISIBLE);
        } else {
            driversList.setVisibility(INVISIBLE);
        }

        if (hasNewDrivers(currentItems)) {
            playSoundIfAllowed();
        }
        driversAdapter.setItems(items);
        driversAdapter.notifyDataSetChanged();
        dataLoaded = true;

        if (listener != null) {
            listener.onDriversUpdated();
        }
    }

    @Override
    public void onRejectClicked(int position) {
        if (listener != null) {
            // The list is not changed here; the listener gets the driver id, or -1 for an invalid
            // position.
            int driverId = getDriverIdAt(position);
            listener.onDriverRemoved(driverId);
        }
    }

    @Override
    public void onAcceptClicked(int position) {
        if (listener != null) {
            // The crew is stored before the listener call, so getAcceptedCrew already returns it
            // inside onDriverSelected; an invalid position keeps the previous crew.
            List items = driversAdapter.getItems() != null ? new ArrayList<>(driversAdapter.getItems())
                : new ArrayList<>();
            if (position >= 0 && items.size() > position) {
                acceptedCrew = (CrewInfo) items.get(position);
            }
            int driverId = getDriverIdAt(position);
            listener.onDriverSelected(driverId);
        }
    }

    @Override
    public void onAttached() {
        // Each attach rebuilds the list from the active order.
        refreshDrivers();
    }

    public interface AuctionDriversListener {
        void onDriverSelected(int driverId);

        void onDriversUpdated();

        void onBackgroundClicked();

        void onAlertRequested();

        void onListChanging();

        void onDriverRemoved(int driverId);
    }
}
