package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import analytics.AnalyticsTracker;

import auth.AuthProvider;

import crewtypes.CrewTypeManager;

import app.dialog2.MessageDialog;

import address.model.AddressFocus;
import address.model.OrderScreen;
import address.model.OrderStep;

import orders.OrderManager2;

import settings2.JaldaToRepository;

import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToRequestView;
import app.jaldato.JaldaToTypeView;
import app.jaldato.JaldaToWorkTypesView;

import app.menu.animation.MainMenuTransition;

import app.garlavex.GarlaVexManager;

import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;
import app.widget.SwipeDetector;

/**
 * Screen controller for the order menu. displayingType holds the current OrderScreen and
 * previousDisplayingType the one before it. Most listener callbacks end by moving to a new screen
 * through setDisplayingType and then calling updateView.
 */
public class MainMenuView extends OverScrollContainer implements
        MainMenuAddressesView.AddressesListener,
        MainMenuView2.MainMenuListener,
        CrewTypesView.CrewTypeSelectionListener,
        PaymentMethodsMenuView.PaymentMenuListener,
        MenuSelectRequirementsTabsView.MenuListener,
        JaldaToRequestView.RequestListener,
        JaldaToMenuView.Listener,
        JaldaToWorkTypesView.WorkTypeListener,
        CrewTypePagerView.CrewGroupListener,
        MainPagerView.TabPagerListener,
        MenuSelectRequirementsListView.MenuSelectRequirementsListener,
        MenuSelectPreOrderView.MenuSelectPreOrderListener,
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
        MenuPreScreenView.MenuPreScreenListener,
        MenuComboAddressesView.AddressListener,
        AddressDetailsView.AddressDetailsListener,
        RequestAmountView.AmountListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopListListener,
        StopDetailView.ScrollListener,
        CombinedOrderView.CombinedOrderListener {

    //views

    private ViewGroup hiddenContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private MainMenuAddressesView addressSelectorView;
    private MainMenuView2 bottomMenuView2;
    private CrewTypesView crewTypesView2;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;
    private MainPagerView pagerView;
    private MenuCommentView commentView;
    private SelectCrewView bonusPanel;

    private MenuComboAddressesView addressesView;
    private CombinedOrderView bottomSheetView;
    private RequestAmountView paymentView;
    private AuctionAmountView additionalView;
    private CrewTypeMenuView superGroupView;
    private PaymentTabsView crewTypesView;
    private TabLayout tabLayout;

    private JaldaToMenuView addressSelectionView;

    private JaldaToTypeView busSelectView;

    private MainMenuTransition stateController;
    private MainMenuListener listener;
    private SwipeDetector animationHelper;
    private MenuDragAnimator dragAnimator;

    private PhoneToDialView phoneToDialView;

    private RequirementsListView addingView;

    private ExtraInfoView comboAddressesView;

    //flags

    private boolean isExpanded;
    private boolean isBottomShown;
    private boolean isCarMenuShown;
    private boolean isDriverMenuShown;
    private boolean isCommentShown;
    private boolean isMainPanelShown;
    private boolean isFirstLayout = true;
    private boolean crewGroupShown;
    private boolean bonusOpenedFromMainScreen;
    private boolean isCrewSelecting = false;
    private boolean downAllowed = false;
    private boolean isTouchEnabled = true;

    private OrderScreen displayingType;
    private OrderScreen previousDisplayingType;

    public void updatePresenter() {
        if (addressSelectorView != null)
            addressSelectorView.updatePresenter();
    }

    @Override
    public void onConfirm() {
        if (isCommentShown) {
            View nextView = getViewToShow();
            // On a real order screen, this branch only fades views back to full opacity, or for
            // INVOICE_AMOUNT steps back to payment options. isCommentShown stays true here; only
            // the NOTHING_SELECTED / PRE_SCREEN branch below clears it.
            if (displayingType != OrderScreen.NOTHING_SELECTED && displayingType != OrderScreen.PRE_SCREEN) {
                if (displayingType == OrderScreen.SELECTING_CREW_TYPE || displayingType == OrderScreen.SELECTING_ROUTE) {
                    applyDefaultBackground();
                    // The default background is shown for 500 ms while the 150 ms fades run, and
                    // then becomes transparent again. The Handler is bound to the looper of the
                    // thread that calls it.
                    new Handler().postDelayed(this::applyTransparentBackground, 500);
                    crewGroupDetailView.animate().alpha(1f).setDuration(150L).start();
                    bottomMenuView2.animate().alpha(1f).setDuration(150L).start();
                    mainContainer.animate().alpha(1f).setDuration(150L).start();
                    View data = mainContainer.getChildAt(0);
                    // Only the first child of each container is faded in. Any other children keep
                    // whatever alpha they already had.
                    if (data != null && data.getAlpha() < 1f) {
                        data.animate().alpha(1f).setDuration(150L).start();
                    }
                } else if (displayingType == OrderScreen.INVOICE_AMOUNT) {
                    setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                    showMainView(nextView);
                    hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                    View uncreatedOrder = mainContainer.getChildAt(0);
                    if (uncreatedOrder != null && uncreatedOrder.getAlpha() < 1f) {
                        uncreatedOrder.animate().alpha(1f).setDuration(150L).start();
                    }
                    // The additional group under the bottom menu is shown again only while the
                    // order session is OK. Its height is reset to wrap content first, so an
                    // earlier collapse does not leave it at zero height.
                    if (OrderManager2.getInstance().isSessionOk()) {
                        ViewAnimationUtils.setWrapContentHeight(bottomMenuView2.getAdditionalGroup());
                        bottomMenuView2.getAdditionalGroup().setVisibility(VISIBLE);
                        bottomMenuView2.getAdditionalGroup().animate().alpha(1f).setDuration(150L).start();
                    }
                    if (bottomMenuView2.getAlpha() < 1f) {
                        bottomMenuView2.animate().alpha(1f).setDuration(150L).start();
                    }
                } else {
                    hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                    View data = mainContainer.getChildAt(0);
                    if (data != null && data.getAlpha() < 1f) {
                        data.animate().alpha(1f).setDuration(150L).start();
                    }
                    if (bottomMenuView2.getAlpha() < 1f) {
                        bottomMenuView2.animate().alpha(1f).setDuration(150L).start();
                    }
                    View queue = crewTypesContainer.getChildAt(0);
                    if (displayingType == OrderScreen.SELECTING_CREW && queue != null && queue.getVisibility() == VISIBLE && queue.getAlpha() < 1f) {
                        queue.animate().alpha(1f).setDuration(150L).start();
                    }
                }
            } else {
                // Leaving the NOTHING_SELECTED / PRE_SCREEN state. Container heights are reset to
                // wrap content before the next view is shown so they can resize to it.
                isCommentShown = false;
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
                // The main view is swapped in only when the menu is not already at the top. At the
                // top, the current first child is just faded back in.
                if (dragAnimator.getPositionType() != BaseDragAnimator.DragPosition.TOP_POSITION) {
                    showMainView(nextView);
                } else {
                    View data = mainContainer.getChildAt(0);
                    if (data != null) {
                        data.animate().alpha(1f).setDuration(150L).start();
                    }
                }
                // Track lists get a different target height for the main container than other
                // views.
                setMainContainerTargetHeight(nextView instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                bottomMenuView2.getAdditionalGroup().setVisibility(GONE);
                // A combo address view clears the bottom container and shows no tabs. Every other
                // view shows the edit-all-addresses tabs with a separator and turns off dragging.
                if (nextView instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                    bottomMenuView2.setSeparatorVisible(true);
                    setMainContainerDraggingState(false);
                }
                bottomMenuView2.updateView();
                crewTypesView2.setAlpha(1f);
                bottomMenuView2.setAlpha(1f);
                hiddenContainer.animate().alpha(1f).setDuration(150L).start();
                if (listener != null)
                    listener.onInvoiceCollapsed();
                selectDepartureOrArrival();
                // The drag position is forced to TOP after the views are rebuilt, and the state
                // controller is then synced to the current screen.
                dragAnimator.setPositionType(BaseDragAnimator.DragPosition.TOP_POSITION);
                stateController.setState(displayingType);
                setNeedToUseAnimation(true);
                isCrewSelecting = false;
                downAllowed = false;
            }
        }
        isFirstLayout = false;
    }

    @Override
    public void onPreScreenTemplateSelected(AddressBeforeCreating addressBeforeCreating, boolean hasPerformedActions) {
        UncreatedOrder uncreatedOrder = OrderManager2.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null && addressBeforeCreating != null) {
            // The template replaces the destination only when both an uncreated order and a
            // template exist. The analytics event is still logged when they do not.
            uncreatedOrder.setDestinationAddress(addressBeforeCreating);
        }
        if (hasPerformedActions)
            AnalyticsTracker.getInstance().logConnectionEvent();
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEventWithBundle("on_pre_screen_template_click", bundle);
        // The crews screen is shown only after the drag animation to MAIN_SCREEN finishes. The
        // hidden container is hidden right away.
        dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN).startTransition(this::showCrewsScreen);
        hiddenContainer.setVisibility(GONE);
    }

    public void measureContainersOnLayout() {
        // Each listener removes itself on the first global layout, so it measures only once per
        // call. Calling this method again adds a new set of listeners.
        crewTypesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener was added to crewTypesContainer but is removed from getTopPanel's
                // observer. A view's observer is normally shared across its window, so the same
                // observer is affected.
                getTopPanel(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // UNSPECIFIED spec gives the natural content height, not the currently laid-out
                // height. updateBottomPadding runs after each of the three measurements.
                getTopPanel(MainMenuView.this).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                setBottomTabIndex(MainMenuView.this, getTopPanel(MainMenuView.this).getMeasuredHeight());
                MainMenuView.this.updateBottomPadding();
            }
        });
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getMainContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getMainContainer(MainMenuView.this).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                setSavedMenuHeight(MainMenuView.this, getMainContainer(MainMenuView.this).getMeasuredHeight());
                MainMenuView.this.updateBottomPadding();
            }
        });
        bottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getBottomViewContainer(MainMenuView.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                getBottomViewContainer(MainMenuView.this).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                setCrewTabIndex(MainMenuView.this, getBottomViewContainer(MainMenuView.this).getMeasuredHeight());
                MainMenuView.this.updateBottomPadding();
            }
        });
    }

    public void resetPhoneView() {
        if (phoneToDialView != null) {
            phoneToDialView.updateFields();
        }
    }

    @Override
    public void onPaused() {
        if (listener != null) {
            listener.onCancelRequested();
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEventWithBundle("on_family_open", bundle);
        }
    }

    @Override
    public void onAddressClick() {
        onSelectionCleared();
    }

    @Override
    public void cancelJaldaToRequest() {
        if (listener != null) {
            listener.onDetailsOpened();
        }
    }

    public void updateExpandedState() {
        PropertyAnimator.EndListener actionAfterAnimation;
        MenuDragAnimator animator;
        // Expanding hides the address content and the bottom menu (alpha 0) before the EXPANDED
        // transition; showAllAddressEditing runs once the transition ends.
        if (isExpanded) {
            hiddenContainer.setVisibility(VISIBLE);
            View addressFragmentContainer = mainContainer.getChildAt(0);
            if (addressFragmentContainer != null) {
                addressFragmentContainer.setAlpha(0f);
            }
            bottomMenuView2.setAlpha(0f);
            animator = dragAnimator.setState(BaseDragAnimator.State.EXPANDED);
            actionAfterAnimation = this::showAllAddressEditing;
        } else {
            hiddenContainer.setVisibility(GONE);
            // When collapsing, the screen shows all addresses with animation if the order has
            // stops, and with no stops it shows NOTHING_SELECTED without animation.
            if (OrderManager2.getInstance().hasStops()) {
                setDisplayingType(OrderScreen.EDITING_ALL_ADDRESS);
                setNeedToUseAnimation(true);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                setNeedToUseAnimation(false);
            }

            ViewAnimationUtils.setWrapContentHeight(mainContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);

            updateView();

            // The additional group is sized again only when payment is enabled and the session is
            // OK, which matches the check in onConfirm.
            if (OrderManager2.getInstance().isPaymentEnabled() && OrderManager2.getInstance().isSessionOk()) {
                ViewAnimationUtils.setWrapContentHeight(bottomMenuView2.getAdditionalGroup());
            }

            animator = dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);
            actionAfterAnimation = this::restoreMainPosition;
        }
        animator.startTransition(actionAfterAnimation);
    }

    @Override
    public void onRetry() {
        isCommentShown = true;
        applyWhiteBackground();
        // The departure display is forced at every drag position except TOP.
        if (dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.BOTTOM_POSITION ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.MAIN_POSITION ||
                dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.NONE) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onStateChanged2() {
        setNeedToUseAnimation(true);
        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();

        if (listener != null) {
            listener.onTrackingRefreshed();
        }
    }

    @Override
    public boolean canCreateOrder() {
        // Only the invoice screen blocks order creation: it needs an amount above zero. Every
        // other screen allows it.
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            return paymentView.hasPositiveValue();
        }
        return true;
    }

    // A null index is ignored. Any index other than departure or arrival is treated as an
    // intermediate stop, and its value is stored through setLFlag before the stop is selected.
    public void onAddressIndexSelected(AddressIndex addressIndex) {
        if (addressIndex != null) {
            if (addressIndex == AddressIndex.DEPARTURE) {
                onSelectionCleared();
            } else if (addressIndex == AddressIndex.ARRIVAL) {
                onAddressPlaceholderSelected();
            } else {
                OrderManager2.getInstance().setLFlag(addressIndex.getValue());
                onIntermediateAddressSelected();
            }
        }
    }

    @Override
    public void onBonusChanged() {
        bottomMenuView2.refreshFooterText();
    }

    @Override
    public void onClosed() {
        setDisplayingType(OrderScreen.ADDING_PHONE);
        updateView();
    }

    @Override
    public void refreshAddressPanel() {
        if (crewTypesView != null) {
            crewTypesView.updateView();
        }
    }

    @Override
    public void onPaymentTypeTabClick() {
        if (OrderManager2.getInstance().isMultiAddressEnabled()) {
            // Pressing the payment tab a second time, while already on that screen, goes back to
            // NOTHING_SELECTED. This works only when multi-address is enabled and a pager exists.
            if (pagerView != null && displayingType != OrderScreen.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPageIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(OrderScreen.SELECTING_PAYMENT_OPTIONS);
            } else if (pagerView != null ) {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                updateView();
            }
        }
    }

    public void refreshAllViews() {
        if (crewGroupDetailView != null && displayingType != OrderScreen.SELECTING_CREW_TYPE
                && displayingType != OrderScreen.SELECTING_ROUTE && displayingType != OrderScreen.SHOW_STOPS_LIST &&
                !JaldaToRepository.getInstance().isUseDestinations()) {
            crewGroupDetailView.refreshViews();
            crewGroupDetailView.updateView();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.updateView();
        }
        if (bottomMenuView2 != null) {
            bottomMenuView2.updateAuctionPrice();
        }
        if (crewTypesView2 != null) {
            crewTypesView2.reloadCrewTypes();
        }
        if (superGroupView != null && OrderManager2.getInstance().isMultiAddressEnabled()) {
            superGroupView.updateView();
        }
    }

    @Override
    public void onSelected() {
        // The invoice screen opens only if the listener exists and reports valid input; otherwise
        // the click does nothing.
        if (listener != null && listener.isInputValid()) {
            setDisplayingType(OrderScreen.INVOICE_AMOUNT);
            updateView();
        }
    }

    @Override
    public void onAmountReset() {
        // Without multi-address there is no in-menu screen to return to, so a back press is sent
        // to the activity, provided the context is an AppCompatActivity.
        if (OrderManager2.getInstance().isMultiAddressEnabled()) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            updateView();
        } else {
            Context context = getContext();
            if (context instanceof AppCompatActivity)
                ((AppCompatActivity) context).onBackPressed();
        }
    }

    public void clearPagerSelection() {
        if (pagerView != null) {
            pagerView.stopPages();
        }
    }

    public void onCrewTypeSelected2(CrewType type) {
        // crewTypesView2 is dereferenced here before the null check below, so it must already
        // exist when this method is called.
        crewTypesView2.setNeedToUpdateList(true);
        // Leaving the bus screen first resets to NOTHING_SELECTED and refreshes the list, and only
        // then applies the crew type. On other screens a null type is ignored.
        if (displayingType == OrderScreen.BUS_SELECTED) {
            setDisplayingType(OrderScreen.NOTHING_SELECTED);
            crewTypesView2.updateView();
            crewTypesView2.setCrewType(type);
            updateView();
        } else if (crewTypesView2 != null && type != null) {
            crewTypesView2.setCrewType(type);
        }
    }

    @Override
    public void onBonusConfirmed() {
        // Confirming a bonus returns to the screen it was opened from: the main screen, or payment
        // options.
        selectDisplayingType(bonusOpenedFromMainScreen ? OrderStep.NOTHING_SELECTED : OrderStep.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void openAvailableTransport() {
        if (busSelectView != null) {
            busSelectView.commitSelection();
        }
    }

    @Override
    public void onCommentFinished() {
        openOrderComment();
    }

    public void clearInvoiceAmount() {
        if (paymentView != null)
            paymentView.clearAmount();
    }

    @Override
    public void onCityInfoReceived(CityInfo cityInfo) {
    }

    public void resetAllViews() {
        // The reset runs only while a VTM group is selected.
        if (GarlaVexManager.getInstance().findSelectedVtm() != null) {
            OrderManager2 orderManager = OrderManager2.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            setWorkModeFromSettings();
            if (pagerView != null) {
                pagerView.markPagerForRebuild();
                pagerView.updateView();
            }
            if (crewTypesView2 != null) {
                crewTypesView2.updateView();
                crewTypesView2.setTag(null);
            }
            if (crewGroupDetailView != null) {
                crewGroupDetailView.refreshViews();
                crewGroupDetailView.updateView();
            }
            if (bottomMenuView2 != null) {
                ViewAnimationUtils.setWrapContentHeight(bottomMenuView2);
                bottomMenuView2.setTag(null);
            }
            if (bottomContainer != null) {
                ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            }
            if (orderManager.isPaymentEnabled()) {
                // With payment enabled, the additional group is shown and the separator hidden
                // only in the new layout. Without payment, the separator is always shown.
                if (stateController.isNewLayoutEnabled()) {
                    bottomMenuView2.getAdditionalGroup().setVisibility(VISIBLE);
                    bottomMenuView2.getBottomSeparator().setVisibility(GONE);
                }
            } else {
                bottomMenuView2.getBottomSeparator().setVisibility(VISIBLE);
            }
            if (superGroupView != null && orderManager.isMultiAddressEnabled()) {
                superGroupView.setSuperGroup(null);
            }
            if (addressesView != null)
                addressesView.refreshSavedAddresses(false);
            if (mainContainer != null) {
                mainContainer.setTag(null);
            }
            if (additionalView != null) {
                additionalView.clearAmount();
            }
            if (bottomSheetView != null) {
                bottomSheetView.updateOrderButtonText();
            }
            // The crew types view is recreated only when the container is empty. If crew types are
            // not available, the container is emptied, so a later reset builds the view again.
            if (crewTypeManager.canShowCrewTypes(orderManager.isMultiAddressEnabled()) || crewTypeManager.hasCrewTypesForCity()) {
                if (crewTypesContainer.getChildCount() == 0) {
                    ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                    crewTypesContainer = findViewById(R.id.crew_types_view_container);
                    crewTypesView2 = new CrewTypesView(getContext());
                    crewTypesView2.setListener(this);
                    crewTypesView2.updateView();
                    showInContainer(R.id.crew_types_view_container, crewTypesView2);
                }
            } else {
                ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
                crewTypesContainer.removeAllViews();
            }
            // When the feature flag is on, the reset starts on the pre-screen; otherwise on
            // NOTHING_SELECTED.
            if (OrderManager2.getInstance().isFeatureOn()) {
                setDisplayingType(OrderScreen.PRE_SCREEN);
                ViewAnimationUtils.setWrapContentHeight(mainContainer);
            } else {
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
            }

            // Measurement listeners are registered before updateView, so they catch the layout
            // that updateView triggers.
            measureCrewTypesOnLayout();
            measureBottomOnLayout();
            setNeedToUseAnimation(false);
            resetHeightOverrides();
            measureContainersOnLayout();
            updateView();
        }
    }

    // A null screen is ignored, so neither the current nor the previous screen changes. Otherwise
    // the old value is saved into previousDisplayingType before it is overwritten; onOrderReady
    // depends on that value.
    public void setDisplayingType(OrderScreen displayingType) {
        if (displayingType != null) {
            previousDisplayingType = this.displayingType;
            this.displayingType = displayingType;

            // Only the two address-picking screens change which field SavedAddressesProvider
            // fills. Every other screen leaves the last focus in place.
            if (displayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setListener(AddressFocus.ARRIVAL);
            } else if (displayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setListener(AddressFocus.DEPARTURE);
            }
            setSelectedAddressType(displayingType);
            setTabsAndButtonDisplayingType(displayingType);
            if (hiddenContainer != null) {
                // The hidden container's click listener is rebuilt on each change so that it
                // matches the new screen. It is built from this.displayingType, which by now holds
                // the new value.
                hiddenContainer.setOnClickListener(createClickListener(this.displayingType));
            }
            // The outer listener hears about every accepted screen change, including ones that
            // come from its own callbacks.
            if (listener != null) {
                listener.onStateChangeRequested(displayingType);
            }
        }
    }

    @Override
    public void onAddressPlaceholderSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();
        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        if (listener != null) {
            listener.onPreOrderRequested();
        }
    }

    @Override
    public void onMapOpened() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void onOrderReady() {
        if (listener != null) {
            // Tabs are attached again only when the previous screen was not one of the crew,
            // route, bus or stop-list screens.
            if (previousDisplayingType != OrderScreen.BUS_SELECTED &&
                    previousDisplayingType != OrderScreen.SELECTING_CREW_TYPE &&
                    previousDisplayingType != OrderScreen.SELECTING_ROUTE &&
                    previousDisplayingType != OrderScreen.SHOW_STOPS_LIST) {
                listener.onTabsAttached(bottomMenuView2);
            }
        }
    }

    public void updateCommentView() {
        commentView.clearComment();
    }

    public void onCrewSelectionRequested() {
        setDisplayingType(OrderScreen.SELECTING_CREW);
        updateView();
    }

    public void onNothingSelected() {
        selectDisplayingType(OrderStep.NOTHING_SELECTED);
    }

    public void onPhoneCancelled() {
        OrderManager2.getInstance().setPhoneToDial(null);
        OrderManager2.getInstance().setPassengerName(null);
        selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onReloaded() {
        if (pagerView != null) {
            pagerView.markPagerForRebuild();
            pagerView.updateView();
            // After the rebuild the pager always opens on the payment page.
            pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPageIndex);
        }
        if (OrderManager2.getInstance().isMultiAddressEnabled()) {
            updateCrewTypesHeight();
            if (crewTypesView != null) {
                crewTypesView.updateView();
            }
        }
        if (listener != null) {
            listener.onMenuClosed2();
        }
    }

    public void refreshPager2() {
        pagerView.startPages();
    }

    public void refreshCommentView() {
        commentView.updateView();
    }

    @Override
    public void onDone2() {
        String phoneToDial = phoneToDialView.getPhoneNumber();
        // An empty number clears the phone to dial. An invalid number shows an error dialog and
        // stays on this screen: retry refreshes the comment view, and cancel runs
        // onPhoneCancelled. A valid number is stored, and the flow moves on to requirements.
        if (TextUtils.isEmpty(phoneToDial)) {
            OrderManager2.getInstance().setPhoneToDial(null);
        } else if (AuthProvider.getInstance().isValidPhone(phoneToDial)) {
            OrderManager2.getInstance().setPhoneToDial(phoneToDial);
        } else {
            // The dialog is shown only from an AppCompatActivity context. Elsewhere an invalid
            // number is silently rejected, without moving on.
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                new MessageDialog.DialogBuilder(activity)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.phone_to_dial_dialog_error)
                        .setButton1(R.string.phone_to_dial_dialog_error_positive_btn, this::refreshCommentView)
                        .setButton4(R.string.app_cancel, this::onPhoneCancelled)
                        .setCancelable(false)
                        .show(MessageDialog.DialogBuilder.generateUniqueTag());
            }
            return;
        }
        selectDisplayingType(OrderStep.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onRequirementsTabClick() {
        if (OrderManager2.getInstance().isMultiAddressEnabled()) {
            // This follows the same toggle rule as the payment tab: a second press returns to
            // NOTHING_SELECTED.
            if (pagerView != null && displayingType != OrderScreen.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPageIndex);
                setTabsAndButtonDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
                setDisplayingType(OrderScreen.SELECTING_REQUIREMENTS);
            } else if (pagerView != null) {
                setTabsAndButtonDisplayingType(OrderScreen.NOTHING_SELECTED);
                setDisplayingType(OrderScreen.NOTHING_SELECTED);
                updateView();
            }
        }
    }

}
