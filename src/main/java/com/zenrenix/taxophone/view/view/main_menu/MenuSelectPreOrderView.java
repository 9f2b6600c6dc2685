/*
 * Lets the user choose between an immediate and a scheduled departure, pick the scheduled time and
 * enter a flight number, writing the results into OrderController's uncreated order or into the
 * UpdatedOrder. Attaching waits for the departure time zone first, because DateBounds shifts the
 * picker's range by the order's zone; only then are the picker, the switch and the warning set up.
 * Picker moves, template taps and switch toggles all end in setDepartureTime or in the order's now
 * flag, and the changes are reported through MenuSelectPreOrderListener.onPreOrderChanged.
 * Templates are minute offsets from a zone-shifted now, and they are filtered to the picker's
 * range before they are shown.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.PreOrderTemplateAdapter;
import app.departure.DepartureTimeManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.order2.OrderConfig;
import app.util3.DateUtils2;
import app.util3.DisplayUtils;

import analytics.AnalyticsTracker;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.PreOrderTemplate;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.utils.animation_utils.HeightAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Pre-order block of the order menu: a switch, a date/time picker, quick-pick templates and a
 * flight number field. It edits the uncreated order or, in CREATED_ORDER mode, the UpdatedOrder
 * set from outside. setWorkMode and setUpdatedOrder must be called before onAttached() for the right
 * branch to run.
 */
