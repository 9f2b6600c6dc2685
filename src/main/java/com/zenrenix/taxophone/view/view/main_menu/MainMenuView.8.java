package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.Queue;

import crew.CrewTypeManager;

import app.order.OrderController;

import address.model.OrderScreen;

import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToWorkTypesView;

import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;

public class MainMenuView extends OverScrollContainer implements MainMenuAddressesView.AddressesListener, MainMenuBottomView.Listener,
        MenuSelectCrewTypeView.CrewTypeSelectionListener, PaymentMethodsMenuView.PaymentMenuListener,
        MenuSelectRequirementsTabsView.MenuListener, JaldaToRequestView.RequestListener,
        JaldaToMenuView.Listener, JaldaToWorkTypesView.WorkTypeListener,
        CrewTypePagerView.CrewGroupListener, MainPagerView.PagerListener,
        MenuSelectRequirementsListView.MenuSelectRequirementsListener, MenuSelectPreOrderView.MenuSelectPreOrderListener,
        PaymentTabsView.TabSelectionListener, RequirementAdditionalView.RequirementListener,
        MenuCommentView.CommentListener, MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener,
        RequirementsListView.Listener, CrewTypeMenuView.GroupListener, PartnerWebView.Listener,
        ExtraInfoView.ExtraInfoListener, CrewSelectorView.CrewSelectorListener, MenuBonusView.BonusListener,
        ReferralCodeMenuView.CodeInputListener, MenuActionListener, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressListener, AddressDetailsView.AddressDetailsListener,
        RequestAmountView.AmountListener, AuctionAmountView.AuctionListener,
        StopListFragment.StopListListener, StopDetailView.ScrollListener, CombinedOrderView.CombinedOrderListener {

    private ExtraInfoView comboAddressesView;
    private RequirementsListView addingView;
    private ViewGroup allMenuContainer;
    private MainMenuListener listener;

    private final pg.a_2 disposables = new pg.a_2();
    private final mh.a_2 eventBus = mh.a_2.n0();

    private boolean isTouchEnabled = true;
    private CrewPanelState animationListener;
    private MainPagerView pagerView;
    private PhoneToDialView phoneToDialView;
    private JaldaToWorkTypesView workTypesView;

    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private CrewTypeMenuView superGroupView;
    private ReferralCodeMenuView referralCodeView;
    private MenuTrackListView trackListView;
    private ScreenTransitions innerPanelHandler;

    // Switches the menu between its panels: decides which views sit in each container
    // and which transition animations run for each change.
    private class MainMenuStateController {
        private void prepareMainPanel() {
            getMainContainer(MainMenuView.this).removeAllViews();

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                ViewAnimationUtils.setWrapContentHeight(getTopPanel(MainMenuView.this));
            }
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            // Crew panels are reset only when leaving the crew type picker, the become-driver
            // screen or the offer screen; from other screens they are left as they are.
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.OFFER) {
                resetCrewPanels(MainMenuView.this);
            }
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void showPartnerTransition() {
            prepareTransition(MainMenuView.this);
            resetRouteSelection(MainMenuView.this);
            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.PARTNER_CREW_TYPE);

            // Does nothing when the car menu is already in the main container, so repeated calls
            // do not restart the partner transition.
            if (!isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    // Coming from an address screen or from nothing selected, the top container
                    // must be prepared and faded in; from any other screen it is already showing,
                    // so the top queue is built with createQueue instead of a fade.
                    if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.NOTHING_SELECTED
                            && getPreviousDisplayType(MainMenuView.this) != OrderScreen.SELECTING_DEPARTURE_ADDRESS
                            && getPreviousDisplayType(MainMenuView.this) != OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                        queue = getSettings(MainMenuView.this).createQueue();
                    } else {
                        prepareTopContainer(MainMenuView.this);
                        queue = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                    }
                    Queue queue1 = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.PARTNER, () -> {
                        hideBottomIfNotDetailed();
                    }, () -> {
                        showBottomSeparator();
                    });
                    // The state queue is passed first and the top container queue second; the same
                    // argument order is used by every transition in this class.
                    getStateHolder(MainMenuView.this).start(queue1, queue,
                            ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    // Without animation the car menu is swapped in directly and the bottom panel
                    // callbacks of the animated path do not run.
                    MainMenuView.this.showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
                }
            }
        }

        private void restoreMainPanel() {
            getSelectCrewTypeView(MainMenuView.this).setVisibility(VISIBLE);
            getBottomMenuView(MainMenuView.this).setVisibility(VISIBLE);

            MainMenuView.this.showInContainer(R.id.main_view_container, getAddressSelectorView(MainMenuView.this));

            // The additional group can be left partly transparent by an earlier fade; alpha is
            // reset to 1 so it is fully visible on the main panel.
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && getBottomMenuView(MainMenuView.this).getAdditionalGroup().getAlpha() < 1f) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1f);
            }
            // When the crew row is not shown, the top panel is emptied and collapsed to zero
            // height, not just hidden.
            if (getSettings(MainMenuView.this).isCrewVisible()) {
                if (!isViewInContainer(R.id.crew_types_view_container, getSelectCrewTypeView(MainMenuView.this))) {
                    MainMenuView.this.showInContainer(R.id.crew_types_view_container, getSelectCrewTypeView(MainMenuView.this));
                }
            } else {
                getTopPanel(MainMenuView.this).removeAllViews();
                ViewAnimationUtils.hideHeight(getTopPanel(MainMenuView.this));
            }

            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.BUS_SELECTED
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                resetBusSelection(MainMenuView.this);
            }
            // The null check guards only this branch; other lines in this method call the bottom
            // menu view without it.
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.AUCTION && getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).setFooterLoading(getSelectionLocked(MainMenuView.this));
            }
            getSelectCrewTypeView(MainMenuView.this).getTopDivider().setVisibility(VISIBLE);
            // onCrewTypesUpdated runs before the crew type list is flagged and rebuilt below.
            if (getListener(MainMenuView.this) != null) getListener(MainMenuView.this).onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            getSelectCrewTypeView(MainMenuView.this).setNeedToUpdateList(true);
            getSelectCrewTypeView(MainMenuView.this).updateCrewTypes();
        }

        private void transitionToBottomPanel(OrderScreen screenType, View bottomView) {
            prepareTransition(MainMenuView.this);
            resetCrewPanels(MainMenuView.this);
            // Only BONUS_SELECT gets the bonus view; every other screen type uses the invoice view
            // as the inner bottom panel.
            OverScrollContainer innerBottom = getDisplayType(MainMenuView.this) == OrderScreen.BONUS_SELECT
                    ? getBonusView(MainMenuView.this) : getInvoiceView(MainMenuView.this);

            if (!isViewInContainer(R.id.main_view_container, innerBottom)) {
                if (getNeedToUseAnimation()) {
                    // With payment enabled the payment branch wins even when multi-address and the
                    // new layout are also on.
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

                        if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                            // The additional group is set to GONE before the bottom menu is
                            // attached, so it is not drawn for a frame at full height before the
                            // animation hides it.
                            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(GONE);
                            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                        }
                        Queue queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            resetAndHideAdditional();
                        }, () -> {
                            hideAdditionalGroup();
                        });
                        // prepareTopContainer does not change visibility in the shown code, so
                        // queue1 below reads the same visibility that was checked here: a fade is
                        // chosen only when the container is already visible.
                        if (getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE) {
                            prepareTopContainer(MainMenuView.this);
                        }
                        Queue queue1 = getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE
                                ? getSettings(MainMenuView.this).createQueue()
                                : getSettings(MainMenuView.this).createFadeAnimation(true, null);
                        getStateHolder(MainMenuView.this).start(queue, queue1,
                                ScreenTransitions.viewTransition(getTabsPanelState(MainMenuView.this), bottomView));
                    } else if (OrderController.getInstance().isMultiAddressEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        if (getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE) {
                            prepareTopContainer(MainMenuView.this);
                        }
                        if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(GONE);
                            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                        }
                        Queue queue1 = getTopViewContainer(MainMenuView.this).getVisibility() != VISIBLE
                                ? getSettings(MainMenuView.this).createQueue()
                                : getSettings(MainMenuView.this).createFadeAnimation(true, null);
                        Queue queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            updateBottomPanel(MainMenuView.this);
                        }, () -> {
                            hideSelectedCrewTypes();
                        });
                        getStateHolder(MainMenuView.this).start(queue, queue1,
                                ScreenTransitions.viewTransition(getTabsPanelState(MainMenuView.this), bottomView));
                    }
                } else {
                    showInContainer(R.id.main_view_container, bottomView);
                }
            }
        }

        private void hideTopViewContainer() {
            getTopViewContainer(MainMenuView.this).setVisibility(GONE);
        }

        private void transitionToListPanel(OrderScreen screenType, View listView) {
            prepareTransition(MainMenuView.this);
            resetCrewPanels(MainMenuView.this);
            // The list panel receives the requirement view before the containment check, so the
            // view is swapped even when the list panel is already on screen.
            getListPanel(MainMenuView.this).setRequirementView(listView);

            if (!isViewInContainer(R.id.main_view_container, getListPanel(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    Queue queue;
                    Queue queue1;
                    if (OrderController.getInstance().isPaymentEnabled()) {
                        ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
                        queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            resetCrewGroup();
                        }, () -> {
                            hideAdditionalGroupPanel();
                        });
                        // The order of the branches is reversed compared with
                        // transitionToBottomPanel: here a visible top container gets a plain
                        // queue, and a hidden one is prepared and faded in.
                        if (getTopViewContainer(MainMenuView.this).getVisibility() == VISIBLE) {
                            queue1 = getSettings(MainMenuView.this).createQueue();
                        } else {
                            prepareTopContainer(MainMenuView.this);
                            queue1 = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                        }
                    } else if (OrderController.getInstance().isMultiAddressEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        queue1 = getSettings(MainMenuView.this).createQueue();
                        queue = getSettings(MainMenuView.this).createStateAnimations(screenType, () -> {
                            updateBottomPanel(MainMenuView.this);
                        }, () -> {
                            hideMenuView();
                        });
                    } else {
                        // Returns without starting any transition when neither payment nor
                        // multi-address with the new layout is enabled; the list panel then stays
                        // out of the main container.
                        return;
                    }
                    getStateHolder(MainMenuView.this).start(queue, queue1,
                            ScreenTransitions.listTransition(getTabsPanelState(MainMenuView.this)));
                } else {
                    showInContainer(R.id.main_view_container, getListPanel(MainMenuView.this));
                }
            }
        }

        private void hideCrewTypesState() {
            getSelectCrewTypeView(MainMenuView.this).setVisibility(GONE);

            // Leaving comment, phone, code input or bonus screens with the new layout, the
            // additional group is collapsed to zero height but made visible, so a later animation
            // can grow it from zero.
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.CODE_INPUT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.BONUS_SELECT)) {
                ViewAnimationUtils.hideHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup());
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
            }

            updateBottomPanel(MainMenuView.this);

            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                // Coming from combined info, the bottom menu is made fully transparent, leaving it
                // for a later fade to bring back.
                getBottomMenuView(MainMenuView.this).setAlpha(0f);
            } else if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS) {
                ViewAnimationUtils.hideHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup());
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            }
        }

        private void showSelectingCrewTransition() {
            prepareTransition(MainMenuView.this);
            resetCrewPanels(MainMenuView.this);
            getSelectCrewTypeView(MainMenuView.this).setNeedToFilterBuses(true);
            // Unlike the other transitions, this one has no non-animated path; the animation
            // always runs when the crew selector is not yet shown.
            if (!isViewInContainer(R.id.main_view_container, getCrewSelectorView(MainMenuView.this))) {
                prepareTopContainer(MainMenuView.this);
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
                Queue queue = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                Queue queue1 = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.SELECTING_CREW, () -> {
                    fadeOutViews();
                });
                getStateHolder(MainMenuView.this).start(queue1, queue,
                        ScreenTransitions.crewTypesTransition(getTabsPanelState(MainMenuView.this)));
            }
        }

        private void restoreAdditionalGroup() {
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE)) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
            }
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                }
            }
            // The additional group gets a fixed approximate height from resources rather than wrap
            // content, giving the restore a known target height.
            if (getSettings(MainMenuView.this).isNewLayoutEnabled()
                    && getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setAlpha(1f);
                ViewAnimationUtils.setViewHeight(getBottomMenuView(MainMenuView.this).getAdditionalGroup(),
                        (int) getContext().getResources().getDimension(R.dimen.additional_buttons_approximate_height));
            }
        }

        private void showStopsListTransition() {
            prepareTransition(MainMenuView.this);
            // The bottom panel is collapsed before any queue is built, so the stops list starts
            // without it whatever the previous screen was.
            ViewAnimationUtils.hideHeight(getBottomPanel(MainMenuView.this));
            resetCrewPanels(MainMenuView.this);
            resetBusSelection(MainMenuView.this);
            // Coming from route selection the top container is already up, so it is neither
            // prepared nor faded in again; the check here and the one below must stay in step.
            Queue queue1 = getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_ROUTE
                    ? getSettings(MainMenuView.this).createQueue()
                    : getSettings(MainMenuView.this).createFadeAnimation(true, null);
            if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.SELECTING_ROUTE) {
                prepareTopContainer(MainMenuView.this);
            }
            Queue queue = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.SHOW_STOPS_LIST, () -> {
                hideCrewGroupAndDetails();
            }, () -> {
                showMainScreenViews();
            });
            getStateHolder(MainMenuView.this).start(queue, queue1,
                    ScreenTransitions.stopsListTransition(getTabsPanelState(MainMenuView.this)));
        }

        private void resetCrewTypesOnScreen() {
            if (getSettings(MainMenuView.this).hasMultipleOptions()) {
                // Returning from comment or phone input, the crew types view keeps its place but
                // is collapsed to zero height and made visible, ready to expand.
                if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                        || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                    ViewAnimationUtils.hideHeight(getCrewTypesView(MainMenuView.this));
                    getCrewTypesView(MainMenuView.this).setVisibility(VISIBLE);
                } else if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                    getCrewTypesView(MainMenuView.this).setVisibility(INVISIBLE);
                    ViewAnimationUtils.hideHeight(getBottomPanel(MainMenuView.this));
                } else if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.COMBINED_INFO) {
                    getCrewTypesView(MainMenuView.this).setVisibility(INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                }
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            }

            resetCrewPanels(MainMenuView.this);

            // After the invoice amount screen both the top panel and crew types are collapsed to
            // zero height, and the crew types view is reattached only if it was removed.
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.INVOICE_AMOUNT) {
                ViewAnimationUtils.hideHeight(getTopPanel(MainMenuView.this));
                ViewAnimationUtils.hideHeight(getCrewTypesView(MainMenuView.this));
                if (!isViewInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this))) {
                    showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                }
            }

            updateBottomPanel(MainMenuView.this);

            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_COMMENT
                    || getPreviousDisplayType(MainMenuView.this) == OrderScreen.ADDING_PHONE) {
                ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            }
            if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                getCrewTypesSelectionView(MainMenuView.this).setVisibility(GONE);
            }
        }

        private void showRouteTransition() {
            // The route selection is kept when returning from the stops list, so moving between
            // route and stops does not lose the chosen route.
            if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.SHOW_STOPS_LIST) {
                resetRouteSelection(MainMenuView.this);
            }
            OrderController orderController = OrderController.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            if (!isViewInContainer(R.id.main_view_container, getBusSelectionView(MainMenuView.this))) {
                if (getNeedToUseAnimation()) {
                    if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.SHOW_STOPS_LIST) {
                        prepareTopContainer(MainMenuView.this);
                    }
                    Queue queue = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.SELECTING_ROUTE, () -> {
                        showPartnerPanelStub();
                    }, () -> {
                        onRouteShown();
                    });
                    Queue queue1 = getPreviousDisplayType(MainMenuView.this) == OrderScreen.SHOW_STOPS_LIST
                            ? getSettings(MainMenuView.this).createQueue()
                            : getSettings(MainMenuView.this).createFadeAnimation(true, () -> {
                        showIndicatorIfNotLoading();
                    });
                    getStateHolder(MainMenuView.this).start(queue, queue1,
                            ScreenTransitions.routeTransportTransition(getTabsPanelState(MainMenuView.this)));

                } else {
                    // The non-animated path shows the crew group detail view, not the bus
                    // selection view checked above, so the containment check can keep failing on
                    // later calls.
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView(MainMenuView.this));
                    // The indicator is hidden only when multi-address is on and the crew type
                    // manager is inactive; in every other case it is shown.
                    int visibility = orderController.isMultiAddressEnabled() && !crewTypeManager.isActive() ? GONE : VISIBLE;
                    setIndicatorVisibility(visibility);
                }
            } else {
                // With the bus selection already shown, the indicator is refreshed only while the
                // crew type manager is active; otherwise it is left as it is.
                if (crewTypeManager.isActive()) {
                    MainMenuView.this.setIndicatorVisibility(VISIBLE);
                    MainMenuView.this.updateIndicator(false, false);
                }
            }
        }

        private void revealCrewTypes() {
            getCrewTypesView(MainMenuView.this).setVisibility(VISIBLE);
            getCrewTypesView(MainMenuView.this).refreshTabs();
        }

        private void restoreCrewTypesState() {
            if (getSettings(MainMenuView.this).hasMultipleOptions()) {
                // Revealing crew types is posted to the view's message queue so visibility and tab
                // refresh happen after the current layout pass and the container changes made
                // below.
                getCrewTypesView(MainMenuView.this).post(() -> revealCrewTypes());
                if (getPreviousDisplayType(MainMenuView.this) != OrderScreen.ADDING_COMMENT
                        && getPreviousDisplayType(MainMenuView.this) != OrderScreen.ADDING_PHONE) {
                    if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE) {
                        getBottomMenuView(MainMenuView.this).setSeparatorVisible(false);
                        showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                    } else if (getPreviousDisplayType(MainMenuView.this) == OrderScreen.COMBINED_INFO) {
                        if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                            showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                        }
                        getCrewTypesView(MainMenuView.this).setVisibility(INVISIBLE);
                        if (!isViewInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this))) {
                            showInContainer(R.id.crew_types_view_container, getCrewTypesView(MainMenuView.this));
                        }
                    }
                } else {
                    // Returning from comment or phone input, only the height is restored to wrap
                    // content; the view is not moved between containers.
                    ViewAnimationUtils.setWrapContentHeight(getCrewTypesView(MainMenuView.this));
                }
            } else {
                // With a single option there is nothing to choose, so the crew types container is
                // emptied.
                clearContainer(R.id.crew_types_view_container);
            }
        }

        private void showPreScreenView() {
            resetCrewPanels(MainMenuView.this);
            getPreScreenView(MainMenuView.this).setAlpha(1f);
            getPreScreenView(MainMenuView.this).setVisibility(VISIBLE);
        }

        private void showPreScreenState() {
            getSelectCrewTypeView(MainMenuView.this).setVisibility(VISIBLE);
            getBottomMenuView(MainMenuView.this).setVisibility(VISIBLE);

            MainMenuView.this.showInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this));

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            ViewAnimationUtils.setWrapContentHeight(getTopPanel(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            ViewAnimationUtils.setWrapContentHeight(getMainContainer(MainMenuView.this));
            getCarMenuView(MainMenuView.this).setAlpha(1f);
            // The drag animator is set to the pre-screen state before the state holder reset, so
            // the reset begins from the pre-screen position.
            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);
            getStateHolder(MainMenuView.this).reset();
        }

        private void hideTopContainer() {
            getTopViewContainer(MainMenuView.this).setVisibility(GONE);
        }

        private void refreshBottomMenu() {
            // Unlike most methods here, this one tolerates a missing bottom menu view and then
            // does nothing.
            if (getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).resetBottomLayout();
            }
        }

        private void resetMainAndCrewViews() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showAdditionalAfterLoad() {
            // The separator and additional group are shown only when payment is enabled; the
            // bottom panel is updated in every case.
            if (OrderController.getInstance().isPaymentEnabled()) {
                getBottomMenuView(MainMenuView.this).fadeInSeparator();
                if (getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                    getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(VISIBLE);
                }
            }
            updateBottomPanel(MainMenuView.this);
        }
    }
}
