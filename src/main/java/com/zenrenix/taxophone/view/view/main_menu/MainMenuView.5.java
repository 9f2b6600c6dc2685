package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;

import java.util.List;
import java.util.Queue;

import analytics.AnalyticsTracker;
import animation_state.AnimationQueueRunner;
import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import crewtypes.CrewTypeManager;
import app.util3.DisplayUtils;
import app.log.AppLogger;
import app.order.OrderController;
import address.model.AddressFocus;
import address.model.MapScreenContext;
import address.model.OrderScreen;
import requirements.RequirementsRepository;
import settings.AppSettings;
import jaldato.CommentFieldView;
import jaldato.ExtraInfoView;
import app.jaldato.PartnerWebView;
import jaldato.PaymentOptionsView;
import app.jaldato.RequirementsListView;
import app.jaldato.JaldaToMenuView;
import app.jaldato.JaldaToTypeView;
import app.startup.SessionDataLoader;
import app.menu.animation.MainMenuTransition;
import app.widget.CrewTypePagerView;
import app.widget.OverScrollContainer;
import app.widget.SwipeDetector;

public class MainMenuView extends OverScrollContainer implements
        AddressSelectorView.AddressSelectorListener,
        BottomPanelView.TabsAndButtonsListener,
        CrewTypesView.CrewTypesListener,
        PaymentMethodsMenuView.PaymentMenuListener,
        OrderInfoView.PaymentMenuListener,
        CommentFieldView.CommentFieldListener,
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
        MenuActionListener,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.AddressListener,
        AddressDetailsView.AddressDetailsListener,
        PaymentValueHolder.PaymentValueListener,
        AuctionAmountView.AuctionListener,
        StopListFragment.StopListListener,
        StopDetailView.ScrollListener,
        CombinedInfoView.ServiceMenuListener {

    // A value of -1 marks each cached index or offset as unset, which forces the containers to be
    // measured again on the next layout.
    public void resetHeightOverrides() {
        lastStateIndex = -1;
        crewTabIndex = -1;
        bottomOffset = -1;
        measureContainersOnLayout();
    }

    // Partner mode doubles the main container height, from 60 dp to 120 dp.
    private int getMainContainerHeight(){
        return DisplayUtils.dpToPxInt(OrderController.getInstance().isPartnerMode() ? 120 : 60);
    }

    // The expanded menu fills the screen below the status bar and the small header. For example,
    // 2000 px of screen minus a 60 px status bar and a 140 px header gives 1800 px.
    private int getMenuExpandedHeight() {

        int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());
        int headerHeight = (int) getContext().getResources().getDimension(R.dimen.header_view_height_small);
        return DisplayUtils.getScreenHeight() - statusBarHeight - headerHeight;

    }

    private final AppSettings eventBus = AppSettings.getInstance();

    private SwipeDetector animationHelper;

    private AddressSelectorView addressSelectorView;
    private BottomPanelView bottomMenuView2;
    private CrewTypesView crewTypesView2;
    private MainPagerView pagerView;
    private PreOrderView crewTypesView;
    private MenuTrackListView trackListView;
    private MenuComboAddressesView addressesView;
    private AddressDetailsView favoriteAddressesView;
    private PaymentValueHolder paymentView;

    private MainMenuListener listener;

    private MainMenuTransition stateController;

    private OrderScreen displayingType;
    private OrderScreen previousState;
    private TabLayout tabLayout;

    private ViewGroup mainContainer;
    private InterceptableFrameLayout mainContainer2;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private ViewGroup hiddenContainer;

    private boolean isCommentShown;
    private boolean isBottomShown;

    private boolean isMainPanelShown;
    private boolean crewTypesShown;

    private boolean invoiceShown;

    private boolean isFooterVisible;

    private CommentFieldView commentFieldView;
    private JaldaToMenuView addressSelectionView;
    private JaldaToTypeView busSelectView;
    private PaymentOptionsView paymentOptionsView;
    private RequirementsListView addingView;
    private CrewSelectorView bonusPanel;
    private MenuBonusView bonusView2;
    private PhoneToDialView phoneToDialView;
    private ExtraInfoView extraInfoView;

    private MenuDragAnimator dragAnimator;

    private CrewGroupView superGroupView;
    private CrewGroupDetailInfoPagerView crewGroupDetailView;

    private boolean isAnimating;
    private boolean isExpanded;
    private boolean indicatorVisible;
    private boolean needToMeasureView;
    private boolean openedFromMainScreenButton;

    private float lastTouchY;

    private OrderScreen previousDisplayingType;

    private int lastStateIndex = -1;
    private int crewTabIndex = -1;
    private int bottomOffset = -1;

    private boolean isFirstLayout = true;
    private boolean isCarMenuShown = true;
    private boolean isCrewSelecting = false;
    private boolean downAllowed = false;
    private boolean allowSelection = true;

    private PartnerWebView bottomPanelPresenter;

    public MainMenuView(Context context) {
        super(context);

        initViews();
    }

    public double getComputedBonusMaxValue() {
        return bonusView2 != null ? bonusView2.getComputedBonusMaxValue() : 0;
    }

    public double getInvoiceRequestValue() {
        return paymentView != null ? paymentView.getValue() : 0;
    }

    public void setBonusCurrent(double current) {
        if (bonusView2 != null) {
            bonusView2.setBonusCurrent(current);
        }
    }

    @Override
    public void onDismiss() {

        if (isCommentShown) {

            isCommentShown = false;

            ViewAnimationUtils.setWrapContentHeight(bottomContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomMenuView2);

            boolean isPaymentEnabled = OrderController.getInstance().isPaymentEnabled();
            boolean isMultiAddressMode = OrderController.getInstance().isMultiAddressEnabled();
            boolean isCrewReselectionNeeded = CrewTypeManager.getInstance().isReselectionNeeded();

            // Finish-view events are switched off around the commit so that closing the editor
            // here does not fire a second finish notification through the address view; they are
            // switched back on right after.
            if (addressesView != null) {
                addressesView.setCanSendFinishViewEvent(false);
                addressesView.commitAddressText();
                addressesView.setCanSendFinishViewEvent(true);
            }

            // Back handling runs with finish events suppressed for the same reason, so only this
            // method reports the end of editing.
            if (favoriteAddressesView != null) {
                favoriteAddressesView.setCanSendFinishViewEvent(false);
                favoriteAddressesView.handleBackPressed();
                favoriteAddressesView.setCanSendFinishViewEvent(true);
            }

            // A route with no destination is dropped so that the main screen does not keep a track
            // to an empty address.
            if (OrderController.getInstance().isDestinationEmpty()) {
                OrderController.getInstance().clearTrack();
            }

            if (bottomMenuView2 != null) {
                bottomMenuView2.setTabBackground(false);
                if (isPaymentEnabled) {
                    bottomMenuView2.setSeparatorVisible(false);
                }
            }

            ViewAnimationUtils.setWrapContentHeight(mainContainer2);
            ViewAnimationUtils.setWrapContentHeight(crewTypesContainer);
            ViewAnimationUtils.setWrapContentHeight(bottomContainer);

            crewTypesView2.adjustRootHeight();
            // The 250 ms delay lets the height changes above take effect in layout before the drag
            // animator is refreshed with the new sizes.
            crewTypesView2.postDelayed(this::refreshDragAnimator, 250);

            hiddenContainer.removeAllViews();
            hiddenContainer.setVisibility(GONE);
            tabLayout.setVisibility(GONE);

            // When a crew type must be chosen again, the menu stays in the reduced crew layout and
            // returns early, skipping the tab reset, state change and listener callbacks below.
            if (isCrewReselectionNeeded) {
                showBusSelectedLayout();
                hideAnchorView();

                // The main container shrinks to one corner radius high, leaving only the rounded
                // top edge above the bottom panel.
                int contentPadding = (int) getContext().getResources().getDimension(R.dimen.main_screen_default_corner_radius);

                ViewAnimationUtils.setViewHeight(mainContainer, contentPadding);
                attachToContainer(R.id.bottom_view_container, bottomMenuView2);
                // The attach is guarded so the crew types view is not attached a second time to a
                // container that already holds it.
                if (!isAttachedToContainer(R.id.crew_types_view_container, crewTypesView2)) {
                    attachToContainer(R.id.crew_types_view_container, crewTypesView2);
                }

                return;
            }

            resetTabsDisplayingType();
            hideAllAddressesPanel();

            if (bottomContainer.getVisibility() != VISIBLE) {
                bottomContainer.setVisibility(VISIBLE);
            }

            addressSelectorView.animate().alpha(1).setDuration(150).start();
            bottomMenuView2.animate().alpha(1).setDuration(150).start();
            hiddenContainer.animate().alpha(0).setDuration(150).start();

            if (stateController.isCrewVisible()) {
                crewTypesView2.animate().alpha(1).setDuration(150).start();
                int crewListHeight = Math.max(ViewAnimationUtils.measureHeight(crewTypesView2), crewTypesView2.getViewOriginalHeight());
                ViewAnimationUtils.setViewHeight(crewTypesView2, crewListHeight);
            }

            if (isPaymentEnabled && OrderController.getInstance().isSessionOk()) {
                // The payment group is made visible again only when returning from one of these
                // editing screens; from other screens its visibility is left as it was and only
                // its alpha and height are restored.
                if (previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    || previousDisplayingType == OrderScreen.EDITING_ALL_ADDRESS
                    || previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_FROM_SUGGESTED
                    || previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_FROM_SUGGESTED
                    || previousDisplayingType == OrderScreen.SELECTING_ARRIVAL_ADDRESS
                    || previousDisplayingType == OrderScreen.SELECTING_DEPARTURE_ADDRESS
                    || previousDisplayingType == OrderScreen.BONUS_SELECT
                    || previousDisplayingType == OrderScreen.CODE_INPUT
                    || previousDisplayingType == OrderScreen.ADDING_ENTRANCE
                    || previousDisplayingType == OrderScreen.ADDING_COMMENT
                    || previousDisplayingType == OrderScreen.ADDING_PHONE) {
                    bottomMenuView2.getAdditionalGroup().setVisibility(VISIBLE);
                }

                bottomMenuView2.getAdditionalGroup().animate().alpha(1).setDuration(150).start();

                // The payment group was collapsed while editing, so its height is measured again
                // and set explicitly before the separator tag is cleared.
                int paymentHeight = ViewAnimationUtils.measureHeight(bottomMenuView2.getAdditionalGroup());
                ViewAnimationUtils.setViewHeight(bottomMenuView2.getAdditionalGroup(), paymentHeight);
                bottomMenuView2.getBottomSeparator().setTag(null);

                bottomMenuView2.setSeparatorVisible(false);
            }

            if (isMultiAddressMode) {
                // In multi-address mode these screens leave the bottom separator hidden, so it is
                // restored to full alpha and a height of one corner radius.
                if (previousDisplayingType == OrderScreen.SELECTING_REQUIREMENTS
                    || previousDisplayingType == OrderScreen.SELECTING_CREW_TYPE
                    || previousDisplayingType == OrderScreen.SELECTING_ROUTE
                    || previousDisplayingType == OrderScreen.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType == OrderScreen.SELECTING_PRE_ORDER_TIME
                    || previousDisplayingType == OrderScreen.COMBINED_INFO
                    || previousDisplayingType == OrderScreen.BONUS_SELECT
                    || previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                    bottomMenuView2.getBottomSeparator().setAlpha(1);
                    bottomMenuView2.getBottomSeparator().setVisibility(VISIBLE);

                    int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);

                    ViewAnimationUtils.setViewHeight(bottomMenuView2.getBottomSeparator(), cornerRadius);

                    // Leaving the invoice amount screen also frees the pre-order view from its
                    // fixed height.
                    if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                        ViewAnimationUtils.setWrapContentHeight(crewTypesView);
                    }
                }
            }

            if (stateController.isCrewVisible() && !isAttachedToContainer(R.id.crew_types_view_container, crewTypesView2)) {
                attachToContainer(R.id.crew_types_view_container, crewTypesView2);
            }
            // Without visible crew types in multi-address mode the crew container is emptied so
            // that no stale list stays attached.
            if (!stateController.isCrewVisible() && isMultiAddressMode) {
                crewTypesContainer.removeAllViews();
            }


            if (!isAttachedToContainer(R.id.bottom_view_container, bottomMenuView2)) {
                attachToContainer(R.id.bottom_view_container, bottomMenuView2);
            }

            mainContainer.setVisibility(VISIBLE);
            crewTypesView2.setVisibility(VISIBLE);
            bottomMenuView2.setVisibility(VISIBLE);
            dragAnimator.setPositionType(BaseDragAnimator.DragPosition.MAIN_POSITION);

            bottomMenuView2.requestLayoutUpdate();
            bottomMenuView2.refresh();

            // The position type was set to MAIN_POSITION just above, so this branch runs on every
            // dismiss that reaches this point.
            if (dragAnimator.getPositionType() == BaseDragAnimator.DragPosition.MAIN_POSITION) {
                showMainView(addressSelectorView);
            }

            setMainContainerDraggingState(true);
            // The state is restored to the screen that was showing before editing, after all
            // containers are attached and visible again.
            stateController.setState(displayingType);

            if (listener != null) {
                listener.onEditFinished();
                listener.onInvoiceCollapsed();
                listener.onCrewTypesUpdated(OrderController.getInstance().isFeatureOn());
            }

            // Crew selection and downward dragging are both reset so the next gesture starts from
            // the main screen.
            isCrewSelecting = false;
            downAllowed = false;

            dragAnimator.setState(BaseDragAnimator.State.MAIN_SCREEN);

            // Height overrides are reset inside the branch and again below, so a dismiss with no
            // comment open still clears the cached indices and corner radius.
            resetHeightOverrides();
        }

        // This runs on every dismiss, whether or not a comment was shown.
        resetHeightOverrides();
        updateCornerRadiusHeight();
        isFirstLayout = false;
    }

    public void setSwitchClicked(boolean isAnimating) {
        this.isAnimating = isAnimating;
    }

    @Override
    public void onGroupTypeChanged() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (pagerView != null) {
                pagerView.markPagerForRebuild();
            }

            if (crewTypesView != null) {
                crewTypesView.refresh();
            }
        }
    }

    // The current screen is saved before collapsing so that the expand path can restore it later.
    public void collapse() {
        // Running animations are cancelled first so that a previous collapse or expand end action
        // cannot fire after the new state starts.
        previousState = displayingType;

        dragAnimator.cancelAnimations();

        dragAnimator.setState(BaseDragAnimator.State.COLLAPSE).withEndAction(this::onCollapseFinished);
    }

    public void expand() {
        dragAnimator.cancelAnimations();

        dragAnimator.setState(BaseDragAnimator.State.EXPANDED).withEndAction(this::restoreDisplayingType);
    }

    @Override
    public void openPartnerSite() {
        if (bottomPanelPresenter != null) {
            bottomPanelPresenter.openPartnerSite();
        }
    }

    @Override
    public void openCrewSelection() {
        if (listener != null) {
            listener.onListRefreshed();
        }
    }

    @Override
    public void refreshTabs() {
        if (crewTypesView != null) {
            crewTypesView.refresh();
        }

        if (bottomMenuView2 != null) {
            bottomMenuView2.refresh();
        }
    }

    // Pager page to open for the current payment flow.
    private int getPaymentPagerIndex() {
        if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (previousDisplayingType == OrderScreen.INVOICE_AMOUNT) {
                return pagerView.getPagerAdapter().combinedInfoPage;
            }
            if (!RequirementsRepository.getInstance().hasRequirements() && !OrderController.getInstance().isNotEmpty()
                    && !OrderController.getInstance().isPhoneAllowed()) {
                return pagerView.getPagerAdapter().paymentOptionsPage;
            }
            return pagerView.getPagerAdapter().combinedInfoPage;
        }
        return pagerView.getPagerAdapter().combinedInfoPage;
    }

    // The event reports "true" only when the selected crew type has a non-empty requirements list;
    // a null or empty list reports "false".
    private Bundle getRequirementsEventBundle() {

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<?> requirements = RequirementsRepository.getInstance().getRequirementsFor(crewType, true, true);

        Bundle eventBundle = new Bundle();
        eventBundle.putString("requirements_selected", requirements != null && !requirements.isEmpty() ? "true" : "false");

        return eventBundle;
    }

    // The crew list height is added only while the list is expanded. For example, a 60 dp main
    // container with a 300 px crew list and a 150 px bottom panel gives about 60 dp + 450 px.
    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        return (stateController.isCrewListExpanded()
                ? mainContainerHeight + ViewAnimationUtils.measureHeight(crewTypesView2)
                : mainContainerHeight) + ViewAnimationUtils.measureHeight(bottomMenuView2);
    }

    // Asking for the invoice screen also switches the pager to the combined info page as a side
    // effect; otherwise the track list is shown when there are stops, and the address view when
    // there are none.
    private View getViewToShow() {
        if (displayingType == OrderScreen.INVOICE_AMOUNT) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().combinedInfoPage);
            return pagerView;
        }
        if (hasStops()) {
            return trackListView;
        }
        return addressesView;
    }

    private void setMainContainerTargetHeight(boolean isStopsMode) {
        int height = calculateMenuHeight(isStopsMode);
        ViewGroup.LayoutParams layoutParams = mainContainer2.getLayoutParams();
        layoutParams.height = height;
        mainContainer2.setLayoutParams(layoutParams);
        mainContainer2.requestLayout();
    }

    // Only attached views count, so detached panels add 0 to the total; this uses the last
    // measured sizes, unlike getMenuHeight, which measures again.
    public int getChildViewsHeight() {
        int measuredHeight;
        if (addressSelectorView != null && addressSelectorView.isAttachedToWindow()) {
            measuredHeight = addressSelectorView.getMeasuredHeight();
        } else {
            measuredHeight = 0;
        }
        if (bottomMenuView2 != null && bottomMenuView2.isAttachedToWindow()) {
            measuredHeight += bottomMenuView2.getMeasuredHeight();
        }
        if (crewTypesView2 != null && crewTypesView2.isAttachedToWindow()) {
            measuredHeight += crewTypesView2.getMeasuredHeight();
        }
        return mainContainer != null && mainContainer.isAttachedToWindow()
                ? measuredHeight + mainContainer.getMeasuredHeight()
                : measuredHeight;
    }

    public int getCrewTypeViewHeight() {
        return crewTypesView2 != null ? crewTypesView2.getViewOriginalHeight() : 0;
    }

    // Each view is measured again whether or not it is attached, so the total can include panels
    // that are not on screen.
    public int getMenuHeight() {
        int menuHeight;
        if (addressSelectorView != null) {
            menuHeight = ViewAnimationUtils.measureHeight(addressSelectorView);
        } else {
            menuHeight = 0;
        }
        if (bottomMenuView2 != null) {
            menuHeight += ViewAnimationUtils.measureHeight(bottomMenuView2);
        }
        if (crewTypesView2 != null) {
            menuHeight += ViewAnimationUtils.measureHeight(crewTypesView2);
        }
        return mainContainer != null ? menuHeight + ViewAnimationUtils.measureHeight(mainContainer) : menuHeight;
    }

    public View getMenuTabsAndButtonView() {
        return bottomMenuView2;
    }

    public CrewType getSingleHiddenCrewType() {
        return stateController.getSingleHiddenCrewType();
    }

    public BottomPanelView getTabsAndButtonView() {
        return bottomMenuView2;
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        if (bottomMenuView2 != null) {
            bottomMenuView2.setFooterButtonState(isEnabled);
        }
    }

    public void setIndeterminateCostState(boolean isIndeterminate) {
        crewTypesView2.setIndeterminateCostState(isIndeterminate);
    }

    public void setIndicatorVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragged) {
        mainContainer2.setInterceptable(isDragged);
    }

    @Override
    public void setNeedToLoadRouteTransport(boolean isAllowed) {
        allowSelection = isAllowed;
    }

    public void setNeedToMeasureView(boolean needToMeasureView) {
        this.needToMeasureView = needToMeasureView;
    }

    public void setNeedToUpdateList(boolean needToUpdate) {
        if (crewTypesView2 != null) {
            crewTypesView2.setNeedToUpdateList(needToUpdate);
        }
    }

    public void setOpenedFromMainScreenButton(boolean openedFromMainScreenButton) {
        this.openedFromMainScreenButton = openedFromMainScreenButton;
    }

    @Override
    public void setPagerState(boolean isScrollable) {
        pagerView.setScrollable(isScrollable);
    }

    public void setScreenHeight(int screenHeight) {
        if (addressesView != null) {
            addressesView.setScreenHeight(screenHeight);
        }
    }

    // Refreshes the menu views whenever the session, crew types or customization data change.
    private static class MainMenuDataLoader {

        final pg.a_2 disposables;

        public MainMenuDataLoader(pg.a_2 compositeDisposable) {
            disposables = compositeDisposable;
        }

        static void subscribeRequirements(MainMenuDataLoader loader, MainPagerView pagerView) {
            loader.loadRequirements(pagerView);
        }

        static void subscribeCrewTypes(MainMenuDataLoader loader, MainPagerView pagerView) {
            loader.loadCrewTypes(pagerView);
        }

        static void subscribeCustomization(MainMenuDataLoader loader, MainPagerView pagerView) {
            loader.loadCustomization(pagerView);
        }

        static void subscribeAll(MainMenuDataLoader loader, MainPagerView pagerView, BottomPanelView bottomView, CrewTypesView crewTypesView, PreOrderView preOrderView) {
            loader.loadAll(pagerView, bottomView, crewTypesView, preOrderView);
        }

        private void loadRequirements(MainPagerView pagerView) {

            // Only emissions whose value is true pass the filter, so a false status leaves the
            // pager unchanged.
            pg.b_2 disposable = SessionDataLoader.getInstance().getRequestStatusSubject()
                    .D(MainMenuDataLoader::toBoolean)
                    .W(og.a_2.a())
                    .b0(
                            event -> refreshPagerOnRequirements(pagerView, event),
                            error -> logRequirementsError(error)
                    );

            disposables.a(disposable);
        }

        private void loadCrewTypes(MainPagerView pagerView) {

            pg.b_2 disposable = SessionDataLoader.getInstance().getCrewTypesSubject()
                    .D(MainMenuDataLoader::isValid)
                    .W(og.a_2.a())
                    .b0(
                            event -> refreshPagerOnCrewTypes(pagerView, event),
                            error -> logCrewTypesError(error)
                    );

            disposables.a(disposable);
        }

        private void loadCustomization(MainPagerView pagerView) {

            // Only customization whose cached data is still valid refreshes the pager.
            pg.b_2 disposable = CustomizationManager.getInstance().observeCustomization()
                    .C(CacheableData::isCachedDataValid)
                    .Y(og.a_2.a())
                    .n0(
                            event -> refreshPagerOnCustomization(pagerView, event),
                            error -> logCustomizationError(error)
                    );

            disposables.a(disposable);
        }

        private void loadAll(MainPagerView pagerView, BottomPanelView bottomView, CrewTypesView crewTypesView, PreOrderView preOrderView) {

            // The client info request refreshes all four views once it completes; a failure is
            // only logged, and the views stay as they were.
            pg.b_2 disposable = ClientInfoRepository.getInstance().refreshClientInfo()
                    .R()
                    .u(og.a_2.a())
                    .B(
                            () -> refreshAllViews(pagerView, bottomView, crewTypesView, preOrderView),
                            error -> logError(error)
                    );

            disposables.a(disposable);
        }

        /**
         * A null Boolean would throw during unboxing here.
         */
        private static boolean toBoolean(Boolean needUpdate) {

            return needUpdate;

        }

        private static void refreshPagerOnRequirements(MainPagerView pagerView, Boolean needUpdate) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

        }

        private static void logRequirementsError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static boolean isValid(Boolean needUpdate) {

            return needUpdate;

        }

        private static void refreshPagerOnCrewTypes(MainPagerView pagerView, Boolean needUpdate) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

        }

        private static void logCrewTypesError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static void refreshPagerOnCustomization(MainPagerView pagerView, Customization result) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

        }

        private static void logCustomizationError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }

        private static void refreshAllViews(MainPagerView pagerView, BottomPanelView bottomView, CrewTypesView crewTypesView, PreOrderView preOrderView) {

            if (pagerView != null) {
                pagerView.showAdapter();
            }

            if (bottomView != null) {
                bottomView.refresh();
            }

            if (crewTypesView != null) {
                crewTypesView.refresh();
            }

            if (preOrderView != null) {
                preOrderView.refresh();
            }

        }

        private static void logError(Throwable error) {

            AppLogger.getInstance().logException(error);

        }
    }

    public interface MainMenuListener {
        void onDialogClosed();

        void onBonusChanged();

        void onMenuHeightChanged(int height);

        void onCancelRequested();

        void onInvoiceCollapsed();

        void onOrderCompleted();

        void onScreenChanged(OrderScreen screen);

        void onRouteSelected();

        void onCommentOpened();

        void onEditFinished();

        void onPaymentSelected();

        void onPreOrderOpened();

        void onRequirementsOpened();

        void onTabsChanged(BottomPanelView tabsAndButtonView);

        void onStopsOpened();

        void onListRefreshed();

        void onCodeInputOpened();

        void onMenuCollapsed();

        void onMenuExpanded();

        void onPhoneInputOpened();

        void onEntranceOpened();

        void onCrewTypeSelected();

        void onPhoneEntered(String phoneNumber);

        void onAddressSelected(AddressFocus addressFocus, String searchHint);

        void onBonusModeChanged(boolean enabled);

        void onFilterApplied(MapScreenContext screenContext);

        void onOrderRequested();

        void onTrackOpened();

        void onPaymentOptionsOpened();

        void onPartnerSiteOpened();

        void onTabsAndButtonViewReady(BottomPanelView tabsAndButtonView);

        void onRouteCleared();

        void onFooterStateChanged(boolean enabled);

        void onBackToMain();

        boolean isOrderInProgress();

        void animateToDetails(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                              View bottomView, int startHeight, int endHeight, PropertyAnimator.AnimationCallback callback);

        void onInvoiceAmountChanged(double amount);

        void onInvoiceOpened();

        void onComboAddressesOpened();

        void animateToMain(View fromView, View toView, View headerView, View[] fadingViews, View topView,
                           View bottomView, int targetHeight, PropertyAnimator.AnimationCallback callback);

        void onCrewTypesUpdated(boolean enabled);

        void onSettingsOpened();

        void onMenuShown();

        void onMenuHidden();

        void onCrewSwitchModeChanged(CrewTypesSwitch.Mode mode);
    }

    private class MainMenuStateController {

        private void showAllAddressesEditor() {
            MainMenuView.prepareForMainView(MainMenuView.this);
            MainMenuView.resetPanels(MainMenuView.this);
            attachContainers(MainMenuView.this);

            // The editor is shown only when the main view is not already in its container, so a
            // repeated call does nothing.
            if (!isAttachedToContainer(R.id.main_view_container, MainMenuView.getMainView(MainMenuView.this))) {
                if (isAnimationEnabled()) {
                    ViewAnimationUtils.setWrapContentHeight(MainMenuView.getBottomViewContainer(MainMenuView.this));

                    Queue showQueue = MainMenuView.getSettings(MainMenuView.this)
                            .createShowQueue(OrderScreen.EDITING_ALL_ADDRESS,
                                    () -> onEditorShowStarted(),
                                    () -> onEditorShown(),
                                    () -> onEditorShowCancelled());
                    Queue hideQueue;
                    // If the top container is hidden it is shown, and the hide side expands;
                    // otherwise an empty queue is run alongside the show queue.
                    if (MainMenuView.getTopViewContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        MainMenuView.showTopContainer(MainMenuView.this);
                        hideQueue = MainMenuView.getSettings(MainMenuView.this).createExpandQueue(true, null);
                    } else {
                        hideQueue = MainMenuView.getSettings(MainMenuView.this).createEmptyQueue();
                    }

                    MainMenuView.getStateHolder(MainMenuView.this).runQueues(showQueue, hideQueue,
                            MenuTransitionState.snapshot(MainMenuView.getTabsPanelState(MainMenuView.this)));
                } else {
                    if (MainMenuView.getBottomViewContainer(MainMenuView.this).getVisibility() != View.VISIBLE) {
                        MainMenuView.getBottomViewContainer(MainMenuView.this).setVisibility(View.VISIBLE);
                    }

                    View hiddenView = MainMenuView.getMainContainer(MainMenuView.this).getChildAt(0);

                    if (hiddenView != null) {
                        hiddenView.setAlpha(0);
                    }

                    MainMenuView.getBottomMenuView(MainMenuView.this).setAlpha(0);

                    MainMenuView.getDragAnimator(MainMenuView.this).animateFadeIn(
                            MainMenuView.getBottomMenuView(MainMenuView.this), hiddenView, () -> removeHiddenView());
                    AnalyticsTracker.getInstance().logTariffEvent();
                }
            }
        }
    }

}
