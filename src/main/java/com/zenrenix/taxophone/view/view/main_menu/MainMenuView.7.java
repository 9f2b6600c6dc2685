package com.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import java.util.Queue;

import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.setViewHeight;
import static com.zenrenix.taxophone.utils.animation_utils.AnimationUtils.setWrapContentHeight;

import crew.CrewTypeManager;

import com.zenrenix.taxophone.view.view.main_menu.BaseMenuView;
import app.widget.CrewTypePagerView;

import address.model.MapScreenContext;
import address.model.OrderScreen;

import requirements.RequirementsRepository;

import app.order.OrderController;

import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToWorkTypesView;

public class MainMenuView extends BaseMenuView implements MainMenuAddressesView.AddressesListener, MainMenuView2.MainMenuListener,
        MenuSelectCrewTypeView.CrewTypeSelectionListener, PaymentMethodsMenuView.PaymentMenuListener,
        MenuSelectRequirementsTabsView.MenuListener, JaldaToRequestView.RequestListener, JaldaToMenuView.Listener,
        JaldaToWorkTypesView.WorkTypeListener, CrewTypePagerView.CrewGroupListener,
        MainMenuPagerView.PagerListener, MenuSelectRequirementsListView.MenuSelectRequirementsListener, MenuSelectPreOrderView.MenuSelectPreOrderListener,
        PaymentTabsView.TabSelectionListener, RequirementAdditionalView.RequirementListener, MenuCommentView.CommentListener,
        MenuTrackListView.Listener, PhoneToDialView.PhoneToDialListener, RequirementsListView.Listener, CrewGroupView.OrderProgressListener,
        PartnerWebView.CloseListener, ExtraInfoView.ExtraInfoListener, SelectCrewView.CrewSelectionListener, MenuBonusView.BonusListener,
        ReferralCodeMenuView.CodeInputListener, MenuActionListener, MenuPreScreenView.MenuPreScreenListener, MenuComboAddressesView.AddressListener,
        AddressDetailsView.AddressDetailsListener, RequestAmountView.AmountListener, AuctionAmountView.AuctionListener, StopListFragment.StopListListener,
        StopDetailView.ScrollListener, CombinedOrderView.CombinedOrderListener {

    private int crewTabIndex = -1;
    private boolean animationEnabled;
    private boolean isTouchEnabled = true;

    private MainMenuPagerView pagerView;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private PaymentTabsView crewTypesView;
    private ViewGroup allMenuContainer;
    private RequirementAdditionalView bottomMenuView;
    private MenuTrackListView trackListView;
    private MenuCommentView commentView;
    private MainMenuListener listener;
    private JaldaToRequestView commentsView;
    private PhoneToDialView phoneToDialView;
    private CrewGroupView superGroupView;
    private final settings.AppSettings eventBus = settings.AppSettings.getInstance();

    private class MainMenuStateController {

        private void selectPage(OrderScreen orderScreen, int bottomMenuScreen) {
            prepareTransition(MainMenuView.this);
            // The bottom panel is left as it is when crew types are already on screen, so moving
            // between pages from that screen does not collapse the panel; every other screen
            // starts the page transition from a reset bottom panel.
            if (getDisplayingType(MainMenuView.this) != OrderScreen.SELECTING_CREW_TYPE) {
                resetBottomPanel(MainMenuView.this);
            }

            // If the pager is already attached to the main container, only its page changes and
            // the method returns early, so no animation queue is built and the dragging state
            // further down is left untouched.
            if (isViewInContainer(R.id.main_view_container, getPagerView(MainMenuView.this))) {
                if (getPagerView(MainMenuView.this) != null) {
                    getPagerView(MainMenuView.this).setSelectedPage(bottomMenuScreen);
                }

                return;
            }

            // With animations enabled, two queues are built, one for the outgoing views and one
            // for the selected page, and both are handed to the state holder together with a
            // transition.
            if (getNeedToUseAnimation()) {
                Queue bottom;
                // When the top container is not visible, the main controls fade out and the state
                // is set to NOTHING_SELECTED before the page animation starts; otherwise an empty
                // queue is used so nothing fades.
                if (getTopViewContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                    hideMainControls(MainMenuView.this);

                    bottom = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                    getSettings(MainMenuView.this).setState(OrderScreen.NOTHING_SELECTED);
                } else {
                    bottom = getSettings(MainMenuView.this).createQueue();
                }

                Queue selectedPage;
                // Payment takes precedence over multi-address: when both are enabled, only the
                // payment screen callbacks and the tabs panel transition are used.
                if (OrderController.getInstance().isPaymentEnabled()) {
                    selectedPage = getSettings(MainMenuView.this).createStateAnimations(
                            orderScreen,
                            this::startPaymentScreen,
                            this::finishPaymentScreen
                    );

                    // The holder is marked ready before start so the two queues run at once
                    // instead of waiting.
                    getStateHolder(MainMenuView.this).setReady(true);
                    getStateHolder(MainMenuView.this).start(
                            selectedPage,
                            bottom,
                            ScreenTransitions.selectedPageTransition(getTabsPanelState(MainMenuView.this), orderScreen, bottomMenuScreen)
                    );
                } else if (OrderController.getInstance().isMultiAddressEnabled()) {
                    // This branch uses the crew panel state for its transition, while the payment
                    // branch uses the tabs panel state.
                    selectedPage = getSettings(MainMenuView.this).createStateAnimations(
                            orderScreen,
                            this::startAddressesScreen,
                            this::finishAddressesScreen
                    );

                    getStateHolder(MainMenuView.this).setReady(true);
                    getStateHolder(MainMenuView.this).start(
                            selectedPage,
                            bottom,
                            CrewPanelState.selectedPageTransition(getCrewPanelState(MainMenuView.this), orderScreen, bottomMenuScreen)
                    );
                }
            } else {
                // Without animation the pager is attached directly, with no fade and no state
                // holder involved.
                showInContainer(R.id.main_view_container, getPagerView(MainMenuView.this));
            }

            // Dragging of the main container is turned off only when there are no current
            // requirements; when requirements exist, the dragging state is left as it was.
            if (!RequirementsRepository.getInstance().hasCurrentRequirements()) {
                setMainContainerDraggingState(false);
            }
        }

        /**
         * Shows the crew type screen by resetting the panel heights to wrap content and hiding the
         * additional group while keeping the bottom separator visible.
         */
        private void showCrewTypesScreen() {
            clearContainer(R.id.crew_types_view_container);
            setWrapContentHeight(getTopPanel(MainMenuView.this));
            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setVisibility(View.VISIBLE);
            onPanelsStateChanged(false, false);

            // Detail pages are refreshed and moved back to the start only when crew types exist
            // and the pager has been created, so an empty or missing pager is left alone.
            if (CrewTypeManager.getInstance().hasCrewTypes() && getCrewGroupDetailPager(MainMenuView.this) != null) {
                getCrewGroupDetailPager(MainMenuView.this).refreshViews();
                getCrewGroupDetailPager(MainMenuView.this).resetPosition();
            }
        }

        /**
         * Both branches end in the same pre-screen layout. The steps after the if/else run every
         * time, so the animated path also ends with the view attached, the drag animator in
         * PRE_SCREEN at PRE_POSITION, and the containers cleared.
         */
        private void showPreScreen() {
            if (getNeedToUseAnimation()) {
                // An animation starts only if the pre-screen is not already in the main container,
                // so a repeated call does not restart the fade.
                if (!isViewInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this))) {
                    prepareTransition(MainMenuView.this);

                    hideKeyboard(MainMenuView.this);

                    // Dragging is turned on here, unlike selectPage, which may turn it off.
                    setMainContainerDraggingState(true);

                    // Bus filtering is turned off before the crew type view is shown again on this
                    // screen.
                    getCrewTypeSelectView(MainMenuView.this).setNeedToFilterBuses(false);

                    Queue view = getSettings(MainMenuView.this).createStateAnimations(OrderScreen.PRE_SCREEN,
                            this::startPreScreen,
                            this::finishPreScreen
                    );

                    // The main fade-out runs in a queue beside the pre-screen state animation, and
                    // finishMainFade is called when the holder finishes.
                    Queue chain = getSettings(MainMenuView.this).createFadeAnimation(false, this::startMainFadeOut);
                    getStateHolder(MainMenuView.this).start(view, chain, this::finishMainFade);
                }
            } else {
                getTabLayout(MainMenuView.this).setVisibility(View.GONE);
                hideKeyboard(MainMenuView.this);
                getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);

                showInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this));
                clearContainer(R.id.crew_types_view_container);
                clearContainer(R.id.bottom_view_container);
                getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.Position.PRE_POSITION);

                applyPreScreenTopLayout(MainMenuView.this);
                applyPreScreenBottomLayout(MainMenuView.this);
            }

            // These steps run after either branch, so the tab layout, keyboard and drag state are
            // always put into the pre-screen form.
            getTabLayout(MainMenuView.this).setVisibility(View.GONE);
            hideKeyboard(MainMenuView.this);

            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.PRE_SCREEN);

            showInContainer(R.id.main_view_container, getPreScreenView(MainMenuView.this));
            getDragAnimator(MainMenuView.this).setPosition(BaseDragAnimator.Position.PRE_POSITION);

            applyPreScreenTopLayout(MainMenuView.this);
            applyPreScreenBottomLayout(MainMenuView.this);

            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);

            // The listener and bottom menu may be null, so each is checked before it is used.
            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onCrewTypeSwitched(CrewTypesSwitch.Selection.AUTO);
            }

            if (getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).resetBottomLayout();
            }

            // Touch is turned off last, after the layout is in place.
            setTouchActive(MainMenuView.this, false);
        }

        /**
         * The indicator is only made visible here, never hidden; when the driver is active its
         * visibility is left unchanged.
         */
        private void updateIndicator() {
            if (!getSettings(MainMenuView.this).isDriverActive()) {
                setIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * The bottom panel is reset and the keyboard hidden before the early return, so they
         * happen even when the entrance view is already shown.
         */
        private void showEntrance() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);

            hideKeyboard(MainMenuView.this);

            if (isViewInContainer(R.id.main_view_container, getEntranceView(MainMenuView.this))) {
                return;
            }

            // Without animation nothing is attached here, so the entrance view is shown only
            // through the state holder.
            if (getNeedToUseAnimation()) {
                Queue chain;
                Queue view;

                // While special transport is being selected, the main controls stay and an empty
                // fade queue is used; otherwise the controls are hidden and faded out first.
                if (isJaldaToSelecting()) {
                    setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

                    // The separator fades in only when payment and the new layout are both
                    // enabled.
                    if (OrderController.getInstance().isPaymentEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        getBottomMenuView(MainMenuView.this).fadeInSeparator();
                    }

                    chain = getSettings(MainMenuView.this).createQueue();
                    view = getSettings(MainMenuView.this).createStateAnimations(
                            OrderScreen.ADDING_ENTRANCE,
                            () -> hideMainViews(MainMenuView.this),
                            this::finishEntranceShow
                    );
                } else {
                    hideMainControls(MainMenuView.this);
                    setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

                    if (OrderController.getInstance().isPaymentEnabled() && getSettings(MainMenuView.this).isNewLayoutEnabled()) {
                        getBottomMenuView(MainMenuView.this).fadeInSeparator();
                    }

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                    view = getSettings(MainMenuView.this).createStateAnimations(
                            OrderScreen.ADDING_ENTRANCE,
                            this::startEntranceHide,
                            this::showMainView
                    );
                }

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.entranceTransition(getTabsPanelState(MainMenuView.this)));
            }
        }

        private void hideCrewInfo() {
            getTopViewContainer(MainMenuView.this).setVisibility(View.GONE);
        }

        /**
         * The auction screen is always animated; no branch attaches it directly.
         */
        private void showAuction() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);

            hideMainControls(MainMenuView.this);

            // The layout is marked pending before the bottom container is set to wrap content, so
            // the bottom menu lays out again for the auction screen.
            if (getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).markLayoutPending();
            }

            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            Queue chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
            Queue view = getSettings(MainMenuView.this).createStateAnimations(
                    OrderScreen.AUCTION,
                    () -> hideMainViews(MainMenuView.this),
                    this::showAuctionDetails
            );

            getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.auctionTransition(getTabsPanelState(MainMenuView.this)));
        }

        /**
         * Clears the main container, then restores the bottom panel in a way that depends on the
         * screen being left.
         */
        private void resetCrewSelection() {
            getMainContainer(MainMenuView.this).removeAllViews();
            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            // From crew type, partner, become-driver, offer and frame-partner screens the bottom
            // panel is reset fully.
            if (getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_CREW_TYPE
                    || getDisplayingType(MainMenuView.this) == OrderScreen.PARTNER
                    || getDisplayingType(MainMenuView.this) == OrderScreen.BECOME_DRIVER
                    || getDisplayingType(MainMenuView.this) == OrderScreen.OFFER
                    || getDisplayingType(MainMenuView.this) == OrderScreen.FRAME_PARTNER) {

                resetBottomPanel(MainMenuView.this);
            } else if ((getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_REQUIREMENTS
                    || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_PRE_ORDER_TIME)) {

                getBottomMenuView(MainMenuView.this).setSeparatorVisible(true);
            }
        }

        /**
         * Mode and crew type are set before the early return, so the partner view is updated even
         * when it is already shown.
         */
        private void showBecomeDriver() {
            prepareTransition(MainMenuView.this);
            preparePartnerView(MainMenuView.this);

            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.BECOME_DRIVER);
            getCarMenuView(MainMenuView.this).setCrewType(null);

            if (isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue view;
                Queue chain;

                // Only from NOTHING_SELECTED or PRE_SCREEN are the main controls faded out; other
                // screens start from an empty queue.
                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED
                        || getDisplayingType(MainMenuView.this) == OrderScreen.PRE_SCREEN) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                // No start callback is passed, and crew types and the bottom panel are hidden when
                // the animation ends.
                view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.BECOME_DRIVER,
                        null,
                        this::hideCrewTypesAndBottom
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
            }
        }

        /**
         * The crew type view is attached only when crew is visible; otherwise its container is
         * cleared.
         */
        private void showMainScreen() {
            if (getSettings(MainMenuView.this).isCrewVisible()) {
                getCrewTypeSelectView(MainMenuView.this).setVisibility(View.VISIBLE);
            }

            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, getOrderView(MainMenuView.this));

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, getCrewTypeSelectView(MainMenuView.this));
            } else {
                clearContainer(R.id.crew_types_view_container);
            }

            if (getSettings(MainMenuView.this).isAlternativeLayout()) {
                getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.VISIBLE);
            }

            // The separator height is set to the corner radius dimension, converted from float
            // pixels to int by truncation.
            int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            setViewHeight(getBottomMenuView(MainMenuView.this).getBottomSeparator(), cornerRadius);

            if (getListener(MainMenuView.this) != null) {
                getListener(MainMenuView.this).onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            }

            // The drag state is set and the separator alpha restored to fully opaque after the
            // views are attached.
            getDragAnimator(MainMenuView.this).setState(BaseDragAnimator.State.MAIN_SCREEN);
            getBottomMenuView(MainMenuView.this).getBottomSeparator().setAlpha(1.0f);
        }

        private void showBusSelected() {
            // The two branches call resetBottomPanel and prepareTransition in a different order;
            // with animation, the panel is reset after prepareBusMode.
            if (getNeedToUseAnimation()) {
                prepareTransition(MainMenuView.this);
                prepareBusMode(MainMenuView.this);

                resetBottomPanel(MainMenuView.this);

                Queue chain = getSettings(MainMenuView.this).createFadeAnimation(false, null);
                Queue view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.BUS_SELECTED,
                        this::showCrewTypesOnly,
                        this::hideCrewTypesOnly
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.hideAuctionTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                resetBottomPanel(MainMenuView.this);

                prepareTransition(MainMenuView.this);
                prepareBusMode(MainMenuView.this);

                clearContainer(R.id.main_view_container);
                // The normal_margin dimension is used as the height of both the bottom container
                // and the bottom menu, so both collapse to the same strip.
                int buttonHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                setViewHeight(getBottomViewContainer(MainMenuView.this), buttonHeight);
                setViewHeight(getBottomMenuView(MainMenuView.this), buttonHeight);
                setWrapContentHeight(getMainContainer(MainMenuView.this));

                showInContainer(R.id.crew_types_view_container, getCrewTypeSelectView(MainMenuView.this));
                // The bottom menu is attached and its additional group hidden only if it is not
                // already in its container.
                if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                    getBottomMenuView(MainMenuView.this).getAdditionalGroup().setVisibility(View.GONE);
                    showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
                }

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onBonusChanged();
                }

                if (getListener(MainMenuView.this) != null) {
                    getListener(MainMenuView.this).onFilterApplied(MapScreenContext.MAIN_SCREEN_CREWS);
                }

                // The state is set to BUS_SELECTED only after the views and listener callbacks, in
                // the branch without animation.
                setCrewTypesEnabled(true);
                getSettings(MainMenuView.this).setState(OrderScreen.BUS_SELECTED);
                getCrewTypeSelectView(MainMenuView.this).getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        private void finishAuction() {
            setWrapContentHeight(getTopPanel(MainMenuView.this));
            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));

            // The crew types panel is refreshed only when BUS_SELECTED or NOTHING_SELECTED is
            // shown.
            if (getDisplayingType(MainMenuView.this) == OrderScreen.BUS_SELECTED || getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                updateCrewTypesPanel(MainMenuView.this);
            }

            // While the auction is shown, the footer loading state follows the selection lock.
            if (getDisplayingType(MainMenuView.this) == OrderScreen.AUCTION && getBottomMenuView(MainMenuView.this) != null) {
                getBottomMenuView(MainMenuView.this).setFooterLoading(getSelectionLocked(MainMenuView.this));
            }
        }

        /**
         * The crew types panel is updated before the early return, so it is refreshed even when
         * the combined info view is already shown.
         */
        private void showCombinedInfo() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);
            updateCrewTypesPanel(MainMenuView.this);

            if (isViewInContainer(R.id.main_view_container, getCombinedInfoView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;

                // Only NOTHING_SELECTED fades the main controls out; any other screen starts from
                // an empty queue.
                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                Queue view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.COMBINED_INFO,
                        this::showCombinedStart,
                        this::showCombinedEnd
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.combinedInfoTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCombinedInfoView(MainMenuView.this));
            }
        }

        private void clearCrewViews() {
            getMainContainer(MainMenuView.this).removeAllViews();
            setWrapContentHeight(getTopPanel(MainMenuView.this));

            setWrapContentHeight(getBottomViewContainer(MainMenuView.this));
            resetBottomPanel(MainMenuView.this);
        }

        private void showFramePartner() {
            prepareTransition(MainMenuView.this);
            preparePartnerView(MainMenuView.this);

            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.PARTNER_CREW_TYPE);

            if (isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue view;
                Queue chain;

                // The main controls fade out only from nothing selected or either address
                // selection screen.
                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED
                        || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                        || getDisplayingType(MainMenuView.this) == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.FRAME_PARTNER,
                        null,
                        this::hideCrewAndBottomPartner
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
            }
        }

        private void showBottomScreen() {
            // The crew type view is made visible unconditionally, but it is attached only when
            // crew is visible.
            getCrewTypeSelectView(MainMenuView.this).setVisibility(View.VISIBLE);
            getBottomMenuView(MainMenuView.this).setVisibility(View.VISIBLE);

            showInContainer(R.id.main_view_container, getOrderView(MainMenuView.this));

            if (getSettings(MainMenuView.this).isCrewVisible()) {
                showInContainer(R.id.crew_types_view_container, getCrewTypeSelectView(MainMenuView.this));
            }

            if (!isViewInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this))) {
                showInContainer(R.id.bottom_view_container, getBottomMenuView(MainMenuView.this));
            }

            // Both panels are reported open, unlike showCrewTypesScreen, which reports both
            // closed.
            onPanelsStateChanged(true, true);
        }

        /**
         * The invoice amount screen always fades the main controls and runs through the state
         * holder.
         */
        private void showInvoiceAmount() {
            prepareTransition(MainMenuView.this);
            resetBottomPanel(MainMenuView.this);

            Queue chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
            Queue view = getSettings(MainMenuView.this).createStateAnimations(
                    OrderScreen.INVOICE_AMOUNT,
                    () -> hideMainViews(MainMenuView.this),
                    this::showInvoiceEnd
            );

            getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.invoiceAmountTransition(getTabsPanelState(MainMenuView.this)));
        }

        private void hideSecondaryInfo() {
            getTopViewContainer(MainMenuView.this).setVisibility(View.GONE);
        }

        private void showOfferSite() {
            prepareTransition(MainMenuView.this);
            preparePartnerView(MainMenuView.this);

            // The crew type is cleared for the offer site, as for become-driver, but frame partner
            // keeps it.
            getCarMenuView(MainMenuView.this).setWorkMode(PartnerWebView.WorkMode.OFFER_SITE);
            getCarMenuView(MainMenuView.this).setCrewType(null);

            if (isViewInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this))) {
                return;
            }

            if (getNeedToUseAnimation()) {
                Queue chain;
                Queue view;

                if (getDisplayingType(MainMenuView.this) == OrderScreen.NOTHING_SELECTED) {
                    hideMainControls(MainMenuView.this);

                    chain = getSettings(MainMenuView.this).createFadeAnimation(true, null);
                } else {
                    chain = getSettings(MainMenuView.this).createQueue();
                }

                view = getSettings(MainMenuView.this).createStateAnimations(
                        OrderScreen.OFFER,
                        null,
                        this::showOfferEnd
                );

                getStateHolder(MainMenuView.this).start(view, chain, ScreenTransitions.partnerTransition(getTabsPanelState(MainMenuView.this)));
            } else {
                showInContainer(R.id.main_view_container, getCarMenuView(MainMenuView.this));
            }
        }

    }

}
