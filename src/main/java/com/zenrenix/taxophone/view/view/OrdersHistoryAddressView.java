/*
 * A custom OverScrollContainer that draws one taxi order's route from either an OrdersHistoryItem
 * or an UpdatedOrder: times, departure, intermediate stops, arrival, price and a combined-trip
 * banner, styled by one of three display types. Callers set the display type and a data source
 * through the setters, which only store references. Nothing is written into the child views until
 * onAttached runs, and it does nothing unless the view is attached and at least one source is set.
 * onAttached then runs the update steps in a fixed sequence. Each step reads the shared fields and
 * writes text, visibility, drawables or margins on child views that were bound once when the
 * constructor inflated the layout. Every timestamp shown is parsed as ISO text, shifted with
 * DepartureTimeManager.subtractOffsetHours and formatted with DateUtils2.formatTimeHhMm.
 */
package com.zenrenix.taxophone.view.view;

import static com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating.RoutePoint2.ARRIVAL;
import static com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating.RoutePoint2.DEPARTURE;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import appstate.PaymentManager;

import app.departure.DepartureTimeManager;
import app.language.LanguageManager;
import app.order.OrderController;
import app.orders.OrdersHistoryManager;
import app.util3.DateUtils2;
import app.util3.SystemUtils;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The setters do not redraw anything themselves; only onAttached copies the stored data into the
 * child views. When both sources are set, departure, stops and arrival all take the history-item
 * path.
 */
public class OrdersHistoryAddressView extends OverScrollContainer {

    /**
     * A null value fails every comparison below, so each step takes its else branch: the banner,
     * driver-move row and header are hidden, and the total is GONE.
     */
    private DisplayType displayType;
    /**
     * Primary source; when non-null it takes precedence over updatedOrder for departure, stops and
     * arrival.
     */
    private OrdersHistoryItem ordersHistoryItem;
    /**
     * Used for addresses only when no history item is set; when it is set, stop markers get padded
     * CENTER_INSIDE scaling, and so do the icons in STATUS mode.
     */
    private UpdatedOrder updatedOrder;
    private ImageView destinationIcon;
    private ImageView departureIcon;
    private ImageView driverMoveIcon;
    private LinearLayout stopsBlock;
    private TextView consumerText;
    private TextView driverMoveTitle;
    private TextView orderIdText;
    private TextView orderHeaderText;
    private TextView departureTime;
    private TextView departureTitle;
    private TextView departureSubtitle;
    private TextView departurePlaceholder;
    private TextView arrivalTime;
    private TextView arrivalTitle;
    private TextView arrivalSubtitle;
    private TextView arrivalPlaceholder;
    private TextView totalAmountText;
    private TextView driverMoveTime;
    private TextView cancelLabel;
    private View combinedOrderBackground;
    private ImageView combinedOrderIcon;
    private TextView combinedOrderMsg;
    /**
     * Root of the inflated layout; its background, padding and margins change per display type.
     */
    private ConstraintLayout rootLayout;

    /**
     * Inflates and binds the children at once, so every view field is ready before any setter
     * runs; setUpdatedOrder depends on rootLayout being bound here.
     */
    public OrdersHistoryAddressView(Context context) {
        super(context);
        inflateLayout();
    }

    /**
     * Same inflation path, for instances declared in layout XML.
     */
    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * The banner appears only in LIST mode, for a history item flagged as part of a combined
     * order. A view backed only by an UpdatedOrder, or any DETAIL or STATUS view, gets it cleared.
     */
    private void refreshCombinedState() {
        if (displayType == DisplayType.LIST && ordersHistoryItem != null &&
                ordersHistoryItem.isPartOfCombined()) {
            showCombinedOrder();
        } else {
            hideCombinedOrder();
        }
    }

    /**
     * Applies PaymentManager's float pattern under the system locale from LanguageManager, so the
     * decimal separator follows that locale, e.g. 12.50 versus 12,50 for the same pattern.
     */
    private String formatSum(double price) {
        Locale locale = LanguageManager.getInstance().getSystemLocale();
        String format = PaymentManager.getInstance().getFloatFormat();
        return String.format(locale, format, price);
    }

