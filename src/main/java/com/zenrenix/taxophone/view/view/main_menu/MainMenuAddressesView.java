/*
 * Hosts the departure row and the arrival/stops rows of the main menu, and relays their events to
 * an AddressesListener set by the owner. Its height switches between one row (60dp) and two rows
 * (120dp): partner mode in OrderController expands it, other modes collapse it, either at once
 * through layout params or through the listener's animated expand and collapse when animateHeight
 * is used. The arrival rows report to this view after an expand and stop after a collapse.
 * setDisplayingType chooses which side the saved-address provider and the loading indicator serve.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import address.model.AddressFocus;
import address.model.AddressSelectionType;
import address.model.RouteAddressKind;
import analytics.AnalyticsTracker;
import crewtypes.CrewTypeManager;
import app.order.OrderController;
import settings2.JaldaToRepository;
import app.util3.DisplayUtils;
import app.widget.OverScrollContainer;

public class MainMenuAddressesView extends OverScrollContainer implements ArrivalAddressViews.ArrivalAddressListener {

    /**
     * Owner callbacks; the animated methods get the views and pixel sizes and must call the
     * EndListener when done, since that is where the arrival listener is attached or detached.
     */
    public interface AddressesListener {

        void onEntranceClicked();

        void onAddressesChanged();

        void onAddressPlaceholderSelected();

        void onSelectionChanged2();

        void onSelectionCleared();

        void onArrivalEditRequested();

        void collapseAnimated(View arrivalView, View addressesContainer, View addressesView, View[] dividers, int collapseSize, PropertyAnimator.EndListener endListener);

        void expandAnimated(View arrivalView, View addressesContainer, View addressesView, View[] dividers, int collapseSize, int expandSize, PropertyAnimator.EndListener endListener);

        /**
         * Read by expandHeight to decide whether the parent view is resized too.
         */
        boolean isExpandable();
    }

    private LinearLayout addressesContainer;
    private AddressView departureView;
    private ArrivalAddressViews arrivalViews;
    /**
     * While true, onAttached() leaves the height alone so an animation driven by animateHeight() is
     * not overridden.
     */
    private boolean needAnimation = false;
    /**
     * Null until setDisplayingType is first called; setLoading reads it without a null check.
     */
    private AddressSelectionType displayingType;
    private AddressesListener listener;

    /**
     * Refreshes the departure row by re-running its onAttached, whichever value is passed.
     */
    private void setDepartureMode(boolean departureMode) {
        departureView.onAttached();
    }

    /**
     * Instant collapse to one 60dp row: hides the arrival rows and unhooks their listener, then
     * sets the same pixel height on the inner container, this view and the direct parent, each
     * followed by a layout request. Unlike expandHeight, the parent is resized without asking the
     * listener.
     */
    private void collapseHeight() {

        if (this.arrivalViews != null) {
            this.arrivalViews.setVisibility(GONE);
            this.arrivalViews.setListener(null);
        }

        int heightPx = DisplayUtils.dpToPxInt(60);
        if (this.addressesContainer != null) {
            ViewGroup.LayoutParams params = this.addressesContainer.getLayoutParams();
            params.height = heightPx;
            this.addressesContainer.setLayoutParams(params);
        }

        ViewGroup.LayoutParams vParams = this.getLayoutParams();
        if (vParams != null) {
            vParams.height = heightPx;
            this.setLayoutParams(vParams);
            this.requestLayout();
        }

        ViewParent parent = this.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            ViewGroup.LayoutParams pParams = viewGroup.getLayoutParams();
            if (pParams != null) {
                pParams.height = heightPx;
                viewGroup.setLayoutParams(pParams);
                viewGroup.requestLayout();
            }
        }
    }

    /**
     * Fields are looked up before listeners are bound, and adjustHeight runs last so the initial
     * height follows the mode present at construction.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View parentView = inflater.inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);
        addressesContainer = parentView.findViewById(R.id.addresses);
        departureView = parentView.findViewById(R.id.departure_address_view);
        departureView.setDisplayingType(RouteAddressKind.DEPARTURE);
        arrivalViews = parentView.findViewById(R.id.arrival_address_views);
        setDepartureMode(true);
        bindClickListeners();
        adjustHeight();
    }

    private void bindClickListeners() {
        departureView.setOnAddressClickListener(this::onDepartureEditClick);
        departureView.setOnEntranceClickListener(this::onEntranceClick);
    }

    private void onDepartureEditClick(View view) {
        setDepartureMode(true);
        arrivalViews.refreshAllAddressViews();
        if (listener != null) {
            listener.onSelectionCleared();
        }

        AnalyticsTracker.getInstance().logEventWithBundle("on_departure_edit", new Bundle());
    }

    private void onEntranceClick(View view) {
        if (listener != null) {
            listener.onEntranceClicked();
        }
    }

    private void attachArrivalListener() {
        arrivalViews.setListener(this);
    }

    private void detachArrivalListener() {
        arrivalViews.setListener(null);
    }

    /**
     * True only if departure is allowed and the crew type is not in a super group, plus one of:
     * delivery type, partner type with multi-address enabled, or destinations both used and
     * permitted by JaldaToRepository. With no current crew type only that last option can make it
     * true.
     */
    private boolean isArrivalAvailable() {
        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        boolean isDeliveryType = crewType != null && crewType.isDeliveryType();
        boolean isMultiAddressType = crewType != null && crewType.isPartnerType() && OrderController.getInstance().isMultiAddressEnabled();
        boolean isInSuperGroup = crewType !=null && crewType.isInSuperGroup();

        return OrderController.getInstance().isDepartureAllowed() && !isInSuperGroup
                && (isDeliveryType || isMultiAddressType || (jaldaToRepository.isUseDestinations() && jaldaToRepository.canUseJaldaTo()));

    }

    /**
     * Instant expand to two 120dp rows; the arrival listener is attached before the rows become
     * visible, and the parent is resized only when a listener exists and reports isExpandable.
     */
    private void expandHeight() {

        if (this.arrivalViews != null) {
            this.arrivalViews.setListener(this);
            this.arrivalViews.setVisibility(VISIBLE);
        }

        int heightPx = DisplayUtils.dpToPxInt(120);
        if (this.addressesContainer != null) {
            ViewGroup.LayoutParams params = this.addressesContainer.getLayoutParams();
            params.height = heightPx;
            this.addressesContainer.setLayoutParams(params);
        }

        ViewGroup.LayoutParams vParams = this.getLayoutParams();
        if (vParams != null) {
            vParams.height = heightPx;
            this.setLayoutParams(vParams);
            this.requestLayout();
        }

        if (listener != null && listener.isExpandable()) {
            ViewParent parent = this.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                ViewGroup.LayoutParams pParams = viewGroup.getLayoutParams();
                if (pParams != null) {
                    pParams.height = heightPx;
                    viewGroup.setLayoutParams(pParams);
                    viewGroup.requestLayout();
                }
            }
        }
    }

    public void refreshDeparture() {
        if (departureView != null) {
            departureView.onAttached();
        }
    }

    @Override
    public void onRoundTripAdded() {
        if (listener != null) {
            listener.onAddressesChanged();
        }
    }

    @Override
    public void onAddressListChanged() {
        if (listener != null) {
            listener.onAddressesChanged();
        }
    }

    /**
     * Animates toward the mode's target height, acting only when the measured height is on the
     * wrong side: partner mode expands when below 120dp, other modes collapse when above 60dp. A
     * collapse animates only when arrival is available and otherwise snaps through collapseHeight.
     * Without a listener nothing changes at all.
     */
    public void animateHeight() {

        if (OrderController.getInstance().isPartnerMode()) {
            if (this.getMeasuredHeight() < DisplayUtils.dpToPxInt(120)) {
                if (listener != null) {
                    listener.expandAnimated(
                            this.arrivalViews,
                            this.addressesContainer,
                            this,
                            this.departureView.getDividers(),
                            DisplayUtils.dpToPxInt(60),
                            DisplayUtils.dpToPxInt(120),
                            () -> attachArrivalListener()
                    );
                }
            }
        } else {
            if (this.getMeasuredHeight() > DisplayUtils.dpToPxInt(60)) {
                if (listener != null) {
                    if (isArrivalAvailable()) {
                        listener.collapseAnimated(
                                this.arrivalViews,
                                this.addressesContainer,
                                this,
                                this.departureView.getDividers(),
                                DisplayUtils.dpToPxInt(60),
                                () -> detachArrivalListener()
                        );
                    } else {
                        collapseHeight();
                    }
                }
            }
        }
    }

    /**
     * Unless an animation is pending, first snaps the height to the current mode, then stops if
     * the container reports the view not attached. Otherwise it refreshes both row groups and
     * sizes the container to whole rows: e.g. a 90 px departure row gives 180 px in partner mode
     * and 90 px otherwise. A row height of 0 means no measure pass yet, so the fixed dp height
     * stays.
     */
    @Override
    public void onAttached() {
        if (!this.needAnimation) {
            if (OrderController.getInstance().isPartnerMode()) {
                expandHeight();
            } else {
                collapseHeight();
            }
        }

        if (!isAttached()) {
            return;
        }

        if (arrivalViews != null) {
            arrivalViews.onAttached();
        }
        if (departureView != null) {
            departureView.onAttached();
        }

        if (departureView != null && arrivalViews != null) {
            int virtualRowHeight = departureView.getMeasuredHeight();
            if (virtualRowHeight == 0) {
                return;
            }

            if (addressesContainer != null) {
                ViewGroup.LayoutParams lp = addressesContainer.getLayoutParams();
                lp.height = OrderController.getInstance().isPartnerMode() ? virtualRowHeight * 2 : virtualRowHeight;
                addressesContainer.setLayoutParams(lp);
                addressesContainer.requestLayout();
            }
        }
    }

    /**
     * A new arrival placeholder moves focus off departure before the owner is told.
     */
    @Override
    public void onAddressAdded() {
        setDepartureMode(false);
        if (listener != null) {
            listener.onAddressPlaceholderSelected();
        }
    }

    @Override
    public void onStopsEdit() {
        setDepartureMode(false);
        if (listener != null) {
            listener.onSelectionChanged2();
        }
    }

    @Override
    public void onArrivalEdit() {
        if (listener != null) {
            listener.onArrivalEditRequested();
        }
    }

    /**
     * At construction this view has no layout params or parent yet, so only the inner container is
     * resized; expandHeight also skips the parent because the listener is still null.
     */
    public MainMenuAddressesView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Snaps without animation to the current mode's height; animateHeight is the animated path.
     */
    public void adjustHeight() {
        if (OrderController.getInstance().isPartnerMode()) {
            expandHeight();
        } else {
            collapseHeight();
        }
    }

    public void setListener(AddressesListener fragment) {
        this.listener = fragment;
    }

    public void setNeedAnimation(boolean needAnimation) {
        this.needAnimation = needAnimation;
    }

    /**
     * Shows the spinner on the departure row while departure is being selected and on the arrival
     * rows for every other type; a null displayingType throws here.
     */
    public void setLoading(boolean loading) {
        if (this.displayingType.equals(AddressSelectionType.SELECTING_DEPARTURE_ADDRESS)) {
            departureView.setLoadingIndicator(loading);
        } else {
            arrivalViews.setLoadingIndicator(loading);
        }
    }

    /**
     * Points the saved-address provider at the matching side and refreshes the rows, then clears
     * the departure spinner. Any other type is stored but otherwise ignored, returning before that
     * reset.
     */
    public void setDisplayingType(AddressSelectionType focusPoint) {
        this.displayingType = focusPoint;

        switch (focusPoint) {
            case SELECTING_DEPARTURE_ADDRESS:
                SavedAddressesProvider.getInstance().setListener(AddressFocus.DEPARTURE);
                setDepartureMode(true);
                this.arrivalViews.refreshAllAddressViews();
                break;
            case SELECTING_ARRIVAL_ADDRESS:
                SavedAddressesProvider.getInstance().setListener(AddressFocus.ARRIVAL);
                setDepartureMode(false);
                this.arrivalViews.onAttached();
                break;
            default:
                return;
        }

        departureView.setLoadingIndicator(false);
    }

}
