package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import address.model.AddressFocus;
import address.model.OrderScreen;
import address.model.OrderStep;

import app.order.OrderController;
import app.routes.RouteRepository;
import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;
import app.jaldato.JaldaToWorkTypesView;
import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;

import analytics.AnalyticsTracker;
import crewtypes.CrewTypeManager;
import settings2.JaldaToRepository;
import app.menu.animation.MainMenuTransition;

/**
 * Bottom order menu that hosts the screen views and switches between them by OrderScreen. It keeps
 * the current screen in displayingType and the one before it in previousDisplayingType.
 */
public class MainMenuView extends OverScrollContainer implements MainMenuAddressesView.AddressesListener, MainMenuView2.Listener, MenuSelectCrewTypeView.CrewTypeSelectionListener,
        PaymentMethodsMenuView.PaymentMenuListener, MenuSelectRequirementsTabsView.MenuListener,
        JaldaToRequestView.RequestListener, JaldaToMenuView.Listener, JaldaToWorkTypesView.WorkTypeListener, CrewTypePagerView.CrewGroupListener, MainMenuPagerView.PagerListener, MenuSelectRequirementsListView.RequirementsListListener,
        MenuSelectPreOrderView.MenuSelectPreOrderListener, PaymentTabsView.TabSelectionListener, RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener, MenuTrackListView.Listener,
        PhoneToDialView.PhoneToDialListener, RequirementsListView.Listener, CrewGroupView.GroupListener, PartnerWebView.CloseListener, ExtraInfoView.ExtraInfoListener, SelectCrewView.CrewSelectionListener, MenuBonusView.BonusListener, ReferralCodeMenuView.CodeInputListener, MenuActionListener, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.AddressListener, AddressDetailsView.AddressDetailsListener, RequestAmountView.AmountListener, com.zenrenix.taxophone.view.view.main_menu.AuctionAmountView.AuctionListener, StopListFragment.StopListListener, StopDetailView.ScrollListener, CombinedOrderView.CombinedOrderListener {

    /**
     * Holds the subscriptions made by this view. releaseViews ends them with e().
     */
    private final pg.a_2 disposables = new pg.a_2();
    /**
     * Subject handed out by getHeightMeasureSubject.
     */
    private final mh.a_2 eventBus = mh.a_2.n0();
    private MenuDragAnimator dragAnimator;
    private MainMenuTransition stateController;
    private MainMenuListener listener;
    /**
     * -1 until a state index has been recorded.
     */
    private int lastStateIndex = -1;
    /**
     * -1 until an offset has been measured.
     */
    private int bottomOffset = -1;
    private boolean isFirstLaunch = true;
    private OrderScreen displayingType;
    private OrderScreen previousDisplayingType;

    private ViewGroup hiddenContainer;
    private MenuComboAddressesView addressesView;
    private MainMenuAddressesView addressSelectorView;
    private RequirementAdditionalView bottomMenuView;
    private AddressDetailsView favoriteAddressesView;
    private AuctionAmountView additionalView;
    private RequestAmountView paymentView;
    private ViewGroup mainContainer;
    private InterceptableFrameLayout mainContainer2;
    private MainMenuView2 bottomMenuView2;
    private ViewGroup crewTypesContainer;
    private PaymentTabsView crewTypesView;
    private MenuSelectCrewTypeView crewTypesView2;
    private CrewGroupView superGroupView;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private ViewGroup bottomContainer;
    private JaldaToRequestView commentsView;
    private JaldaToMenuView addressSelectionView;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private PartnerWebView bottomPanelPresenter;
    private ExtraInfoView comboAddressesView;
    private StopsMenuView busSelectionView;
    private StopDetailView routeTransportView;
    private MenuBonusView bonusView2;
    private SelectCrewView bonusPanel;
    private ReferralCodeMenuView bonusView;
    private MainMenuPagerView pagerView;
    private JaldaToWorkTypesView commentView2;
    private RequirementsListView addingView;
    private CombinedOrderView bottomSheetView;
    private JaldaToTypeView busSelectView;

    private boolean animationEnabled;
    private boolean isFirstLayout = true;
    private boolean isCrewSelecting = false;
    private boolean downAllowed = false;
    private boolean isTouchEnabled = true;

    public OrderScreen getDisplayingType() {
        return displayingType;
    }

    @Override
    public void onEntranceEditRequested() {
        // Only a change of screen sets animation and refreshes, so a repeat request leaves the
        // layout untouched.
        if (displayingType != OrderScreen.ADDING_ENTRANCE) {
            setDisplayingType(OrderScreen.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshView();
        }
    }

    @Override
    public void onEntranceClicked() {
        setNeedToUseAnimation(true);
        // Unlike onEntranceEditRequested, this always resets the tabs and button and then notifies
        // the listener, even when the entrance screen is already shown.
        OrderScreen screen = OrderScreen.ADDING_ENTRANCE;
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
        refreshView();
        if (listener != null) {
            listener.onSearchStarted();
        }
    }

    @Override
    public void onErrorShown(final String message) {
        if (listener != null) {
            // The error message goes to the listener's onPhoneEntered.
            listener.onPhoneEntered(message);
        }
    }

    public mh.a_2 getHeightMeasureSubject() {
        return eventBus;
    }

    public void collapseCrewPanel() {
        if (additionalView != null) {
            additionalView.collapse();
        }
    }

    public void resetPassengerView() {
        if (bonusPanel != null) {
            bonusPanel.refresh();
        }
    }

    public void addCrewInfoView(final View view) {
        // Any view already set as the overlay is replaced by this one.
        stateController.setOverlayView(view);
    }

    @Override
    public void openCreateOrderFlow() {
        if (listener != null) {
            listener.onInvoiceCleared();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.clearAdapter();
        }
    }

    public OrderScreen getPreviousDisplayingType() {
        return previousDisplayingType;
    }

    /**
     * Maps an order step onto a screen and redraws. The requirements, payment and pre-order cases
     * refresh first and then select their tab (0, 1 and 2), because the tab is set on the view
     * that has just been redrawn.
     */
    @Override
    public void selectDisplayingType(final OrderStep type) {
        setNeedToUseAnimation(true);
        switch (type) {
            case NOTHING_SELECTED:
                // Closing does its own refresh, so this case returns and skips the refresh at the
                // end.
                onCloseRequested();
                return;
            case SELECTING_ROUTE:
                setDisplayingType(OrderScreen.SELECTING_ROUTE);
                setNeedToUseAnimation(true);
                break;
            case SHOW_STOPS_LIST:
                setDisplayingType(OrderScreen.SHOW_STOPS_LIST);
                setNeedToUseAnimation(true);
                break;
            // Keeps the animation flag set at the top of the method.
            case SELECTING_CREW_TYPE:
                setDisplayingType(OrderScreen.SELECTING_CREW_TYPE);
                break;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                // The pager adapter is paused while requirements are shown. The pre-order case
                // resumes it.
                pagerView.pauseAdapter();
                refreshView();
                crewTypesView.setSelectedTab(0);
                return;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                refreshView();
                crewTypesView.setSelectedTab(1);
                sendPaymentOptionsOpenEvent();
                return;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(OrderScreen.SELECTING_PRE_ORDER_TIME);
                pagerView.resumeAdapter();
                // pagerView is used on the line above before these null checks are reached.
                if (OrderController.getInstance().isMultiAddressEnabled() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().multiAddressPage);
                } else if (OrderController.getInstance().isPaymentEnabled() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPage);
                }
                // Page 1 is selected last, so it overrides the multi-address or payment page
                // chosen above.
                if (pagerView != null) {
                    pagerView.setSelectedPage(1);
                }
                refreshView();
                crewTypesView.setSelectedTab(2);
                return;
            case PARTNER:
                setDisplayingType(OrderScreen.PARTNER);
                break;
            case FRAME_PARTNER:
                setDisplayingType(OrderScreen.FRAME_PARTNER);
                break;
            case BECOME_DRIVER:
                setDisplayingType(OrderScreen.BECOME_DRIVER);
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // Going back from a special transport sub-screen (work type, work time or comment)
                // is not animated. Every other entry is.
                if (previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE ||
                        previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME ||
                        previousDisplayingType == OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    setNeedToUseAnimation(false);
                } else {
                    setNeedToUseAnimation(true);
                }
                break;
            case ADDING_PHONE:
                setDisplayingType(OrderScreen.ADDING_PHONE);
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(OrderScreen.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;
            // Code input shows the payment options screen, as BONUS_SELECT does.
            case CODE_INPUT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                break;
            case SELECTING_WORK_TYPE:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(OrderScreen.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                break;
            case BUS_SELECTED:
                setDisplayingType(OrderScreen.BUS_SELECTED);
                break;
            case BONUS_SELECT:
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                break;
            case OFFER:
                setDisplayingType(OrderScreen.OFFER);
                break;
            // Unmapped steps return without a refresh, so the screen stays as it was.
            default:
                return;
        }
        refreshView();
    }

    /**
     * Unsubscribes and releases the child views, then disposes this view's own subscriptions last.
     */
    public void releaseViews() {
        if (bottomMenuView2 != null) {
            bottomMenuView2.ensureSubscriptions();
        }
        if (pagerView != null) {
            pagerView.release();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.clearDisposables();
        }
        disposables.e();
    }

    public void showPreScreen() {
        if (listener != null) {
            listener.onLoadingChanged(false);
            listener.onCrewTypesUpdated(false);
        }
        // The pre-screen is entered by moving the drag animator. onPreScreenShown runs when that
        // transition ends.
        dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN).startTransition(this::onPreScreenShown);
    }

    public void refreshCrewsView() {
        if (crewTypesView2 != null) {
            crewTypesView2.refreshCrews();
        }
    }

    @Override
    public void setAutoDepartureEnabled(final boolean enabled) {
        // The flag is stored in isFirstLaunch.
        isFirstLaunch = enabled;
    }

    public void startCrewTracking() {
        if (crewTypesView2 != null) {
            crewTypesView2.startTracking();
        }
    }

    public void stopRouteTracking() {
        if (crewTypesView2 != null) {
            crewTypesView2.clearAdapter();
        }
        // Clearing the adapter also turns off loading of route transport.
        setNeedToLoadRouteTransport(false);
    }

    public void resetBottomPanel() {
        // bottomMenuView2 has no null check here, unlike the other helpers.
        bottomMenuView2.updateFooterState();
    }

    public boolean isBusSelected() {
        return displayingType == OrderScreen.BUS_SELECTED;
    }

    public boolean isIdleWithGps() {
        // Returns true only when the controller feature is on and nothing is selected.
        return OrderController.getInstance().isFeatureOn()
                && displayingType == OrderScreen.NOTHING_SELECTED;
    }

    public boolean isPreScreenWithGps() {
        return OrderController.getInstance().isFeatureOn()
                && displayingType == OrderScreen.PRE_SCREEN;
    }

    /**
     * Returns true for the suggestion screens and the selection screens reached from them.
     */
    public boolean isInSuggestionState() {
        return displayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == OrderScreen.SELECTING_CREW_TYPE ||
                displayingType == OrderScreen.SELECTING_ROUTE ||
                displayingType == OrderScreen.SHOW_STOPS_LIST ||
                displayingType == OrderScreen.SELECTING_REQUIREMENTS ||
                displayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS;
    }

    public boolean isSelectingAddress() {
        // Also returns true whenever the panel has been dragged to the bottom position, whatever
        // the screen.
        return displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.BOTTOM_POSITION;
    }

    public void resetPagerView() {
        if (pagerView != null) {
            pagerView.hideAdapter();
        }
    }

    public boolean isSelectingAddressState() {
        // Same as isSelectingAddress, but ignores the drag position.
        return displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS;
    }

    public void removeCrewInfoView(final View view) {
        // Despite its name, this sets the view as the header in the state controller.
        stateController.setHeaderView(view);
    }

    // Switches the menu into the bus selection layout
    public void showBusSelectedState() {
        // The container is shown before the crew types view is placed in it, and that view is only
        // added when crew types are enabled and it is not already there.
        if (crewTypesContainer.getVisibility() != VISIBLE) {
            crewTypesContainer.setVisibility(VISIBLE);
        }
        if (stateController.isCrewTypesEnabled() && !isShownInContainer(R.id.crew_types_view_container, crewTypesView2)) {
            showInContainer(R.id.crew_types_view_container, crewTypesView2);
        }
        // The main container is emptied and set to wrap content, so its height follows whatever is
        // added next.
        mainContainer2.removeAllViews();
        ViewAnimationUtils.setWrapContentHeight(mainContainer2);
        int margin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        // The bottom area shrinks to one normal margin, and the bottom menu is kept INVISIBLE
        // rather than GONE.
        ViewAnimationUtils.setViewHeight(bottomContainer, margin);
        ViewAnimationUtils.setViewHeight(bottomMenuView2, margin);
        bottomMenuView2.setVisibility(INVISIBLE);
        bottomMenuView2.getAdditionalGroup().setVisibility(GONE);
        bottomMenuView2.getAdditionalGroup().setAlpha(1f);
        bottomMenuView2.setExpanded(false);
        // The group is measured while GONE, then pinned to that height so it can be animated
        // later.
        int groupHeight = ViewAnimationUtils.measureHeight(bottomMenuView2.getAdditionalGroup());
        ViewAnimationUtils.setViewHeight(bottomMenuView2.getAdditionalGroup(), groupHeight);
        if (stateController.isCrewTypesEnabled()) {
            crewTypesView2.animate().alpha(1f).setDuration(150L).start();
            // Uses whichever is larger, the measured height or the original height, so a pass that
            // measures short does not shrink the crew types view.
            int height = Math.max(ViewAnimationUtils.measureHeight(crewTypesView2), crewTypesView2.getViewOriginalHeight());
            ViewAnimationUtils.setViewHeight(crewTypesView2, height);
        }
        OrderScreen screen = OrderScreen.BUS_SELECTED;
        // The state controller is set to BUS_SELECTED before the local displayingType changes at
        // the next steps.
        stateController.applyDisplayingType(screen);
        hiddenContainer.setAlpha(0f);
        crewTypesView2.refreshCrewTypes();
        // onBusSelectionShown runs 250 ms later, after the 150 ms fade-in above has ended.
        crewTypesView2.postDelayed(this::onBusSelectionShown, 250L);
        dragAnimator.moveToPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
        bottomMenuView2.updateView();
        setDisplayingType(screen);
        setTabsAndButtonDisplayingType(screen);
        addressSelectorView.setAlpha(1f);
        bottomMenuView2.setAlpha(1f);
        crewTypesView2.setAlpha(1f);
        bottomMenuView2.getBottomSeparator().setAlpha(1f);
        setMainContainerDraggingState(true);
        if (listener != null) {
            listener.onEditFinished();
        }
        // Clears the transient selection flags so later touches and layouts treat the panel as
        // settled.
        isCrewSelecting = false;
        downAllowed = false;
        isFirstLayout = false;
    }

    /**
     * Handles a back press. Address entry falls back to its suggestion screen. Otherwise each
     * child view in turn gets the press, and the first one that consumes it wins, so the order of
     * checks sets the priority. Returns false if nothing handled it.
     */
    public boolean tryCloseTopPanel() {
        if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
            updateExpandedState();
            if (listener != null) {
                listener.onCostRecalculated();
            }
            return true;
        } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED);
            updateExpandedState();
            if (listener != null) {
                listener.onCostRecalculated();
            }
            return true;
        } else if (superGroupView != null && superGroupView.handleBackPress()) {
            return true;
        } else if (crewGroupDetailView != null && crewGroupDetailView.handleBackPress()) {
            return true;
        } else if (commentsView != null && commentsView.handleBackPress()) {
            return true;
        } else if (addressSelectionView != null && addressSelectionView.handleBackPress()) {
            return true;
        } else if (busSelectView != null && busSelectView.handleBackPress()) {
            return true;
        } else if (comboAddressesView != null && comboAddressesView.handleBackPress()) {
            return true;
        } else if (commentView2 != null && commentView2.handleBackPress()) {
            return true;
        } else if (pagerView != null && pagerView.handleBackPress()) {
            return true;
        } else if (bottomMenuView != null && bottomMenuView.handleBackPress()) {
            return true;
        } else if (trackListView != null && trackListView.handleBackPress()) {
            AnalyticsTracker.getInstance().logSettingsEvent();
            return true;
        } else if (bottomPanelPresenter != null && bottomPanelPresenter.handleBackPress()) {
            return true;
        } else if (commentView != null && commentView.handleBackPress()
                && JaldaToRepository.getInstance().isUseDestinations()
                && OrderController.getInstance().isCommentEnabled()) {
            return true;
        } else if (addingView != null && addingView.handleBackPress()) {
            return true;
        } else if (bonusPanel != null && bonusPanel.handleBackPress()) {
            return true;
        } else if (bonusView != null && bonusView.handleBackPress()) {
            return true;
        } else if (bonusView2 != null && bonusView2.handleBackPress()) {
            return true;
        } else if (addressesView != null && addressesView.handleBackPress()) {
            setNeedToUseAnimation(true);
            return true;
        } else if (favoriteAddressesView != null && favoriteAddressesView.handleBackPress()) {
            return true;
        } else if (busSelectionView != null && busSelectionView.isAttachedToWindow() && busSelectionView.handleBackPress()) {
            setDisplayingType(OrderScreen.BUS_SELECTED);
            refreshView();
            return true;
        } else if (routeTransportView != null && routeTransportView.isAttachedToWindow() && routeTransportView.handleBackPress()) {
            // The selected stop is cleared and the previous screen restored, so leaving stop
            // details returns to whatever screen opened it.
            RouteRepository.getInstance().setSelectedStop(null);
            setDisplayingType(previousDisplayingType);
            setNeedToLoadRouteTransport(false);
            refreshView();
            return true;
        } else if (paymentView != null && paymentView.isAttachedToWindow() && paymentView.handleBackPress()) {
            setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            refreshView();
            return true;
        } else if (additionalView != null && additionalView.isAttachedToWindow() && additionalView.handleBackPress()) {
            // In multi-address mode, closing the auction goes to the idle screen. Otherwise it
            // goes back to the previous screen.
            setDisplayingType(OrderController.getInstance().isMultiAddressEnabled() ? OrderScreen.NOTHING_SELECTED : previousDisplayingType);
            refreshView();
            return true;
        } else if (bottomSheetView != null && bottomSheetView.isAttachedToWindow() && bottomSheetView.handleBackPress()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            refreshView();
            return true;
        }
        return false;
    }

    public boolean isNotPreScreenOrAddress() {
        return !isPreScreenWithGps() && !isSelectingAddressState();
    }

    public boolean isDragAtTop() {
        return dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.TOP_POSITION;
    }

    @Override
    public void onAddressQueryChanged(AddressFocus addressFocus, String query) {
        if (listener != null) {
            listener.onAddressSelected(addressFocus, query);
        }
    }

    @Override
    public void onCloseRequested() {
        updateCrewTypeDisplay();
        refreshView();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onClose3() {
        updateCrewTypeDisplay();
        refreshView();
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onClose() {
        updateCrewTypeDisplay();
        // Unlike onCloseRequested, this animates and also clears any crew chosen on the uncreated
        // order.
        setNeedToUseAnimation(true);
        refreshView();
        if (OrderController.getInstance().getUncreatedOrder() != null) {
            OrderController.getInstance().getUncreatedOrder().setSelectedCrew(null);
        }
        if (listener != null) {
            listener.onEditFinished();
        }
    }

    @Override
    public void onCleared() {
        if (listener != null) {
            listener.onSheetExpanded();
        }
    }

    @Override
    public void onGroupSelected() {
        if (listener != null) {
            listener.onSheetCollapsed();
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (bottomPanelPresenter != null && type != null && type.isPartnerType()) {
            bottomPanelPresenter.setCrewType(type);
            if (addressSelectorView != null) {
                addressSelectorView.refreshDeparture();
            }
        }
        // With no crew type or a bus type, the bottom menu is collapsed and its expanded height is
        // added to the main container. Otherwise it is restored and that height is taken back. The
        // height checks keep each change from being applied twice: for example, with an expanded
        // height of 120, the main container grows by 120 on collapse and shrinks by 120 on
        // restore.
        if (type == null || type.isBusType()) {
            if (bottomMenuView2.getHeight() > 0) {
                int offset = stateController.getExpandedHeight();
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                ViewAnimationUtils.hideHeight(bottomMenuView2);
                ViewAnimationUtils.setViewHeight(mainContainer2, mainContainer2.getMeasuredHeight() + offset);
                bottomMenuView2.getBottomSeparator().setAlpha(0f);
                bottomMenuView2.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            if (bottomMenuView2.getHeight() == 0) {
                int offset = stateController.getExpandedHeight();
                bottomMenuView2.setVisibility(VISIBLE);
                bottomMenuView2.getBottomSeparator().setAlpha(1f);
                bottomMenuView2.getBottomSeparator().setVisibility(VISIBLE);
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                ViewAnimationUtils.setWrapContentHeight(bottomMenuView2);
                ViewAnimationUtils.setViewHeight(mainContainer2, mainContainer2.getMeasuredHeight() - offset);
                showInContainer(R.id.bottom_view_container, bottomMenuView2);
            }
        }
    }

    @Override
    public void onIntermediateAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshView();
        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onCouponApplied();
        }
        // Setting the combo view to STOP and the bottom menu to editing all addresses happens
        // after the refresh, so these settings are not overwritten by it.
        bottomMenuView2.setDisplayingType(OrderStep.EDITING_ALL_ADDRESS);
        bottomMenuView2.updateView();
    }

    @Override
    public void onRequestClose() {
        if (bottomMenuView2 != null) {
            bottomMenuView2.updateView();
        }
        if (crewTypesView != null) {
            crewTypesView.updateTabs();
        }
        if (listener != null) {
            listener.onDialogClosed();
        }
    }

    @Override
    public boolean isJaldaToSelectable() {
        // -1 means there is no error. Any other value is a message resource, which is shown and
        // blocks the selection.
        int messageRes = commentsView.getErrorMessageRes();
        if (messageRes != -1) {
            showUnableToCancelDialog(messageRes);
        }
        return messageRes == -1;
    }

    public void resetPagerContent() {
        pagerView.showAdapter();
    }

    @Override
    public void openAuctionBid() {
        // A changed auction value is sent on before the screen returns to the idle state.
        if (additionalView != null && additionalView.hasValueChanged()) {
            onValueChanged(additionalView.getValue());
        }
        setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
        setDisplayingType(OrderScreen.NOTHING_SELECTED);
        refreshView();
    }

    @Override
    public void closeCurrentScreen() {
        if (favoriteAddressesView != null) {
            // Toggles the details view between collapsed and expanded.
            if (favoriteAddressesView.isExpanded()) {
                favoriteAddressesView.collapse();
            } else {
                favoriteAddressesView.expand();
            }
        }
    }

    @Override
    public void onActionRequested() {
        // The request is forwarded only when isActionAllowed permits it.
        if (listener != null && isActionAllowed()) {
            listener.onActionRequested();
        }
    }

    @Override
    public void onResumed() {
        setDisplayingType(OrderScreen.CODE_INPUT);
        refreshView();
    }

    @Override
    public void onCrewSelected(final CrewInfo crewInfo) {
        if (crewInfo != null && listener != null) {
            // A new guid is generated and custom validation set before the crew is stored. A null
            // crew or a missing listener does nothing. This assumes an uncreated order exists,
            // since it is not null-checked.
            OrderController.getInstance().generateGuid();
            OrderController.getInstance().setCustomValidate(true);
            OrderController.getInstance().getUncreatedOrder().setSelectedCrew(crewInfo);
            selectDisplayingType(OrderStep.NOTHING_SELECTED);
            listener.onCrewChosen();
        }
    }

    @Override
    public void openMyOrders() {
        CrewTypeManager crewManager = CrewTypeManager.getInstance();
        // The combined info screen opens only when a crew type is both set and marked as selected.
        if (crewManager.getSelectedCrewType() != null && crewManager.isCrewTypeSelected()) {
            setNeedToUseAnimation(true);
            OrderScreen screen = OrderScreen.COMBINED_INFO;
            setTabsAndButtonDisplayingType(screen);
            setDisplayingType(screen);
            refreshView();
        }
    }

    @Override
    public void openOrderConfirmation() {
        updateCrewTypeDisplay();
        setNeedToUseAnimation(true);
        refreshView();
        if (listener != null) {
            listener.onEditFinished();
        }
    }
}
