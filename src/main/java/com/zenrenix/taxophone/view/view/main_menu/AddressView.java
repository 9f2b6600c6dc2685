/*
 * Renders one route-address row (departure, stop, arrival or suggested address) for an order being
 * composed, and exposes click hooks for editing, adding, deleting and the there-and-back toggle.
 * Callers first set the displaying type, arrival index, suggested address and display type; those
 * setters only store values. The onAttached override then reads the live order from the
 * OrderController singleton and the current crew type, and refreshes titles, icons, entrance
 * field, stops label, add/delete buttons, entrance width and background in a fixed order.
 * onAttachedToWindow separately applies the icon margin and text constraints that depend on the
 * display type. The view keeps no copy of the order, so every refresh reflects the controller's
 * state at that moment.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import address.model.DisplayingAddress;
import address.model.RouteAddressKind;

import app.order.OrderController;

import app.util3.GeoUtils;

import app.widget.OverScrollContainer;

import java.util.List;

import crewtypes.CrewTypeManager;

import settings2.JaldaToRepository;

/**
 * Both constructors inflate the row layout and bind every child view before returning, so the
 * listener setters can be called right after construction.
 */
public class AddressView extends OverScrollContainer {

    /**
     * Which route slot this row represents. While it is null, the title, icon,
     * entrance-visibility, add-button and entrance-width updates all return without touching the
     * views.
     */
    private RouteAddressKind displayingType;
    /**
     * Read only by updateIconMargin and updateConstraints, which run from onAttachedToWindow, so a
     * change takes effect at the next attach to a window.
     */
    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Position in the order's destination list that this row shows. Zero hides the delete icon,
     * and in multi-address mode the entrance width changes only when this equals the last
     * destination index.
     */
    private int arrivalIndex = 0;

    // View
    private ConstraintLayout addressViewGroup;
    private View addressClickableArea;
    private View entranceClickableArea;
    private TextView addressTitle;
    private TextView titleHolder;
    private TextView addressSubtitle;
    private TextView entranceNumber;
    private TextView entranceLabel;
    private TextView stopsLabel;
    private View departureTitleDivider;
    private View entranceSeparator;
    private ImageView addressIcon;

    private ImageView deleteAddressIcon;
    private TextView addAddressButton;
    private View addAddressClickable;
    private ImageView thereAndBackIcon;

    private ProgressBar progressIcon;

    /**
     * Used only when the displaying type is SUGGESTED; if it is null, the title and suggested-icon
     * updates for that type do nothing.
     */
    private DisplayingAddress suggestedAddress;

    /**
     * The entrance field's availability follows the controller's cash-allowed flag. Most entrance
     * decisions in this class go through this check, while getEntranceHint reads the flag
     * directly.
     */
    private boolean isEntranceEnabled() {
        return OrderController.getInstance().isCashAllowed();
    }

