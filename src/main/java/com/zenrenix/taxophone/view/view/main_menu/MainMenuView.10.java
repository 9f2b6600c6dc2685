package com.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallback;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import java.util.List;

import analytics.AnalyticsTracker;

import config.ConfigProvider;

import crewtypes.CrewTypeManager;

import disposables.CompositeDisposable;

import app.widget.CrewTypePagerView;
import menu.MenuController;
import app.widget.OverScrollContainer;

import presenter.MainMenuPresenter;

import address.model.OrderScreen;

import settings.AppSettings;

import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import jaldato.PaymentOptionsView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;

/**
 * Bottom-sheet style menu container that implements the listener interfaces of its child panels
 * and swaps which panel occupies the main and crew-types containers as the order flow moves
 * between screens.
 */
public class MainMenuView extends OverScrollContainer implements
        AddressSelectorView.AddressSelectorListener,
        BottomPanelView.TabsAndButtonsListener,
        CrewTypesView.CrewTypesListener,
        PaymentMethodsMenuView.ExtraMenuListener,
        OrderInfoView.PaymentMenuListener,
        JaldaToRequestView.RequestListener,
        JaldaToMenuView.Listener,
        PaymentOptionsView.PaymentPanelListener,
        CrewTypePagerView.CrewGroupListener,
        MainPagerView.TabPagerListener,
        MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.OrderChangeListener,
        PreOrderView.PreOrderListener,
        OrdersListView.OrdersListListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.Listener,
        PhoneToDialView.PhoneToDialListener,
        RequirementsListView.Listener,
        CrewGroupView.OrderProgressListener,
        PartnerWebView.CloseListener,
        ExtraInfoView.ExtraInfoListener,
        CrewSelectorView.CrewSelectorListener,
        MenuBonusView.BonusListener,
        CodeInputView.CodeInputListener,
        DragListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressListener,
        AddressDetailsView.AddressDetailsListener,
        PaymentValueHolder.PaymentValueListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopListListener,
        StopDetailView.ScrollListener,
        CombinedInfoView.ServiceMenuListener {

    private MainPagerView pagerView;
    private PreOrderView preOrderView;
    private OrdersListView ordersListView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusMenuView;
    private MenuPreScreenView infoViewHolder;
    private TabLayout tabLayout;
    private MenuComboAddressesView addressesView;
    private AddressDetailsView addressesViewInfo;
    private View routeLoadingIndicator;
    private PaymentValueHolder invoiceView;
    private TransportDetailView transportDetailView;
    private StopDetailView stopDetailView;
    private CombinedInfoView crewTypesSelectionView;
    private MenuController menuController;
    private MenuDragAnimator dragAnimator;
    private ConfigProvider config;
    private MainMenuPresenter presenter;
    private StateTransitions jaldaToHandler;
    private RouteDrawer routeDrawer;
    private MainMenuStateController stateController;
    private OrderScreen displayingType;
    private ScreenTransitions innerPanelHandler;
    private OrderScreen specialPageState;
    private CrewPanelState animationListener;
    private OrderScreen previousDisplayingType;
    private OrdersPanelState infoPanelHandler;
    private ViewGroup topPanel;
    private boolean isBottomShown;
    private ViewGroup bottomPanel;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup detailContainer;
    private ViewGroup crewTypesContainer;
    private boolean isMenuExpanded;
    private AddressSelectorView addressSelectorView;
    private BottomPanelView tabsAndButtonsView;
    private CrewSelectorView crewSelectorView;
    private CrewGroupView crewDetailsView;
    private JaldaToRequestView jaldaToRequestView;
    private JaldaToMenuView jaldaToMenuView;
    private PaymentOptionsView paymentOptionsView;
    private RequirementsListView usedRequirementsView;
    private JaldaToTypeView jaldaToTypeView;
    private ExtraInfoView extraInfoView;
    private PartnerWebView carMenuView;
    private boolean indicatorVisible;
    private CrewGroupDetailInfoPagerView crewGroupPagerView;
    private boolean v5CrewGroupShown;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final AppSettings eventBus = AppSettings.getInstance();
    // -1 means no state or page index has been recorded yet.
    private int lastStateIndex = -1;
    private int specialStateTaxiPageIndex = -1;
    // -1 means the bottom offset has not been measured yet.
    private int bottomOffset = -1;
    private boolean isFirstLaunch = true;
    private boolean addressesLocked = true;
    private boolean isTouchEnabled = true;

    // Callbacks that switch the main container between the menu screens.
    private class ScreenTransitions {

        /**
         * Each method returns a callback that runs its show step later, when the animation calls
         * it, not when the callback is built.
         */
        private AnimationCallback.Callback mainTransition() {
            return this::showAddressDetails;
        }

        private AnimationCallback.Callback combinedInfoTransition() {
            return this::showCombinedInfo;
        }

        private AnimationCallback.Callback trackListTransition() {
            return this::showTrackList;
        }

        private AnimationCallback.Callback viewTransition(View view) {
            return () -> showView(view);
        }

        private AnimationCallback.Callback ordersListTransition() {
            return this::showOrdersList;
        }

        private AnimationCallback.Callback comboAddressesTransition() {
            return this::showComboAddresses;
        }

        private AnimationCallback.Callback crewSelectTransition() {
            return this::showCrewSelector;
        }

        private AnimationCallback.Callback crewDetailTransition() {
            return this::showCrewDetails;
        }

        private AnimationCallback.Callback resetTransition() {
            return this::resetState;
        }

        /**
         * The page and index are captured when the callback is built, so the page shown is the one
         * requested at that moment.
         */
        private AnimationCallback.Callback selectedPageTransition(OrderScreen page, int pageIndex) {
            return () -> showSelectedPage(pageIndex, page);
        }

        private AnimationCallback.Callback auctionTransition() {
            return this::showAuction;
        }

        private AnimationCallback.Callback hideAuctionTransition() {
            return this::hideAuction;
        }

        private AnimationCallback.Callback invoiceAmountTransition() {
            return this::showInvoiceAmount;
        }

        private AnimationCallback.Callback routeTransportTransition() {
            return this::showRouteTransport;
        }

        private AnimationCallback.Callback stopsListTransition() {
            return this::showStopsList;
        }

        private AnimationCallback.Callback transportDetailTransition() {
            return this::showTransportDetails;
        }

        private void showAddressDetails() {
            setActiveView(R.id.main_view_container, addressesViewInfo);
            // Every panel that fills the main container sets a position type and then binds
            // mainContainer to the animator; the bind must follow the position change so the new
            // position is applied to the bound view.
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            // Entrance focus is only requested when animations are enabled.
            if (animationEnabled) {
                addressesViewInfo.focusEntranceDelayed();
            }
            tabsAndButtonsView.onViewShown();
            // Returning to address details clears the flag for the crew group pager.
            v5CrewGroupShown = false;
        }

        private void showCombinedInfo() {
            setActiveView(R.id.main_view_container, crewTypesSelectionView);
            applyTabsDisplayingType(OrderScreen.COMBINED_INFO);
            // The combined info screen is the only panel here that turns both the route loading
            // flag and user touch on; every other screen in this class clears them.
            routeLoadingVisible = true;
            userTouchActive = true;
            crewTypesSelectionView.setActive(true);
            crewTypesSelectionView.onScrollChanged();
        }

        private void showTrackList() {
            setActiveView(R.id.main_view_container, trackListView);
            trackListView.onViewShown();
            setIndicatorVisibility(View.GONE);
            // Each opening of the track list logs a tariff analytics event.
            AnalyticsTracker.getInstance().logTariffEvent();
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            isMenuExpanded = false;
        }

        private void showView(View view) {
            setActiveView(R.id.main_view_container, view);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showOrdersList() {
            setActiveView(R.id.main_view_container, ordersListView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showComboAddresses() {
            setActiveView(R.id.main_view_container, addressesView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showCrewSelector() {
            setActiveView(R.id.main_view_container, crewSelectorView);
            // Each opening of the crew selector logs an analytics event with an empty bundle.
            AnalyticsTracker.getInstance().logEventWithBundle("on_main_select_crew_screen_open", new Bundle());
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        /**
         * The keyboard is hidden before the details panel is swapped in.
         */
        private void showCrewDetails() {
            hideKeyboard(MainMenuView.this);
            OverScrollContainer detailView = getCrewDetailView();
            setActiveView(R.id.main_view_container, detailView);
            // The detail panel is either a crew group view or a pager of crew groups; each needs
            // its own touch wiring, and any other type gets neither.
            if (detailView instanceof CrewGroupView) {
                attachCrewGroupView();
            } else if (detailView instanceof CrewGroupDetailInfoPagerView) {
                attachDragInterception();
            }
            // A panel already dragged to the bottom stays there; only other positions are moved to
            // MAIN_POSITION, so opening details does not pop a collapsed sheet back up.
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
        }

        private void refreshLayout() {
            tabsAndButtonsView.requestLayout();
            tabsAndButtonsView.invalidate();
        }

        private void resetState() {
            collapseMenus();
            hideKeyboard(MainMenuView.this);
            // Same rule as for details: a sheet collapsed to BOTTOM_POSITION keeps that position
            // when the menu is reset.
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
            // The route drawer may not exist yet; when it does, the route is reset, made visible
            // and redrawn so the main screen shows a fresh route.
            if (routeDrawer != null) {
                routeDrawer.resetRoute();
                routeDrawer.setRouteVisible(true);
                routeDrawer.redrawRoute();
            }
            routeLoadingVisible = false;
            userTouchActive = false;
            // In compact crew type mode the bottom panel and tabs are not animated back in, so
            // they keep whatever visibility they had.
            if (!CrewTypeManager.getInstance().isCompactMode()) {
                ViewAnimationUtils.animateAppearance(bottomPanel);
                ViewAnimationUtils.animateAppearance(tabsAndButtonsView);
            }
            resetCrewGroupView();
            // The drag state goes back to MAIN_SCREEN only after the route and panels are
            // restored, so anything reacting to the state sees the finished main screen.
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            // Posted rather than run inline so the tabs panel is measured again after the
            // appearance animations above have started and the drag state has changed.
            tabsAndButtonsView.post(this::refreshLayout);
            resetHeightOverrides();
            // resetCrewGroupView runs both before and after resetHeightOverrides; any change to
            // either call should keep the panel reset once height overrides have been cleared.
            resetCrewGroupView();
        }

        private void showSelectedPage(int pageIndex, OrderScreen page) {
            setActiveView(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            // Opening a pager page clears the crew types container so the crew types panel does
            // not stay beside the pager.
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.animateAppearance(topPanel);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            // Requirements and payment options pages also need their companion views; other pages
            // need nothing extra.
            if (page == OrderScreen.SELECTING_REQUIREMENTS) {
                showRequirementsViews();
            } else if (page == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                showPaymentViews();
            }
        }

        private void showAuction() {
            setActiveView(R.id.main_view_container, auctionView);
            applyTabsDisplayingType(OrderScreen.AUCTION);
            routeLoadingVisible = false;
            userTouchActive = false;
        }

        private void hideAuction() {
            // Leaving the auction hides the route; with no route drawer there is nothing to hide.
            if (routeDrawer != null) {
                routeDrawer.setRouteVisible(false);
            }
        }

        private void showInvoiceAmount() {
            setActiveView(R.id.main_view_container, invoiceView);
            applyTabsDisplayingType(OrderScreen.INVOICE_AMOUNT);
            routeLoadingVisible = false;
            userTouchActive = false;
        }

        private void showRouteTransport() {
            setActiveView(R.id.main_view_container, carMenuView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            setMainContainerDraggingState(false);
            // The route transport screen is being shown, so the pending route transport load is
            // cleared.
            setNeedToLoadRouteTransport(false);
        }

        private void showStopsList() {
            setActiveView(R.id.main_view_container, stopDetailView);
            applyTabsDisplayingType(OrderScreen.SHOW_STOPS_LIST);
            routeLoadingVisible = false;
            userTouchActive = false;
            // Unlike the other screens, the stops list does not rebind the drag animator to
            // mainContainer; it only adjusts the position type.
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
        }

        private void showTransportDetails() {
            hideKeyboard(MainMenuView.this);
            setActiveView(R.id.main_view_container, transportDetailView);
            attachDragInterception();
            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);
        }
    }

    // Callbacks that move between the main panel and a selected pager page.
    private class CrewPanelState {

        private AnimationCallback.Callback mainTransition() {
            return this::showMainPanel;
        }

        private AnimationCallback.Callback selectedPageTransition(OrderScreen type, int stateIndex) {
            return () -> showSelectedPanel(stateIndex, type);
        }

        /**
         * Restores the main screen: addresses in the main container and, when the config enables
         * it, the crew types panel in its own container.
         */
        private void showMainPanel() {
            collapseMenus();
            hideKeyboard(MainMenuView.this);

            if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);
            }
            dragAnimator.bindChildView(mainContainer);

            setActiveView(R.id.main_view_container, addressSelectorView);
            // With the crew types panel disabled, crew_types_view_container is left as it is.
            if (config.isCrewTypesPanelEnabled()) {
                setActiveView(R.id.crew_types_view_container, crewTypesView);
            }
            routeLoadingVisible = false;
            userTouchActive = false;

            if (routeDrawer != null) {
                routeDrawer.setRouteVisible(true);
                routeDrawer.redrawRoute();
            }

            if (!CrewTypeManager.getInstance().isCompactMode()) {
                ViewAnimationUtils.animateAppearance(bottomPanel);
                ViewAnimationUtils.animateAppearance(tabsAndButtonsView);
            }
            resetHeightOverrides();
            resetCrewGroupView();
            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
        }

        private void showSelectedPanel(int pageIndex, OrderScreen page) {
            setActiveView(R.id.main_view_container, pagerView);
            pagerView.setSelectedPage(pageIndex);
            ViewAnimationUtils.animateAppearance(topPanel);
            ViewAnimationUtils.animateAppearance(tabsAndButtonsView);
            // The pre-order view is told it is shown every time a page opens, whichever page the
            // index selects.
            preOrderView.onViewShown();

            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);

            if (page == OrderScreen.SELECTING_REQUIREMENTS) {
                showRequirementsViews();
            } else if (page == OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                showPaymentViews();
            }
        }
    }

    // Callbacks for the special transport screens.
    private class OrdersPanelState {

        private AnimationCallback.Callback transportTypesTransition() {
            return this::showTransportTypes;
        }

        private AnimationCallback.Callback jaldaToMenuTransition() {
            return this::showJaldaToMenu;
        }

        private AnimationCallback.Callback jaldaToRequestTransition() {
            return this::showJaldaToRequest;
        }

        private AnimationCallback.Callback extraInfoTransition() {
            return this::showExtraInfo;
        }

        private void showTransportTypes() {
            setActiveView(R.id.main_view_container, jaldaToTypeView);
            attachDragInterception();

            // Passing false to getCrewTypes selects the list used for the indicator count below.
            List activeTypes = CrewTypeManager.getInstance().getCrewTypes(false);
            // The indicator is shown only when more than one crew type is active; a null list, an
            // empty list or a single type hides it.
            setIndicatorVisibility(activeTypes == null || activeTypes.size() <= 1 ? View.GONE : View.VISIBLE);

            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showJaldaToMenu() {
            setActiveView(R.id.main_view_container, jaldaToMenuView);
            // The menu view is prepared after it is made active, so it is set up in place in the
            // container.
            prepareJaldaToMenu();
            setIndicatorVisibility(View.GONE);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }

        private void showJaldaToRequest() {
            setActiveView(R.id.main_view_container, jaldaToRequestView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
            // Opening the request form clears the invoice shown flag.
            isInvoiceShown = false;
        }

        private void showExtraInfo() {
            setActiveView(R.id.main_view_container, extraInfoView);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
            dragAnimator.bindChildView(mainContainer);
        }
    }
}
