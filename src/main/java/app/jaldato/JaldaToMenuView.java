/*
 * Shows the transport items picked for the order being created, the planned work time and, when
 * the picked cars are not available, a button with the nearest available time. Data is shared
 * through the JaldaToRepository and OrderController singletons rather than held here. onAttached
 * subscribes to the repository's bundle event bus and starts a load: loadCarsBundle runs on the io
 * scheduler and its result reaches onCarsSuccess or onCarsError on the main thread, which hide the
 * progress bar, report state to the Listener and refresh the list. Removing an item or picking the
 * nearest time changes shared state and calls reloadCars again.
 */
package app.jaldato;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.Transition;

import app.chat.JaldaToAdapter;
import app.departure.DepartureTimeManager;
import app.dialog2.MessageDialog;
import app.log.AppLogger;
import app.order.OrderController;
import settings2.JaldaToRepository;
import app.util3.DateUtils2;
import app.widget.OverScrollContainer;

import address.model.OrderStep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.Observable;
/**
 * Registered as the adapter's action listener, so remove and edit taps on list rows arrive in
 * onTechRemoveRequested and onTimeEditRequested.
 */
public class JaldaToMenuView extends OverScrollContainer implements JaldaToAdapter.OnTechActionListener {

    /**
     * Holds the event-bus subscription and every load subscription; clear() in
     * onDetachedFromWindow drops pending callbacks so they cannot touch views after detach, while
     * leaving the container usable for a later attach.
     */
    private final io.reactivex.disposables.CompositeDisposable compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
    private ConstraintLayout rootView;
    private Button techAvailabilityButton;
    private Group availableStatusGroup;
    private ProgressBar progressBar;
    private RecyclerView techList;
    private TextView workTimeView;
    private TextView viewTitle;

    /**
     * May be null; every call through it is guarded, so the view works without one, just without
     * state reports or step changes.
     */
    private Listener listener;
    private JaldaToAdapter adapter;

    /**
     * Inflation, view binding and adapter setup all happen here, so every view field is set before
     * any other method runs.
     */
    public JaldaToMenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * getDateTimeString yields an empty string when the departure date or work type is missing,
     * and that empty string is still passed on to the message builder.
     */
    private void updateDateTimeText() {
        String dateTime = getDateTimeString();
        workTimeView.setText(DateUtils2.getTechWorkTimeMessage(dateTime));
    }

    /**
     * The bundle's start time and duration must be copied into the order first, because the
     * refreshed text is read back from the order.
     */
    public void onDialogOk() {
        applyBundleToOrder();
        refreshDateTime();
    }