    /**
     * Clears the drawable and text as well as hiding the views, so a reused view keeps no banner
     * content from an earlier order.
     */
    private void hideCombinedOrder() {
        combinedOrderBackground.setVisibility(GONE);
        combinedOrderIcon.setVisibility(GONE);
        combinedOrderMsg.setVisibility(GONE);
        combinedOrderIcon.setImageDrawable(null);
        combinedOrderMsg.setText(null);
    }

    /**
     * attachToRoot is true, so the layout's views become direct children of this container;
     * findViews must come after inflate or every lookup returns null.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view,
                this, true);
        findViews();
    }

    /**
     * Any id missing from layout_order_history_address_view leaves its field null, and the first
     * setText or setVisibility on it in an update step throws NullPointerException.
     */
    private void findViews() {
        rootLayout = findViewById(R.id.root);
        consumerText = findViewById(R.id.order_consumer);
        driverMoveTitle = findViewById(R.id.driver_move_title);
        orderIdText = findViewById(R.id.order_item_id);
        orderHeaderText = findViewById(R.id.order_item_header);
        departureTitle = findViewById(R.id.departure_title);
        departureSubtitle = findViewById(R.id.departure_subtitle);
        departurePlaceholder = findViewById(R.id.departure_placeholder);
        arrivalTitle = findViewById(R.id.arrival_title);
        arrivalSubtitle = findViewById(R.id.arrival_subtitle);
        arrivalPlaceholder = findViewById(R.id.arrival_placeholder);
        totalAmountText = findViewById(R.id.total_amount);
        stopsBlock = findViewById(R.id.stops_block);
        driverMoveTime = findViewById(R.id.driver_move_time);
        departureTime = findViewById(R.id.departure_time);
        arrivalTime = findViewById(R.id.arrival_time);
        departureIcon = findViewById(R.id.departure_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        driverMoveIcon = findViewById(R.id.driver_move_icon);
        destinationIcon = findViewById(R.id.destination_icon);
        cancelLabel = findViewById(R.id.cancel_label);
        combinedOrderBackground = findViewById(R.id.combined_order_background);
        combinedOrderIcon = findViewById(R.id.combined_order_icon);
        combinedOrderMsg = findViewById(R.id.combined_order_msg);
    }

    /**
     * Run through post from updateIcons, so the visibility change happens on a later UI-thread
     * pass after the drawable swap; the check avoids setting an unchanged visibility.
     */
    private void hideDestinationIcon() {
        if (destinationIcon.getVisibility() != GONE) {
            destinationIcon.setVisibility(GONE);
        }
    }

    /**
     * Posted counterpart of hideDestinationIcon; it only turns a GONE marker visible and leaves
     * INVISIBLE as it is.
     */
    private void showDestinationIcon() {
        if (destinationIcon.getVisibility() == GONE) {
            destinationIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Same check as hideDestinationIcon; posted from the STATUS branch of updateIcons.
     */
    private void hideDestinationView() {
        if (destinationIcon.getVisibility() != GONE) {
            destinationIcon.setVisibility(GONE);
        }
    }

    /**
     * Same check as showDestinationIcon; posted from the STATUS branch when the UpdatedOrder has a
     * destination.
     */
    private void showDestinationView() {
        if (destinationIcon.getVisibility() == GONE) {
            destinationIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Two passes. The history-item pass picks an arrival drawable and hides an empty arrival in
     * STATUS mode. The display-type pass then replaces drawables: LIST and DETAIL tint both icons
     * with the accent color regardless of the first pass. STATUS reapplies accent drawables and,
     * for an UpdatedOrder, shows or hides the arrival marker depending on whether the destination
     * is empty.
     */
    private void updateIcons() {
        // Default departure drawable for any display type; the branches below may replace it.
        departureIcon.setImageDrawable(
                BitmapUtils.createAccentDrawable(getContext(),
                        R.drawable.ic_departure));

        if (ordersHistoryItem != null) {
            AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
            if (arrivalAddress != null) {
                // Emptiness is tested through an AddressBeforeCreating wrapper. Only STATUS hides
                // an empty arrival; LIST and DETAIL keep the marker.
                if (new AddressBeforeCreating(arrivalAddress).isEmptyAddress() &&
                        displayType == DisplayType.STATUS) {
                    // The drawable is cleared immediately, while the visibility change is deferred
                    // through post.
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationIcon);
                } else {
                    destinationIcon.setImageDrawable(
                            BitmapUtils.createAccentDrawable(getContext(),
                                    R.drawable.ic_arrival));
                    destinationIcon.post(this::showDestinationIcon);
                }
            }
        }

        // Both list-style modes use tinted variants, overwriting any drawable chosen above without
        // touching visibility.
        if (displayType == DisplayType.LIST || displayType == DisplayType.DETAIL) {
            departureIcon.setImageDrawable(BitmapUtils.tintDrawableWithColor(
                    getContext(),
                    R.drawable.ic_departure,
                    R.color.accent));
            destinationIcon.setImageDrawable(BitmapUtils.tintDrawableWithColor(
                    getContext(),
                    R.drawable.ic_arrival,
                    R.color.accent));
            departureIcon.setImageDrawable(BitmapUtils.tintDrawableWithColor(
                    getContext(),
                    R.drawable.ic_departure,
                    R.color.accent));
            destinationIcon.setImageDrawable(BitmapUtils.tintDrawableWithColor(
                    getContext(),
                    R.drawable.ic_arrival,
                    R.color.accent));
        } else if (displayType == DisplayType.STATUS) {
            departureIcon.setImageDrawable(
                    BitmapUtils.createAccentDrawable(getContext(),
                            R.drawable.ic_departure));

            // Padding of small_margin on every side, with CENTER_INSIDE, shrinks the icon inside
            // its bounds; this applies only to UpdatedOrder-backed status views.
            if (updatedOrder != null) {
                int padding = (int) getResources().getDimension(R.dimen.small_margin);
                departureIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                departureIcon.setPaddingRelative(padding, padding, padding, padding);
                AddressBeforeCreating destinationAddress = updatedOrder.getDestinationAddress();
                // A null or empty destination hides the arrival marker, so an order with only a
                // pickup point shows just the departure icon.
                if (destinationAddress != null && !destinationAddress.isEmptyAddress()) {
                    destinationIcon.setImageDrawable(
                            BitmapUtils.createAccentDrawable(getContext(),
                                    R.drawable.ic_arrival));
                    destinationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    destinationIcon.setPaddingRelative(padding, padding, padding, padding);
                    destinationIcon.post(this::showDestinationView);
                } else {
                    destinationIcon.setImageDrawable(null);
                    destinationIcon.post(this::hideDestinationView);
                }
            }
        }
    }

    /**
     * Sets the end-side margin by hand: rightMargin when SystemUtils reports a left-to-right
     * layout, otherwise leftMargin. The cast requires the view's params to be MarginLayoutParams;
     * a null view is ignored.
     */
    private void applyEndMargin(View view, int margin) {
        if (view != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (SystemUtils.isLayoutLtr()) {
                layoutParams.rightMargin = margin;
            } else {
                layoutParams.leftMargin = margin;
            }

            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * The icon is tinted with the accent button text color; the message is a fixed string
     * resource.
     */
    private void showCombinedOrder() {
        combinedOrderBackground.setVisibility(VISIBLE);
        combinedOrderIcon.setVisibility(VISIBLE);
        combinedOrderMsg.setVisibility(VISIBLE);

        Drawable icon = BitmapUtils.getTintedDrawable(
                getContext(),
                R.drawable.ic_combined,
                R.color.accent_button_text_color);
        combinedOrderIcon.setImageDrawable(icon);
        combinedOrderMsg.setText(R.string.combined_trip_view_title);
    }

    /**
     * LIST clears the departure title's end margin and shows the total only when OrderController's
     * flag is set. Other modes give that title a medium end margin, hide the total as GONE and
     * reset the root's bottom margin.
     */
    private void updateTotalAmount() {
        if (displayType == DisplayType.LIST) {
            applyEndMargin(departureTitle, 0);

            // With the flag off the total is INVISIBLE rather than GONE, so it still takes up
            // space in LIST rows.
            if (OrderController.getInstance().isFlagSet()) {
                // With the flag set but no history item, the total view keeps its earlier text and
                // visibility.
                if (ordersHistoryItem == null) {
                    return;
                }

                // Two formatting paths: PaymentManager.formatPrice when order editing is allowed,
                // otherwise formatSum with the locale float pattern.
                if (OrderController.getInstance().isOrderEditAllowed()) {
                    String formattedPrice = PaymentManager.getInstance()
                            .formatPrice(ordersHistoryItem.getTotalSum()
                            );
                    totalAmountText.setText(formattedPrice);
                } else {
                    totalAmountText.setText(formatSum(ordersHistoryItem.getTotalSum()));
                }

                totalAmountText.setVisibility(VISIBLE);
            } else {
                totalAmountText.setText(null);
                totalAmountText.setVisibility(INVISIBLE);
            }
        } else {
            int endMargin = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
            applyEndMargin(departureTitle, endMargin);
            totalAmountText.setText(null);
            totalAmountText.setVisibility(GONE);
            resetBottomMargin();
        }
    }

    /**
     * Arrival time is shown only for a finished history item with a non-empty finish time. For the
     * address, a non-empty subtitle puts the title and subtitle in their own views; otherwise the
     * text goes into the placeholder view. Only the UpdatedOrder path also switches visibilities;
     * the history-item path changes text only.
     */
    private void updateArrivalTexts() {
        if (ordersHistoryItem != null) {
            String finishTime = ordersHistoryItem.getFinishTimeIso();
            DepartureTimeManager departureTimeManager = DepartureTimeManager.getInstance();
            // Aborted or unfinished orders, or a missing finish time, get an empty arrival time.
            if (finishTime != null && !finishTime.isEmpty() && ordersHistoryItem.isFinished()) {
                Calendar dateTime = DateUtils2.parseIsoDateTime(finishTime);
                dateTime.setTime(departureTimeManager.subtractOffsetHours(dateTime.getTime()));
                arrivalTime.setText(DateUtils2.formatTimeHhMm(dateTime));
            } else {
                arrivalTime.setText(null);
            }
        }

        String title;
        if (ordersHistoryItem != null) {
            AddressAfterCreating arrivalAddress = ordersHistoryItem.getArrivalAddress();
            if (arrivalAddress != null) {
                if (!TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
                    // Arrival titles join parts with a space. An empty result falls back to
                    // getStrangeAddress with a comma separator.
                    title = arrivalAddress.getAddressTitle(ARRIVAL, " ");
                    if (title.isEmpty()) {
                        title = AddressAfterCreating.getStrangeAddress(arrivalAddress,
                                ARRIVAL, ", ");
                    }

                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(title);
                    arrivalSubtitle.setText(arrivalAddress.getAddressSubtitle());
                }

                if (arrivalAddress != null) {
                    if (!TextUtils.isEmpty(arrivalAddress.getAddressSubtitle())) {
                        title = arrivalAddress.getAddressTitle(ARRIVAL, " ");
                        if (title.isEmpty()) {
                            title = AddressAfterCreating.getStrangeAddress(arrivalAddress,
                                    ARRIVAL, ", ");
                        }

                        arrivalPlaceholder.setText(null);
                        arrivalTitle.setText(title);
                        arrivalSubtitle.setText(arrivalAddress.getAddressSubtitle());
                    } else {
                        arrivalTitle.setText(null);
                        arrivalSubtitle.setText(null);
                        arrivalPlaceholder.setText(arrivalAddress.getAddressTitle(ARRIVAL, " "));
                    }
                }
            }
        } else {
            AddressAfterCreating addressAfterCreating;
            if (updatedOrder != null) {
                AddressBeforeCreating destinationAddress = updatedOrder.getDestinationAddress();
                // A null destination leaves the wrapper null, which falls through to clearing and
                // hiding all three arrival views.
                addressAfterCreating = destinationAddress != null?
                        new AddressAfterCreating(destinationAddress, true) : null;
                // An address whose title is null or empty counts as no arrival at all.
                if (addressAfterCreating != null && addressAfterCreating.getTitle() != null &&
                        !addressAfterCreating.getTitle().isEmpty()) {
                    if (!TextUtils.isEmpty(addressAfterCreating.getAddressSubtitle())) {
                        arrivalPlaceholder.setText(null);
                        // The placeholder and the title pair are used one at a time: here the
                        // placeholder is GONE and the pair VISIBLE, while the else branch shows
                        // the placeholder and makes the pair INVISIBLE so it keeps its space.
                        arrivalPlaceholder.setVisibility(GONE);
                        // These locals shadow the TextView fields, so the views are reached
                        // through this below.
                        String arrivalTitle = addressAfterCreating.getAddressTitle(ARRIVAL, " ");
                        String arrivalSubtitle = addressAfterCreating.getAddressSubtitle();
                        if (arrivalTitle.isEmpty()) {
                            arrivalTitle = AddressAfterCreating.getStrangeAddress(addressAfterCreating,
                                    ARRIVAL, ", ");
                        }

                        this.arrivalTitle.setText(arrivalTitle);
                        this.arrivalSubtitle.setText(arrivalSubtitle);
                        this.arrivalTitle.setVisibility(VISIBLE);
                        this.arrivalSubtitle.setVisibility(VISIBLE);
                    } else {
                        // At this point no local has been declared yet in this branch, so these
                        // names still refer to the field views.
                        arrivalTitle.setText(null);
                        arrivalSubtitle.setText(null);
                        String arrivalTitle = addressAfterCreating.getAddressTitle(ARRIVAL, " ");
                        if (arrivalTitle.isEmpty()) {
                            // Falls back to the raw title, not to getStrangeAddress as the
                            // subtitle branch does.
                            arrivalTitle = addressAfterCreating.getTitle();
                        }

                        arrivalPlaceholder.setText(arrivalTitle);
                        arrivalPlaceholder.setVisibility(VISIBLE);
                        this.arrivalTitle.setVisibility(INVISIBLE);
                        arrivalSubtitle.setVisibility(INVISIBLE);
                    }
                } else {
                    arrivalPlaceholder.setText(null);
                    arrivalTitle.setText(null);
                    arrivalSubtitle.setText(null);
                    arrivalPlaceholder.setVisibility(GONE);
                    arrivalTitle.setVisibility(GONE);
                    arrivalSubtitle.setVisibility(GONE);
                }
            }
        }

    }

    /**
     * Departure time depends on history status. Finished orders show the client-inside time and
     * hide the cancel label. Aborted orders show the finish time together with the cancel label.
     * Any other status leaves time and label untouched. The address comes from the history item,
     * else from UpdatedOrder.getDeparture, and is split into title and subtitle or placeholder
     * like the arrival.
     */
    private void updateDepartureTexts() {
        if (ordersHistoryItem != null) {
            final DepartureTimeManager departureTimeManager = DepartureTimeManager.getInstance();
            if (ordersHistoryItem.isFinished()) {
                String departureTimeString = ordersHistoryItem.getClientInsideTime();

                if (departureTimeString != null && !departureTimeString.isEmpty()) {
                    Calendar dateTime = DateUtils2.parseIsoDateTime(departureTimeString);
                    dateTime.setTime(departureTimeManager.subtractOffsetHours(dateTime.getTime()));
                    departureTime.setText(DateUtils2.formatTimeHhMm(dateTime));
                } else {
                    departureTime.setText(null);
                }

                cancelLabel.setText(null);
                cancelLabel.setVisibility(GONE);
            } else if (ordersHistoryItem.isAborted()) {
                String finishTime = ordersHistoryItem.getFinishTimeIso();
                if (finishTime != null && !finishTime.isEmpty()) {
                    Calendar dateTime = DateUtils2.parseIsoDateTime(finishTime);
                    dateTime.setTime(departureTimeManager.subtractOffsetHours(dateTime.getTime()));
                    departureTime.setText(DateUtils2.formatTimeHhMm(dateTime));
                } else {
                    departureTime.setText(null);
                }

                cancelLabel.setVisibility(VISIBLE);
                cancelLabel.setText(R.string.order_history_item_canceled_label);
            }
        }

        AddressAfterCreating departureAddressAfterCreating = null;

        if (ordersHistoryItem != null) {
            departureAddressAfterCreating = ordersHistoryItem.getDepartureAddress();
        } else if (updatedOrder != null) {
            departureAddressAfterCreating = updatedOrder.getDeparture();
        }

        if (departureAddressAfterCreating != null) {
            if (!TextUtils.isEmpty(departureAddressAfterCreating.getAddressSubtitle())) {
                // Departure titles join parts with ", " while arrival titles use a space.
                String departureTitleText = departureAddressAfterCreating.getAddressTitle(DEPARTURE, ", ");
                String departureSubtitleText = departureAddressAfterCreating.getAddressSubtitle();
                if (departureTitleText.isEmpty()) {
                    departureTitleText = AddressAfterCreating.getStrangeAddress(
                            departureAddressAfterCreating, DEPARTURE, ", ");
                }

                departurePlaceholder.setText(null);
                departureTitle.setText(departureTitleText);
                departureSubtitle.setText(departureSubtitleText);
            } else {
                String departurePlaceholderText = departureAddressAfterCreating.getAddressTitle(DEPARTURE,
                        ", ");
                if (departurePlaceholderText.isEmpty()) {
                    // The placeholder falls back to the plain title when the composed title is
                    // empty.
                    departurePlaceholderText = departureAddressAfterCreating.getTitle();
                }

                departureTitle.setText(null);
                departureSubtitle.setText(null);
                departurePlaceholder.setText(departurePlaceholderText);
            }
        }
    }

    /**
     * The driver-move row (icon, title, time) appears only in LIST or DETAIL for a history item
     * with a moving-source time. STATUS mode or a missing item hides the whole row.
     */
    private void updateDriverMove() {
        if ((displayType == DisplayType.LIST || displayType == DisplayType.DETAIL)
                && ordersHistoryItem != null) {
            String movingTimeString = ordersHistoryItem.getMovingSourceAddressTime();
            // An empty moving time clears both texts, hides the title and icon, and returns early.
            if (movingTimeString == null || movingTimeString.isEmpty()) {
                driverMoveTime.setText(null);
                driverMoveTitle.setText(null);
                driverMoveTitle.setVisibility(GONE);
                driverMoveIcon.setVisibility(GONE);
                return;
            }

            DepartureTimeManager departureTimeManager = DepartureTimeManager.getInstance();
            Calendar dateTime = DateUtils2.parseIsoDateTime(movingTimeString);
            dateTime.setTime(departureTimeManager.subtractOffsetHours(dateTime.getTime()));
            driverMoveTime.setText(DateUtils2.formatTimeHhMm(dateTime));
            driverMoveTime.setVisibility(VISIBLE);
            driverMoveTitle.setText(R.string.driver_move_title);
            driverMoveTitle.setVisibility(VISIBLE);
            driverMoveIcon.setVisibility(VISIBLE);
        } else {
            driverMoveTitle.setText(null);
            driverMoveTime.setText(null);
            driverMoveTitle.setVisibility(GONE);
            driverMoveTime.setVisibility(GONE);
            driverMoveIcon.setVisibility(GONE);
        }

    }

    /**
     * Only a LIST row with a history item gets a header. It shows the creation date, parsed by
     * OrdersHistoryManager, shifted by the offset and formatted by it, plus an order title and an
     * employee name.
     */
    private void updateOrderInfo() {
        if (ordersHistoryItem != null && displayType == DisplayType.LIST) {
            OrdersHistoryManager ordersHistoryManager = OrdersHistoryManager.getInstance();
            String orderHeaderTextString = ordersHistoryManager.formatDate(
                    DepartureTimeManager.getInstance().subtractOffsetHours(
                            ordersHistoryManager.parseDate(ordersHistoryItem.getCreateTime())));
            orderHeaderText.setText(orderHeaderTextString);
            orderHeaderText.setVisibility(VISIBLE);
            orderIdText.setText(ordersHistoryManager.getHistoryItemTitle(ordersHistoryItem));
            String employeeName = ordersHistoryItem.getEmployeeName();
            // The name needs both non-empty text and an employee id above 0; an id of 0 hides it
            // even when text exists.
            if (!TextUtils.isEmpty(employeeName) &&
                        ordersHistoryItem.getEmployeeId() > 0) {
                consumerText.setText(employeeName);
                consumerText.setVisibility(VISIBLE);
            } else {
                consumerText.setText(null);
                consumerText.setVisibility(GONE);
            }

            // The order id title set above is kept visible only while isOrderIdShown
            // is true; otherwise it is cleared and hidden.
            if (OrdersHistoryManager.getInstance().isOrderIdShown()) {
                orderIdText.setText(ordersHistoryManager.getHistoryItemTitle(ordersHistoryItem));
                orderIdText.setVisibility(VISIBLE);
            } else {
                orderIdText.setText(null);
                orderIdText.setVisibility(GONE);
            }
        } else {
            consumerText.setText(null);
            consumerText.setVisibility(GONE);
            orderHeaderText.setText(null);
            orderIdText.setText(null);
            orderIdText.setVisibility(GONE);
            orderHeaderText.setVisibility(GONE);
        }
    }

    /**
     * STATUS gets a white background and small_margin top padding; DETAIL gets the rounded-corner
     * drawable. LIST changes nothing here, keeping the layout's background or the white set by
     * setUpdatedOrder.
     */
    private void updateBackground() {
        if (displayType == DisplayType.STATUS) {
            rootLayout.setPaddingRelative(0,
                    (int) getResources().getDimension(R.dimen.small_margin),
                0, 0);
            rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(),
                    R.color.white));
        } else if (displayType == DisplayType.DETAIL) {
            rootLayout.setBackgroundResource(R.drawable.round_corners_background);
        }
    }

    /**
     * Sets the start, top and end margins to zero and the bottom to order_history_blocks_margin;
     * it is skipped if the root has no layout params yet.
     */
    private void resetBottomMargin() {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
        if (marginLayoutParams != null) {
            marginLayoutParams.setMargins(0, 0, 0,
                    (int) getResources().getDimension(R.dimen.order_history_blocks_margin));
            rootLayout.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * Builds one inflated row per stop inside stopsBlock. History items supply
     * AddressAfterCreating stops directly, while an UpdatedOrder's stops are wrapped one by one.
     * An empty list hides the block.
     */
    private void updateStops() {
        List<AddressAfterCreating> addressesAfterCreating = null;
        if (ordersHistoryItem != null) {
            addressesAfterCreating = ordersHistoryItem.getStopsAddress();
            if (addressesAfterCreating.isEmpty()) {
                stopsBlock.setVisibility(GONE);
                return;
            }
        } else if (updatedOrder != null) {
            List<AddressBeforeCreating> stops = updatedOrder.getStopsAddress();
            if (stops.isEmpty()) {
                stopsBlock.setVisibility(GONE);
                return;
            }

            addressesAfterCreating = new ArrayList<>();

            // Null stops are dropped, so there can be fewer rows than source entries; if every
            // entry is null, the block is hidden by the else at the end.
            for (AddressBeforeCreating stopAddress : stops) {
                if (stopAddress != null) {
                    addressesAfterCreating.add(new AddressAfterCreating(stopAddress, true));
                }
            }
        }

        if (addressesAfterCreating != null && !addressesAfterCreating.isEmpty()) {
            stopsBlock.setVisibility(VISIBLE);
            // Old rows are removed first so that a repeated onAttached does not duplicate stops.
            if (stopsBlock.getChildCount() > 0) {
                stopsBlock.removeAllViews();
            }

            for (int i = 0; i < addressesAfterCreating.size(); ++i) {
                AddressAfterCreating address = addressesAfterCreating.get(i);
                if (address != null) {
                    View stopElementView = getSingleAddressView();
                    if (stopElementView != null) {
                        TextView addressPlaceholder = stopElementView.findViewById(R.id.address_placeholder);
                        TextView addressTitle = stopElementView.findViewById(R.id.address_title);
                        TextView addressSubtitle = stopElementView.findViewById(R.id.address_subtitle);
                        TextView stopTimeStart = stopElementView.findViewById(R.id.stop_time_start);
                        TextView stopTimeEnd = stopElementView.findViewById(R.id.stop_time_end);
                        // The trim happens before the comma check, so "Main St 5, " becomes "Main
                        // St 5"; a title that is just "," keeps it because of the length check.
                        String title = address.getAddressTitle(ARRIVAL, " ").trim();
                        // drop a trailing comma from the title
                        if (title.length() > 1 && title.endsWith(",")) {
                            title = title.substring(0, title.length() - 1);
                        }

                        String subtitle = address.getAddressSubtitle();
                        if (!TextUtils.isEmpty(subtitle)) {
                            if (title.isEmpty()) {
                                title = AddressAfterCreating.getStrangeAddress(address,
                                        ARRIVAL, ", ");
                            }

                            addressPlaceholder.setText(null);
                            addressTitle.setText(title);
                            addressSubtitle.setText(address.getAddressSubtitle());
                        } else {
                            // Without a subtitle, the stop falls back to getStrangeAddress and
                            // shows it as the placeholder, whereas departure falls back to
                            // getTitle.
                            if (title.isEmpty()) {
                                title = AddressAfterCreating.getStrangeAddress(address,
                                        ARRIVAL, ", ");
                            }

                            addressTitle.setText(null);
                            addressSubtitle.setText(null);
                            addressPlaceholder.setText(title);
                        }

                        // The row was inflated without a parent; addView gives it LinearLayout
                        // params, and the bottom-margin cast at the end relies on them.
                        stopsBlock.addView(stopElementView);
                        String stopTime = address.getStopTimeIso8601();
                        if (stopTime != null && !stopTime.isEmpty()) {
                            Calendar dateTimeStart = DateUtils2.parseIsoDateTime(stopTime);
                            dateTimeStart.setTime(DepartureTimeManager.getInstance()
                                    .subtractOffsetHours(dateTimeStart.getTime()));
                            // The end time is the start plus getStopDuration seconds; e.g. a start
                            // shown as 10:05 with a duration of 600 gives 10:15.
                            int stopTimePeriod = address.getStopDuration();
                            Calendar dateTimeEnd = Calendar.getInstance();
                            dateTimeEnd.setTime(dateTimeStart.getTime());
                            dateTimeEnd.add(Calendar.SECOND, stopTimePeriod);
                            stopTimeStart.setText(DateUtils2.formatTimeHhMm(dateTimeStart));
                            stopTimeEnd.setText(DateUtils2.formatTimeHhMm(dateTimeEnd));
                            stopTimeStart.setVisibility(VISIBLE);
                            stopTimeEnd.setVisibility(VISIBLE);
                        } else {
                            // Without a stop time both labels get 00:00 but are hidden: GONE in
                            // STATUS mode so they take no space, INVISIBLE elsewhere so they still
                            // occupy it.
                            stopTimeStart.setText("00:00");
                            stopTimeEnd.setText("00:00");
                            int visibility = displayType == DisplayType.STATUS ? GONE : INVISIBLE;
                            stopTimeStart.setVisibility(visibility);
                            stopTimeEnd.setVisibility(visibility);
                        }

                        // Every row except the last gets a smallest_margin bottom gap; three stops
                        // give two gaps.
                        if (i < addressesAfterCreating.size() - 1) {
                            LinearLayout.LayoutParams linearLayoutParams =
                                    (LinearLayout.LayoutParams) stopElementView.getLayoutParams();
                            linearLayoutParams.setMargins(0, 0, 0,
                                    (int) getResources().getDimension(R.dimen.smallest_margin));
                            stopElementView.setLayoutParams(linearLayoutParams);
                        }
                    }
                }
            }

        } else {
            stopsBlock.setVisibility(GONE);
        }
    }

    /**
     * Inflates one stop row with no parent and sets a small_margin start margin on its marker. For
     * UpdatedOrder views it also adds smallest_margin padding with CENTER_INSIDE. Returns null if
     * the inflater service is unavailable, and updateStops then skips that stop.
     */
    private View getSingleAddressView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View addressView = layoutInflater.inflate(
                    R.layout.layout_order_history_detail_single_address,
                    null);
            ImageView markerDash = addressView.findViewById(R.id.address_icon);
            ViewAnimationUtils.setMargin(markerDash,
                    (int) getResources().getDimension(R.dimen.small_margin),
                    ViewAnimationUtils.MarginSide.START);

            if (updatedOrder != null) {
                int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
                markerDash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                markerDash.setPaddingRelative(padding, padding, padding, padding);
            }

            return addressView;
        }

        return null;
    }

    /**
     * A call on a detached view, or with neither source set, changes nothing and leaves earlier
     * content in place. Otherwise every step runs in this sequence, and each one rewrites its own
     * views in full or in part.
     */
    @Override
    public void onAttached() {
        if (isAttached() && (ordersHistoryItem != null || updatedOrder != null)) {
            refreshCombinedState();
            updateBackground();
            updateOrderInfo();
            updateDriverMove();
            updateDepartureTexts();
            updateStops();
            updateArrivalTexts();
            updateIcons();
            updateTotalAmount();
        }
    }

    /**
     * Only stored; it takes effect on the next onAttached.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        this.ordersHistoryItem = ordersHistoryItem;
    }

    /**
     * Paints the root white right away, before any onAttached; rootLayout is already bound by the
     * constructor.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
        rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * Only LIST shows the header, total and combined banner, and only STATUS uses the white padded
     * background and GONE for missing stop times; LIST and DETAIL both show the driver-move row
     * and tinted icons.
     */
    public enum DisplayType {
        LIST, DETAIL, STATUS
    }

}
