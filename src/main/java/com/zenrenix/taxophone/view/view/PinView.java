/*
 * Draws the map pin used while placing or editing an order's points: a round point showing an icon
 * or a minutes badge, plus an expandable label with the point's role, title and subtitle. The
 * point type (0 to 4) picks the icon, the label and which address is read. In create mode the
 * address comes from OrderController's uncreated order; in update mode it comes from the
 * UpdatedOrder work copy set through setUpdatedOrderWorkCopy. refreshPoint recomputes the minutes
 * tag and then calls setPoint, which draws the icon or the badge. showCrewsProgress sets a waiting
 * flag that makes refreshPoint(false) do nothing for the departure point until cancelRequest or a
 * forced refresh clears it.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.departure.DepartureTimeManager;
import app.log.AppLogger;
import app.util3.DisplayUtils;
import app.widget.OverScrollContainer;
import app.order.OrderController;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import crewtypes.CrewTypeManager;

import app.crews.SettingsStore;

import settings2.JaldaToRepository;

public class PinView extends OverScrollContainer {

    /**
     * Selects the source used by getCurrentAddress: CREATE_ORDER reads the order being built, and
     * UPDATE_ORDER reads the work copy.
     */
    public enum DisplayType {
        CREATE_ORDER,
        UPDATE_ORDER,
    }

    private ImageView pinPoint;
    private ImageView pinPointRound;
    private ConstraintLayout rootLayout;
    private boolean interactable;
    /**
     * Screen width taken at construction. The expanded label is 70% of it; for example, 1080 px
     * gives 756 px.
     */
    private final int defaultSize;
    private TextView addressTitle;
    private TextView addressSubtitle;
    private TextView addressSupTitle;
    private View clickableArea;
    private ImageView editPencil;
    private View pinBackground;
    private ProgressBar requestProgress;
    private ProgressBar crewsRequestProgress;
    /**
     * Indexed directly by point type, so setPoint needs a type in 0..4. The array is filled once
     * in loadPointIcons.
     */
    private final Drawable[] pointIcons = new Drawable[5];
    private boolean geocodeInProgress;
    private int pointType;
    /**
     * The last type set other than 4. It stands in for type 4 when choosing the address and the
     * label.
     */
    private int lastPointType;
    private DisplayType displayType;
    private UpdatedOrder updatedOrderWorkCopy;
    private boolean showPencil;
    private boolean detailsShown;
    /**
     * True while the crews spinner replaces the departure icon. While it is set,
     * refreshPoint(false) returns early.
     */
    private boolean awaitingCrewsRequest;
    private boolean needToShowTimeInPin = true;
    /**
     * Minutes drawn in the departure badge, or -1 for no badge. refreshPoint keeps it either in
     * 1..15 or at -1.
     */
    private int minutesTag = -1;

    public PinView(Context context) {
        super(context);

        defaultSize = DisplayUtils.getScreenWidth();
        displayType = DisplayType.CREATE_ORDER;
        pointType = lastPointType = 0;
        showPencil = true;

        initViews();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        defaultSize = DisplayUtils.getScreenWidth();
        displayType = DisplayType.CREATE_ORDER;
        pointType = lastPointType = 0;
        showPencil = true;

        // Reads the interactable attribute before the views are inflated. This call also installs
        // the touch filter, which the single-argument constructor does not install.
        readAttributes(context, attrs);

        initViews();
    }

    private void initViews() {
        // Inflates the layout into this view itself, so bindViews must run after this for
        // findViewById to find the children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);

        loadPointIcons();
        bindViews();
        setupUpLayer();
    }

    private void loadPointIcons() {
        pointIcons[0] = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_departure_for_pin);
        pointIcons[1] = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_arrival_for_pin);
        pointIcons[2] = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_stop);
        pointIcons[3] = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_favorites);
        pointIcons[4] = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_forbidden);
    }

    private void bindViews() {
        pinPointRound = findViewById(R.id.pre_screen_position_pin_point_round);
        rootLayout = findViewById(R.id.pre_screen_position_pin_root);
        pinPoint = findViewById(R.id.pre_screen_position_pin_point);
        addressTitle = findViewById(R.id.pre_screen_position_pin_address_title);
        addressSupTitle = findViewById(R.id.pre_screen_position_pin_address_sup_title);
        addressSubtitle = findViewById(R.id.pre_screen_position_pin_address_subtitle);
        clickableArea = findViewById(R.id.clickable_area);
        editPencil = findViewById(R.id.pre_screen_position_pin_edit);
        requestProgress = findViewById(R.id.pre_screen_position_request_progress);
        crewsRequestProgress = findViewById(R.id.pre_screen_crews_request_in_progress);
        pinBackground = findViewById(R.id.pre_screen_position_pin_background);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        // If the attribute is absent, the pin is interactable.
        interactable = a.getBoolean(R.styleable.PinView_interactable, true);
        a.recycle();
        setupTouchListener();
    }

    @Override
    public void onAttached() {
        // Reloads the address for the current display type whenever the view is attached, so the
        // label matches the order state at that moment.
        AddressBeforeCreating address = getCurrentAddress();
        if (address != null) {
            // While geocoding runs, the text set by the geocoding flow is kept; the point, pencil
            // and role label are still refreshed.
            if (!geocodeInProgress) {
                setAddress(address);
            }

            refreshPoint(false);
            showEditPencilDelayed();
            updateAddressLabel();
        }
    }

    /**
     * Returns whole minutes until the car reaches the departure point, taken from the selected
     * crew type's estimate. It returns 1 when there is no crew type, no preliminary info, or the
     * time string cannot be parsed. It returns 16 when the estimate is empty, and refreshPoint
     * treats 16 as too large to show.
     */
    public int getMinutesUntilArrival() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null) {
            return 1;
        }

        OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
        if (preliminaryInfo == null) {
            return 1;
        }

        final String EMPTY_TIME = "";
        String estimatedSourceTime = preliminaryInfo.getCostForCrewGroup(crewType).getEstimatedSourceTime();
        if (EMPTY_TIME.equals(estimatedSourceTime) || estimatedSourceTime == null) {
            return 16;
        }

        try {
            // The estimate is a compact timestamp such as 20240101123000. The offset hours are
            // removed before it is compared with the device clock.
            DateFormat displayFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date sourcePointDate = displayFormat.parse(estimatedSourceTime);
            Date sourcePointDateWithoutOffset = DepartureTimeManager.getInstance().subtractOffsetHours(sourcePointDate);
            Date currentTime = new Date();
            // The millisecond difference is cast to int, then divided down to whole minutes. For
            // example, 330000 ms gives 5; a time already passed gives a negative value, which
            // refreshPoint raises to 1.
            return (int)(sourcePointDateWithoutOffset.getTime() - currentTime.getTime())/1000/60;
        }
        catch (ParseException e) {
            AppLogger.getInstance().logException(e);
        }
        return 1;
    }

    /**
     * Clears the waiting flag first, so that the following non-forced refresh is not skipped.
     */
    public void cancelRequest() {
        awaitingCrewsRequest = false;
        refreshPoint(false);
    }

    /**
     * Maps the effective point type to an address in the work copy. The result is null when there
     * is no work copy, for type 3, or for a stop when no arrival is selected (index -1).
     */
    public AddressBeforeCreating getAddressForUpdatingOrder() {
        if (updatedOrderWorkCopy == null) {
            return null;
        }

        // Для неиспользуемой точки берётся последний использованный тип точки
        int pointType = this.pointType;
        if (pointType == 4) {
            pointType = lastPointType;
        }

        if (pointType == 0) {
            return updatedOrderWorkCopy.getDepartureAddress();
        }
        else if (pointType == 1) {
            return updatedOrderWorkCopy.getDestinationAddress();
        }
        else if (pointType == 2) {
            // A stop in update mode uses the work copy's own selected arrival index, not
            // OrderController's stop index.
            int arrivalAddressIndex = updatedOrderWorkCopy.getSelectedArrivalIndex();

            if (arrivalAddressIndex != -1) {
                return updatedOrderWorkCopy.getDestinationAddressAtIndex(arrivalAddressIndex);
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public Integer getMinutesTag() {
        return minutesTag;
    }

    public void hideDetails(boolean animated) {
        hideDetailsWithCallback(animated, null);
    }

    public void hideDetailsWithCallback(boolean animated, OnDetailsAnimationListener callback) {
        // Flags and texts are cleared at once, even when the collapse is animated.
        detailsShown = false;

        addressSupTitle.setText(null);
        addressTitle.setText(null);
        addressSubtitle.setText(null);

        if (!animated) {
            addressTitle.setVisibility(View.GONE);
            addressSubtitle.setVisibility(View.GONE);
            requestProgress.setVisibility(View.GONE);
            editPencil.setVisibility(View.GONE);
            // Collapses straight to the round point's width. Before the first layout that width is
            // 0, so the root falls back to pin_min_size.
            pinBackground.getLayoutParams().width = pinPointRound.getWidth();
            pinBackground.setVisibility(View.GONE);

            ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
            lp.width = pinPointRound.getWidth() == 0 ? (int)getResources().getDimension(R.dimen.pin_min_size) : pinPointRound.getWidth();
            rootLayout.setLayoutParams(lp);
            rootLayout.requestLayout();
            // In the non-animated path the callback runs synchronously, before this method
            // returns.
            if (callback != null) {
                callback.onAnimationEnd();
            }
            return;
        }

        // The animation runs from the expanded width (70% of the screen) down to the round point's
        // width.
        int fullWidth = (int)(defaultSize * 0.7f);
        int pinWidth = pinPointRound.getWidth();

        ViewAnimationUtils.animatePinView(pinBackground, addressTitle, addressSubtitle, requestProgress, editPencil, rootLayout, fullWidth, pinWidth, callback);
    }

    /**
     * Marks details as shown and makes the label views visible before the animation widens the
     * root from the point's width to 70% of the screen width.
     */
    public void showDetails(OnDetailsAnimationListener callback) {
        detailsShown = true;

        addressTitle.setVisibility(View.VISIBLE);
        addressSubtitle.setVisibility(View.VISIBLE);
        pinBackground.setVisibility(View.VISIBLE);

        int fullWidth = (int)(defaultSize * 0.7f);
        int pinWidth = pinPointRound.getWidth();
        ViewAnimationUtils.animatePinPosition(pinBackground, addressTitle, addressSubtitle, rootLayout, pinWidth, fullWidth, callback);
    }

    public void hideLayers() {
        findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(View.GONE);
        findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(View.GONE);
    }

    public void showEditPencilDelayed() {
        // Waits 250 ms before swapping the request spinner for the pencil. new Handler() binds to
        // the calling thread's looper, so this must be called on a thread that has one, such as
        // the UI thread.
        new Handler().postDelayed(this::showEditPencil, 250);
    }

    public boolean isDetailsHidden() {
        return !detailsShown;
    }

    public boolean isDetailsShown() {
        return detailsShown;
    }

    public void setAddress(AddressBeforeCreating address) {
        if (null != address) {
            // The title is changed only when the address has a non-empty title; otherwise the old
            // title text stays. Addresses found by location show the coordinates-only string
            // instead of their title.
            if (!TextUtils.isEmpty(address.getTitle())) {
                addressTitle.setText(address.getTitle());
                addressTitle.setText(address.isByLocationAddress()
                        ? getResources().getString(R.string.address_view_only_coordinates)
                        : address.getTitle());
            }

            if (!TextUtils.isEmpty(address.getSubtitle())) {
                addressSubtitle.setText(address.getSubtitle());
            } else {
                addressSubtitle.setText(null);
            }
        } else {
            addressTitle.setText(null);
            addressSubtitle.setText(null);
        }

        // Posted so that the subtitle's line count is measured after the new text has been laid
        // out.
        addressSubtitle.post(this::adjustTextSizes);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
    }

    /**
     * Zoom level 2 selects the large stroke; every other value uses the normal stroke. The
     * drawable must be a GradientDrawable, or the cast fails.
     */
    public void setStrokeWidth(int zoomLevel) {
        float width = getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        if (zoomLevel == 2) {
            width = getResources().getDimension(R.dimen.pin_point_round_large_stroke_width);
        }
        GradientDrawable drawable = (GradientDrawable) pinPointRound.getDrawable();
        if (drawable != null) drawable.setStroke((int) width, ContextCompat.getColor(getContext(), R.color.accent));
    }

    public void setGeocodeInProgress(boolean flag) {
        geocodeInProgress = flag;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.needToShowTimeInPin = needToShowTimeInPin;
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        // The listener goes to the clickable area only when the view is interactable at the moment
        // of this call. Turning interactable on later does not attach a listener that was passed
        // earlier.
        if (interactable) {
            clickableArea.setOnClickListener(clickListener);
        }
    }

    /*
        point type 0 - departure 1 - arrival 2 - stop 3 - saved address 4 - non-usable
     */
    public void setPoint(int pointType) {
        // The departure point shows the minutes badge only when time display is allowed and
        // refreshPoint has set a tag. Every other case draws the icon from pointIcons.
        this.pointType = pointType;
        if (pointType == 0 && canShowTimeInPin() && minutesTag != -1) {
            showTimePoint();
        } else {
            // The scale type also tells which mode was last drawn: CENTER for icons, FIT_CENTER
            // for the badge. Padding is therefore reset only when the mode changes.
            if (pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                int padding = (int) getContext().getResources().getDimension(R.dimen.small_margin);
                pinPoint.setPadding(padding, padding, padding, padding);
            }

            pinPoint.setImageDrawable(pointIcons[pointType]);
        }

        // Type 4 is never stored as lastPointType, so label and address lookups fall back to the
        // last real role.
        if (pointType != 4) {
            lastPointType = pointType;
        }
        this.pointType = pointType;
    }

    public void setShowPencil(boolean visible) {
        showPencil = visible;
        // The pencil is hidden through its alpha. showEditPencil restores the alpha only while
        // showPencil is true.
        editPencil.setAlpha(0.0f);
    }

    public void setUpdatedOrderWorkCopy(UpdatedOrder updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    public void showCrewsProgress() {
        // The spinner is shown only for a departure point in online mode, with crews requests
        // enabled, and for an order that is neither prior nor destination-based. In every other
        // case nothing changes.
        if (pointType == 0 && OrderController.getInstance().isOnlineMode() && SettingsStore.getInstance().isCrewsRequestEnabled()
                && !OrderController.getInstance().isPriorOrder()
                && !JaldaToRepository.getInstance().isUseDestinations()) {
            // The icon is hidden and the badge cleared, so no stale minutes show while the spinner
            // runs.
            pinPoint.setAlpha(0.0f);
            crewsRequestProgress.setVisibility(VISIBLE);
            minutesTag = -1;
            awaitingCrewsRequest = true;
        }
    }

    public void updateAddressLabel() {
        int pointType = this.pointType;

        // Для неиспользуемой точки подпись берётся по последнему использованному типу точки
        if (pointType == 4) {
            pointType = lastPointType;
        }

        // Type 4 has already been replaced by lastPointType above, so the default branch handles
        // any value outside 0..4.
        switch (pointType) {
            case 0:
                if (CrewTypeManager.getInstance().isDeliveryMode()) {
                    addressSupTitle.setText(R.string.delivery_addr_label);
                }
                else {
                    addressSupTitle.setText(R.string.departure_address_label);
                }
                addressSupTitle.setVisibility(View.VISIBLE);
                break;
            case 1:
                addressSupTitle.setText(R.string.arrival_address_label);
                addressSupTitle.setVisibility(View.VISIBLE);
                break;
            case 2:
                addressSupTitle.setText(getStopAddressLabel());
                addressSupTitle.setVisibility(View.VISIBLE);
                break;
            case 3:
                addressSupTitle.setText(R.string.favorite_address_label);
                addressSupTitle.setVisibility(VISIBLE);
                break;
            default:
                // With no role line, the spacing is tightened and the supertitle is collapsed.
                adjustAddressSpacing();
                addressSupTitle.setText(null);
                addressSupTitle.setVisibility(View.GONE);
        }
    }

    public void showRequestProgress() {
        // Restores the spinner's alpha, which may be at 0 after an animation, and hides the pencil
        // without removing its space.
        if (requestProgress.getAlpha() != 1f) {
            requestProgress.setAlpha(1f);
        }
        requestProgress.setVisibility(VISIBLE);
        editPencil.setVisibility(INVISIBLE);
    }

    public void refreshPoint(boolean force) {
        // A non-forced refresh of the departure point is skipped while crews are awaited, so the
        // spinner stays visible.
        if (awaitingCrewsRequest && !force && pointType == 0) {
            return;
        }

        pinPoint.setAlpha(1.0f);
        crewsRequestProgress.setVisibility(GONE);
        awaitingCrewsRequest = false;

        minutesTag = -1;
        // The minutes tag is computed only in online mode, without destinations, and when the
        // uncreated order has a departure address with coordinates. Otherwise it stays -1.
        if (OrderController.getInstance().isOnlineMode() && !JaldaToRepository.getInstance().isUseDestinations()) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    // Values are raised to at least 1, and anything above 15 hides the badge. For
                    // example, -3 becomes 1, 12 stays 12, and 16 (empty estimate) becomes -1.
                    minutesTag = Math.max(getMinutesUntilArrival(), 1);

                    if (minutesTag > 15f) {
                        minutesTag = -1;
                    }
                }
            }
        }

        // Redraws with the current type so the new tag or icon appears.
        setPoint(pointType);
    }

    /**
     * Maps the effective point type to an address of the uncreated order. Type 3 returns the
     * saved-addresses provider's pending address. Any other type, or no uncreated order, returns
     * null.
     */
    private AddressBeforeCreating getAddressForCreatingOrder() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();

        // Для неиспользуемой точки берётся последний использованный тип точки
        int pointType = this.pointType;
        if (pointType == 4) {
            pointType = lastPointType;
        }

        if (uncreatedOrder != null) {
            if (pointType == 0) {
                return uncreatedOrder.getDepartureAddress();
            }
            else if (pointType == 1) {
                return uncreatedOrder.getDestinationAddress();
            }
            else if (pointType == 2) {
                // The stop is chosen by OrderController's selected stop index.
                return uncreatedOrder.getDestinationAddressAtIndex(OrderController.getInstance().getSelectedStopIndex());
            }
            else if (pointType == 3) {
                return SavedAddressesProvider.getInstance().getPendingAddress();
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    private AddressBeforeCreating getCurrentAddress() {
        if (displayType == DisplayType.CREATE_ORDER) {
            return getAddressForCreatingOrder();
        }
        else {
            return getAddressForUpdatingOrder();
        }
    }

    private void showEditPencil() {
        // Alpha and visibility are restored only when showPencil is set. The request spinner is
        // hidden in either case.
        if (editPencil.getAlpha() != 1f && showPencil) {
            editPencil.setAlpha(1f);
        }

        requestProgress.setVisibility(INVISIBLE);
        if (showPencil) {
            editPencil.setVisibility(VISIBLE);
        }
    }

    /**
     * Adds small bottom padding under the subtitle and a minimal top margin above the supertitle;
     * the layout params must be margin params.
     */
    private void adjustAddressSpacing() {
        addressSubtitle.setPadding(addressSubtitle.getPaddingStart(), addressSubtitle.getPaddingTop(), addressSubtitle.getPaddingLeft(),
                (int) getResources().getDimension(R.dimen.small_margin));

        ViewGroup.MarginLayoutParams supTitleParams = (ViewGroup.MarginLayoutParams) addressSupTitle.getLayoutParams();
        if (supTitleParams != null) {
            supTitleParams.topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
            addressSupTitle.setLayoutParams(supTitleParams);
            addressSupTitle.requestLayout();
        }
    }

    /**
     * A one-line subtitle uses the small text size and a two-line subtitle the micro size, for
     * both the subtitle and the supertitle. Zero lines or three or more leave sizes and padding
     * unchanged.
     */
    private void adjustTextSizes() {
        int lineCount = addressSubtitle.getLineCount();
        if (lineCount == 1) {
            int smallSize =  (int) getResources().getDimension(R.dimen.small_text_size);
            addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
            addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
            addressSubtitle.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.smallest_margin));
        }
        else if (lineCount == 2) {
            int smallSize =  (int) getResources().getDimension(R.dimen.micro_text_size);
            addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
            addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize);
            addressSubtitle.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.really_smallest_margin));
        }
    }

    private void setupUpLayer() {
        ((ImageView) findViewById(R.id.pre_screen_position_pin_up_layer)).setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.pre_screen_position_pin_up_layer));
    }

    private void setupTouchListener() {
        // The filter consumes every touch while the view is not interactable, and lets touches
        // pass through while it is.
        setOnTouchListener((view, motionEvent) -> onPinTouch(view, motionEvent));
    }

    private boolean onPinTouch(View view, MotionEvent motionEvent) {
        return !interactable;
    }

    /**
     * Formats the stop template with a 1-based number: selected stop index 0 gives 1. With no
     * order or no stops, the number is 1.
     */
    private String getStopAddressLabel() {
        String stopLabelTemplate = getContext().getString(R.string.stop_address_label);
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder == null) {
            return String.format(stopLabelTemplate, 1);
        }

        if (uncreatedOrder.getStopsAddress().isEmpty()) {
            return String.format(stopLabelTemplate, 1);
        }

        int selectedStopIndex = OrderController.getInstance().getSelectedStopIndex();
        return String.format(stopLabelTemplate, selectedStopIndex + 1);
    }

    private Drawable createTimeDrawable() {
        View timeView = createTimeView(minutesTag);
        // The badge layout is drawn into a bitmap so that it can be set on the ImageView like any
        // icon.
        Bitmap bitmap = BitmapUtils.viewToBitmap(timeView);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private View createTimeView(int time) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the view is only rendered to a bitmap and never added
        // to the hierarchy.
        View timeView = inflater.inflate(R.layout.layout_pin_view_time, null);
        TextView timeValueTextView = timeView.findViewById(R.id.time_value);
        timeValueTextView.setText(String.valueOf(time));
        TextView timeUnitTextView = timeView.findViewById(R.id.time_unit);
        timeUnitTextView.setText(R.string.pin_view_minutes_abbr);
        return timeView;
    }

    /**
     * Time may be shown only if it is enabled through setNeedToShowTimeInPin and the uncreated
     * order's departure address has coordinates.
     */
    private boolean canShowTimeInPin() {
        if (!needToShowTimeInPin) {
            return false;
        }

        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (null == uncreatedOrder) {
            return false;
        }

        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();
        if (null == departureAddress) {
            return false;
        }

        return departureAddress.withCoordinates();
    }

    private void showTimePoint() {
        if (pointType == 0) {
            // Switches padding and scale type only when entering badge mode, so that the badge
            // fills the round point.
            if (pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int padding = (int) getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding);
                pinPoint.setPadding(padding, padding, padding, padding);
                pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            pinPoint.setImageDrawable(createTimeDrawable());
        }
    }

    /**
     * Callback for the end of a show or hide of the label. In the non-animated hide it is called
     * synchronously.
     */
    public interface OnDetailsAnimationListener {
        void onAnimationEnd();
    }
}