    /**
     * Sets only the top padding of the add button; the other three sides are always zero. On API
     * levels above S_V2 the top padding is zero without stops and nano_margin with stops. On older
     * levels it is really_smallest_margin with stops and micro_margin without.
     */
    private void updateAddButtonPadding() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            // Android 13 (API 33) and above
            if (!OrderController.getInstance().hasStops()) {
                addAddressButton.setPadding(0, 0, 0, 0);
            } else {
                addAddressButton.setPadding(
                        0,
                        (int) getResources().getDimension(R.dimen.nano_margin),
                        0,
                        0
                );
            }
        } else {
            addAddressButton.setPadding(
                    0,
                    OrderController.getInstance().hasStops()
                            ? (int) getResources().getDimension(R.dimen.really_smallest_margin)
                            : (int) getResources().getDimension(R.dimen.micro_margin),
                    0,
                    0
            );
        }
    }

    /**
     * The badge shows the number of destinations beyond the first. For example, 3 destinations
     * give 3 - 1 = 2 and the text "2", while 1 destination gives 0 and the "＋" glyph. An empty
     * list gives -1 and also falls to "＋".
     */
    private void updateDestinationCount() {
        int destinationAddressesCount = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount() - 1;
        // Clones the group's current constraints and applies them back unchanged, then requests a
        // layout pass before the text and visibility change.
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressViewGroup);
        constraintSet.applyTo(addressViewGroup);
        requestLayout();

        if (destinationAddressesCount >= 1) {
            addAddressButton.setText(String.valueOf(destinationAddressesCount));
        } else {
            addAddressButton.setText("＋");
        }

        // The add button and its tap area are shown only when a destination actually exists at
        // this row's index. updateDeleteButtonMargin later reads that visibility.
        AddressBeforeCreating address = OrderController.getInstance().getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);

        addAddressButton.setVisibility(address != null ? View.VISIBLE : View.GONE);
        addAddressClickable.setVisibility(address != null ? View.VISIBLE : View.GONE);
        updateThereAndBackVisibility();
    }

    /**
     * LIST anchors the end of the title and subtitle to the group's end with small_margin. USUAL
     * anchors them to the start of icons_barrier with no margin, so the text stops before the
     * trailing icons. The enum has only these two values, so one branch always applies.
     */
    private void updateConstraints() {
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressViewGroup);
        int defaultMargin = (int)getResources().getDimension(R.dimen.small_margin);
        if (displayType == DisplayType.LIST) {
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, defaultMargin);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END, defaultMargin);
            constraintSet.applyTo(addressViewGroup);
        } else
        if (displayType == DisplayType.USUAL){
            constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.icons_barrier, ConstraintSet.START, 0);
            constraintSet.applyTo(addressViewGroup);
        }
        requestLayout();
    }

    /**
     * Checks in order. A hidden add button gives medium_margin. Otherwise two or more destinations
     * give edit_address_buttons_margin, and a single destination gives delete_address_bnt_margin.
     * It depends on the add button's visibility, so it must run after updateDestinationCount has
     * set it.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
        // The value is written to rightMargin, not marginEnd.
        int marginEnd = 0;
        if (addAddressButton.getVisibility() == View.GONE){
            marginEnd = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if (OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2) {
            marginEnd = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            marginEnd = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        params.rightMargin = marginEnd;
        deleteAddressIcon.setLayoutParams(params);
        deleteAddressIcon.requestLayout();
    }

    /**
     * With two or more destinations the icon becomes a tinted edit pin, and the delete icon, add
     * button and there-and-back icon get larger spacing. Otherwise it shows the delete selector
     * with the smaller spacing. Each branch writes every padding and margin the other branch
     * touches, so switching between them leaves no stale values.
     */
    private void updateDeleteButton() {
        boolean hasMultipleDestinations = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount() >= 2;
         if (hasMultipleDestinations) {
            int padding = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteAddressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            deleteAddressIcon.setPadding(padding, padding, padding, padding);
            int defaultMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = defaultMargin;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();
            ViewGroup.MarginLayoutParams paramsSavedAddress = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            paramsSavedAddress.bottomMargin = defaultMargin;
            addAddressButton.setLayoutParams(paramsSavedAddress);
            addAddressButton.requestLayout();
            ViewGroup.MarginLayoutParams paramsThereAndBack = (ViewGroup.MarginLayoutParams) thereAndBackIcon.getLayoutParams();
            paramsThereAndBack.setMarginEnd((int) getResources().getDimension(R.dimen.extra_extra_large_margin));
            thereAndBackIcon.setLayoutParams(paramsThereAndBack);
            thereAndBackIcon.requestLayout();
        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int padding = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(padding, padding, padding, padding);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            params.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(params);
            deleteAddressIcon.requestLayout();
            ViewGroup.MarginLayoutParams paramsSavedAddress = (ViewGroup.MarginLayoutParams) addAddressButton.getLayoutParams();
            paramsSavedAddress.bottomMargin = 0;
            addAddressButton.setLayoutParams(paramsSavedAddress);
            addAddressButton.requestLayout();
            ViewGroup.MarginLayoutParams paramsThereAndBack = (ViewGroup.MarginLayoutParams) thereAndBackIcon.getLayoutParams();
            paramsThereAndBack.setMarginEnd((int) getResources().getDimension(R.dimen.extra_medium_margin));
            thereAndBackIcon.setLayoutParams(paramsThereAndBack);
            thereAndBackIcon.requestLayout();
        }

        // The first destination row keeps its slot but hides the icon; INVISIBLE rather than GONE
        // keeps the neighbouring views from shifting.
        if (arrivalIndex == 0) {
            OrderController.getInstance().getUncreatedOrder().getDestinationAddress();
            deleteAddressIcon.setVisibility(View.INVISIBLE);
        } else {
            deleteAddressIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * USUAL rows indent the icon by octa_2_margin, and LIST rows by small_margin. It is skipped if
     * the icon has no layout params yet.
     */
    private void updateIconMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addressIcon.getLayoutParams();
        if (params != null) {
            int defaultMargin = displayType == DisplayType.USUAL
                    ? (int)getResources().getDimension(R.dimen.octa_2_margin)
                    : (int)getResources().getDimension(R.dimen.small_margin);
            params.setMarginStart(defaultMargin);
            addressIcon.setLayoutParams(params);
            addressIcon.requestLayout();
        }
    }

    /**
     * Multi-address STOP and ARRIVAL rows refresh the badge, then the delete icon, then its
     * margin, which depends on the badge's visibility, then the there-and-back icon. Without
     * multi-address mode, all three add/toggle controls are hidden and the method returns before
     * the padding update. DEPARTURE and SUGGESTED rows always hide those controls.
     */
    private void updateAddressVisibility() {
        if (displayingType == null) return;
        switch (displayingType) {
            case STOP:
            case ARRIVAL:
                if (OrderController.getInstance().isMultiAddressEnabled()) {
                    updateDestinationCount();
                    updateDeleteButton();
                    updateDeleteButtonMargin();
                    updateThereAndBackVisibility();
                } else {
                    addAddressButton.setText(null);
                    addAddressButton.setVisibility(View.GONE);
                    addAddressClickable.setVisibility(View.GONE);
                    thereAndBackIcon.setVisibility(View.GONE);
                    return;
                }
                break;
            case DEPARTURE:
            case SUGGESTED:
                addAddressButton.setVisibility(View.GONE);
                addAddressClickable.setVisibility(View.GONE);
                thereAndBackIcon.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        updateAddButtonPadding();
    }

    /**
     * Each branch ends in one of two layouts: the single-line titleHolder alone, or the
     * addressTitle and addressSubtitle pair, with the unused side hidden. A missing address shows
     * a grey placeholder label. Favourites prefer their name over the title. Coordinate-only
     * addresses get a generic title. After titleHolder gets new text, a requestLayout on it is
     * posted so it runs after the current layout work.
     */
    private void updateTitles() {
        if (displayingType == null) return;
        String title = "";
        String subtitle = "";
        DisplayingAddress displayingAddress;
        switch (displayingType) {
            case DEPARTURE:
                AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();
                // A missing departure address or one with an empty title counts as unset. It shows
                // the delivery or departure placeholder in the secondary colour and returns early.
                if (departureAddress == null || TextUtils.isEmpty(departureAddress.getTitle())) {
                    titleHolder.setText(getDepartureString());
                    titleHolder.setVisibility(View.VISIBLE);
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                    addressTitle.setText(null);
                    titleHolder.post(this::relayoutDepartureFallbackTitle);
                    addressSubtitle.setText(null);
                    addressTitle.setVisibility(View.INVISIBLE);
                    addressSubtitle.setVisibility(View.INVISIBLE);
                    return;
                }

                // For a favourite departure, a non-empty name replaces the title. If the favourite
                // subtitle is empty, the text goes into titleHolder alone; otherwise the
                // title/subtitle pair is used. Either way the break skips the generic rendering
                // below.
                if (departureAddress.isFavorite()) {
                    title = !TextUtils.isEmpty(departureAddress.getName()) ? departureAddress.getName() : departureAddress.getTitle();
                    subtitle = departureAddress.getSubtitleForFavorite();
                    if (TextUtils.isEmpty(subtitle)) {
                        addressTitle.setText(null);
                        addressSubtitle.setText(null);
                        addressTitle.setVisibility(View.INVISIBLE);
                        addressSubtitle.setVisibility(View.INVISIBLE);

                        titleHolder.setText(title);
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        break;
                    } else {
                        titleHolder.setText(null);
                        titleHolder.setVisibility(View.INVISIBLE);
                        addressTitle.setText(title);
                        addressTitle.setVisibility(View.VISIBLE);
                        addressSubtitle.setText(subtitle);
                        addressSubtitle.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // Non-favourite path: the address is wrapped for display, and when it is located
                // only by coordinate its title is replaced with the coordinates-only string.
                displayingAddress = new DisplayingAddress(departureAddress);
                if (displayingAddress.isByCoordinate()) {
                    displayingAddress.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                }

                // A non-empty subtitle selects the two-line pair and removes titleHolder from
                // layout with GONE. An empty one puts the title into titleHolder alone.
                if (!TextUtils.isEmpty(displayingAddress.getSubtitle())) {
                    titleHolder.setVisibility(View.GONE);
                    titleHolder.setText(null);
                    addressTitle.setText(displayingAddress.getTitle());
                    addressSubtitle.setText(displayingAddress.getSubtitle());
                    addressTitle.setVisibility(View.VISIBLE);
                    addressSubtitle.setVisibility(View.VISIBLE);
                    addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                } else {
                    addressTitle.setText(null);
                    addressSubtitle.setText(null);
                    addressTitle.setVisibility(View.INVISIBLE);
                    addressSubtitle.setVisibility(View.INVISIBLE);
                    titleHolder.setVisibility(View.VISIBLE);
                    titleHolder.setText(displayingAddress.getTitle());
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    titleHolder.post(this::relayoutDepartureTitleDelayed);
                }
                break;
            case STOP:
            case ARRIVAL:
                // Reads the destination at this row's index; an index with no destination yields
                // null and shows the arrival placeholder.
                AddressBeforeCreating arrivalAddress = OrderController.getInstance()
                        .getUncreatedOrder().getDestinationAddressAtIndex(arrivalIndex);
                if (arrivalAddress == null || TextUtils.isEmpty(arrivalAddress.getTitle())){
                    titleHolder.setText(getContext().getString(R.string.arrival_address_lable));
                    titleHolder.setVisibility(View.VISIBLE);
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                    titleHolder.post(this::relayoutArrivalLabelTitle);
                    addressTitle.setVisibility(View.INVISIBLE);
                    addressSubtitle.setVisibility(View.INVISIBLE);
                    return;
                }

                // Same favourite rule as departure: a non-empty name wins over the title, and an
                // empty favourite subtitle moves the text into titleHolder.
                if (arrivalAddress.isFavorite()){
                    title = !TextUtils.isEmpty(arrivalAddress.getName()) ? arrivalAddress.getName() : arrivalAddress.getTitle();
                    subtitle = arrivalAddress.getSubtitleForFavorite();
                    if (TextUtils.isEmpty(subtitle)){
                        addressTitle.setText(null);
                        addressSubtitle.setText(null);
                        addressTitle.setVisibility(View.INVISIBLE);
                        addressSubtitle.setVisibility(View.INVISIBLE);

                        titleHolder.setText(title);
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        break;
                    } else {
                        titleHolder.setText(null);
                        titleHolder.setVisibility(View.INVISIBLE);
                        addressTitle.setText(title);
                        addressTitle.setVisibility(View.VISIBLE);
                        addressSubtitle.setText(subtitle);
                        addressSubtitle.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // The generic arrival path writes the subtitle after either branch and always
                // makes it VISIBLE. When titleHolder is used, the subtitle view is visible with
                // empty text.
                displayingAddress = new DisplayingAddress(arrivalAddress);
                if (displayingAddress.isByCoordinate()){
                    displayingAddress.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                }

                if (!TextUtils.isEmpty(displayingAddress.getSubtitle())) {
                    titleHolder.setVisibility(View.GONE);
                    titleHolder.setText(null);
                    addressTitle.setText(displayingAddress.getTitle());
                    addressTitle.setVisibility(View.VISIBLE);
                    addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                } else {
                    addressTitle.setVisibility(View.INVISIBLE);
                    titleHolder.setVisibility(View.VISIBLE);
                    titleHolder.setText(displayingAddress.getTitle());
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    titleHolder.post(this::relayoutStopTitle);
                }
                addressSubtitle.setText(displayingAddress.getSubtitle());
                addressSubtitle.setVisibility(View.VISIBLE);
                break;
            // Suggestions come from suggestedAddress rather than the order, and a null suggestion
            // leaves the views untouched. For favourites the full address serves as the subtitle.
            case SUGGESTED:
                if (suggestedAddress == null) return;
                if (suggestedAddress.isFavorite()){
                    title = !TextUtils.isEmpty(suggestedAddress.getName()) ? suggestedAddress.getName() : suggestedAddress.getTitle();
                    subtitle = suggestedAddress.getFullAddress();
                    if (TextUtils.isEmpty(subtitle)){
                        addressTitle.setText(null);
                        addressSubtitle.setText(null);
                        addressTitle.setVisibility(View.INVISIBLE);
                        addressSubtitle.setVisibility(View.INVISIBLE);

                        titleHolder.setText(title);
                        titleHolder.setVisibility(View.VISIBLE);
                        titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                        break;
                    } else {
                        titleHolder.setText(null);
                        titleHolder.setVisibility(View.INVISIBLE);
                        addressTitle.setText(title);
                        addressTitle.setVisibility(View.VISIBLE);
                        addressSubtitle.setText(subtitle);
                        addressSubtitle.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                // With a subtitle, both lines are drawn in the primary colour; without one, the
                // title moves into titleHolder.
                if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                    addressTitle.setVisibility(View.VISIBLE);
                    addressSubtitle.setVisibility(View.VISIBLE);
                    addressTitle.setText(suggestedAddress.getTitle());
                    addressSubtitle.setText(suggestedAddress.getSubtitle());
                    addressTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    addressSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    titleHolder.setText(null);
                    titleHolder.setVisibility(View.INVISIBLE);
                } else {
                    addressTitle.setVisibility(View.INVISIBLE);
                    addressSubtitle.setVisibility(View.INVISIBLE);
                    titleHolder.setText(suggestedAddress.getTitle());
                    titleHolder.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                    titleHolder.setVisibility(View.VISIBLE);
                    titleHolder.post(this::relayoutSuggestedTitle);
                }
                break;
        }
    }

    /**
     * DEPARTURE gets the fixed suggested width when the entrance is enabled, and half this view's
     * width otherwise. Single-address ARRIVAL is halved and its text stretched to the row's end.
     * In multi-address mode only the last destination row changes: for example, with 3
     * destinations only arrivalIndex 2 qualifies. STOP rows are left unchanged.
     */
    private void updateEntranceWidth() {
        if (displayingType == null) return;
        switch (displayingType){
            case DEPARTURE:
                if (isEntranceEnabled()) {
                    setSuggestedEntranceWidth();
                } else {
                    halveEntranceWidth();
                }
                break;
            case ARRIVAL:
                if (!OrderController.getInstance().isMultiAddressEnabled()) {
                    halveEntranceWidth();
                    connectAddressViews();
                } else {
                    UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                    if (uncreatedOrder.getDestinationAddressesCount() - 1 == arrivalIndex) {
                        AddressBeforeCreating address = uncreatedOrder.getDestinationAddressAtIndex(arrivalIndex);
                        if (address != null) {
                            setSuggestedEntranceWidth();
                        } else {
                            halveEntranceWidth();
                            connectAddressViews();
                        }
                    }
                }
                break;
            case SUGGESTED:
                halveEntranceWidth();
                break;
        }
    }

    /**
     * Refresh order: text, icons and entrance hint, entrance visibility, entrance value and
     * margin, stops label, add/delete controls, entrance width, and finally the background.
     * SUGGESTED rows get the theme's selectable background, and every other type gets plain white.
     */
    @Override
    protected void onAttached(){
        // Does nothing until the container reports it is attached, so calls made earlier are
        // no-ops.
        if (!isAttached()) return;

        updateTitles();
        updateIcons();
        updateEntranceVisibility();
        updateAdditionalInfo();
        updateEntranceMargin();
        updateStopsLabel();
        updateAddressVisibility();
        updateEntranceWidth();

        if (displayingType == RouteAddressKind.SUGGESTED) {
            applySelectableBackground();
        } else {
            applyDefaultBackground();
        }
    }

    /**
     * Uses this view's own measured width: a 1080 px wide row gives 540 px. Before the first
     * layout, getWidth() returns 0, so the entrance gets a width of 0.
     */
    private void halveEntranceWidth() {
        int halfScreenWidth = getWidth() / 2;
        entranceNumber.setWidth(halfScreenWidth);
    }

    /**
     * Pins the end of the address tap area, title, placeholder and subtitle to the group's end,
     * overriding the icons_barrier anchor set for USUAL rows. This lets the text use the width
     * freed when the add and delete controls are absent.
     */
    private void connectAddressViews() {
        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(addressViewGroup);
        constraintSet.connect(R.id.address_clickable_area, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.applyTo(addressViewGroup);
        requestLayout();
    }

    /**
     * Inflates the row layout into this container with attachToRoot set to true, then binds every
     * child. Every other method assumes these fields are set, so this must run before any setter
     * or update.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_address_view, this, true);

        // Main container
        addressViewGroup = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);

        // Address
        addressTitle = findViewById(R.id.address_title);
        titleHolder = findViewById(R.id.title_holder);
        addressSubtitle = findViewById(R.id.address_subtitle);
        entranceNumber = findViewById(R.id.entrance_number);
        addressIcon = findViewById(R.id.address_icon);
        departureTitleDivider = findViewById(R.id.departure_address_title_divider);
        entranceSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabel = findViewById(R.id.entrance_label);
        stopsLabel = findViewById(R.id.stops_label);

        // Delete icon
        deleteAddressIcon = findViewById(R.id.icon_delete_address);

        //progress icon
        progressIcon = findViewById(R.id.progress_icon);

        // Add address
        addAddressButton = findViewById(R.id.add_address);
        // The add badge and its larger tap area get the same accent pressed-state background, so
        // either one shows feedback when touched.
        addAddressButton.setBackground(BitmapUtils.createPressedStateDrawable(getContext(), R.color.accent, 0.75F));
        addAddressClickable = findViewById(R.id.add_address_clickable);

        thereAndBackIcon = findViewById(R.id.there_and_back);
        addAddressClickable.setBackground(BitmapUtils.createPressedStateDrawable(getContext(), R.color.accent, 0.75F));
        // The there-and-back icon switches between the accent and darker accent tints according to
        // its pressed state.
        thereAndBackIcon.setImageDrawable(BitmapUtils.createStateSelector(getContext(), R.drawable.ic_there_and_back, R.color.accent, R.color.accent_darken));
    }

    /**
     * A current crew type of the delivery kind gets the delivery label. A null crew type or any
     * other kind gets the departure label.
     */
    private String getDepartureString() {
        String departureString = null;
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();
        if (currentCrewType != null && currentCrewType.isDeliveryType()) {
            departureString = getContext().getString(R.string.delivery_addr_label);
        } else {
            departureString = getContext().getString(R.string.departure_address_lable);
        }
        return departureString;
    }

    /**
     * Delivery crews check in order: cash and the departure flag give two lines, entrance and
     * apartment; cash alone gives entrance; otherwise the departure flag gives comment; otherwise
     * the hint is empty. Other crews check in order: entrance field type two, then type one, then
     * the departure flag (apartment), then cash (comment). If none match, the hint is empty.
     */
    private String getEntranceHint() {
        String entrance = getContext().getString(R.string.address_editable_entrance);
        String entranceRequired = getContext().getString(R.string.address_editable_entrance_required);
        String flat = getContext().getString(R.string.apartment_label);
        String comment = getContext().getString(R.string.address_editable_entrance_comment);

        OrderController controller = OrderController.getInstance();
        CrewType currentCrewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (currentCrewType != null && currentCrewType.isDeliveryType()) {
            //for delivery
            if (controller.isCashAllowed() && controller.isDepartureFlagSet()){
                // Positional format arguments put the entrance label on the first line and the
                // apartment label on the second.
                return String.format("%1$s\n%2$s", entrance, flat);
            }
            if (controller.isCashAllowed()){
                return entrance;
            }
            if (controller.isCashAllowed() || controller.isDepartureFlagSet()) {
                return comment;
            } else {
                return "";
            }
        } else {
            if (controller.isEntranceFieldTypeTwo()){
                return entranceRequired;
            }
            if (controller.isEntranceFieldTypeOne()){
                return entrance;
            }
            if (controller.isDepartureFlagSet()) {
                return flat;
            }
            if (controller.isCashAllowed() || controller.isDepartureFlagSet()) {
                return comment;
            } else {
                // Besides returning an empty hint, this hides the entrance tap area, and nothing
                // in this class makes it visible again.
                entranceClickableArea.setVisibility(View.GONE);
                return "";
            }
        }
    }

    /**
     * Icons are square. SMALL gets the small size with really_smallest_margin padding, LARGE gets
     * the large size with no padding, and any other value gets the standard size with no padding.
     * It is skipped when the icon has no layout params.
     */
    private void setImageSize(ImageSize imageSize) {
        ViewGroup.LayoutParams params = addressIcon.getLayoutParams();

        if (params != null) {
            int dimen;
            switch (imageSize) {
                case SMALL:
                    dimen = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    int padding = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    addressIcon.setPadding(padding, padding, padding, padding);
                    break;
                case LARGE:
                    dimen = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    addressIcon.setPadding(0, 0, 0, 0);
                    break;
                default:
                    dimen = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    addressIcon.setPadding(0, 0, 0, 0);
                    break;
            }

            params.height = dimen;
            params.width = dimen;

            addressIcon.setLayoutParams(params);
            addressIcon.requestLayout();
        }
    }

    /**
     * Returns true for every non-departure row and when there is no departure address. Only a
     * departure row with a stored address checks whether its additional info is empty.
     */
    private boolean isAdditionalInfoMissing(){
        AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();
        if (departureAddress != null && displayingType == RouteAddressKind.DEPARTURE) {
            return TextUtils.isEmpty(departureAddress.getAdditionalInfo());
        } else {
            return true;
        }
    }

    /**
     * Resets the icon to SMALL first, so a row changing type starts from the small size; the
     * SUGGESTED path may then enlarge it. For departure, the entrance hint appears only when no
     * additional info is stored and the entrance is enabled.
     */
    private void updateIcons() {
        if (displayingType == null) return;
        setImageSize(ImageSize.SMALL);
        switch (displayingType) {
            case DEPARTURE:
                if (isAdditionalInfoMissing() && isEntranceEnabled()) {
                    String entranceHint = getEntranceHint();
                    entranceLabel.setText(entranceHint);
                }else{
                    entranceLabel.setText(null);
                }
                addressIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_departure));
                CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
                boolean isDelivery = crewType != null && crewType.isDeliveryType();
                boolean isDriverlessParking = crewType != null && crewType.isPartnerType();

                // The divider and separator are shown only when the departure is allowed,
                // destinations mode is off, and the crew type is neither delivery nor partner. If
                // the entrance is disabled under those conditions, the separator is removed and
                // the text gets small top and bottom margins instead.
                if (OrderController.getInstance().isDepartureAllowed() &&
                        !JaldaToRepository.getInstance().isUseDestinations() &&
                        !isDelivery &&
                        !isDriverlessParking) {
                    if (isEntranceEnabled()) {
                        departureTitleDivider.setVisibility(View.VISIBLE);
                        entranceSeparator.setVisibility(View.VISIBLE);
                    } else {
                        entranceSeparator.setVisibility(View.GONE);
                        // These title and subtitle margins are written only here and are never
                        // reset elsewhere in this class.
                        ViewGroup.MarginLayoutParams addressSubtitleLayoutParams = (ViewGroup.MarginLayoutParams) addressSubtitle.getLayoutParams();
                        addressSubtitleLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        addressSubtitle.setLayoutParams(addressSubtitleLayoutParams);
                        ViewGroup.MarginLayoutParams addressTitleLayoutParams = (ViewGroup.MarginLayoutParams) addressTitle.getLayoutParams();
                        addressTitleLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                        addressTitle.setLayoutParams(addressTitleLayoutParams);
                    }
                } else {
                    departureTitleDivider.setVisibility(View.INVISIBLE);
                    entranceSeparator.setVisibility(View.INVISIBLE);
                }
                break;
            case STOP:
                entranceLabel.setText(null);
                addressIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_stop));
                entranceSeparator.setVisibility(View.GONE);
                break;
            case ARRIVAL:
                entranceLabel.setText(null);
                // Sets only the label text; whether it shows is decided by updateStopsLabel.
                stopsLabel.setText(R.string.address_editable_stops);
                addressIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrival));

                departureTitleDivider.setVisibility(View.GONE);
                entranceSeparator.setVisibility(View.GONE);
                break;
            case SUGGESTED:
                entranceLabel.setText(null);
                updateSuggestedIcon();

                departureTitleDivider.setVisibility(View.GONE);
                entranceSeparator.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Departure shows the entrance value and label only when the entrance is enabled, and removes
     * them with GONE otherwise. Stop and arrival rows keep both INVISIBLE so their space stays
     * reserved. Suggested rows remove them when the entrance is disabled and otherwise keep their
     * current visibility.
     */
    private void updateEntranceVisibility() {
        if (displayingType == null) return;
        switch (displayingType) {
            case DEPARTURE:
                entranceNumber.setVisibility(View.VISIBLE);
                entranceLabel.setVisibility(View.VISIBLE);
                if (!isEntranceEnabled()) {
                    entranceNumber.setVisibility(View.GONE);
                    entranceLabel.setVisibility(View.GONE);
                }
                break;
            case STOP:
            case ARRIVAL:
                if(isEntranceEnabled()) {
                    entranceNumber.setVisibility(View.INVISIBLE);
                    entranceLabel.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    entranceNumber.setVisibility(View.INVISIBLE);
                    entranceLabel.setVisibility(View.INVISIBLE);
                }
                break;
            case SUGGESTED:
                if (!isEntranceEnabled()) {
                    entranceNumber.setVisibility(View.GONE);
                    entranceLabel.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * True only when all hold: an order exists, the payment flag is set, partner mode is on, this
     * row is ARRIVAL, the order has exactly two addresses, and those two do not match. For
     * example, a departure and arrival at the same coordinates give false.
     */
    public boolean shouldShowThereAndBack(){
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            boolean isPaymentChanged = OrderController.getInstance().isPaymentFlagSet();
            boolean isPartner = OrderController.getInstance().isPartnerMode();
            List<AddressBeforeCreating> addresses = order.getAddresses();
            boolean isTwoLocationAddress = displayingType == RouteAddressKind.ARRIVAL
                    && addresses != null && addresses.size() == 2;
            return isPaymentChanged && isPartner && isTwoLocationAddress && !areAddressesEqual();
        }
        return false;
    }

    /**
     * The entrance value shows the stored departure additional info only on departure rows; every
     * other case clears it.
     */
    private void updateAdditionalInfo() {
        AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();
        if (departureAddress != null && displayingType == RouteAddressKind.DEPARTURE) {
            String additionalInfo = departureAddress.getAdditionalInfo();
            if (!TextUtils.isEmpty(additionalInfo)) {
                entranceNumber.setText(additionalInfo);
            } else {
                entranceNumber.setText(null);
            }
        } else {
            entranceNumber.setText(null);
        }
    }

    /**
     * Reads the departure address whatever the row type. No address, or null or empty additional
     * info, gives a top margin of 0 on the entrance label; otherwise the margin is normal_margin.
     */
    private void updateEntranceMargin(){
        ViewGroup.MarginLayoutParams params;
        int margin;
        AddressBeforeCreating addressBeforeCreating = OrderController.getInstance().getDepartureAddressFromState();
        if (addressBeforeCreating == null
                || addressBeforeCreating.getAdditionalInfo() == null
                || addressBeforeCreating.getAdditionalInfo().isEmpty()){
            margin = 0;
            params = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
        } else
        if (addressBeforeCreating.getAdditionalInfo() == null
                || addressBeforeCreating.getAdditionalInfo().isEmpty()){
            return;
        } else {
            margin = (int) getResources().getDimension(R.dimen.normal_margin);
            params = (ViewGroup.MarginLayoutParams) entranceLabel.getLayoutParams();
        }
        params.topMargin = margin;
        entranceLabel.setLayoutParams(params);
        entranceLabel.requestLayout();
    }

    /**
     * The stops label shows when the departure is allowed and the order has at least two
     * destinations; in every other case it is removed with GONE.
     */
    private void updateStopsLabel() {
        boolean isDepartureAllowed = OrderController.getInstance().isDepartureAllowed();
        if (isDepartureAllowed) {
            int destinationAddressesCount = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount();
            stopsLabel.setVisibility(destinationAddressesCount >= 2 ? View.VISIBLE : View.GONE);
        }else{
            stopsLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Stored only; it takes effect at the next onAttached refresh.
     */
    public void setDisplayingType(RouteAddressKind displayingType) {
        this.displayingType = displayingType;
    }

    /**
     * Used only by SUGGESTED rows for the title and icon; it takes effect at the next refresh.
     */
    public void setSuggestedDisplayingAddress(DisplayingAddress suggestedDisplayingAddress) {
        this.suggestedAddress = suggestedDisplayingAddress;
    }

    /**
     * Read only from onAttachedToWindow, so set it before the view is attached.
     */
    public void setDisplayType(DisplayType displayType){
        this.displayType = displayType;
    }

    /**
     * Must point at an existing destination for the row to show an address; otherwise the arrival
     * placeholder appears and the add controls are hidden.
     */
    public void setArrivalIndex(int arrivalIndex) {
        this.arrivalIndex = arrivalIndex;
    }

    /**
     * Only the address_clickable_area child gets this listener, not the row as a whole.
     */
    public void setOnAddressClickListener(View.OnClickListener onAddressClickListener) {
        addressClickableArea.setOnClickListener(onAddressClickListener);
    }

    /**
     * Bound to the wider add_address_clickable area rather than the badge text, so the listener
     * only fires while that area is visible.
     */
    public void setOnAddAddressClickListener(View.OnClickListener onClickListener) {
        addAddressClickable.setOnClickListener(onClickListener);
    }

    /**
     * Fires for both the delete selector and the edit pin, since the same icon view shows either
     * one depending on the destination count.
     */
    public void setDeleteAddressClickListener(View.OnClickListener onClickListener) {
        deleteAddressIcon.setOnClickListener(onClickListener);
    }

    /**
     * Swaps the address icon and the progress spinner; INVISIBLE keeps both slots measured so the
     * row does not shift while loading.
     */
    public void setLoadingIndicator(boolean show) {
        if (show) {
            progressIcon.setVisibility(View.VISIBLE);
            addressIcon.setVisibility(View.INVISIBLE);
        } else {
            progressIcon.setVisibility(View.INVISIBLE);
            addressIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon stays GONE unless shouldShowThereAndBack holds, so the listener only fires in that
     * state.
     */
    public void setOnThereAndBackClickHandler(OnClickListener onClickListener) {
        thereAndBackIcon.setOnClickListener(onClickListener);
    }

    /**
     * getEntranceHint may have hidden this area with GONE, and in that case the listener never
     * fires.
     */
    public void setOnEntranceClickListener(View.OnClickListener onEntranceClickListener) {
        entranceClickableArea.setOnClickListener(onEntranceClickListener);
    }

    /**
     * Runs on every attach to a window. The superclass call comes first, then the
     * display-type-dependent icon margin and text constraints.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateIconMargin();
        updateConstraints();
    }

    /**
     * Compares the order's departure with its primary destination, not the row at arrivalIndex.
     * When both have coordinates it uses GeoUtils coordinate matching; otherwise it compares
     * titles with an exact, case-sensitive String.equals. A missing order, address or title gives
     * false.
     */
    private boolean areAddressesEqual() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            return false;
        }

        AddressBeforeCreating departureAddress = order.getDepartureAddress();
        AddressBeforeCreating arrivalAddress = order.getDestinationAddress();
        if (departureAddress == null || arrivalAddress == null) {
            return false;
        }

        if (departureAddress.withCoordinates() && arrivalAddress.withCoordinates()) {
            return GeoUtils.isSameCoordinate(departureAddress.getLatitude(), departureAddress.getLongitude(),
                    arrivalAddress.getLatitude(), arrivalAddress.getLongitude());
        } else if (departureAddress.getTitle() != null && arrivalAddress.getTitle() != null) {
            return departureAddress.getTitle().equals(arrivalAddress.getTitle());
        }

        return false;
    }

    /**
     * Posted from updateTitles so titleHolder is measured again after its new text and visibility
     * are in place; the five relayout helpers below all do the same thing.
     */
    private void relayoutDepartureTitleDelayed() {
        titleHolder.requestLayout();
    }

    private void relayoutDepartureFallbackTitle() {
        titleHolder.requestLayout();
    }

    private void relayoutStopTitle() {
        titleHolder.requestLayout();
    }

    private void relayoutArrivalLabelTitle() {
        titleHolder.requestLayout();
    }

    private void relayoutSuggestedTitle() {
        titleHolder.requestLayout();
    }

    /**
     * Fixed width from the suggested-address entrance dimension, used instead of the half-width
     * fallback.
     */
    private void setSuggestedEntranceWidth(){
        entranceNumber.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * Every suggestion icon is LARGE and centred to fit. Favourites get the accent-tinted
     * favourites icon. Typed addresses get house, street or point icons, and any other type falls
     * back to house. An untyped suggestion gets the history icon.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress == null) return;
        int drawable;
        int colorId;
        addressIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (suggestedAddress.isFavorite()) {
            setImageSize(ImageSize.LARGE);
            addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_favorites, R.color.accent));
        } else {
            if (suggestedAddress.getAddressType() != null) {
                setImageSize(ImageSize.LARGE);
                if (suggestedAddress.getAddressType().equals(DisplayingAddress.AddressType.HOUSE)) {
                    drawable = R.drawable.icon_house;
                } else if (suggestedAddress.getAddressType().equals(DisplayingAddress.AddressType.STREET)) {
                    drawable = R.drawable.icon_street;
                } else if (suggestedAddress.getAddressType().equals(DisplayingAddress.AddressType.POINT)) {
                    drawable = R.drawable.icon_point;
                } else {
                    drawable = R.drawable.icon_house;
                }
                colorId = R.color.auth_view_toolbar_action_color;
            } else {
                setImageSize(ImageSize.LARGE);
                drawable = R.drawable.ic_history;
                colorId = R.color.auth_view_toolbar_action_color;
            }
            addressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(), drawable, colorId));
        }
    }

    /**
     * Public so callers can refresh this toggle alone after the order changes, without a full
     * reattach.
     */
    public void updateThereAndBackVisibility() {
        int visibility = View.GONE;
        if (shouldShowThereAndBack()) {
            visibility = View.VISIBLE;
        }
        thereAndBackIcon.setVisibility(visibility);
    }

    /**
     * Resolves the theme's selectableItemBackground attribute and applies its resource id, so
     * suggestion rows show the platform's touch feedback.
     */
    public void applySelectableBackground(){
        // Set background
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        addressViewGroup.setBackgroundResource(typedValue.resourceId);
    }

    /**
     * Replaces any selectable background with plain white, which onAttached uses for all
     * non-suggestion rows.
     */
    public void applyDefaultBackground() {
        addressViewGroup.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * The array always has two slots, and index 0 always holds the departure divider, so callers
     * must handle a null in slot 1.
     */
    public View[] getDividers(){
        // The second slot stays null when the entrance is disabled
        View[] dividers = new View[2];
        dividers[0] = departureTitleDivider;
        if (isEntranceEnabled()) {
            dividers[1] = entranceSeparator;
        }
        return dividers;
    }

    /**
     * Code-only construction path; it inflates the layout and binds children immediately.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflation path used from XML; it binds children the same way as the single-argument
     * constructor.
     */
    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Keep
    private enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }

    /**
     * LIST ends the text at the row edge with a small icon indent. USUAL ends the text at the
     * icons barrier with the larger icon indent.
     */
    @Keep
    public enum DisplayType{
        LIST,
        USUAL
    }
}