    /**
     * When the context is not an AppCompatActivity no dialog appears, so onDialogOk never runs and
     * the order keeps its old time and duration.
     */
    private void showParamsChangedDialog() {
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) context;
        new MessageDialog.DialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.special_transport_params_changed_msg)
                .setButton1(R.string.app_ok, this::onDialogOk)
                .setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * Every bundle emitted on the event bus opens the params-changed dialog; the emitted bundle
     * itself is not used. An error is logged and ends this subscription, so later events are not
     * seen until the next attach.
     */
    private void loadCarsForOrder() {
        Observable<?> bundleEvents = JaldaToRepository.getInstance().getBundleEventBus()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        io.reactivex.functions.Consumer onSuccess = bundle -> onOrderParamsChanged((CarsForOrderBundle) bundle);

        io.reactivex.disposables.Disposable disposable = bundleEvents.subscribe(
                onSuccess,
                AppLogger.getInstance()::logException
        );

        compositeDisposable.add(disposable);
    }

    /**
     * The group becomes visible only for a non-null, unsuccessful bundle with a nearest time. A
     * failed bundle without one leaves visibility untouched, which stays hidden because reloadCars
     * hides the group before each load.
     */
    private void updateAvailability(CarsForOrderBundle bundle) {
        if (bundle != null && !bundle.isSuccess()) {
            String nearestAvailableTime = bundle.getNearestAvailableTime();
            boolean isAvailable = !TextUtils.isEmpty(nearestAvailableTime);

            if (isAvailable) {
                availableStatusGroup.setVisibility(VISIBLE);
                showTechAvailabilityMessage();
                showNearestAvailableTime(bundle);
            }
        } else {
            availableStatusGroup.setVisibility(GONE);
        }
    }

    /**
     * Copies the repository bundle into the order. The start time is parsed as ISO text, and a
     * duration of 0 counts as absent: a bundle with duration 120 sets 120 minutes on the selected
     * work type, while 0 keeps its current duration.
     */
    private void applyBundleToOrder() {
        JaldaToRepository repository = JaldaToRepository.getInstance();

        OrderController orderManager = OrderController.getInstance();

        CarsForOrderBundle bundle = repository.getCarsBundle();

        if (bundle != null) {
            Calendar calendar = null;
            if (bundle.getStartTimeFromTM() != null) {
                calendar = DateUtils2.parseIsoDateTime(bundle.getStartTimeFromTM());
            }
            Integer number = null;
            if (bundle.getDuration() != 0) {
                number = bundle.getDuration();
            }

            if (calendar != null) {
                orderManager.getUncreatedOrder().setDepartureTime(calendar.getTime());
            }

            WorkType selectedWorkType = repository.getSelectedWorkType();
            if (number != null && selectedWorkType != null) {
                selectedWorkType.setDuration(number);
            }
        }
    }

    private void refreshDateTime() {
        updateDateTimeText();
    }

    /**
     * Builds the nearest-time button label from the zone-adjusted nearest time plus the selected
     * work type's duration. It returns an empty label for a null bundle, a missing work type or an
     * IllegalArgumentException, which is logged.
     */
    private String buildNearestTimeText(CarsForOrderBundle bundle) {

        if (bundle == null) {
            return "";
        }

        try {

            Calendar normalizedCalendar = getAdjustedNearestCalendar(bundle);
            WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();

            if (workType == null) {
                return "";
            }

            int durationMinutes = workType.getDuration();

            return DateUtils2.formatTechWorkTime(
                    normalizedCalendar.getTime(),
                    durationMinutes,
                    false);
        } catch (IllegalArgumentException e) {
            AppLogger.getInstance().logException(e);
            return "";
        }
    }

    // Shifts the nearest available time from the bundle's time zone into the order's departure time zone.
    private Calendar getAdjustedNearestCalendar(CarsForOrderBundle bundle) {

        Calendar calendar = bundle.getNearestAvailableCalendar();
        TaxophoneTimeZone workZone = bundle.getTaxophoneTimeZone();
        TaxophoneTimeZone orderZone = OrderController.getInstance()
                .getUncreatedOrder()
                .getDepartureTimezone();

        // Equal zones need no shift, so the bundle's calendar is returned as is.
        if (orderZone.equals(workZone)) {
            return calendar;
        }

        // Offsets are treated as minutes: with an order zone offset of 180 and a work zone offset
        // of 120 the difference is +60, so a nearest time of 10:00 becomes 11:00.
        int minutesDifference = orderZone.getOffset() - workZone.getOffset();
        calendar.add(Calendar.MINUTE, minutesDifference);

        return calendar;
    }

    /**
     * bindViews must come first, since setHeaderTitle and setupRecyclerView use the bound fields,
     * and the adapter must exist before the recycler view receives it.
     */
    private void initViews() {

        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_special_transport_list_view, this, true);

        bindViews();
        setHeaderTitle();
        initAdapter();
        setupRecyclerView();
    }

    private void initAdapter() {
        adapter = new JaldaToAdapter(getContext());
        adapter.setListener(this);
    }

    /**
     * beginDelayedTransition animates only the layout changes made after this call, so callers
     * must call it before changing the list or the availability views. When the view is not shown
     * there is nothing to animate and it returns early.
     */
    private void animateLayoutChange() {
        if (!isShown()) {
            return;
        }
        Transition transition = new androidx.transition.AutoTransition();
        transition.setDuration(getContext()
                .getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.setInterpolator(new AccelerateDecelerateInterpolator());
        TransitionManager.beginDelayedTransition(rootView, transition);
    }

    private void showTechAvailabilityMessage() {
        TextView message = findViewById(R.id.tech_availability_msg);
        message.setText(R.string.special_transport_create_order_tech_availability_msg);
        TextView comment = findViewById(R.id.tech_availability_comment);
        comment.setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    /**
     * Formats the work period from the order's departure date, converted into the departure time
     * zone, plus the work type's duration; it returns an empty string when either the date or the
     * work type is missing.
     */
    private String getDateTimeString() {

        OrderController orderManager = OrderController.getInstance();

        Date departureDate = orderManager.getUncreatedOrder().getDepartureTimeInDateFormat();

        if (departureDate == null) {
            return "";
        }

        WorkType workType = JaldaToRepository.getInstance().getSelectedWorkType();

        if (workType == null) {
            return "";
        }

        TaxophoneTimeZone targetTimeZone = OrderController.getInstance().getUncreatedOrder().getDepartureTimezone();

        int durationMinutes = workType.getDuration();

        return DateUtils2.formatTechWorkTime(DepartureTimeManager
                .getInstance()
                .toCalendar(departureDate, targetTimeZone).getTime(), durationMinutes, true);
    }

    /**
     * The click handler captures this bundle and replaces any earlier handler, so a click always
     * acts on the latest bundle that was shown.
     */
    private void showNearestAvailableTime(CarsForOrderBundle bundle) {

        techAvailabilityButton.setText(buildNearestTimeText(bundle));
        techAvailabilityButton.setOnClickListener(view -> onNearestTimeClicked(bundle, view));
    }

    private void setupRecyclerView() {

        techList.setLayoutManager(new LinearLayoutManager(getContext()));
        techList.setAdapter(adapter);
    }

    private void setHeaderTitle() {
        viewTitle.setText(R.string.special_transport_create_order_header_title);
    }

    /**
     * reloadCars passes null here to empty the list; the whole list is redrawn each time.
     */
    private void updateTransportItems(List<TransportItem> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * The transition starts before the list and availability views change so that those changes
     * are animated.
     */
    private void onCarsLoaded(CarsForOrderBundle bundle) {

        animateLayoutChange();
        updateTransportItems(bundle.getTransportItems());
        updateAvailability(bundle);
    }

    private void bindViews() {

        viewTitle = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);
        rootView = findViewById(R.id.root_view);
        techAvailabilityButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        techList = findViewById(R.id.tech_list_recycler);
        availableStatusGroup = findViewById(R.id.available_status_view_group);
        // The availability group starts hidden and appears only through updateAvailability.
        availableStatusGroup.setVisibility(GONE);
    }

    /**
     * A nearest time outside the pre-order picker's min and max dates is ignored. Otherwise it
     * becomes the order's departure time, the text is refreshed, per-item times are cleared and
     * the cars are reloaded for the new time.
     */
    private void onNearestTimeClicked(CarsForOrderBundle bundle, View v) {
        try {
            Calendar adjustedCalendar = getAdjustedNearestCalendar(bundle);

            Calendar minBound = MenuSelectPreOrderView.DateBounds.getMinDate();
            Calendar maxBound = MenuSelectPreOrderView.DateBounds.getMaxDate(false);

            if (adjustedCalendar == null
                    || adjustedCalendar.compareTo(minBound) < 0
                    || adjustedCalendar.compareTo(maxBound) > 0) {
                return;
            }
            OrderController.getInstance()
                    .getUncreatedOrder()
                    .setDepartureTime(adjustedCalendar.getTime());
            updateDateTimeText();
            JaldaToRepository.getInstance().clearItemTimes();
            reloadCars();
        } catch (IllegalArgumentException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * The listener is told first, and notifyListener also hides the progress bar before the list
     * is refreshed.
     */
    private void onCarsSuccess(CarsForOrderBundle bundle) {
        notifyListener(bundle);
        onCarsLoaded(bundle);
    }

    /**
     * Passing null means the listener gets no state call; only the progress bar is hidden.
     */
    private void onCarsError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        notifyListener(null);
        logError(throwable);
    }

    private void onOrderParamsChanged(CarsForOrderBundle bundle) {
        showParamsChangedDialog();
    }

    /**
     * When hasTransportItems is false (a bundle exists, the flag is set and its list is empty) no
     * load runs: the UI is cleared, the bundle is reset to an empty success and the listener's
     * button is enabled.
     */
    private void reloadCars() {

        if (!hasTransportItems()) {
            availableStatusGroup.setVisibility(GONE);
            progressBar.setVisibility(GONE);
            updateTransportItems(null);
            resetBundle();
            if (listener != null) {
                listener.onStateChanged(true);
            }
            return;
        }
        availableStatusGroup.setVisibility(GONE);

        io.reactivex.disposables.Disposable disposable = JaldaToRepository.getInstance()
                .loadCarsBundle()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        bundle -> onCarsSuccess(bundle),
                        throwable -> onCarsError(throwable)
                );

        compositeDisposable.add(disposable);
    }

    /**
     * Returns true when there is no bundle or the flag is not set, so the first load always runs;
     * it returns false only after the flag was set, as by a removal, and the bundle's list is
     * empty.
     */
    private boolean hasTransportItems() {

        JaldaToRepository repository = JaldaToRepository.getInstance();

        CarsForOrderBundle bundle = repository.getCarsBundle();

        if (bundle == null || !repository.isFlagSet()) {
            return true;
        }
        List<TransportItem> list = bundle.getTransportItems();

        return !list.isEmpty();
    }

    /**
     * Only a non-null bundle reaches the listener, with its success flag; the progress bar is
     * hidden in both cases.
     */
    private void notifyListener(CarsForOrderBundle carsForOrderBundle) {
        if (listener != null && carsForOrderBundle != null) {
            listener.onStateChanged(carsForOrderBundle.isSuccess());
        }
        progressBar.setVisibility(GONE);
    }

    private void logError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    private void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Needs a non-null bundle; its only caller, reloadCars, reaches it only when hasTransportItems
     * returned false, which requires one.
     */
    private void resetBundle() {

        CarsForOrderBundle carsForOrderBundle = JaldaToRepository.getInstance().getCarsBundle();

        carsForOrderBundle.setSuccess(true);
        carsForOrderBundle.setTransportItems(new ArrayList<>());
        carsForOrderBundle.clearNearestAvailableTime();
    }

    /**
     * The flag is set before the checks, so even an ignored request marks it. If removing this
     * item empties the list, the following reloadCars takes the no-load path.
     */
    @Override
    public void onTechRemoveRequested(TransportItem item) {

        JaldaToRepository repository = JaldaToRepository.getInstance();
        repository.setFlagSet(true);
        CarsForOrderBundle bundle = repository.getCarsBundle();

        if (bundle == null) {
            return;
        }
        List<TransportItem> items = bundle.getTransportItems();

        if (items.isEmpty() || item == null) {
            return;
        }

        repository.removeTransportItem(item);

        showProgress();
        reloadCars();
    }

    /**
     * Passes the item to the listener and switches the flow to the work-time step so its time can
     * be edited.
     */
    @Override
    public void onTimeEditRequested(TransportItem item) {

        if (listener != null) {
            listener.onTransportItemSelected(item);
            listener.selectDisplayingType(OrderStep.SELECTING_WORK_TIME);
        }
    }

    /**
     * The load started here finishes later, so the listener state set below comes from the bundle
     * already in the repository. For example, a successful bundle with two items gives true, a
     * failed or empty one gives false, no bundle gives false, and a flagged empty list gives true.
     */
    @Override
    protected void onAttached() {

        loadCarsForOrder();
        showProgress();
        reloadCars();
        updateDateTimeText();

        if (listener != null) {

            boolean hasItems = hasTransportItems();
            if (!hasItems) {
                listener.onStateChanged(true);
                return;
            }

            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCarsBundle();

            if (bundle != null) {
                List<TransportItem> transportItems = bundle.getTransportItems();

                boolean initialState = bundle.isSuccess() && !transportItems.isEmpty();
                listener.onStateChanged(initialState);
            } else {
                listener.onStateChanged(false);
            }
        }
    }

    /**
     * Subscriptions are cleared before the list is emptied so that no late result refills it.
     * Glide's memory cache is cleared and the listener's button is enabled before the parent
     * detach runs.
     */
    @Override
    protected void onDetachedFromWindow() {
        compositeDisposable.clear();
        updateTransportItems(new ArrayList<>());
        com.bumptech.glide.Glide.get(getContext()).clearMemory();
        if (listener != null) {
            listener.onStateChanged(true);
        }
        super.onDetachedFromWindow();
    }

    /**
     * When focus returns, for example after the dialog closes, the listener is re-sent the current
     * bundle's success flag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCarsBundle();
            if (bundle != null && listener != null) {
                bundle.getTransportItems();
                listener.onStateChanged(bundle.isSuccess());
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Consumes the back press only with a listener while attached, returning the flow to the
     * special transport request step.
     */
    public boolean handleBackPress() {

        if (listener != null && isAttached()) {
            listener.selectDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    /**
     * Shows the progress bar and reloads with the current repository and order state.
     */
    public void refresh() {
        showProgress();
        reloadCars();
    }

    /**
     * Implemented by the host: selectDisplayingType switches the order step, and onStateChanged
     * enables or disables its action button.
     */
    public interface Listener {

        void selectDisplayingType(OrderStep displayingType);

        void onTransportItemSelected(TransportItem item);

        void onStateChanged(boolean isEnableButton);
    }
}
