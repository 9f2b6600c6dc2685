package com.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import analytics.AnalyticsTracker;
import appsettings.AppSettings;
import appstate.PaymentManager;
import crewtypes.CrewTypeManager;
import app.order.OrderController;
import address.model.OrderScreen;
import address.model.OrderStep;
import requirements.RequirementsRepository;
import app.routes.RouteRepository;
import settings2.JaldaToRepository;
import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToWorkTypesView;
import app.menu.animation.MainMenuTransition;
import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;

// Main menu: keeps track of which panel is shown, switches between the panels
// and handles the callbacks of the menu's child views.
public class MainMenuView extends OverScrollContainer implements MainMenuAddressesView.AddressesListener,
        MainMenuView2.MainMenuListener,
        MenuSelectCrewTypeView.CrewTypeSelectionListener,
        PaymentMethodsMenuView.PaymentMenuListener,
        MenuSelectRequirementsTabsView.MenuListener,
        JaldaToRequestView.RequestListener,
        JaldaToMenuView.Listener,
        JaldaToWorkTypesView.WorkTypeListener,
        CrewTypePagerView.CrewGroupListener,
        MainPagerView.TabPagerListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        PaymentTabsView.TabSelectionListener,
        RequirementAdditionalView.RequirementListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.Listener,
        PhoneToDialView.PhoneToDialListener,
        RequirementsListView.Listener,
        CrewTypeMenuView.GroupListener,
        PartnerWebView.CloseListener,
        ExtraInfoView.ExtraInfoListener,
        SelectCrewView.CrewSelectionListener,
        MenuBonusView.BonusListener,
        ReferralCodeMenuView.CodeInputListener,
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressListener,
        AddressDetailsView.AddressDetailsListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopListListener,
        StopDetailView.ScrollListener,
        CombinedOrderView.CombinedOrderListener {

    private final AppSettings EVENT_BUS = AppSettings.getInstance();

    private InterceptableFrameLayout mainContainer2;
    private MainMenuAddressesView addressSelectorView;
    private MainMenuView2 bottomMenuView2;
    private CrewTypeMenuView superGroupView;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private MainPagerView pagerView;
    private ExtraInfoView comboAddressesView;
    private JaldaToMenuView addressSelectionView;
    private StopsMenuView busSelectionView;
    private MenuPreScreenView preScreenView;
    private PaymentTabsView crewTypesView;
    private TabLayout tabLayout;
    private PartnerWebView bottomPanelPresenter;
    private RequestAmountView paymentView;
    private AuctionAmountView additionalView;
    private MenuComboAddressesView addressesView;
    private MenuBonusView bonusView2;
    private JaldaToRequestView commentsView;
    private MenuTrackListView trackListView;
    private PhoneToDialView phoneToDialView;
    private SelectCrewView bonusPanel;
    private StopDetailView routeTransportView;
    private CombinedOrderView bottomSheetView;
    private MenuDragAnimator dragAnimator;
    private MainMenuTransition stateController;

    private ViewGroup mainContainer, crewTypesContainer;
    private View draggableContainerAnchor;
    private MainMenuListener listener;

    private OrderScreen displayingType;
    private OrderScreen previousDisplayingType;

    private MenuSelectCrewTypeView crewTypesView2;

    private boolean isFirstLayout = true;
    private boolean indicatorVisible, animationEnabled = true, isCommentShown;
    private boolean isMainPanelShown, isAnimating, skipCrewTypeSelection, needToNotifyHeight;
    private boolean footerHidden, isBottomShown, needToRestoreState, upAllowed = false;
    private boolean downAllowed = false;

    // These three fields hold -1 until the matching height is reported. updateBottomPadding relies
    // on -1 meaning "not measured yet".
    private int lastStateIndex = -1;
    private int crewTabIndex = -1;
    private int bottomOffset = -1;
    private boolean isFirstLaunch = true;

    private float lastTouchY;

    public void refreshPager() {
        if (pagerView != null)
            pagerView.markPagerForRebuild();
    }

    @Override
    public void onCrewTypeClicked(CrewType crewType) {
        // Only the first launch reacts to a crew type click. A route-capable setup opens the route
        // whose id equals the crew type id; otherwise the crew type detail screen opens.
        if (isFirstLaunch) {
            if (RouteRepository.getInstance().isAvailable()) {
                Route route = RouteRepository.getInstance().getRouteById(crewType.getCrewTypeId());
                busSelectionView.setCurrentRoute(route);
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                update();
            } else {
                crewGroupDetailView.setSelectedCrewType(crewType);
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                setNeedToUseAnimation(true);
                update();

                AnalyticsTracker.getInstance().logNavigationEvent();
            }
        }
    }

    @Override
    public void onAmountChanged(double amount) {
        if (bottomMenuView2 != null && bottomMenuView2.isAttachedToWindow()) {
            // The footer button is enabled only for a strictly positive amount.
            bottomMenuView2.setFooterButtonState(amount > 0);
        }
    }

    @Override
    public boolean isEntranceRequired() {
        // An entrance is required only while the entrance screen is shown.
        return displayingType == OrderScreen.ADDING_ENTRANCE;
    }

    @Override
    public void onBackRequested() {
        updateCrewTypeDisplay();
        setNeedToUseAnimation(true);
        update();

        if (listener != null)
            listener.onEditFinished();
    }

    @Override
    public void onEditRequested() {
    }

    public void refreshCrewTypesForType(CrewType crewType) {
        crewTypesView2.setNeedToUpdateList(true);

        // The list is rebuilt and the type is set only on the bus screen. Other screens only get
        // the update flag.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            crewTypesView2.update();
            crewTypesView2.setCrewType(crewType);
        }

        if (crewTypesView2 != null)
            crewTypesView2.selectJaldaTo();
    }

    @Override
    public void onFinishViewEvent() {
        if (listener != null)
            listener.onCancelled();
    }

    @Override
    public void onDismissed() {
        isBottomShown = true;
        addressesView.setReturnToTrack(true);
    }

    @Override
    public void onAddressesChanged() {
        OrderScreen screen = OrderScreen.EDITING_ALL_ADDRESS;

        setDisplayingType(screen);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(screen);

        update();
    }

    @Override
    public void onRefreshRequested() {
        pagerView.setScrollable(true);
    }

    public void updateBottomPadding() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        boolean transportUseAddress = JaldaToRepository.getInstance().isUseDestinations();

        boolean supportMultiAddress = OrderController.getInstance().isMultiAddressEnabled();

        if (displayingType == OrderScreen.PRE_SCREEN) {
            // On the pre-screen the padding depends only on lastStateIndex, so it is skipped while
            // that value is still unmeasured.
            if (lastStateIndex == -1) return;
            EVENT_BUS.setBottomPadding(lastStateIndex + cornerRadius);
        } else if (displayingType == OrderScreen.BUS_SELECTED) {
            int crewTypeListScreenHeight = (int) getResources().getDimension(R.dimen.crew_types_container_approximate_height);
            int topMarginLastItem = (int) getResources().getDimension(R.dimen.extra_medium_margin);

            EVENT_BUS.setBottomPadding(crewTypeListScreenHeight + cornerRadius + topMarginLastItem);
        } else if (CrewTypeManager.getInstance().isCrewTypesHidden()) {
            int bottomNormalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
            // With crew types hidden, bottomOffset is not checked for -1, so an unmeasured offset
            // lowers the padding by one pixel.
            EVENT_BUS.setBottomPadding(bottomOffset + cornerRadius + bottomNormalMargin);
        } else {
            // A value of -1 means that measurement has not arrived yet. The padding is left
            // unchanged until the state and tab heights are known, and also the bottom offset when
            // the bottom panel is shown; otherwise -1 would enter the sum.
            if (lastStateIndex == -1 || crewTabIndex == -1 || (stateController.isBottomPanelShown() && bottomOffset == -1))
                return;

            // The buttons row height is subtracted only when special transport uses destinations
            // or multi-address is enabled. In every other case nothing is subtracted.
            int buttonsViewHeight = transportUseAddress || supportMultiAddress
                    ? bottomMenuView2.getButtonsViewHeight() : 0;

            // Sums the measured heights into the map's bottom padding. For example, lastStateIndex
            // 400, crewTabIndex 120, buttons 60, bottomOffset 80 and corner radius 16 give 400 +
            // 120 - 60 + 80 + 16 = 556.
            int actualHeight = lastStateIndex + crewTabIndex - buttonsViewHeight + bottomOffset + cornerRadius;

            EVENT_BUS.setBottomPadding(actualHeight);
        }
    }

    public void setOrderButtonEnabled(boolean enabled) {
        if (bottomMenuView2 != null)
            bottomMenuView2.setLoadingState(enabled);

        if (bottomSheetView != null && bottomSheetView.isAttachedToWindow())
            bottomSheetView.setOrderButtonStateEnabled(enabled);
    }

    @Override
    public void openAuctionSettings() {
        // The auction screen opens only once preliminary order info exists.
        if (OrderController.getInstance().getPreliminaryInfo() != null) {
            OrderScreen screen = OrderScreen.AUCTION;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            update();
        }
    }

    @Override
    public void showPartnerCrewType(CrewType partnerCrewType) {
        // The crew type must carry the PARTNER group property; a frame partner is handled by
        // showFramePartnerCrewType.
        if (partnerCrewType != null
                && partnerCrewType.getCrewGroupProperties() != null
                && partnerCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
            setDisplayingType(OrderScreen.PARTNER);
            setNeedToUseAnimation(true);
            bottomPanelPresenter.setCrewType(partnerCrewType);

            update();

            AnalyticsTracker.getInstance().logPreferenceValue(partnerCrewType.getCrewTypeId());
            // isMainPanelShown is set only after the partner screen has been updated.
            isMainPanelShown = true;
        }
    }

    public void refreshComboAndPreScreen() {
        if (addressesView != null)
            addressesView.refreshSavedAddresses(true);

        if (preScreenView != null)
            preScreenView.update();
    }

    @Override
    public void onSelectionCleared() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
        update();
        if (addressesView != null)
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);

        if (listener != null) listener.onSearchStarted();
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public boolean isExpandable() {
        // Only the empty selection and the pre-screen can be expanded by dragging.
        return displayingType == OrderScreen.NOTHING_SELECTED || displayingType == OrderScreen.PRE_SCREEN;
    }

    public boolean isPreScreenPending() {
        // The pre-screen counts as pending when it was the screen shown before the current one.
        return previousDisplayingType == OrderScreen.PRE_SCREEN;
    }

    @Override
    public void onBackPressed3() {
        selectDisplayingType(OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onNextStep() {
        setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
        update();
    }

    @Override
    public void onDismissed3() {
        setDisplayingType(OrderScreen.ADDING_COMMENT);
        update();
    }

    @Override
    public void onPaymentsUpdated() {
        if (listener != null)
            listener.onOrderCompleted();
    }

    @Override
    public void collapseAnimated(View start, View pre, View bottom, View[] otherViews,
                                 int bottomHeight, PropertyAnimator.EndListener endListener) {
        // The end listener is wrapped so that it runs after layout rather than straight away when
        // the collapse finishes.
        if (listener != null)
            listener.startCollapseAnimation(start, pre, bottom, otherViews, crewTypesView2,
                    crewTypesContainer, bottomHeight, buildAfterLayoutCallback(endListener));
    }

    @Override
    public void onCancel() {
        // The pre-screen is restored only when the comment panel was open. isFirstLayout is
        // cleared on every cancel.
        if (isCommentShown) {
            isCommentShown = false;
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.PRE_POSITION);

            ViewAnimationUtils.setWrapContentHeight(mainContainer2);

            // The pre-screen is attached only if it is missing, so it is never added to the
            // container twice.
            if (!isViewInContainer(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }

            // The fade runs only when the view is not fully opaque.
            if (preScreenView.getAlpha() != 1f)
                preScreenView.animate().alpha(1f).setDuration(150).start();

            // The bottom menu and the crew type list are removed so that only the pre-screen
            // remains in the pre position.
            if (isViewInContainer(R.id.bottom_view_container, bottomMenuView2))
                clearContainer(R.id.bottom_view_container);

            if (isViewInContainer(R.id.crew_types_view_container, crewTypesView2))
                clearContainer(R.id.crew_types_view_container);

            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }

        isFirstLayout = false;
    }

    @Override
    public void showFramePartnerCrewType(CrewType partnerCrewType) {
        if (partnerCrewType != null
                && partnerCrewType.getCrewGroupProperties() != null
                && partnerCrewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
            setDisplayingType(OrderScreen.FRAME_PARTNER);
            setNeedToUseAnimation(true);
            bottomPanelPresenter.setCrewType(partnerCrewType);

            update();

            isMainPanelShown = true;
        }
    }

    @Override
    public void onSelectionChanged2() {
        setDisplayingType(OrderScreen.NOTHING_SELECTED);

        if (listener != null)
            listener.onPaymentChanged();
    }

    @Override
    public void expandAnimated(View start, View pre, View bottom, View[] otherViews, int bottomHeight,
                               int deltaY, PropertyAnimator.EndListener endListener) {
        // Skipped when the previous screen was BUS_SELECTED, so leaving the bus screen never
        // starts the listener's expand animation.
        if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED)
            listener.startExpandAnimation(start, pre, bottom, otherViews, crewTypesView2,
                    crewTypesContainer, bottomHeight, deltaY, endListener);
    }

    @Override
    public void onCommentRequested() {
        allowClick();
    }

    @Override
    public boolean canSubmitAuction() {
        // Outside the auction screen submission is never blocked by the auction amount.
        if (displayingType != OrderScreen.AUCTION) {
            return true;
        } else
            return additionalView.isAmountAcceptable();
    }

    @Override
    public void resetJaldaTo() {
        comboAddressesView.reset();
    }

    public void updateBonuses() {
        if (bonusView2 != null)
            bonusView2.updateBonuses();
    }

    @Override
    public void onPageSelected(int position) {
        hideKeyboard(this);
        // Page positions come from the adapter, so each branch compares against the current
        // layout. Tab index 1 is payment, 0 is requirements and 2 is pre-order.
        if (position == pagerView.getPagerAdapter().paymentOptionsPosition) {
            OrderScreen screen = OrderScreen.SELECTING_PAYMENT_OPTIONS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            sendPaymentOptionsOpenEvent();
            if (crewTypesView != null)
                crewTypesView.setSelectedTab(1);

            if (!PaymentManager.getInstance().isDraggingAllowed()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (position == pagerView.getPagerAdapter().requirementsPosition) {
            OrderScreen screen = OrderScreen.SELECTING_REQUIREMENTS;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            sendRequirementsOpenEvent();
            if (crewTypesView != null)
                crewTypesView.setSelectedTab(0);

            // This branch only turns dragging on. If an expanded requirement exists, the dragging
            // state is left as it was.
            if (!RequirementsRepository.getInstance().hasExpandedRequirement())
                setMainContainerDraggingState(true);
        } else if (position == pagerView.getPagerAdapter().preOrderPosition
                && OrderController.getInstance().isMultiAddressEnabled()) {
            OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            if (crewTypesView != null)
                crewTypesView.setSelectedTab(2);

            setMainContainerDraggingState(false);
            sendPreOrderOpenEvent();
        }
        // The bottom menu is refreshed for every page, including positions that matched no branch.
        bottomMenuView2.update();
    }

    @Override
    public void onFooterBlocked(boolean blocked) {
        bottomMenuView2.setFooterButtonState(!blocked);
    }

    @Override
    public void onTransportItemSelected(TransportItem item) {
        comboAddressesView.setTransportItem(item);
    }

    @Override
    public void onAuctionAmountChanged(double amount) {
        if (additionalView != null) {
            // A zero amount switches the auction off and stores 0.0. Any other value, negative
            // included, switches it on with that amount.
            if (amount != 0.0) {
                PaymentManager.getInstance().setAuctionAmountEnabled(true);
                PaymentManager.getInstance().setAuctionAmount(amount);
            } else {
                PaymentManager.getInstance().setAuctionAmountEnabled(false);
                PaymentManager.getInstance().setAuctionAmount(0.0);
            }
        }
    }

    public void setNeedToRestoreState() {
        needToRestoreState = true;
    }

    @Override
    public void resetMenuState() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null) {
            OrderScreen screen;
            if (crewType.isBusType()) {
                setNeedToLoadRouteTransport(false);
                if (bottomMenuView2 != null)
                    bottomMenuView2.setDisplayingType(OrderStep.BUS_SELECTED);
                screen = OrderScreen.BUS_SELECTED;
            } else {
                if (bottomMenuView2 != null)
                    bottomMenuView2.setDisplayingType(OrderStep.NOTHING_SELECTED);
                screen = OrderScreen.NOTHING_SELECTED;
            }
            setDisplayingType(screen);
        }

        if (crewGroupDetailView != null && crewGroupDetailView.isAttachedToWindow())
            crewGroupDetailView.resetSelection();

        if (busSelectionView != null && busSelectionView.isAttachedToWindow()
                && RouteRepository.getInstance().isAvailable())
            busSelectionView.reloadStops();

        if (addressSelectorView != null)
            addressSelectorView.reloadAddresses();

        if (listener != null)
            listener.onCrewTypeChanged();

        onCloseRequested();

        if (JaldaToRepository.getInstance().isUseDestinations())
            commentsView.reload();

        createOrderView();
        setNeedToUseAnimation(true);
        // The first child and the container are both hidden (INVISIBLE keeps their space) unless
        // the normal selecting flow applies.
        mainContainer.getChildAt(0).setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
        mainContainer.setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPreOrderClicked() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null) {
                OrderScreen screen = OrderScreen.SELECTING_PRE_ORDER_TIME;
                // A second click on pre-order while it is already shown returns to
                // NOTHING_SELECTED, so the button toggles.
                if (displayingType != screen) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPosition);
                    setTabsAndButtonDisplayingType(screen);
                    setDisplayingType(screen);
                    setMainContainerDraggingState(false);
                } else {
                    OrderScreen nothingSelected = OrderScreen.NOTHING_SELECTED;
                    setTabsAndButtonDisplayingType(nothingSelected);
                    setDisplayingType(nothingSelected);
                    update();
                }
            }
        }
    }

    public void updateJaldaToMenu() {
        addressSelectionView.refreshItems();
    }

    @Override
    public void onOrderConfirmed() {
        // The order button is disabled before the order is prepared and submitted.
        if (bottomSheetView != null)
            bottomSheetView.setOrderButtonStateEnabled(false);

        // The order is prepared before it is submitted.
        OrderController.getInstance().prepareOrder();
        submitOrder();
    }

    @Override
    public void setCrewTypesSelectable(boolean selectable) {
        crewTypesView2.setSelectable(selectable);
    }

    @Override
    public void expandMenu() {
        // The pre-screen is shown only after the drag animator reaches EXPANDED.
        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).thenRun(() -> showPreScreen2());
    }

    @Override
    public void onMenuHeightChanged(int height) {
        dragAnimator.setTargetMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setMenuExpandedHeight(getMenuExpandedHeight());
        stateController.setMenuHeight(height);
        if (listener != null) {
            // The height is stored as a tag only on the pre-screen, and only while a listener is
            // set.
            if (displayingType == OrderScreen.PRE_SCREEN)
                setViewTag(height, mainContainer2);

            // Posted so that the tab position is computed after the pre-screen has been laid out
            // with the new height.
            preScreenView.post(() -> setTabPosition(height));
        }
    }

    @Override
    public void onAddStopClicked() {
        isBottomShown = true;
        // A null destination is appended as a placeholder. The editing index then points at it,
        // for example index 2 when the count becomes 3.
        OrderController.getInstance().getOrder().addDestinationAddress(null);
        int destinationAddressesCount = OrderController.getInstance().getOrder().getDestinationAddressesCount();
        OrderController.getInstance().setEditingAddressIndex(destinationAddressesCount - 1);
        onAddressPlaceholderSelected();
        AnalyticsTracker.getInstance().logStopAdded();
        AnalyticsTracker.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void onCrewTypesLoaded() {
        JaldaToRepository transportRepository = JaldaToRepository.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        createOrderView();
        createCrewTypesView();
        if (bottomMenuView2 != null) {
            bottomMenuView2.setUseAnimation(true);
            bottomMenuView2.update();
        }

        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (addressSelectorView != null) {
            addressSelectorView.setNeedAnimation(true);
            // Addresses are reloaded only for crew types of the listed kinds; a null selection
            // leaves them untouched.
            if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType() || crewType.isNormalOrBusType()
                    || crewType.isSuperGroup() || crewType.isHidden() || crewType.isJaldaTo())) {
                addressSelectorView.reloadAddresses();
                addressSelectorView.update();
            }
        }

        if (listener != null)
            listener.onCrewTypeChanged();

        if (pagerView != null)
            pagerView.markPagerForRebuild();

        if (transportRepository.isUseDestinations()) {
            commentsView.reload();
            // The menu is closed on reload except while a departure or arrival address is being
            // picked, so an open address search is kept.
            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                if (bottomMenuView2 != null)
                    bottomMenuView2.setUseAnimation(true);
                onClose();
            }
        }

        if (crewType != null && (crewType.isDeliveryType() || crewType.isPartnerType())) {
            if (displayingType != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    && (displayingType != OrderScreen.BUS_SELECTED || crewType.isNormalOrBusType())
                    && displayingType != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                onClose();
            }
        }

        if (bottomPanelPresenter != null && crewType != null && crewType.isPartnerType())
            bottomPanelPresenter.setCrewType(crewType);

        // A standalone bus type, selected while on a general screen, switches to the bus screen.
        // onBusSelected fires only on entering it, not when BUS_SELECTED was already the previous
        // screen.
        if (crewType != null && crewType.isBusType()
                && (displayingType == OrderScreen.NOTHING_SELECTED
                || displayingType == OrderScreen.SELECTING_CREW
                || displayingType == OrderScreen.PRE_SCREEN)
                && !crewType.isInSuperGroup() && !transportRepository.isUseDestinations()) {
            selectDisplayingType(OrderStep.BUS_SELECTED);
            if (listener != null && previousDisplayingType != OrderScreen.BUS_SELECTED)
                listener.onBusSelected();
        } else if (crewType != null && !crewType.isBusType() && !crewType.isInSuperGroup() && !crewType.isSuperGroup()
                && displayingType == OrderScreen.BUS_SELECTED && !transportRepository.isUseDestinations()) {
            selectDisplayingType(OrderStep.NOTHING_SELECTED);
        }

        // && binds tighter than ||. The branch runs for a non-null crew type that is neither
        // partner nor delivery, or one that sits in a super group.
        if (superGroupView != null && (crewType != null && !crewType.isPartnerType() && !crewType.isDeliveryType()
                || crewType != null && crewType.isInSuperGroup())) {
            // From here on crewType refers to the super group and may be null. The partner check
            // further down tests that super group, not the selected type.
            crewType = crewTypeManager.getSuperGroup(crewType);
            superGroupView.setSuperGroup(crewType);
            if (!transportRepository.isUseDestinations() && crewType != null
                    && !crewTypeManager.getSuperGroupCrewTypes(crewType).isEmpty()) {
                // skipCrewTypeSelection lets one caller land on NOTHING_SELECTED instead of the
                // crew type list. It is cleared at the end of this method.
                selectDisplayingType(skipCrewTypeSelection ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_CREW_TYPE);
            }
        }

        if (bonusPanel != null) {
            bonusPanel.setSelectable(false);
            bonusPanel.reloadCrews();
        }

        // For partner types the method returns here. The animation flag, the container visibility
        // and the skipCrewTypeSelection reset below do not happen on this path.
        if (bottomPanelPresenter != null && crewType != null && crewType.isPartnerType()) {
            bottomPanelPresenter.setCrewType(crewType);
            if (addressSelectorView != null)
                addressSelectorView.refreshCrewType();
            return;
        }

        if (addressSelectorView != null)
            addressSelectorView.refreshCrewType();

        setNeedToUseAnimation(true);
        mainContainer.getChildAt(0).setVisibility(isSelectingNormally() ? View.VISIBLE : View.INVISIBLE);
        skipCrewTypeSelection = false;
    }

    @Override
    public void update() {
        // Nothing is refreshed until the view is ready. The order is crew types, displaying state,
        // indicator, bottom view, then children.
        if (isReady()) {
            if (bottomMenuView2 != null)
                bottomMenuView2.setLoadingState(true);

            updateCrewTypesVisibility();
            updateDisplayingState();
            updateIndicatorVisibility();
            updateBottomViewVisibility();
            refreshChildViews();

            // The flag is cleared before notifying, so the height is reported once per request.
            if (needToNotifyHeight) {
                needToNotifyHeight = false;
                notifyHeightWhenLaidOut();
            }

            loadCrewTypeRoutes();

            if (crewTypesView2 != null)
                crewTypesView2.refreshList();
        }
    }

    public void showAvailableJaldaTo() {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            OrderScreen screen = OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            if (displayingType != screen) {
                setDisplayingType(screen);
                update();
            }
        }
    }

    @Override
    public void onStopClicked(int stopId) {
        Stop stop = RouteRepository.getInstance().getStopById(stopId);
        if (stop != null) {
            selectDisplayingType(OrderStep.SHOW_STOPS_LIST);
            RouteRepository.getInstance().setSelectedStop(stop);
        }
    }

    @Override
    public void onDataChanged() {
        if (bottomMenuView2 != null)
            bottomMenuView2.update();

        if (crewTypesView != null)
            crewTypesView.update();
    }

    @Override
    public void collapseMenu() {
        // The search tab is shown only after the collapse state is reached.
        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).thenRun(() -> showSearchTab());
    }

    @Override
    public void onBonusClicked() {
        setDisplayingType(OrderScreen.BONUS_SELECT);
        update();
    }

    public boolean isFooterButtonEnabled() {
        if (bottomMenuView2 != null)
            return bottomMenuView2.isFooterButtonEnabled();
        return false;
    }

    @Override
    public void onScrollLockRequested() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onBottomMenuLayoutChanged() {
        if (listener != null)
            listener.onTabsChanged(bottomMenuView2);
    }

    @Override
    public void onPreScreenSwitched() {
        if (listener != null) {
            listener.setPreScreenShown(false);
            listener.setPreScreenButtonsShown(false);
        }
        // The bottom menu returns to wrap-content height before the state changes, so the animator
        // measures its natural size.
        ViewAnimationUtils.setWrapContentHeight(bottomMenuView2);
        // The reset to NOTHING_SELECTED waits until the drag animator reaches the main screen
        // state.
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).thenRun(() -> resetToNothingSelected());
        AnalyticsTracker.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onSelectionReset() {
        OrderScreen screen = OrderScreen.NOTHING_SELECTED;
        setTabsAndButtonDisplayingType(screen);
        setDisplayingType(screen);
        update();
    }

    public void refreshCrewTypes() {
        if (crewTypesView2 != null)
            crewTypesView2.update();
    }

    @Override
    public void onDragAvailabilityChanged(boolean upAllowed, boolean downAllowed) {
        this.upAllowed = upAllowed;
        this.downAllowed = downAllowed;
        // Dragging of the main container stays enabled while either direction is allowed.
        setMainContainerDraggingState(downAllowed || upAllowed);
    }

    @Override
    public void onDismissRequested() {
        onCloseRequested();
    }

    public boolean isCommentShown() {
        return isCommentShown;
    }

    public void setFooterHidden(boolean hidden) {
        if (bottomMenuView2 != null) {
            // footerHidden is recorded only when the bottom menu exists. Without it the call has
            // no effect.
            footerHidden = hidden;
            bottomMenuView2.setFooterHidden(hidden);
        }
    }
}