public class MenuSelectPreOrderView extends BaseMenuItemView implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Used as the tag class for every DateLogger debug message.
     */
    public static final Class pickerClass = SingleDateAndTimePicker.class;
    /**
     * Holds the time-zone subscriptions. clear() in onDetachedFromWindow and in release() disposes
     * them but leaves the container usable if the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Drives the picker's expand and collapse. Its completion callbacks run the follow-up steps:
     * onPreOrderShown, hideTemplates or resetToNoPreOrder.
     */
    private final HeightAnimator heightAnimator = new HeightAnimator();
    /**
     * One adapter whose list is replaced by updateTemplates. Taps come back as an index through
     * selectTemplateDelayed.
     */
    private final PreOrderTemplateAdapter templatesAdapter = new PreOrderTemplateAdapter();

    private TextView titleView;
    private SingleDateAndTimePicker datePicker;
    private SwitchCompat requirementsSwitch;
    private TextView requirementsWarning;
    private EditText flightNumberInput;
    private RecyclerView templatesRecycler;
    private View templatesDivider;
    private LinearLayout flightNumberLayout;
    private View divider;
    private View dividerTop;
    private View bottomDivider;
    private ProgressBar timeZoneProgress;

    private MenuSelectPreOrderListener listener;

    /**
     * Chooses which order every read and write targets. It starts as UNCREATED_ORDER, so the
     * applyLayout call made during construction always runs in that mode.
     */
    private MenuCommentView.CommentMode commentMode = MenuCommentView.CommentMode.UNCREATED_ORDER;
    // set to false while the switch is changed from code, so its listener skips the change
    private boolean ignoreCheckChanges = true;
    /**
     * When true, the next updateTemplates run from onPreOrderShown may mark the first template as
     * selected. A manual picker change clears it, while a template tap or resetToNoPreOrder sets
     * it again.
     */
    private boolean shouldSelectFirst = true;
    /**
     * Consulted only in CREATED_ORDER mode. The flight number watcher and setCreatedOrderDateTime
     * edit this object in place.
     */
    private UpdatedOrder updatedOrder;
    /**
     * Full picker height, cached from the first onPickerMeasured. It is zero until then, and
     * showPreOrderPicker expands the picker to this value.
     */
    private int pickerHeight;

    /**
     * Both constructors inflate and wire the layout through initView, so every child view exists
     * before any setter runs.
     */
    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSelectPreOrderView(Context context) {
        super(context);
        initView();
    }

    public void setListener(MenuSelectPreOrderListener listener) {
        this.listener = listener;
    }

    /**
     * Compact styling applies only on small screens while a flight number can be entered. The
     * flight number views start hidden and are revealed later by showFlightNumber. The input is
     * filled from the current order before its watcher is attached.
     */
    public void applyLayout() {
        if (DisplayUtils.isSmallScreen() && isFlightNumberAvailable()) {
            applyCompactStyle();
        }
        hideFlightNumberViews();
        setupFlightNumberInput();
        setFlightNumberTitle();
    }

    @Override
    public void reset() {

    }

    @Override
    public void setActive(boolean active) {

    }

    /**
     * Checking the switch 500 ms later goes through the switch listener, so a switch that was off
     * turns on pre-order for the uncreated order and reports the change.
     */
    public void ensureSwitchCheckedDelayed() {
        requirementsSwitch.postDelayed(this::ensureSwitchChecked, 500);
    }

    /**
     * Collapses the picker at once, without animation, and then resets the switch with its
     * listener suppressed, so the order's now flag is not touched.
     */
    public void collapsePreOrder() {
        heightAnimator.animateHeight(datePicker, 0, false, this::resetToNoPreOrder);
    }

    @Override
    public void onDateChanged(String displayed, Date date) {
        // Any picker movement stops the first template from being auto-selected later.
        shouldSelectFirst = false;
        final Date minDepartureTime = DateBounds.getMinDate().getTime();
        final Date maxDepartureTime = DateBounds.getMaxDate(true).getTime();

        // Only dates inside the picker bounds reach the order. A date outside them is left
        // unsaved.
        if (date.compareTo(minDepartureTime) >= 0 && date.compareTo(maxDepartureTime) <= 0) {
            setDepartureTime(date);
        }

        // Only day-of-month numbers are compared here, not full dates.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minDepartureTime);
        final int minDepartureDay = calendar.get(Calendar.DAY_OF_MONTH);

        calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int currentDepartureDay = calendar.get(Calendar.DAY_OF_MONTH);

        final List<PreOrderTemplate> templates =
                OrderController.getInstance().getPreOrderTemplates();

        // Example with the min date on day 10: picking day 11 refreshes only when templates exist
        // and the list is on screen. Picking day 10 refreshes whenever templates exist. Any
        // smaller day number, such as the 1st after a min date on the 31st, returns. The refresh
        // resets the controller's templates and rebuilds the list without auto-selecting one.
        if (currentDepartureDay > minDepartureDay) {
            if (templates == null || templates.isEmpty() || templatesRecycler.getVisibility() != View.VISIBLE) {
                return;
            }
        } else if (currentDepartureDay != minDepartureDay || templates == null || templates.isEmpty()) {
            return;
        }
        OrderController.getInstance().resetPreOrderTemplates();
        updateTemplates(false);

    }

    private void setupFlightNumberInput() {
        // setText runs before the watcher is added, so filling the field writes nothing back to
        // the order and does not notify the listener.
        flightNumberInput.setText(getFlightNumberText());
        flightNumberInput.addTextChangedListener(getFlightNumberTextWatcher());
    }

    /**
     * The source depends on the mode. UNCREATED_ORDER reads the uncreated order. CREATED_ORDER
     * reads the UpdatedOrder, or else the active order, or else the uncreated order. Returns null
     * when none of these exists.
     */
    private String getFlightNumberText() {
        if (commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

            if (uncreatedOrder != null) {
                return uncreatedOrder.getFlightNumber();
            }
        } else if (commentMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                return updatedOrder.getFlightNumber();
            } else {
                CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
                if (createdOrder != null) {
                    return createdOrder.getFlightNumber();
                }
                UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                if (uncreatedOrder != null) {
                    return uncreatedOrder.getFlightNumber();
                }
            }
        }
        return null;
    }

    /**
     * Writes only to the uncreated order, whatever the mode. A missing order is skipped silently.
     */
    private void setFlightNumberText(String text) {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setFlightNumber(text);
        }
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed and upper-cased, so " ab123 " is stored as "AB123". An empty
                // field is stored as "" on the uncreated order, and the listener is told.
                if (commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
                    final String text = s.toString().trim().toUpperCase();
                    setFlightNumberText(text);
                    if (listener != null) {
                        listener.onPreOrderChanged();
                    }
                } else if (commentMode == MenuCommentView.CommentMode.CREATED_ORDER) {
                    // In CREATED_ORDER an empty field becomes null on the UpdatedOrder, and no
                    // listener call is made.
                    if (updatedOrder != null) {
                        final String text = s.toString().trim().toUpperCase();
                        updatedOrder.setFlightNumber(text.isEmpty() ? null : text);
                    }
                }
            }
        };
    }

    private void registerTemplateClickListener() {
        // Taps are acted on 250 ms later through selectTemplateDelayed.
        templatesAdapter.setItemClickListener(this::selectTemplateDelayed);
    }

    private void setupTemplatesList() {
        // Templates scroll as a single horizontal row.
        final LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        templatesRecycler.setLayoutManager(llm);
        templatesRecycler.setAdapter(templatesAdapter);
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        timeZoneProgress = findViewById(R.id.time_zone_load_progress);
        datePicker = findViewById(R.id.requirements_datetime);
        requirementsSwitch = findViewById(R.id.requirements_switch);
        requirementsSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberInput = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        dividerTop = findViewById(R.id.divider_top);
        requirementsWarning = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
        templatesRecycler = findViewById(R.id.recycler);
        templatesDivider = findViewById(R.id.divider_2);
        bottomDivider = findViewById(R.id.divider_3);
        requestLayoutIfShown(templatesRecycler);
    }

    // The templates list is laid out again only while it is on screen.
    private void requestLayoutIfShown(RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getVisibility() == VISIBLE) {
            recyclerView.requestLayout();
        }
    }

    // The pre-order tab was selected in the tabs view: the time and zone are refreshed.
    public void onTabSelected() {
        onAttached();
    }

    @Override
    public void onAttached() {
        // The zone is loaded first because the picker bounds and the switch are set up only once
        // the zone is known, in onTimeZoneReady.
        loadTimeZone();
        updateTitleVisibility();

        // In CREATED_ORDER the templates never show, and the flight number row follows
        // isFlightNumberAvailable.
        if (commentMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            templatesRecycler.setVisibility(View.GONE);
            templatesDivider.setVisibility(View.GONE);
            hideFlightNumberViews();

            if (isFlightNumberAvailable()) {
                flightNumberLayout.setVisibility(VISIBLE);
                bottomDivider.setVisibility(VISIBLE);
            } else {
                flightNumberLayout.setVisibility(GONE);
                bottomDivider.setVisibility(GONE);
            }
        }

        // Posting to the main looper lays out and redraws the title after the current pass, and
        // only while the view is on screen.
        new Handler(Looper.getMainLooper()).post(this::refreshTitleIfShown);
    }

    /**
     * Returns false in any mode other than UNCREATED_ORDER. In that mode it requires the feature
     * to be enabled, an uncreated order to exist and the departure to be scheduled rather than
     * immediate.
     */
    private boolean isFlightNumberAvailable() {
        OrderController orderController = OrderController.getInstance();
        if (commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
            return orderController.isFlightNumberEnabled() && uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow();
        }
        return false;
    }

    /**
     * A mode that is neither value loads nothing, and the picker stays as it was.
     */
    private void loadTimeZone() {
        if (commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            loadUncreatedOrderTimeZone();
        } else if (commentMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            loadUpdatedOrderTimeZone();
        }
    }

    private void loadUncreatedOrderTimeZone() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        // With no zone yet, the picker is hidden behind the progress bar and the stream's result
        // finishes setup. The work subscribes on the io scheduler and delivers on the main thread.
        // If a zone is already present, setup finishes at once.
        if (uncreatedOrder != null && uncreatedOrder.getDepartureTimezone() == null) {
            showTimeZoneLoading();
            final io.reactivex.disposables.Disposable disposable = DepartureTimeManager.getInstance()
                    .observeUncreatedOrderTimeZoneChanges()
                    .toMaybe()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onUncreatedTimeZoneLoaded, this::onTimeZoneError);
            disposables.add(disposable);
        } else {
            onTimeZoneReady();
        }
    }

    private void loadUpdatedOrderTimeZone() {
        // Works like the uncreated branch, but checks the UpdatedOrder's zone and finishes through
        // onUpdatedTimeZoneLoaded.
        if (updatedOrder != null && updatedOrder.getDepartureTimezone() == null) {
            showTimeZoneLoading();
            final io.reactivex.disposables.Disposable disposable = DepartureTimeManager.getInstance()
                    .observeUpdatedOrderTimeZoneChanges()
                    .toMaybe()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onUpdatedTimeZoneLoaded, this::onTimeZoneError);
            disposables.add(disposable);
        } else {
            onTimeZoneReady();
        }
    }

    private void onUpdatedTimeZoneLoaded(TaxophoneTimeZone timeZone) {
        onTimeZoneReady();
        // onTimeZoneReady has just attached the switch listener, so checking the switch here turns
        // on pre-order for the uncreated order if the switch was off. The switch and its dividers
        // are then hidden.
        requirementsSwitch.setChecked(true);
        requirementsSwitch.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        dividerTop.setVisibility(View.GONE);
    }

    private void onUncreatedTimeZoneLoaded(TaxophoneTimeZone timeZone) {
        onTimeZoneReady();
    }

    private void refreshTitleIfShown() {
        if (isShown()) {
            titleView.requestLayout();
            titleView.invalidate();
        }
    }

    /**
     * Runs after a successful load, after an error, or when no wait was needed, so the picker
     * always ends up visible and enabled. Picker setup is deferred to here because getMinDate
     * shifts the bounds by the order's zone.
     */
    private void onTimeZoneReady() {
        timeZoneProgress.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        datePicker.setEnabled(true);

        setupPicker();
        setupSwitch();
        showRequirementsWarning();
        datePicker.invalidate();
    }

    private void onTimeZoneError(Throwable error) {
        // A failed load still enables the picker. While the zone stays null, getMinDate applies no
        // shift, so the bounds follow the device zone. The error is then logged.
        onTimeZoneReady();
        AppLogger.getInstance().logException(error);
    }

    private void showTimeZoneLoading() {
        // INVISIBLE keeps the picker's space in the layout while the progress bar shows.
        datePicker.setVisibility(View.INVISIBLE);
        datePicker.setEnabled(false);
        timeZoneProgress.setVisibility(View.VISIBLE);
    }

    private void hideFlightNumberViews() {
        flightNumberLayout.setVisibility(View.GONE);
        bottomDivider.setVisibility(View.GONE);
    }

    private boolean isCreatedOrderMode() {
        return commentMode != null && commentMode == MenuCommentView.CommentMode.CREATED_ORDER;
    }

    private void initView() {
        // The layout is attached to this view, so findViews can look up children directly.
        // applyLayout runs here, before any setWorkMode call is possible.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);

        findViews();
        applyLayout();
        datePicker.setTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_text_color));
        datePicker.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_selected_text_color));
        setupTemplatesList();
        registerTemplateClickListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the picker at the device's current time. The order's own time is applied by
        // updatePickerDate after the zone is ready.
        datePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        super.onDetachedFromWindow();
    }


    private void setupPicker() {
        final OrderController controller = OrderController.getInstance();

        datePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        datePicker.setStepSizeMinutes(5);
        datePicker.setDisplayDays(true);
        datePicker.setVisibleItemCount(5);
        // Bounds are recomputed on every setup, since getMinDate moves with the clock and with the
        // zone.
        datePicker.setMinDate(DateBounds.getMinDate().getTime());
        datePicker.setMaxDate(DateBounds.getMaxDate(true).getTime());
        // Removing the listener before adding it keeps a single registration when setup runs again
        // on each attach.
        datePicker.removeOnDateChangedListener(this);

        datePicker.addOnDateChangedListener(this);
        // Posting defers measuring until the picker has been laid out.
        datePicker.post(() -> onPickerMeasured(controller));
    }

    private void onPickerMeasured(OrderController controller) {
        // measure(0, 0) passes UNSPECIFIED specs, which gives the picker's natural height.
        datePicker.measure(0, 0);
        if (pickerHeight == 0) {
            pickerHeight = datePicker.getMeasuredHeight();
        }

        // Requires a non-null uncreated order. For an immediate departure in UNCREATED_ORDER, the
        // picker is collapsed to zero height without animation and left VISIBLE, so
        // showPreOrderPicker can expand it later.
        if (controller.getUncreatedOrder().isDepartureTimeNow() &&
                commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            datePicker.setVisibility(View.GONE);
            ViewAnimationUtils.hideHeight(datePicker);
            hidePreOrderPicker(false);
            datePicker.setVisibility(View.VISIBLE);
        } else {
            showPreOrderPicker();
        }

        // The date is applied in a further post, after the height change has been started.
        schedulePickerDateUpdate();
    }

    private void schedulePickerDateUpdate() {
        datePicker.post(this::updatePickerDate);
    }

    private void updatePickerDate() {
        final Calendar calendar = getPreOrderDate();
        setCurrentPickerDate(calendar);
    }

    private Calendar getPreOrderDate() {
        final Calendar calendar;
        if (commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            calendar = getPreOrderDateForUncreatedOrder();
        } else {
            calendar = getPreOrderDateForCreatedOrder();
        }
        return calendar;
    }

    /**
     * When the UpdatedOrder has a scheduled time, that time is shifted into the departure zone for
     * display. A departure offset of 180 and a device offset of 120 add 60 minutes, so a stored
     * 12:00 shows as 13:00. Otherwise, or on a NullPointerException, the uncreated order's date is
     * used.
     */
    private Calendar getPreOrderDateForCreatedOrder() {
        try {
            final DepartureTimeManager departureTimeManager = DepartureTimeManager.getInstance();
            final Calendar calendar = departureTimeManager.getDepartureCalendar(isCreatedOrderMode());
            final Calendar normalizedCalendar = departureTimeManager.roundUpToFiveMinutes(calendar);

            if (updatedOrder != null && updatedOrder.getSourceTimeIsNow() != null &&
                    !updatedOrder.getSourceTimeIsNow()) {
                Date date = updatedOrder.getDepartureTimeInDateFormat();
                normalizedCalendar.setTime(date);

                TaxophoneTimeZone timeZone = updatedOrder.getDepartureTimezone();
                TaxophoneTimeZone currentTZ = departureTimeManager.getOffsetTimeZone();

                if (timeZone != null && currentTZ != null) {
                    int offset = timeZone.getOffset() - currentTZ.getOffset();
                    normalizedCalendar.add(Calendar.MINUTE, offset);
                }

                return normalizedCalendar;
            }
        } catch (NullPointerException ignore) {
        }
        return getPreOrderDateForUncreatedOrder();
    }

    /**
     * The default is the rounded departure calendar. A scheduled uncreated order that has a date
     * replaces it, and the result is logged.
     */
    private Calendar getPreOrderDateForUncreatedOrder() {
        final DepartureTimeManager departureTimeManager = DepartureTimeManager.getInstance();

        final Calendar calendar =
                departureTimeManager.roundUpToFiveMinutes(departureTimeManager.getDepartureCalendar
                        (isCreatedOrderMode()));
        final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        if (uncreatedOrder != null && !uncreatedOrder.isDepartureTimeNow()) {
            final Date orderDate = uncreatedOrder.getDepartureTimeInDateFormat();
            if (orderDate != null) {
                calendar.setTime(orderDate);
            }
        }
        DateLogger.logOrderDate(calendar);
        return calendar;
    }

    /**
     * Routes the picked time to the order of the current mode. Any other mode drops it.
     */
    private void setDepartureTime(Date date) {
        if (commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (commentMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    private void updateTitleVisibility() {
        // The title shows when multi-address is enabled or in CREATED_ORDER. Otherwise its text is
        // cleared and it is removed from layout.
        if (OrderController.getInstance().isMultiAddressEnabled() || isCreatedOrderMode()) {
            titleView.setText(R.string.requirements_views_pre_order_time);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private void setupSwitch() {
        // Requires a non-null uncreated order. The switch mirrors the order's now flag and is
        // visible only in UNCREATED_ORDER. Setting the listener replaces any earlier one.
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        requirementsSwitch.setChecked(!uncreatedOrder.isDepartureTimeNow());
        requirementsSwitch.setVisibility(
                commentMode == MenuCommentView.CommentMode.UNCREATED_ORDER ?
                        VISIBLE : GONE
        );
        requirementsSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onPreOrderSwitchChanged(buttonView, isChecked)
        );
    }

    private void showRequirementsWarning() {
        // Only the text is set here. Visibility is toggled by showPreOrderPicker and
        // hidePreOrderPicker when prior orders are not guaranteed.
        if (requirementsWarning != null) {
            requirementsWarning.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    /**
     * Clamps the date into [getMinDate, getMaxDate(true)] before showing and saving it. Example:
     * with a min of 10:30, a request for 10:10 becomes 10:30, and that time is written to the
     * order.
     */
    private void setCurrentPickerDate(Calendar calendar) {
        if (datePicker == null || calendar == null) {
            return;
        }

        final Calendar minDate = DateBounds.getMinDate();
        final Calendar maxDate = DateBounds.getMaxDate(true);

        if (calendar.compareTo(minDate) < 0) {
            calendar = minDate;
        } else if (calendar.compareTo(maxDate) > 0) {
            calendar = maxDate;
        }
        datePicker.selectDate(calendar);
        setDepartureTime(calendar.getTime());
    }

    private void onPreOrderSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the switch makes the uncreated order scheduled and logs "on_pre_order_check"
        // with an empty bundle. Unchecking makes the order immediate. The listener is told in both
        // cases.
        if (ignoreCheckChanges) {
            final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (isChecked) {
                setPreOrdersAllowed(uncreatedOrder);
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                Bundle bundle = new Bundle();
                tracker.logEventWithBundle("on_pre_order_check", bundle);
            } else {
                setPreOrdersNotAllowed(uncreatedOrder);
            }

            if (listener != null) {
                listener.onPreOrderChanged();
            }
        }
    }

    private void setCreatedOrderDateTime(Date date) {
        // Converts back from the departure zone to the device zone, the inverse of
        // getPreOrderDateForCreatedOrder. A departure offset of 180 and a device offset of 120
        // subtract 60 minutes, so a picked 13:00 is saved as 12:00 in ISO form. Nothing is saved
        // when the order has no departure zone or the formatted string is empty. Formatting falls
        // back to TaxophoneTimeZone.CURRENT when no device zone is available.
        if (updatedOrder != null && date != null) {
            final TaxophoneTimeZone timeZone = updatedOrder.getDepartureTimezone();
            final TaxophoneTimeZone currentTZ = DepartureTimeManager.getInstance().getOffsetTimeZone();

            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            if (timeZone != null && currentTZ != null) {
                int offset = currentTZ.getOffset() - timeZone.getOffset();
                calendar.add(Calendar.MINUTE, offset);
                date = calendar.getTime();
            }

            if (timeZone != null) {
                final String isoDate = DateUtils2.formatIsoDateTime(date,
                        currentTZ != null ? currentTZ : TaxophoneTimeZone.CURRENT);

                if (!isoDate.isEmpty()) {
                    updatedOrder.setSourceTimeIso(isoDate);
                    if (listener != null) {
                        listener.onPreOrderChanged();
                    }
                }
            }
        }
    }

    /**
     * Stores the time, logs it and notifies the listener. Without an uncreated order nothing
     * happens.
     */
    private void setUncreatedOrderDateTime(Date date) {
        final UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            uncreatedOrder.setDepartureTime(date);
            DateLogger.logSetOrderDate(date);
            if (listener != null) {
                listener.onPreOrderChanged();
            }
        }
    }

    /**
     * Keeps templates whose start, counted from getInitialCalendar, is no later than
     * getMaxDate(false), which has no end-of-day push. Example: initial 10:00, a 30-minute minimum
     * and one day give a max of 10:30 the next day, so templates of up to 1470 minutes stay. Null
     * entries are dropped, and null or empty input is returned as it is.
     */
    private List<PreOrderTemplate> filterTemplatesBeforeMax(List<PreOrderTemplate> templates) {
        if (templates == null || templates.isEmpty()) {
            return templates;
        }

        final List<PreOrderTemplate> filteredTemplates = new ArrayList<>();
        final long maxAllowedDate = DateBounds.getMaxDate(false).getTimeInMillis();

        for (PreOrderTemplate template : templates) {
            if (template == null) {
                continue;
            }

            final Calendar calendar = getInitialCalendar();
            calendar.add(Calendar.MINUTE, template.getTime());
            if (calendar.getTimeInMillis() <= maxAllowedDate) {
                filteredTemplates.add(template);
            }
        }
        return templates.isEmpty() ? templates : filteredTemplates;
    }

    /**
     * A template passes when its minutes are zero or more, because its start is compared with the
     * same base it was added to. Null entries are dropped.
     */
    private List<PreOrderTemplate> filterTemplatesAfterMin(List<PreOrderTemplate> templates) {
        if (templates == null || templates.isEmpty()) {
            return templates;
        }

        final Calendar initialCalendar = getInitialCalendar();
        final long minDate = initialCalendar.getTimeInMillis();
        final List<PreOrderTemplate> filteredTemplates = new ArrayList<>();

        for (PreOrderTemplate template : templates) {
            if (template == null) {
                continue;
            }
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(initialCalendar.getTime());
            calendar.add(Calendar.MINUTE, template.getTime());
            if (calendar.getTimeInMillis() >= minDate) {
                filteredTemplates.add(template);
            }
        }
        return templates.isEmpty() ? templates : filteredTemplates;
    }

    /**
     * Applies the min filter first, then the max filter. For a live update with nothing selected,
     * the first remaining template is marked and the filtered list is stored back in
     * OrderController. An empty result hides the list, and the list is shown only outside
     * CREATED_ORDER.
     */
    private void updateTemplates(boolean isLiveUpdate) {
        List<PreOrderTemplate> templates = OrderController.getInstance().getPreOrderTemplates();
        templates = filterTemplatesAfterMin(templates);
        templates = filterTemplatesBeforeMax(templates);
        if (templates == null || templates.isEmpty()) {
            templatesRecycler.setVisibility(View.GONE);
            return;
        }

        if (!hasSelectedTemplate(templates) && isLiveUpdate) {
            final PreOrderTemplate selectedTemplate = templates.get(0);
            selectedTemplate.setSelected(true);
            OrderController.getInstance().setPreOrderTemplates(templates);
        }
        templatesAdapter.setTemplates(templates);
        templatesAdapter.notifyDataSetChanged();
        if (!isCreatedOrderMode()) {
            templatesRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty list counts as already selected, so nothing is auto-selected for it.
     */
    private boolean hasSelectedTemplate(List<PreOrderTemplate> templates) {
        if (templates == null || templates.isEmpty()) {
            return true;
        }

        for (PreOrderTemplate template : templates) {
            if (template != null) {
                if (template.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Undoes the getMinPreOrderMinutes() minutes that getMinDate() adds, so template minutes count from
     * the zone-shifted "now". Example: now 10:00 and value 30 give min 10:30, and a 45-minute
     * template lands at 10:45.
     */
    private Calendar getInitialCalendar() {
        final Calendar calendar = DateBounds.getMinDate();

        final OrderController controller = OrderController.getInstance();
        final int offset = controller.getMinPreOrderMinutes();
        calendar.add(Calendar.MINUTE, -offset);
        return calendar;
    }

    /**
     * The now flag is cleared first, because isFlightNumberAvailable requires a scheduled
     * departure. The rounded default time is stored, and the posted updatePickerDate then re-reads
     * it and clamps it into bounds.
     */
    private void setPreOrdersAllowed(UncreatedOrder uncreatedOrder) {
        uncreatedOrder.setDepartureTimeNow(false);
        uncreatedOrder.setDepartureTime(
                DepartureTimeManager.getInstance().roundUpToFiveMinutes(
                        DepartureTimeManager.getInstance().getDepartureCalendar(isCreatedOrderMode())
                ).getTime());

        schedulePickerDateUpdate();
        showPreOrderPicker();
        OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
        if (isFlightNumberAvailable()) {
            showFlightNumber();
        }
    }

    /**
     * Clearing the field fires its watcher, which stores "" on the uncreated order; setting null
     * afterwards overrides that. The stored template selection is reset as well.
     */
    private void setPreOrdersNotAllowed(UncreatedOrder uncreatedOrder) {
        uncreatedOrder.setDepartureTimeNow(true);
        uncreatedOrder.setDepartureTime(
                DepartureTimeManager.getInstance().roundUpToFiveMinutes(
                        DepartureTimeManager.getInstance().getDepartureCalendar(isCreatedOrderMode())
                ).getTime());

        hidePreOrderPicker(true);
        flightNumberInput.setText(null);
        hideFlightNumber();
        uncreatedOrder.setFlightNumber(null);
        OrderController.getInstance().setUncreatedOrder(uncreatedOrder);
        OrderController.getInstance().resetPreOrderTemplates();
    }

    private void showPreOrderPicker() {
        // The warning shows only when prior orders are not guaranteed. Expanding to pickerHeight
        // then runs onPreOrderShown.
        if (OrderConfig.isPriorOrderNotGuaranteed()) {
            requirementsWarning.setVisibility(VISIBLE);
        }
        heightAnimator.animateHeight(datePicker, pickerHeight, true, this::onPreOrderShown);
        divider.setVisibility(View.VISIBLE);
        dividerTop.setVisibility(View.VISIBLE);
    }

    private void hidePreOrderPicker(boolean animate) {
        if (OrderConfig.isPriorOrderNotGuaranteed()) {
            requirementsWarning.setVisibility(GONE);
        }
        // Once collapsed, hideTemplates also hides the flight number.
        heightAnimator.animateHeight(datePicker, 0, animate, this::hideTemplates);
        divider.setVisibility(View.GONE);
        dividerTop.setVisibility(View.GONE);
    }

    private void onPreOrderShown() {
        // Templates show only outside CREATED_ORDER and when the departure falls on the min date's
        // day. shouldSelectFirst decides whether the first template is auto-selected.
        if (!isCreatedOrderMode() && isDepartureToday()) {
            templatesRecycler.setVisibility(View.VISIBLE);
            templatesDivider.setVisibility(View.VISIBLE);
            updateTemplates(shouldSelectFirst);
        }
        if (isFlightNumberAvailable()) {
            showFlightNumber();
        }
    }

    /**
     * Only day-of-month numbers are compared. A min date on the 10th and a departure on the 10th
     * give true.
     */
    private boolean isDepartureToday() {
        final Date minDate = DateBounds.getMinDate().getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minDate);
        final int minDay = calendar.get(Calendar.DAY_OF_MONTH);

        final Date departureTime = OrderController.getInstance().getDepartureTime();
        calendar = Calendar.getInstance();
        calendar.setTime(departureTime);
        final int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        return currentDay == minDay;
    }

    private void hideTemplates() {
        templatesRecycler.setVisibility(View.GONE);
        templatesDivider.setVisibility(View.GONE);
        hideFlightNumber();
    }

    private void setFlightNumberTitle() {
        final TextView title = findViewById(R.id.flight_number_title);
        title.setText(R.string.menu_select_flight_number_title);
    }

    private void showFlightNumber() {
        // The bottom divider appears when the show animation ends. The controller's flight number
        // is copied into the uncreated order.
        ViewAnimations2.setVisibilityAnimatedGone(flightNumberLayout, true, this::showBottomDivider);
        setFlightNumberText(OrderController.getInstance().getFlightNumber());
    }

    private void hideFlightNumber() {
        // Clears the uncreated order's flight number and notifies the listener.
        ViewAnimations2.setVisibilityAnimatedGone(flightNumberLayout, false, this::hideBottomDivider);
        setFlightNumberText(null);
        if (listener != null) {
            listener.onPreOrderChanged();
        }
    }

    /**
     * The switch listener is suppressed, so the order's now flag is left as it is. Only the flight
     * number is cleared, and auto-selection is armed for the next show.
     */
    private void resetToNoPreOrder() {
        templatesRecycler.setVisibility(View.GONE);
        templatesDivider.setVisibility(View.GONE);
        ignoreCheckChanges = false;
        requirementsSwitch.setChecked(false);
        ignoreCheckChanges = true;
        hideFlightNumber();
        shouldSelectFirst = true;
    }

    private void ensureSwitchChecked() {
        if (!requirementsSwitch.isChecked()) {
            requirementsSwitch.setChecked(true);
        }
    }


    /**
     * Returns the same object that this view edits in place.
     */
    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * The mode is read on every call, not only on attach, so changing it redirects later reads and
     * writes.
     */
    public void setWorkMode(MenuCommentView.CommentMode workMode) {
        this.commentMode = workMode;
    }

    private void showBottomDivider() {
        bottomDivider.setVisibility(View.VISIBLE);
    }

    private void hideBottomDivider() {
        bottomDivider.setVisibility(View.GONE);
    }

    private void selectTemplateDelayed(int index) {
        // new Handler() binds to the calling thread's looper.
        new Handler().postDelayed(() -> selectTemplate(index), 250);
    }

    private void selectTemplate(int index) {
        // A tap re-arms auto-selection for later shows.
        shouldSelectFirst = true;
        final List<PreOrderTemplate> templates = OrderController.getInstance().getPreOrderTemplates();

        // The index is checked against the controller's list. A null list or an out-of-range index
        // is ignored.
        if (templates == null || index < 0 || index >= templates.size()) {
            return;
        }

        // Every flag is cleared first so that only the tapped template ends up selected. The list
        // is stored before updateTemplates(true), which then finds a selection and does not pick
        // the first.
        for (PreOrderTemplate t : templates) {
            if (t != null) {
                t.setSelected(false);
            }
        }

        final PreOrderTemplate selectedTemplate = templates.get(index);
        if (selectedTemplate != null) {
            selectedTemplate.setSelected(true);
        }
        OrderController.getInstance().setPreOrderTemplates(templates);
        updateTemplates(true);

        if (selectedTemplate != null) {
            // The start is the initial calendar plus the template's minutes; for example, 10:00
            // with 45 gives 10:45. setCurrentPickerDate then clamps and saves it.
            final Calendar calendar = getInitialCalendar();
            calendar.add(Calendar.MINUTE, selectedTemplate.getTime());
            setCurrentPickerDate(calendar);
        }
    }

    private void applyCompactStyle() {
        // Removes the picker's padding, uses the primary text size and tightens the switch
        // padding.
        datePicker.setPadding(0, 0, 0, 0);
        final int fontSize = (int) getResources().getDimension(R.dimen.primary_text_size);
        datePicker.setTextSize(fontSize);

        final int smallPadding = (int) getResources().getDimension(R.dimen.smallest_margin);
        final int mediumPadding = (int) getResources().getDimension(R.dimen.medium_margin);
        requirementsSwitch.setPadding(mediumPadding, smallPadding, mediumPadding, smallPadding);
    }

    /**
     * Computes the picker's allowed range. Each call reads the clock and OrderController again, so
     * the results move over time.
     */
    public abstract static class DateBounds {

        /**
         * Starts from getMinDate(). With byLimit the time is pushed to the start of the next day,
         * and getMaxPreOrderDays() whole days are then added. Example: min 14:20 on day 10 with
         * count 2 gives 00:00 on day 13 with byLimit, or 14:20 on day 12 without it.
         */
        public static Calendar getMaxDate(boolean byLimit) {
            Calendar maxDate = getMinDate();
            if (byLimit) {
                // 23:59:60 rolls over to the start of the next day
                maxDate.set(Calendar.HOUR_OF_DAY, 23);
                maxDate.set(Calendar.MINUTE, 59);
                maxDate.set(Calendar.SECOND, 60);
            }
            final int maxPreOrderDays = OrderController.getInstance().getMaxPreOrderDays();
            maxDate.add(Calendar.DAY_OF_MONTH, maxPreOrderDays);
            DateLogger.logMaxDate(maxDate);
            return maxDate;
        }

        /**
         * Returns a fresh Calendar each call, so callers may change it. It requires a non-null
         * uncreated order, which is dereferenced directly. "Now" is shifted into the departure
         * time zone and then moved forward by getMinPreOrderMinutes() minutes. Example: zone offset
         * 180, device offset 120, value 30 gives now + 60 + 30 minutes.
         */
        public static Calendar getMinDate() {
            final OrderController controller = OrderController.getInstance();
            final TaxophoneTimeZone timeZone = controller.getUncreatedOrder().getDepartureTimezone();
            int offset = 0;

            DepartureTimeManager timeManager = DepartureTimeManager.getInstance();
            final Date date = timeManager.roundUpToFiveMinutes(Calendar.getInstance()).getTime();

            final Calendar minDate = Calendar.getInstance();
            minDate.setTime(date);
            int currentOffset = timeManager.getOffsetMinutes(minDate);

            // The shift is applied only when the zone's offset differs from the device offset at
            // that instant. Otherwise the logged offset stays 0.
            if (timeZone != null && timeZone.getOffset() != currentOffset) {
                offset = timeZone.getOffset() - currentOffset;
                minDate.add(Calendar.MINUTE, offset);
            }
            minDate.add(Calendar.MINUTE, controller.getMinPreOrderMinutes());
            DateLogger.logMinDate(minDate, offset);
            return minDate;
        }
    }

    /**
     * Writes debug lines tagged with pickerClass.
     */
    abstract static class DateLogger {

        static void logOrderDate(Calendar date) {
            AppLogger.getInstance().debug(pickerClass, String.format("Get order date: %s", date.getTime()));
        }

        static void logMaxDate(Calendar date) {
            AppLogger.getInstance().debug(pickerClass, String.format("Max date: %s", date.getTime()));
        }

        static void logMinDate(Calendar date, int offset) {
            AppLogger.getInstance().debug(pickerClass, String.format(Locale.US, "Min date: %1$s offset: %2$d mins", date.getTime(), offset));
        }

        static void logSetOrderDate(Date date) {
            AppLogger.getInstance().debug(pickerClass, String.format("Set order date: %s", date));
        }
    }

    /**
     * Notified after this view changes the order's time, its pre-order flag or its flight number.
     */
    public interface MenuSelectPreOrderListener {

        void onPreOrderChanged();
    }

    /**
     * Ends the departure-time subscriptions when the order screen lets go of this view.
     */
    public void release() {
        disposables.clear();
    }
}
