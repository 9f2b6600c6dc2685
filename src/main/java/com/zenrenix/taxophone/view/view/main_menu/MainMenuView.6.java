package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.Queue;

import animation_state.AnimationQueueRunner;
import crew.CrewTypeManager;
import app.menu.animation.MainMenuTransition;
import app.order.OrderController;
import address.model.OrderScreen;
import settings.AppSettings;
import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import jaldato.PaymentOptionsView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;
import settings2.JaldaToRepository;
import app.widget.CrewTypePagerView;
import widget.MappingView;
import app.widget.OverScrollContainer;

public class MainMenuView extends OverScrollContainer implements MainMenuAddressesView.AddressesListener,
        BottomPanelView.MainMenuListener,
        MenuSelectCrewTypeView.CrewTypeSelectionListener,
        PaymentMethodsMenuView.PaymentMenuListener,
        MenuSelectRequirementsTabsView.MenuListener, JaldaToRequestView.RequestListener, JaldaToMenuView.Listener, PaymentOptionsView.PaymentPanelListener, CrewTypePagerView.CrewGroupListener, MainPagerView.PagerListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener, MenuSelectPreOrderView.MenuSelectPreOrderListener, PaymentTabsView.TabSelectionListener, RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener, MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener, RequirementsListView.Listener, CrewTypeMenuView.GroupListener, PartnerWebView.CloseListener, ExtraInfoView.ExtraInfoListener, SelectCrewView.CrewSelectionListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener, MenuActionListener, MenuPreScreenView.Listener, MenuComboAddressesView.AddressListener, AddressDetailsView.AddressDetailsListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.Listener, StopDetailView.ScrollListener, CombinedOrderView.CombinedOrderListener {

    private MainPagerView pagerView;
    private boolean isMainPanelShown;
    private boolean crewTypesShown;
    private boolean isFooterVisible;
    private boolean invoiceShown;
    private MenuTrackListView trackListView;
    private boolean isAnimating;
    private boolean animationEnabled;
    private boolean isDragging;
    private MappingView mappingView;
    private MainMenuListener listener;
    private ViewGroup allMenuContainer;
    private CrewTypeMenuView superGroupView;
    private RequirementsListView requirementsListView;
    private JaldaToTypeView busSelectView;
    private PartnerWebView partnerWebView;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private boolean isExpanded;
    private final AppSettings appSettings = AppSettings.getInstance();
    private int lastStateIndex = -1;
    private boolean isFirstLaunch = true;
    private boolean isTouchEnabled = true;
    private boolean allowSelection = true;

    // Moves the menu's views between the main, crew types and bottom containers for each screen.
    private class MainMenuStateController {

        /**
         * Empties the bottom and crew-types containers, then resets the payment tabs and bottom
         * container to wrap-content height so leftover fixed heights from earlier animations do
         * not clip the main screen.
         */
        private void showMainScreenViews() {
            clearContainer(R.id.bottom_view_container);
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getPaymentTabsView(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            // Alpha is forced back to 1 as well as visibility, because a view faded out by a hide
            // queue keeps alpha 0 and would stay invisible even when set VISIBLE.
            getBottomMenuView(MainMenuView.this).setAlpha(1.0F);
            getOrderView(MainMenuView.this).setAlpha(1.0F);
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getOrderView(MainMenuView.this).setVisibility(View.VISIBLE);
        }

        /**
         * The separator fades in only when payment is enabled; the bottom menu is refreshed either
         * way.
         */
        private void onBottomCollapsed() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
            }
            updateBottomMenu(MainMenuView.this);
        }

        /**
         * If the bottom menu is not attached yet, it is added hidden (alpha 0, GONE) so the
         * following show queue can fade it in rather than it popping up at once.
         */
        private void onBottomExpandedFromCollapsed() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
            }
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                getBottomMenuView(MainMenuView.this).setAlpha(0.0F);
                getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
            }
            updateBottomMenu(MainMenuView.this);
        }

        /**
         * Leaves only the bottom menu with its separator and hides its additional group, then
         * empties the crew-types and main containers so the stops list is the only content.
         */
        private void showStopsPanel() {
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        /**
         * Resets the top panel and bottom container to wrap-content and keeps the bottom menu
         * visible with only its separator showing.
         */
        private void showCrewTypesPanel() {
            clearContainer(R.id.crew_types_view_container);
            ViewAnimationUtils.setWrapContentHeight(getTopPanel(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            // Reports scrolling as stopped, so no drag or scroll state from the previous screen
            // stays applied to this panel.
            onScrollStateChanged(false, false);

            // The detail pager is refreshed only when crew groups exist and the pager has been
            // created; otherwise it is skipped.
            if (CrewTypeManager.getInstance().hasCrewGroups() && getCrewGroupDetailPager(MainMenuView.this) != null) {
                getCrewGroupDetailPager(MainMenuView.this).refreshViews();
                getCrewGroupDetailPager(MainMenuView.this).refreshLayout();
            }

            // A stops list left open from the previous screen is closed here, so it does not stay
            // over the crew types.
            if (getPreviousScreen(MainMenuView.this) == OrderScreen.SHOW_STOPS_LIST) {
                closeStopsList(MainMenuView.this);
            }

            // The bottom panel is shrunk to the corner-radius height, leaving just the rounded
            // edge visible below the crew types.
            int radius = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.main_screen_default_corner_radius);
            ViewAnimationUtils.setViewHeight(getBottomPanel(MainMenuView.this), radius);
        }

        /**
         * Adds the bottom menu only if it is missing, so calling this twice does not attach it
         * again.
         */
        private void attachBottomContainer() {
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
            }
        }

        /**
         * The indicator is shown only while the driver is not active; otherwise its visibility is
         * left unchanged.
         */
        private void showIndicatorIfNotLoading() {
            if (!getSettings(MainMenuView.this).isDriverActive()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * Turns off dragging first, then puts the track list in the main container and the bottom
         * menu in the bottom container, then marks the menu as not expanded.
         */
        private void resetMainContainers() {
            setMainContainerDraggingState(false);

            showInContainer(R.id.main_view_container, getTrackListView(MainMenuView.this));
            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));

            setMenuExpanded(MainMenuView.this, false);
        }

        /**
         * Runs only when the drag animator is not already at the bottom position, so repeated
         * calls do not start the collapse again.
         */
        private void collapseToBottomPosition() {
            if (getDragAnimator(MainMenuView.this).getPosition() != BaseDragAnimator.DragPosition.BOTTOM_POSITION) {
                resetAnimations(MainMenuView.this);
                resetBottomState(MainMenuView.this);
                hideKeyboard(MainMenuView.this);

                // The collapse animation runs only if the combo addresses view is not yet in the
                // main container; its end action moves it there.
                if (!isViewInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this))) {
                    getDragAnimator(MainMenuView.this).animateState(BaseDragAnimator.State.COLLAPSE).withEndAction(() -> moveMainToBottom());
                }
            }
        }

        /**
         * Order matters: the addresses view is attached and made non-focusable before the position
         * is set to bottom, and only then is the listener told, so listeners see the final layout.
         */
        private void moveMainToBottom() {
            showInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this));
            getComboAddressesView(MainMenuView.this).setFocusable(false);
            getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.DragPosition.BOTTOM_POSITION);
            onMovedToBottom(MainMenuView.this);
            // The listener is optional; with none set, the move still finishes but no callbacks
            // are made.
            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onMenuCollapsed();
                getListener(MainMenuView.this).onAddressesMovedToBottom();
            }
        }

        /**
         * The drag position is set to main before any transition starts, so callbacks from the
         * queues already see the expanded position.
         */
        private void expandToMainPosition() {
            resetAnimations(MainMenuView.this);
            resetBottomState(MainMenuView.this);
            getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);

            if (!isViewInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this))) {
                // With animation, the hide queue clears the crew and bottom containers and then
                // shows the additional panel; without it, the addresses view is attached at once.
                if (getNeedToUseAnimation()) {
                    Queue queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> hideCrewAndBottomContainers(), () -> showAdditionalPanel());

                    Queue fadeQueue;
                    // Coming from the main screen, the screen change is prepared and a fresh show
                    // queue is built; from any other screen the existing show queue is reused.
                    if (getPreviousScreen(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                        prepareScreenChange(MainMenuView.this);
                        fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(true, null);
                    } else {
                        fadeQueue = getSettings(MainMenuView.this).getShowQueue();
                    }

                    getStateHolder(MainMenuView.this).run(queue, fadeQueue, ScreenTransitions.arrivalTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container, getComboAddressesView(MainMenuView.this));
                }
            }
        }

        private void hideCrewAndBottomContainers() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        /**
         * The stops list is closed first, so it cannot stay over the crew type selection.
         */
        private void showCrewTypeSelection() {
            closeStopsList(MainMenuView.this);

            final OrderController orderController = OrderController.getInstance();
            final CrewTypeManager crewManager = CrewTypeManager.getInstance();

            // When the crew detail view is already shown, only the indicator and scroll state are
            // updated, and only if a group is selected.
            if (!isViewInContainer(R.id.main_view_container, getCrewGroupDetailViewOf(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    prepareScreenChange(MainMenuView.this);
                    // prepareScreenChange runs before the queues are built, and the indicator is
                    // updated only at the end of the show queue.
                    Queue queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.SELECTING_CREW_TYPE, () -> hideBottomContainer(), () -> showCrewTypesScreen());
                    Queue fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(true, () -> updateIndicator());

                    getStateHolder(MainMenuView.this).run(queue, fadeQueue, ScreenTransitions.crewTypeTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailViewOf(MainMenuView.this));
                    // With multi-address ordering and no group selected yet, the indicator is
                    // hidden; in every other case it is shown.
                    if (orderController.isMultiAddressEnabled() && !crewManager.isGroupSelected()) {
                        setIndicatorVisibility(View.GONE);
                    } else {
                        setIndicatorVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (crewManager.isGroupSelected()) {
                    MainMenuView.this.setIndicatorVisibility(View.VISIBLE);
                    MainMenuView.this.onScrollStateChanged(false, false);
                }
            }
        }

        /**
         * Alpha is set as well as visibility, because the container may still be at alpha 0 after
         * a fade out.
         */
        private void showAdditionalPanel() {
            getTopViewContainer(MainMenuView.this).setVisibility(View.VISIBLE);
            getTopViewContainer(MainMenuView.this).setAlpha(1.0F);
        }

        /**
         * Returns to the main screen: animations are stopped, the keyboard is hidden, dragging is
         * enabled, the selected crew group is cleared and touch is turned off before the layout is
         * rebuilt.
         */
        private void applyTrackedState() {
            resetAnimations(MainMenuView.this);
            hideKeyboard(MainMenuView.this);
            setMainContainerDraggingState(true);

            getCrewTypesView(MainMenuView.this).setNeedToFilterBuses(false);
            getBottomMenuView(MainMenuView.this).requestLayoutUpdate();
            getBottomMenuView(MainMenuView.this).setTabBackground(false);
            CrewTypeManager.getInstance().setSelectedGroup(null);

            setTouchActive(MainMenuView.this, false);

            // The address-selector branch runs only when that view is not already in the main
            // container; otherwise only the bottom menu's separator and additional group are
            // adjusted.
            if (!isViewInContainer(R.id.main_view_container, getAddressSelectorView(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    Queue fadeQueue;
                    AnimationQueueRunner queueRunner;
                    PropertyAnimator.EndListener runnerListener;

                    // In destination mode, the crew types view is measured and hidden before it is
                    // attached, so the show queue can reveal it from a known height.
                    if (JaldaToRepository.getInstance().isUseDestinations()) {

                        getCrewTypesView(MainMenuView.this).adjustRootHeight();
                        getCrewTypesView(MainMenuView.this).setVisibility(View.GONE);

                        if (getSettings(MainMenuView.this).shouldShowCrewTypes()) {
                            showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                        }

                        queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.NOTHING_SELECTED, () -> showMainScreen(), () -> hideCrewInfo());
                        fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(false, () -> resetCrewSelection());
                        queueRunner = getStateHolder(MainMenuView.this);
                        runnerListener = ScreenTransitions.mainTransition(getTabsPanelState(MainMenuView.this));

                        queueRunner.run(queue, fadeQueue, runnerListener);

                    } else {
                        // Without payment and without multi-address ordering, no transition is
                        // started in this branch.
                        if (!OrderController.getInstance().isPaymentEnabled()) {

                            if (OrderController.getInstance().isMultiAddressEnabled()) {

                                // From these screens the bottom menu is not in its container, so
                                // it is added hidden and faded in by the show queue.
                                if (getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.FRAME_PARTNER
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.OFFER
                                        || getPreviousScreen(MainMenuView.this) == OrderScreen.COMBINED_INFO
                                        || (getPreviousScreen(MainMenuView.this) == OrderScreen.PARTNER && !getSettings(MainMenuView.this).isPartnerEmbedded())) {
                                    getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
                                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                                }

                                // A separator that is not visible is first collapsed to zero
                                // height and then made visible, so it can grow in during the
                                // transition instead of appearing at once.
                                if (getBottomMenuView(MainMenuView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                                    ViewAnimationUtils.hideHeight(getBottomMenuView(MainMenuView.this).getBottomSeparator());
                                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                                }

                                fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(false, () -> finishAddressesFade());
                                queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.NOTHING_SELECTED, () -> prepareAddressesTransition(), () -> runAddressesTransition(), () -> completeAddressesTransition());
                                queueRunner = getStateHolder(MainMenuView.this);
                                runnerListener = CrewPanelState.mainTransition(getCrewPanelState(MainMenuView.this));

                                queueRunner.run(queue, fadeQueue, runnerListener);
                            }
                        } else {
                            // Coming from the bus screen, the bottom menu is held at a fixed
                            // padding height instead of wrap-content.
                            if (getPreviousScreen(MainMenuView.this) != OrderScreen.BUS_SELECTED) {
                                ViewAnimationUtils.setWrapContentHeight(getBottomMenuView(MainMenuView.this));
                            } else {
                                ViewAnimationUtils.setViewHeight(getBottomMenuView(MainMenuView.this), (int) getContext().getResources().getDimension(R.dimen.add_arrival_address_padding_start));
                            }

                            // Except when returning from entrance editing, the separator is hidden
                            // when additional options exist, because the additional group takes
                            // its place.
                            if (getPreviousScreen(MainMenuView.this) != OrderScreen.ADDING_ENTRANCE) {
                                if (getSettings(MainMenuView.this).hasAdditionalOptions()) {
                                    getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
                                }
                            }

                            if (getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.OFFER
                                    || getPreviousScreen(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                                getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                            } else if (getPreviousScreen(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                            }

                            // The crew types view is measured and hidden before it is attached,
                            // and attached only if missing, so it is not added twice.
                            if (getPreviousScreen(MainMenuView.this) != OrderScreen.BUS_SELECTED && getSettings(MainMenuView.this).shouldShowCrewTypes()) {
                                getCrewTypesView(MainMenuView.this).adjustRootHeight();
                                getCrewTypesView(MainMenuView.this).setVisibility(View.GONE);

                                if (getSettings(MainMenuView.this).shouldShowCrewTypes()) {
                                    if (!isViewInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this)))
                                        showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                                }
                            }

                            // Returning from full address editing, the current screen is set back
                            // to that editing screen before the hide queue is built.
                            if (getPreviousScreen(MainMenuView.this) == OrderScreen.EDITING_ALL_ADDRESS) {
                                getSettings(MainMenuView.this).setCurrentScreen(OrderScreen.EDITING_ALL_ADDRESS);
                            }

                            queue = getSettings(MainMenuView.this).prepareHideQueue(OrderScreen.NOTHING_SELECTED, () -> prepareMainScreen(), () -> showMainScreenPanels());
                            fadeQueue = getSettings(MainMenuView.this).prepareShowQueue(false, () -> finishMainScreenFade());
                            queueRunner = getStateHolder(MainMenuView.this);
                            runnerListener = ScreenTransitions.mainTransition(getTabsPanelState(MainMenuView.this));

                            queueRunner.run(queue, fadeQueue, runnerListener);
                        }
                    }
                } else {
                    // Without animation, the views are attached directly, their measured heights
                    // are stored as view tags, and the screen is marked as nothing selected.
                    getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
                    if (OrderController.getInstance().isMultiAddressEnabled()) {
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                    }

                    getCrewTypesView(MainMenuView.this).adjustRootHeight();
                    showInContainer(R.id.main_view_container, getAddressSelectorView(MainMenuView.this));
                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));

                    if (OrderController.getInstance().isPaymentEnabled()) {
                        if (getSettings(MainMenuView.this).hasAdditionalOptions()) {
                            getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
                        }
                    }

                    // The measured heights are stored as tags on the views, to be read back by
                    // later height animations.
                    setViewTagOf(MainMenuView.this, ViewAnimationUtils.measureHeight(getBottomMenuView(MainMenuView.this)), getBottomMenuView(MainMenuView.this));
                    setViewTagOf(MainMenuView.this, ViewAnimationUtils.measureHeight(getCrewTypesView(MainMenuView.this)), getCrewTypesView(MainMenuView.this));
                    getSettings(MainMenuView.this).setCurrentScreen(OrderScreen.NOTHING_SELECTED);
                }
                getComboAddressesView(MainMenuView.this).setReturnToTrack(false);
            } else {

                getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
                if (JaldaToRepository.getInstance().isUseDestinations()) {
                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                    getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);

                    int radius = (int) getContext().getResources().getDimension(R.dimen.screen_default_corner_radius);
                    ViewAnimationUtils.setViewHeight(getBottomMenuView(MainMenuView.this).getBottomSeparator(), radius);
                    getBottomMenuView(MainMenuView.this).refreshLayout();
                } else {
                    // The additional group is shown and the separator hidden only when payment and
                    // additional options are both on and the group is not already visible.
                    if (OrderController.getInstance().isPaymentEnabled()
                            && getSettings(MainMenuView.this).hasAdditionalOptions()
                            && getBottomMenuView(MainMenuView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.GONE);
                        getBottomMenuView(MainMenuView.this).refreshLayout();

                        if (getBottomMenuView(MainMenuView.this).getAdditionalGroup().getAlpha() != 1.0F) {
                            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1.0F);
                        }
                    }
                }
            }

            // Whichever branch ran, the bottom menu must end up attached to the bottom container.
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
            }

            // The crew types switch follows destination mode: SPECIAL when destinations are used,
            // AUTO otherwise; the listener is optional in both cases.
            if (JaldaToRepository.getInstance().isUseDestinations()) {

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onCrewTypesSwitchChanged(CrewTypesSwitch.Selection.SPECIAL);
                }

                if (getBottomMenuView(MainMenuView.this).getBottomSeparator().getVisibility() != View.VISIBLE) {
                    getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
                }

                if (getBottomMenuView(MainMenuView.this).getBottomSeparator().getAlpha() != 1.0F) {
                    getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0F);
                }

                // In destination mode, route loading and user touch are both turned off once the
                // switch has been reported.
                setRouteLoading(MainMenuView.this, false);
                setUserTouchActive(MainMenuView.this, false);
            } else {
                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onCrewTypesSwitchChanged(CrewTypesSwitch.Selection.AUTO);
                }

                if (getSettings(MainMenuView.this).hasAdditionalOptions() && OrderController.getInstance().isPaymentEnabled()) {
                    if (getBottomMenuView(MainMenuView.this).getAdditionalGroup().getVisibility() != View.VISIBLE) {
                        getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
                        getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.GONE);
                    }
                }
            }

            // With multi-address ordering, the separator is always left visible at the end,
            // overriding the additional-options branches above.
            if (OrderController.getInstance().isMultiAddressEnabled()) {
                getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Same steps as onBottomExpandedFromCollapsed: a missing bottom menu is attached at alpha
         * 0 and GONE so the next queue can fade it in.
         */
        private void hideBottomContainer() {
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
            }
            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                getBottomMenuView(MainMenuView.this).setAlpha(0.0F);
                getBottomMenuView(MainMenuView.this).setVisibility(View.GONE);
            }
            updateBottomMenu(MainMenuView.this);
        }
    }
}
