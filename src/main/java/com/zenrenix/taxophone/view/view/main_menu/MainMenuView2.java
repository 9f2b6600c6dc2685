/*
 * Builds the bottom menu of the order screen: a payment tab, a requirements tab, a comment field,
 * an auction control and a footer button whose text and click handler depend on the app mode and
 * the shown order step. Six Rx subscriptions call onAttached, which derives currentAppMode,
 * redraws the tabs and comment, rebuilds the footer text and listener, and animates the tab
 * highlight. User actions go back to the host through MainMenuListener, usually after
 * displayingType has been set to the new step. FooterTextHelper turns prices, addresses and crew
 * type flags from OrderController, PaymentManager and CrewTypeManager into footer labels.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import app.garlavex.GarlaVexManager;

import app.startup.SessionDataLoader;

import auth.AuthProvider;

import java.util.Date;
import java.util.List;

import app.log.AppLogger;

import app.rx.schedulers.IoScheduler;

import app.client.ClientInfoRepository;

import app.map.MapSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

import app.crews.SettingsStore;

import requirements.RequirementsRepository;

import app.config2.CustomizationManager;

import app.routes.RouteRepository;

import address.model.AppMode;
import address.model.OrderStep;

import app.order.OrderController;

import analytics.AnalyticsTracker;

import settings2.JaldaToRepository;

import app.util3.ArrayUtils;
import app.util3.SystemUtils;

import app.company.TaxiCompanyRepository;

/**
 * Extends PaymentMenuBaseView. The inherited fields bitmapIcon, drawableIcon, bitmapCache and
 * drawableCache are used as icon caches, and the inherited static helpers canUseAuctionOrders,
 * isStepByStepMode, hasPositiveBalance and getOrderButtonText shape the footer text. Subscriptions
 * start in the constructor, before any listener is set. Callbacks that find a null listener are
 * mostly skipped, so a view without a listener still redraws but reports nothing. The
 * subscriptions stay active until clearSubscriptions disposes them.
 */
public class MainMenuView2 extends PaymentMenuBaseView {

    /**
     * Holds every subscription made in subscribeToUpdates. After clearSubscriptions disposes it,
     * RxJava's CompositeDisposable disposes anything added later straight away, so the view gets
     * no more updates.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * An individual account is any client that is neither a family member nor a family owner
     * with several client records (the rule the payment title uses).
     */
    private boolean isIndividualAccount() {
        // Worked cases: a family simple user gives false; a family super user with multiple cards
        // gives false; a family super user with one card gives true; a client outside any family
        // gives true.
        return !isFamilySimpleUser() && (!isFamilySuperUser() || !hasMultipleCards());
    }

    /**
     * Container of the two tabs. Its ConstraintSet holds R.id.guideline, which
     * updateGuidelinePosition moves to split the width between the tabs. measureHeights caches its
     * height as buttonsViewHeight.
     */
    private ConstraintLayout additionalButtons;
    private View paymentOptionsTab;
    /**
     * Foreground payment icon. animateTabs fades it against paymentOptionsIconBackground, the
     * secondary-accent tinted copy that updatePaymentTab sets next to it.
     */
    private ImageView paymentOptionsIcon;
    private ImageView paymentOptionsIconBackground;
    /**
     * Title of the payment tab. Besides updatePaymentTab, setCacheLessPaymentOptionSubtitle also
     * writes the account label into this view.
     */
    private TextView paymentTypeText;
    private TextView paymentTypeSubtitle;
    private View requirementsTab;
    /**
     * Foreground requirements icon. It is chosen once in initRequirementsTab and afterwards only
     * tinted by setRequirementsTabEnabled and faded by animateTabs.
     */
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;
    /**
     * Number of requirements selected for the current crew type. It is filled only in fast mode
     * and hidden in most other layouts.
     */
    private TextView requirementsCountText;
    private TextView requirementsLabel;
    /**
     * Departure time of a pre-order. updatePreOrderTime fills it, and updateTabsVisibility may
     * show it even while it is empty.
     */
    private TextView preOrderTimeText;
    private TextView flightNumberText;
    private Group paymentOptionsGroup;
    private Group requirementsGroup;
    /**
     * Hidden at start and shown only through setAddTechButtonVisible. Several refresh paths hide
     * it again, so a caller that wants it shown must call that setter after the refresh.
     */
    private Button addTechButton;
    /**
     * Main action button of the menu. updateFooterButtonText sets its text, enabled, error and
     * busy states, and updateFooterClickListener sets its handler. A null handler makes taps do
     * nothing.
     */
    private FooterButtonView footerButton;
    private EditText commentEditText;
    private View tabsSeparator;
    private View footerButtonSeparator;
    /**
     * Control shown beside the footer button while auction orders are available. It shares the
     * footer row with footerButton, and buttonsGuideline sets the split between them.
     */
    private AuctionControlView auctionControlView;
    /**
     * Splits the footer row between the auction control and the footer button. initAuctionLayout
     * and hideAuctionControl write its percent directly, and the show and hide animations read its
     * bias.
     */
    private Guideline buttonsGuideline;
    /**
     * Background container of the footer. setPreScreenBackground colors it, and setFooterHidden
     * removes it from the layout.
     */
    private View footerButtonContainer;
    private View spacer;

    /**
     * Order step the menu currently shows. Only setDisplayingType changes it. Tab highlight, tab
     * listeners, footer text and footer handler all read it, and most code calls equals or ordinal
     * on it, so it must not be null.
     */
    private OrderStep displayingType = OrderStep.NOTHING_SELECTED;
    /**
     * Recomputed by updateMode at the start of each attached onAttached. updateAppMode keeps the
     * old value in the cases where it returns early.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    private MainMenuListener listener;
    /**
     * Set once by measureHeights while it is 0. A measured 0 is tried again on the next refresh.
     */
    private int buttonsViewHeight;
    /**
     * Pending request to show the tabs or the middle screen. updateTabsVisibility clears it in
     * most branches that act on it, but the fast-mode branch without a crew list calls
     * showAdditionalGroup on every refresh while it stays true.
     */
    private boolean useAnimation;
    /**
     * Panel height minus buttonsViewHeight, cached once while 0. If the buttons still measured 0
     * at that moment, the whole panel height is kept.
     */
    private int withoutButtonsViewHeight;
    /**
     * Set false when an auction show or hide animation starts and true again in its end callback,
     * so updateAuctionVisibility does not start a second animation over a running one.
     * disableAuctionAnimation and enableAuctionAnimation let callers pause this.
     */
    private boolean auctionAnimationAllowed = true;
    // Bonus icons of SberPay and SBP cards; MasterCard keeps bitmapCache and Visa bitmapIcon.
    private Bitmap sberPayBitmap;
    /**
     * Each drawable field wraps the bitmap field above it. It is built on first use and then
     * passed to BitmapUtils.applyTint to make the background icon.
     */
    private Drawable sberPayDrawable;
    private Bitmap sbpBitmap;
    private Drawable sbpDrawable;

    /**
     * Callbacks to the host screen. isAuctionPriceValid, isJaldaToReady and isInvoiceAmountValid
     * are queries that gate footer text and actions. The other methods report taps or state,
     * usually after displayingType already holds the step concerned.
     */
    public interface MainMenuListener {
        /**
         * Sent by the footer on the invoice amount step in final or fast mode.
         */
        void onInvoiceAmountConfirmed();

        /**
         * Sent instead of onCreateOrder while an active order is still waiting for confirmation.
         */
        void onConfirmationRequired();

        /**
         * Sent by the auction control, and only while isAuctionAvailable holds at the moment of
         * the tap.
         */
        void onAuctionClick();

        /**
         * Sent by the code input step, in both middle and final screens. It is followed by an
         * analytics event even without a listener.
         */
        void onCodeInputDone();

        /**
         * Sent when the comment step is confirmed, and also by the special-transport comment step
         * after an auth token check.
         */
        void onCommentConfirmed();

        /**
         * Queried only while the auction step is shown. A false answer disables the footer button
         * in the middle, final and fast screens.
         */
        boolean isAuctionPriceValid();

        /**
         * Sent by the special-transport set-new-time step, before onStepSelected reports the
         * selection step.
         */
        void onNewTimeConfirmed();

        /**
         * Sent when the selected crew type is confirmed. The middle screen, the final screen and
         * special-transport mode each use it.
         */
        void onCrewTypeConfirmed();

        /**
         * Turned off in init and while client info loads. It is turned back on after a client info
         * error, or by updateTabs when the cached crew types or route trips allow it.
         */
        void setCrewTypesSelectionEnabled(boolean enabled);

        /**
         * Asked for by showAdditionalGroup, and only when OrderController reports fast mode.
         */
        void onShowFastModeTabs();

        /**
         * Sent when the auction step is confirmed. On the final screen an analytics event follows.
         */
        void onAuctionConfirmed();

        /**
         * Checked before the special-transport selection step may go on. A false answer makes the
         * tap do nothing.
         */
        boolean isJaldaToReady();

        /**
         * Main navigation callback. Callers usually set displayingType to the same step first, so
         * a redraw started by the host already sees it.
         */
        void onStepSelected(OrderStep step);

        /**
         * Sent for combined orders from the final screen footer and from getFullModeClickHandler.
         */
        void onCombinedOrderClick();

        void onEntranceConfirmed();

        /**
         * Fired at the end of every onAttached, even when the view is not attached and nothing was
         * redrawn.
         */
        void onMenuUpdated();

        /**
         * Sent when address editing is confirmed, followed by an analytics call inside the same
         * null check.
         */
        void onAddressesEdited();

        /**
         * Most callers first create a new order GUID through OrderController when needsOrderReset
         * holds. getFullModeClickHandler calls it without that step.
         */
        void onCreateOrder();

        /**
         * Always comes after the footer button is set busy and a new GUID is generated.
         */
        void onCreateJaldaToOrder();

        /**
         * Asked on every footer text refresh, for every step. A false answer disables the button
         * and shows the invoice label.
         */
        boolean isInvoiceAmountValid();

        /**
         * Sent when the bonus step is confirmed, followed by an analytics event even without a
         * listener.
         */
        void onBonusSelected();

        /**
         * Sent after JaldaToRepository.setFlagSet(true), so the host sees the flag already set.
         */
        void onAddJaldaTo();

        /**
         * Receives true only when both the payment and the requirements tabs are enabled.
         */
        void setPagerState(boolean enabled);

        /**
         * Requested only when OrderController has a crew list or needs a route.
         */
        void onShowMiddleScreen();

        /**
         * Sent when the phone step is confirmed, from both middle and final screens.
         */
        void onPhoneConfirmed();

        /**
         * Sent before the partner-site analytics are recorded.
         */
        void onPartnerSiteOpen();

        /**
         * Sent when no more orders can be added, or from the my-orders footer handler after an
         * auth token check.
         */
        void onShowMyOrders();
    }

    /**
     * Inflation, view lookup and subscriptions all happen here, so updates can arrive as soon as
     * the object exists. Until setListener is called, the listener callbacks are dropped.
     */
    public MainMenuView2(Context context) {
        super(context);
        init();
    }

    /**
     * Redraws tab contents and enablement in a fixed order. Auction and tab visibility come first,
     * and tab visibility measures the heights before hiding anything. Tab contents follow, then
     * enablement, and the guideline comes last so it reflects the visibility just set.
     */
    private void updateTabs() {
        updateAuctionVisibility();
        updateTabsVisibility();
        updatePaymentTab();
        updateRequirementsTab();
        updatePreOrderTime();
        // Uses the list CrewTypeManager already caches, so no request is made here. The same list
        // decides the requirements tab below.
        ListCrewTypes types = CrewTypeManager.getInstance().getCachedCrewTypes();
        updateCrewTypesSelection(types);
        ListRequirements requirements = RequirementsRepository.getInstance().getDefaultRequirements();
        Customization customization = CustomizationManager.getInstance().getCustomization();
        // The payment tab is enabled only when cached customization is valid, isSyncInProgress
        // returns true and isLocationsLoaded returns true. All three are read fresh on every call.
        boolean paymentOptionsEnabled = isPaymentOptionsTabEnabled(customization,
                SessionDataLoader.getInstance().isSyncInProgress(),
                SessionDataLoader.getInstance().isLocationsLoaded());
        setPaymentOptionsTabEnabled(paymentOptionsEnabled);
        boolean requirementsEnabled = isRequirementsTabEnabled(requirements, types, customization);
        setRequirementsTabEnabled(requirementsEnabled);
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            // The pager follows both tabs. Example: payment enabled and requirements disabled
            // sends false.
            menuListener.setPagerState(paymentOptionsEnabled && requirementsEnabled);
        }
        updateGuidelinePosition();
    }

    /**
     * Footer handler installed for ordinal 6 in special-transport mode. Without an auth token it
     * opens login and leaves the button busy. Otherwise it acts only when the host reports ready
     * and destinations are in use. A bundle that allows no manual selection and has no transport
     * items creates the order at once. Any other bundle, including a null one, logs the tap and
     * moves to SELECTING_AVAILABLE_SPECIAL_TRANSPORT.
     */
    private void onSelectJaldaToClick(JaldaToRepository jaldaTo,
                                               OrderController orderController, View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        MainMenuListener menuListener = listener;
        if (menuListener != null && menuListener.isJaldaToReady() && jaldaTo.isUseDestinations()) {
            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCarsBundle();
            OrderStep step;
            MainMenuListener currentListener;
            if (bundle != null) {
                // Example: isCanUseManualSelectMode false with an empty item list skips the
                // selection step. The footer text for ordinal 6 uses the same test to show the
                // create-order label instead of next.
                if (!bundle.isCanUseManualSelectMode() && bundle.getTransportItems().isEmpty()) {
                    footerButton.setInProgress(true);
                    orderController.generateGuid();
                    listener.onCreateJaldaToOrder();
                    return;
                }
                logNextButtonClick();
                step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                // displayingType is set before the host hears of the step, so any redraw the
                // callback starts already uses the new step. If the listener was cleared
                // meanwhile, the step is still stored.
                setDisplayingType(step);
                currentListener = listener;
                if (currentListener == null) {
                    return;
                }
            } else {
                logNextButtonClick();
                step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                setDisplayingType(step);
                currentListener = listener;
                if (currentListener == null) {
                    return;
                }
            }
            currentListener.onStepSelected(step);
        }
    }

    /**
     * Moves R.id.guideline inside additionalButtons by cloning the current constraints, changing
     * only the guideline percent and applying them back. In fast mode: both tabs give 0.5, payment
     * alone 1.0, requirements alone 0.0, and neither keeps the cloned value. The final screen and
     * SELECTING_SPECIAL_TRANSPORT_REQUEST get -1. Other special-transport steps keep the cloned
     * value. Every other mode uses 0 when payment selection is disabled, else 0.5.
     */
    private void updateGuidelinePosition() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalButtons);
        boolean paymentSelectionDisabled = !PaymentManager.getInstance().isPaymentOptionEnabled();
        // A break to this label skips the -1 line below. A plain break out of the switch reaches
        // it.
        positionSelection:
        {
            switch (currentAppMode) {
                case APP_IN_FULL_MODE_FINAL_SCREEN:
                    break;
                case APP_IN_FAST_MODE:
                    if (isPaymentTabVisible() && isRequirementsTabVisible()) {
                        constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                        break positionSelection;
                    }
                    if (isPaymentTabVisible()) {
                        constraintSet.setGuidelinePercent(R.id.guideline, 1.0F);
                        break positionSelection;
                    }
                    if (isRequirementsTabVisible()) {
                        constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                    }
                    break positionSelection;
                case APP_IN_SPECIAL_TRANSPORT_MODE:
                    switch (displayingType) {
                        case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                            break;
                        default:
                            break positionSelection;
                    }
                    break;
                default:
                    if (paymentSelectionDisabled) {
                        constraintSet.setGuidelinePercent(R.id.guideline, 0.0F);
                        break positionSelection;
                    }
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5F);
                    break positionSelection;
            }
            // Reached only for the final screen and for SELECTING_SPECIAL_TRANSPORT_REQUEST in
            // special-transport mode.
            constraintSet.setGuidelinePercent(R.id.guideline, -1.0F);
        }
        // applyTo writes the constraints back to the layout. requestLayout makes the change show
        // on the next layout pass.
        constraintSet.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * Footer handler for ordinal 7 in special-transport mode. Without a token: busy state, then
     * login. With a token and destinations in use, the button turns busy, and if a listener exists
     * a new GUID comes before onCreateJaldaToOrder. With no listener the button stays busy.
     */
    private void onCreateJaldaToOrderClick(JaldaToRepository jaldaTo,
                                                    OrderController orderController, View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isUseDestinations()) {
            footerButton.setInProgress(true);
            if (listener != null) {
                orderController.generateGuid();
                listener.onCreateJaldaToOrder();
            }
        }
    }

    /**
     * Used by fast-mode visibility when an animation is pending and a crew list exists. Without a
     * crew list or a needed route the host is not asked.
     */
    private void showMiddleScreen() {
        OrderController orderController = OrderController.getInstance();
        if (listener != null && (orderController.isCrewListEnabled() || orderController.isRouteNeeded())) {
            listener.onShowMiddleScreen();
        }
    }

    /**
     * Footer handler for ordinal 8 in special-transport mode. Unauthorized taps open login and
     * leave the button busy. With destinations in use the step becomes
     * SELECTING_AVAILABLE_SPECIAL_TRANSPORT even if no listener is set. The repository flag and
     * the two callbacks run only with a listener.
     */
    private void onAddJaldaToClick(JaldaToRepository jaldaTo, View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isUseDestinations()) {
            OrderStep step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(step);
            if (listener != null) {
                // Manual select mode is set before the listener is told, so onAddJaldaTo
                // sees it.
                jaldaTo.setFlagSet(true);
                listener.onAddJaldaTo();
                listener.onStepSelected(step);
            }
        }
    }

    /**
     * Footer handler for ordinal 12 in special-transport mode. Without a token it opens login.
     * With destinations in use it stores the selection step, confirms the new time, then reports
     * the step that displayingType already holds.
     */
    private void onSetNewTimeClick(JaldaToRepository jaldaTo, View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        if (jaldaTo.isUseDestinations()) {
            OrderStep step = OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
            setDisplayingType(step);
            MainMenuListener menuListener = listener;
            if (menuListener != null) {
                menuListener.onNewTimeConfirmed();
                listener.onStepSelected(step);
            }
        }
    }

    /**
     * Accent color for enabled tabs and the platform's darker gray for disabled ones. It is used
     * only to tint tab icons.
     */
    private int getTabColor(boolean enabled) {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return !enabled ? disabledColor : accentColor;
    }

    /**
     * Footer handler for ordinal 21 in special-transport mode. The step is reset to
     * NOTHING_SELECTED before the entrance is confirmed, so a redraw started by the host uses the
     * NOTHING_SELECTED texts.
     */
    private void onJaldaToEntranceClick(View view) {
        setDisplayingType(OrderStep.NOTHING_SELECTED);
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onEntranceConfirmed();
        }
    }

    /**
     * The step is fixed when the listener is built, not when it is tapped.
     * setPaymentOptionsTabEnabled and setRequirementsTabEnabled rebuild the tab listeners on each
     * updateTabs, so they follow displayingType.
     */
    private View.OnClickListener createTabClickListener(OrderStep step) {
        return view -> onTabClick(step, view);
    }

    /**
     * Returns false so the EditText still handles the touch itself (focus, cursor, keyboard) after
     * the window has been switched to pan mode.
     */
    private boolean onCommentTouch(View view, MotionEvent event) {
        adjustSoftInputMode();
        return false;
    }

    /**
     * The order matters: views are found before the tabs are disabled and before anything can call
     * onAttached. The tab listeners set by initTabClickListeners are removed right away by the
     * disabled-tab calls. Subscribing before initSeparators works because observeOn(mainThread)
     * delivers emissions in later main-thread messages, after init has returned.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);
        initContainers();
        initPaymentOptionsTab();
        initRequirementsTab();
        initFooterViews();
        initAddTechButton();
        initTabClickListeners();
        initCommentInput();
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);
        subscribeToUpdates();
        initSeparators();
        initAuctionLayout();
        initAuctionClickListener();
    }

    /**
     * The emitted list is not used. onAttached reads the cached list from CrewTypeManager again.
     */
    private void onCrewTypesChanged(ListCrewTypes types) {
        onAttached();
    }

    /**
     * Starts hidden. setAddTechButtonVisible shows it, while hideTabs and most branches of
     * updateTabsVisibility hide it again.
     */
    private void initAddTechButton() {
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        // The icon is set at the end position of the button through BitmapUtils, with a separate
        // drawable for the button state.
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable,
                BitmapUtils.IconPosition.END, getContext());
        addTechButton.setOnClickListener(view -> onAddTechClick(view));
        addTechButton.setVisibility(View.GONE);
    }

    /**
     * Only logs. After an error the Rx stream ends, so later gate loads no longer trigger a
     * refresh from this source.
     */
    private static void onPaymentGatesLoadError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    /**
     * Sets the first split of the footer row. With auction available the control is shown and the
     * guideline sits at 0.5. Without it the control is GONE and the guideline sits at 0, so the
     * footer button spans the row. With auction the left margin is the nano margin next to the
     * control; without it both sides get normal_margin.
     */
    private void initAuctionLayout() {
        ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        float percent;
        if (isAuctionAvailable()) {
            auctionControlView.setVisibility(View.VISIBLE);
            if (guidelineParams != null) {
                percent = 0.5F;
                guidelineParams.guidePercent = percent;
            }
        } else {
            auctionControlView.setVisibility(View.GONE);
            if (guidelineParams != null) {
                percent = 0.0F;
                guidelineParams.guidePercent = percent;
            }
        }
        // setLayoutParams runs even when the params were null; guidePercent is written only when
        // they exist.
        buttonsGuideline.setLayoutParams(guidelineParams);
        // Precondition: the footer button is a direct child of a ConstraintLayout, or this cast
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams buttonParams = (ConstraintLayout.LayoutParams) footerButton.getLayoutParams();
        int rightMargin;
        if (isAuctionAvailable()) {
            buttonParams.leftMargin = (int) getResources().getDimension(R.dimen.nano_margin);
            rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
        } else {
            rightMargin = (int) getResources().getDimension(R.dimen.normal_margin);
            buttonParams.leftMargin = rightMargin;
        }
        buttonParams.rightMargin = rightMargin;
        footerButton.setLayoutParams(buttonParams);
        buttonsGuideline.requestLayout();
        footerButton.requestLayout();
    }

    /**
     * Runs through doOnNext before onClientInfoChanged for the same emission. Crew selection stays
     * off until updateTabs turns it back on or an error arrives.
     */
    private void onClientInfoLoading(ClientInfo info) {
        setCrewTypesSelectionEnabled(false);
    }

    private void initFooterViews() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentEditText = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    /**
     * reselectCrewType may change the selected type, so the type is read before and after it. When
     * it changes, replaceRequirements moves the requirements from the old type to the new one. The
     * menu is redrawn only when there was an earlier type that is not JaldaTo and no crew type
     * update is running. Otherwise nothing is redrawn here.
     */
    private void onClientInfoChanged(ClientInfo info) {
        CrewType previousType = CrewTypeManager.getInstance().getSelectedCrewType();
        CrewTypeManager.getInstance().reselectCrewType();
        CrewType currentType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (previousType != null && currentType != null && !previousType.equals(currentType)) {
            RequirementsRepository.getInstance().replaceRequirements(previousType, currentType);
        }
        if (previousType != null && !previousType.isJaldaTo() && !CrewTypeManager.getInstance().isUpdating()) {
            // updateTabs runs once with the mode from before and again inside onAttached, after
            // updateMode has recomputed the mode.
            updateTabs();
            onAttached();
        }
    }

    /**
     * The icon starts as the accent-tinted cash icon. updatePaymentTab replaces it once a payment
     * type is known.
     */
    private void initPaymentOptionsTab() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentOptionsIcon = findViewById(R.id.select_payment_options_icon);
        paymentOptionsIconBackground = findViewById(R.id.select_payment_options_icon_background);
        paymentOptionsIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentTypeSubtitle = findViewById(R.id.payment_type_subtitle);
    }

    /**
     * Crew selection is turned back on so a failed load does not leave it off from
     * onClientInfoLoading. The client info stream ends after this error.
     */
    private void onClientInfoError(Throwable e) {
        AppLogger.getInstance().logException(e);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * The icon pair is chosen once, from isPriorOrder at build time. Nothing else in this view
     * sets these two drawables, so a later change of the pre-order flag does not swap them.
     */
    private void initRequirementsTab() {
        OrderController orderController = OrderController.getInstance();
        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = findViewById(R.id.select_requirements_icon);
        // The foreground keeps its own colors and the background copy is tinted with the secondary
        // accent. animateTabs fades between the two by alpha.
        requirementsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                orderController.isPriorOrder() ? R.drawable.ic_requirements_pre_order : R.drawable.ic_requirement_fast));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                orderController.isPriorOrder() ? R.drawable.ic_requirements_pre_order : R.drawable.ic_requirement_fast,
                R.color.secondary_accent_color));
        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);
        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);
    }

    private static void onCrewTypesError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    /**
     * Found after subscribeToUpdates. They are in place before the first emission, because
     * emissions are delivered in later main-thread messages.
     */
    private void initSeparators() {
        tabsSeparator = findViewById(R.id.tabs_large_separator);
        footerButtonSeparator = findViewById(R.id.footer_button_separator);
    }

    private void onRequirementsChanged(ListRequirements requirements) {
        onAttached();
    }

    /**
     * Sets special-transport mode and keeps displayingType only for ordinals 1, 6 to 12 and 21.
     * Every other step is reset to NOTHING_SELECTED. Example: ordinal 9 is kept; ordinal 5 becomes
     * NOTHING_SELECTED. The kept list matches the ordinals that the special-transport branches of
     * updateFooterClickListener and updateFooterButtonText handle, apart from 0, which is reset
     * here.
     */
    private void switchToJaldaToMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        OrderStep step = displayingType;
        if (step != null) {
            // Steps of the special transport flow keep their selection
            int stepIndex = step.ordinal();
            // Two nested switches keep the ordinals 1 and 21 apart from the others, and both
            // groups break without change.
            switch (stepIndex) {
                case 1:
                case 21:
                    break;
                default:
                    switch (stepIndex) {
                        case 9:
                        case 10:
                        case 11:
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                            break;
                        default:
                            setDisplayingType(OrderStep.NOTHING_SELECTED);
                            break;
                    }
                    break;
            }
        }
    }

    private static void onRequirementsError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    /**
     * Derives the mode from OrderController. No customization gives unspecified mode. Full mode
     * with a crew list gives the middle screen for the crew type, payment, requirements, address
     * editing and NOTHING_SELECTED steps, and the final screen for pre-order time and crew
     * selection. Full mode without a crew list is the final screen. Fast mode gives fast mode.
     * Anything else keeps the previous mode.
     */
    private void updateAppMode() {
        AppMode mode;
        if (CustomizationManager.getInstance().getCustomization() == null) {
            mode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderController.getInstance().isFullMode()) {
            if (OrderController.getInstance().isCrewListEnabled()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        mode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    // Steps outside both lists keep the current mode, which may still be
                    // special-transport mode from an earlier switchToJaldaToMode.
                    default:
                        return;
                }
            } else {
                mode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else {
            // Neither full nor fast mode leaves currentAppMode as it was.
            if (!OrderController.getInstance().isFastMode()) {
                return;
            }
            mode = AppMode.APP_IN_FAST_MODE;
        }
        setCurrentAppMode(mode);
    }

    private void onCustomizationChanged(Customization customization) {
        onAttached();
    }

    /**
     * Runs first in init, because initAuctionLayout and the refresh methods use these views
     * without null checks.
     */
    private void initContainers() {
        additionalButtons = findViewById(R.id.additional_buttons);
        auctionControlView = findViewById(R.id.footer_auction);
        buttonsGuideline = findViewById(R.id.guideline_buttons);
        footerButtonContainer = findViewById(R.id.footer_button_container);
        spacer = findViewById(R.id.spacer);
    }

    private static void onCustomizationError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    /**
     * Only the auction step is checked. Every other step, and a missing listener, count as valid,
     * so the footer stays enabled.
     */
    private boolean isAuctionPriceValid() {
        MainMenuListener menuListener = listener;
        if (menuListener != null && displayingType == OrderStep.AUCTION) {
            return menuListener.isAuctionPriceValid();
        }
        return true;
    }

    /**
     * The Boolean value is not used. Both true and false trigger a full refresh, and updateTabs
     * reads the loader flags again.
     */
    private void onPaymentOptionsLoaded(Boolean loaded) {
        onAttached();
    }

    /**
     * End callback of showNextPanel, which lets the next auction animation start.
     */
    private void onAuctionShown() {
        auctionAnimationAllowed = true;
    }

    private static void onPaymentOptionsLoadError(Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    /**
     * End callback of hidePanel. The control becomes GONE only here, so it stays visible while the
     * hide animation runs.
     */
    private void onAuctionHidden() {
        auctionControlView.setVisibility(View.GONE);
        auctionAnimationAllowed = true;
    }

    private void onPaymentGatesLoaded(Boolean loaded) {
        onAttached();
    }

    /**
     * Sends IME_ACTION_DONE to the comment field, so its editor-action handling runs as if the
     * keyboard's Done key were pressed.
     */
    private void finishCommentInput() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Create-order handler of the final and fast screens. An unauthorized user gets login in the
     * mode chosen by the true flag, without a busy state. The comment field is closed in a later
     * main-thread message, after this click returns. Then, with a listener, a new GUID is made
     * when needsOrderReset holds, and the order is created.
     */
    private void onCreateOrderClick(View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            AuthActivity.startWithMode(getContext(), true);
            return;
        }
        commentEditText.post(() -> finishCommentInput());
        if (listener != null) {
            // Example: drafts enabled but none saved gives true, so a new GUID is made; drafts
            // enabled with a saved draft gives false and keeps the current GUID.
            if (needsOrderReset()) {
                OrderController.getInstance().generateGuid();
            }
            listener.onCreateOrder();
        }
    }

    /**
     * The step is stored before onStepSelected, then onAttached redraws the menu for it. Without a
     * listener the tap changes nothing, not even displayingType.
     */
    private void onTabClick(OrderStep step, View view) {
        if (listener != null) {
            setDisplayingType(step);
            listener.onStepSelected(step);
            onAttached();
        }
    }

    /**
     * Hidden whenever destinations are in use, whatever the payment settings say.
     */
    private boolean isPaymentTabVisible() {
        return PaymentManager.getInstance().isPaymentOptionEnabled()
                && !JaldaToRepository.getInstance().isUseDestinations();
    }

    /**
     * Add-tech button handler. It acts only in destinations mode with a listener: it moves to
     * ADDING_SPECIAL_TRANSPORT, reports it, then redraws. The redraw runs switchToJaldaToMode,
     * which keeps the step only if its ordinal is in its list.
     */
    private void onAddTechClick(View view) {
        if (JaldaToRepository.getInstance().isUseDestinations() && listener != null) {
            OrderStep step = OrderStep.ADDING_SPECIAL_TRANSPORT;
            setDisplayingType(step);
            listener.onStepSelected(step);
            onAttached();
        }
    }

    /**
     * Shown when requirements exist or the order is a pre-order, since preOrderTimeText belongs to
     * this tab's views. Never shown in destinations mode.
     */
    private boolean isRequirementsTabVisible() {
        boolean hasRequirements = RequirementsRepository.getInstance().hasRequirements();
        boolean preOrder = OrderController.getInstance().isPriorOrder();
        return (hasRequirements || preOrder) && !JaldaToRepository.getInstance().isUseDestinations();
    }

    /**
     * The availability check runs again at tap time, so a tap on a control still visible during
     * its hide animation does nothing once auction is gone.
     */
    private void onAuctionButtonClick(View view) {
        if (isAuctionAvailable()) {
            MainMenuListener menuListener = listener;
            if (menuListener != null) {
                menuListener.onAuctionClick();
            }
        }
    }

    /**
     * Middle-screen handler for the crew type and BUS_SELECTED steps.
     */
    private void onSelectCrewTypeClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCrewTypeConfirmed();
        }
    }

    /**
     * Clears every tab label and sets icons and groups to INVISIBLE, so they keep their space in
     * the layout. Only the add-tech button becomes GONE. The flag decides whether
     * additionalButtons is made visible first; with false its visibility stays as it was.
     */
    private void hideTabs(boolean showAdditionalButtons) {
        if (showAdditionalButtons) {
            additionalButtons.setVisibility(View.VISIBLE);
        }
        addTechButton.setVisibility(View.GONE);
        requirementsCountText.setVisibility(View.INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);
        paymentOptionsIcon.setVisibility(View.INVISIBLE);
        paymentOptionsIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentTypeSubtitle.setText(null);
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);
        tabsSeparator.setVisibility(View.INVISIBLE);
    }

    /**
     * Middle-screen create-order handler for the payment, requirements and pre-order steps. Checks
     * run in order: auth token (login plus busy state), map readiness, an active order waiting for
     * confirmation, then order creation with a new GUID when needsOrderReset holds. With no
     * listener the confirmation check falls through to the creation block, which also does
     * nothing.
     */
    private void onMiddleScreenCreateOrderClick(OrderController orderController, View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (!MapSettings.getInstance().isReady(false)) {
            // Removing the handler makes further taps do nothing until updateFooterClickListener
            // installs one again, from setFooterReady(true) or onAttached.
            footerButton.setClickListener(null);
            return;
        }
        if (orderController.hasActiveOrder() && orderController.isWaitingConfirm()) {
            MainMenuListener menuListener = listener;
            if (menuListener != null) {
                menuListener.onConfirmationRequired();
                return;
            }
        }
        if (listener != null) {
            if (needsOrderReset()) {
                orderController.generateGuid();
            }
            listener.onCreateOrder();
        }
    }

    private void onCommentDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCommentConfirmed();
        }
    }

    /**
     * Logged with an empty bundle after the auction step is confirmed on the final screen.
     */
    private void logAuctionPriceChange() {
        AnalyticsTracker.getInstance().logEvent("on_auction_myprice_change", new Bundle());
    }

    /**
     * Middle-screen handler of the phone step. The final screen has its own copy,
     * onFinalPhoneDoneClick.
     */
    private void onPhoneDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onPhoneConfirmed();
        }
    }

    /**
     * The analytics call sits inside the listener check, so without a listener nothing is tracked
     * either.
     */
    private void onAddressesDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onAddressesEdited();
            AnalyticsTracker.getInstance().trackAddressesEdited();
        }
    }

    /**
     * Middle-screen partner handler. It opens the partner site through the listener, then tracks
     * the tap with the selected crew type id, or 0 when nothing is selected. Without a listener
     * nothing is opened or tracked.
     */
    private void onPartnerClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onPartnerSiteOpen();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            int crewTypeId;
            if (type != null) {
                crewTypeId = type.getCrewTypeId();
            } else {
                crewTypeId = 0;
            }
            AnalyticsTracker.getInstance().trackPartnerSite(crewTypeId);
            logPartnerSiteOpened(crewTypeId);
        }
    }

    /**
     * Shared by both partner handlers. The id 0 stands for no selected crew type.
     */
    private void logPartnerSiteOpened(int crewTypeId) {
        Bundle bundle = new Bundle();
        bundle.putInt("groupId", crewTypeId);
        AnalyticsTracker.getInstance().logEvent("on_partner_site_opened", bundle);
    }

    /**
     * The analytics event is logged after the listener check, so it is recorded even without a
     * listener.
     */
    private void onCodeDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCodeInputDone();
        }
        logCodeDone();
    }

    /**
     * Like onCodeDoneClick, the bonus event is logged whether or not a listener is set.
     */
    private void onBonusDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onBonusSelected();
        }
        logBonusDone();
    }

    /**
     * Toggle: when the payment step is already shown the tab leads back to NOTHING_SELECTED,
     * otherwise to SELECTING_PAYMENT_OPTIONS. The choice is made when the listener is built, so it
     * follows displayingType only after the next updateTabs.
     */
    private View.OnClickListener createPaymentTabClickListener() {
        OrderStep current = displayingType;
        OrderStep paymentStep = OrderStep.SELECTING_PAYMENT_OPTIONS;
        return createTabClickListener(current.equals(paymentStep) ? OrderStep.NOTHING_SELECTED : paymentStep);
    }

    private void onEntranceDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onEntranceConfirmed();
        }
    }

    /**
     * Same toggle for SELECTING_REQUIREMENTS. Example: shown step SELECTING_REQUIREMENTS gives a
     * listener that selects NOTHING_SELECTED.
     */
    private View.OnClickListener createRequirementsTabClickListener() {
        OrderStep current = displayingType;
        OrderStep requirementsStep = OrderStep.SELECTING_REQUIREMENTS;
        return createTabClickListener(current.equals(requirementsStep) ? OrderStep.NOTHING_SELECTED : requirementsStep);
    }

    /**
     * Middle-screen auction confirm. Unlike the final-screen copy, it logs no price-change event.
     */
    private void onAuctionDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onAuctionConfirmed();
        }
    }

    /**
     * Redraws the payment tab icon pair, title and subtitle for the current payment type. When no
     * payment is allowed and QR is off, it shows the no-payments icon and message and stops.
     * Otherwise updatePaymentSubtitle fills the subtitle first. Then the type string picks a
     * branch: qr, cash and the two cashless types draw icon and title; card draws an icon per card
     * kind and a title per card and client kind; gPay draws an enlarged mark. Unknown types change
     * nothing more.
     */
    private void updatePaymentTab() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (!PaymentManager.getInstance().isPaymentAllowed(info)
                && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                    R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentOptionsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_no_payments));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentTypeSubtitle.setText(null);
            return;
        }
        // Precondition: getPaymentOptions and getCurrentPaymentType return non-null values, since
        // a switch on a null String throws NullPointerException.
        String currentPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        updatePaymentSubtitle(currentPaymentType, info);
        // The string is mapped to an index and switched on again below. Unknown strings keep -1
        // and reach the default case, which returns without touching icon or title.
        int paymentTypeIndex = -1;
        switch (currentPaymentType) {
            case "qr":
                paymentTypeIndex = 0;
                break;
            case "card":
                paymentTypeIndex = 1;
                break;
            case "cash":
                paymentTypeIndex = 2;
                break;
            case "gPay":
                paymentTypeIndex = 3;
                break;
            case "cashless":
                paymentTypeIndex = 4;
                break;
            case "cashless_n_cash":
                paymentTypeIndex = 5;
                break;
            default:
                break;
        }
        TextView titleView;
        int titleRes;
        // Cases that break to this label get a fixed title from titleRes, an empty subtitle and
        // the micro top margin. Cases that break only the switch get a zero margin and keep the
        // subtitle they set. The gPay and default cases return before either path.
        titleSelection:
        {
            TextView textView;
            String text;
            int textRes;
            switch (paymentTypeIndex) {
                case 0: {
                    ImageView icon = paymentOptionsIcon;
                    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                    icon.setScaleType(scaleType);
                    paymentOptionsIconBackground.setScaleType(scaleType);
                    ImageView targetIcon;
                    Context context;
                    int iconRes;
                    // Bonus payment swaps in the bonus variant. The background copy is tinted with
                    // the secondary accent so animateTabs can fade to it.
                    if (hasBonusPayment()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                R.drawable.ic_qr_bonus, R.color.secondary_accent_color));
                        targetIcon = paymentOptionsIcon;
                        context = getContext();
                        iconRes = R.drawable.ic_qr_bonus;
                    } else {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                R.drawable.ic_qr, R.color.secondary_accent_color));
                        targetIcon = paymentOptionsIcon;
                        context = getContext();
                        iconRes = R.drawable.ic_qr;
                    }
                    targetIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                    titleView = paymentTypeText;
                    titleRes = R.string.select_payment_options_qr_title;
                    break titleSelection;
                }
                case 1: {
                    ImageView icon = paymentOptionsIcon;
                    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                    icon.setScaleType(scaleType);
                    paymentOptionsIconBackground.setScaleType(scaleType);
                    CardForStorage usedBankCard = getUsedBankCard();
                    // With no used card this block is skipped, and the tinted bonus card drawable
                    // below becomes the icon with no title change.
                    if (usedBankCard != null) {
                        ImageView background;
                        Drawable backgroundDrawable;
                        Context context;
                        int iconRes;
                        // With bonus payment the card icons come from bitmaps that buildIconBitmap
                        // builds once and keeps in fields. Its second argument is true only for
                        // the isSberPayCard logo. Each branch sets the foreground, and the
                        // background is set once, after the branches.
                        if (hasBonusPayment()) {
                            Drawable sourceDrawable;
                            if (usedBankCard.isBrandVisa()) {
                                // Bonus card bitmaps are built once and kept in fields, one pair
                                // of fields per brand.
                                if (bitmapIcon == null) {
                                    bitmapIcon = buildIconBitmap(R.drawable.ic_visa_bonus, false);
                                }
                                paymentOptionsIcon.setImageBitmap(bitmapIcon);
                                if (drawableIcon == null) {
                                    drawableIcon = new BitmapDrawable(getResources(), bitmapIcon);
                                }
                                background = paymentOptionsIconBackground;
                                sourceDrawable = drawableIcon;
                                backgroundDrawable = BitmapUtils.applyTint(sourceDrawable, ContextCompat.getColor(getContext(), R.color.secondary_accent_color));
                            } else {
                                BitmapDrawable bitmapDrawable;
                                if (usedBankCard.isBrandMasterCard()) {
                                    if (bitmapCache == null) {
                                        bitmapCache = buildIconBitmap(R.drawable.ic_mastercard_bonus, false);
                                    }
                                    paymentOptionsIcon.setImageBitmap(bitmapCache);
                                    if (drawableCache == null) {
                                        bitmapDrawable = new BitmapDrawable(getResources(), bitmapCache);
                                        drawableCache = bitmapDrawable;
                                    }
                                    background = paymentOptionsIconBackground;
                                    sourceDrawable = drawableCache;
                                    backgroundDrawable = BitmapUtils.applyTint(sourceDrawable, ContextCompat.getColor(getContext(), R.color.secondary_accent_color));
                                } else if (usedBankCard.isSberPayCard()) {
                                    setTopMargin(paymentTypeText, 0);
                                    ImageView sberPayIcon = paymentOptionsIcon;
                                    // CENTER_INSIDE only shrinks the logo to fit and never
                                    // enlarges it, unlike the FIT_CENTER used for the other bonus
                                    // brands.
                                    ImageView.ScaleType insideScaleType = ImageView.ScaleType.CENTER_INSIDE;
                                    sberPayIcon.setScaleType(insideScaleType);
                                    paymentOptionsIconBackground.setScaleType(insideScaleType);
                                    if (sberPayBitmap == null) {
                                        sberPayBitmap = buildIconBitmap(R.drawable.ic_sberpay_logo_04, true);
                                    }
                                    paymentOptionsIcon.setImageBitmap(sberPayBitmap);
                                    if (sberPayDrawable == null) {
                                        bitmapDrawable = new BitmapDrawable(getResources(), sberPayBitmap);
                                        sberPayDrawable = bitmapDrawable;
                                    }
                                    background = paymentOptionsIconBackground;
                                    sourceDrawable = sberPayDrawable;
                                    backgroundDrawable = BitmapUtils.applyTint(sourceDrawable, ContextCompat.getColor(getContext(), R.color.secondary_accent_color));
                                } else if (!usedBankCard.isSbp()) {
                                    paymentOptionsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                            R.drawable.ic_bank_card_bonus));
                                    background = paymentOptionsIconBackground;
                                    context = getContext();
                                    iconRes = R.drawable.ic_bank_card_bonus;
                                    backgroundDrawable = BitmapUtils.getTintedDrawable(context, iconRes,
                                            R.color.secondary_accent_color);
                                } else {
                                    setTopMargin(paymentTypeText, 0);
                                    if (sbpBitmap == null) {
                                        sbpBitmap = buildIconBitmap(R.drawable.ic_sbp_large, false);
                                    }
                                    paymentOptionsIcon.setImageBitmap(sbpBitmap);
                                    if (sbpDrawable == null) {
                                        bitmapDrawable = new BitmapDrawable(getResources(), sbpBitmap);
                                        sbpDrawable = bitmapDrawable;
                                    }
                                    background = paymentOptionsIconBackground;
                                    sourceDrawable = sbpDrawable;
                                    backgroundDrawable = BitmapUtils.applyTint(sourceDrawable, ContextCompat.getColor(getContext(), R.color.secondary_accent_color));
                                }
                            }
                            // Every bonus branch ends here and sets the background it computed.
                            background.setImageDrawable(backgroundDrawable);
                        } else if (usedBankCard.isBrandVisa()) {
                            paymentOptionsIcon.setImageResource(R.drawable.ic_visa);
                            background = paymentOptionsIconBackground;
                            context = getContext();
                            iconRes = R.drawable.ic_visa;
                            backgroundDrawable = BitmapUtils.getTintedDrawable(context, iconRes, R.color.secondary_accent_color);
                            background.setImageDrawable(backgroundDrawable);
                        } else if (!usedBankCard.isBrandMasterCard()) {
                            Context cardContext;
                            int cardIconRes;
                            Drawable cardBackground;
                            if (usedBankCard.isSberPayCard()) {
                                ImageView sberPayIcon = paymentOptionsIcon;
                                // Without bonus the same logo uses CENTER_CROP, filling the icon
                                // bounds and cutting off what overflows.
                                ImageView.ScaleType cropScaleType = ImageView.ScaleType.CENTER_CROP;
                                sberPayIcon.setScaleType(cropScaleType);
                                paymentOptionsIconBackground.setScaleType(cropScaleType);
                                paymentOptionsIcon.setImageResource(R.drawable.ic_sberpay_logo_04);
                                cardContext = getContext();
                                cardIconRes = R.drawable.ic_sberpay_logo_04;
                                cardBackground = BitmapUtils.getTintedDrawable(cardContext, cardIconRes,
                                        R.color.secondary_accent_color);
                                paymentOptionsIconBackground.setImageDrawable(cardBackground);
                                setTopMargin(paymentTypeText, 0);
                            } else if (!usedBankCard.isSbp()) {
                                paymentOptionsIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bank_card));
                                background = paymentOptionsIconBackground;
                                context = getContext();
                                iconRes = R.drawable.ic_bank_card;
                                backgroundDrawable = BitmapUtils.getTintedDrawable(context, iconRes,
                                        R.color.secondary_accent_color);
                                background.setImageDrawable(backgroundDrawable);
                            } else {
                                paymentOptionsIcon.setImageResource(R.drawable.ic_sbp);
                                cardContext = getContext();
                                cardIconRes = R.drawable.ic_sbp;
                                cardBackground = BitmapUtils.getTintedDrawable(cardContext, cardIconRes,
                                        R.color.secondary_accent_color);
                                paymentOptionsIconBackground.setImageDrawable(cardBackground);
                                setTopMargin(paymentTypeText, 0);
                            }
                        } else {
                            paymentOptionsIcon.setImageResource(R.drawable.ic_mastercard);
                            background = paymentOptionsIconBackground;
                            context = getContext();
                            iconRes = R.drawable.ic_mastercard;
                            backgroundDrawable = BitmapUtils.getTintedDrawable(context, iconRes, R.color.secondary_accent_color);
                            background.setImageDrawable(backgroundDrawable);
                        }
                        // Title order: the fixed wallet title for isSberPayCard accounts, then the
                        // isSbp title with the card number as subtitle, then the entity title,
                        // then individual, then family. Only the hasSbpCardForGate subtitle can
                        // appear together with a later client title.
                        if (hasSberPayCard()) {
                            textView = paymentTypeText;
                            text = "SberPay";
                            textView.setText(text);
                            break;
                        }
                        if (hasSbpCard()) {
                            // The format is filled with an empty argument and trimmed, so the
                            // title is the format text alone. Example: a format "Pay %1$s" gives
                            // "Pay".
                            String title = String.format(getContext().getString(R.string.sbp_payment_option_title), "")
                                    .trim();
                            paymentTypeText.setText(title);
                            textView = paymentTypeSubtitle;
                            text = usedBankCard.getNumber();
                            textView.setText(text);
                            break;
                        }
                        if (hasSbpCardForGate()) {
                            String titleFormat = getContext().getString(R.string.sbp_payment_option_title);
                            // Here the card number fills the same format and the result becomes
                            // the subtitle, while the title still comes from the checks below.
                            paymentTypeSubtitle.setText(String.format(titleFormat, usedBankCard.getNumber()).trim());
                        }
                        if (info != null && info.isEntityClientType()) {
                            textView = paymentTypeText;
                            textRes = R.string.activity_balance_item_client_type_entity;
                            textView.setText(textRes);
                            break;
                        }
                        // Same test as isIndividualAccount. Example: a family super user with one
                        // card gets the individual title.
                        if (!isFamilySimpleUser() && (!isFamilySuperUser() || !hasMultipleCards())) {
                            textView = paymentTypeText;
                            textRes = R.string.activity_balance_item_client_type_individual;
                            textView.setText(textRes);
                            break;
                        }
                        // Family members and family owners with several cards get the family
                        // title.
                        textView = paymentTypeText;
                        textRes = R.string.nav_item_favorites_family_msg;
                        textView.setText(textRes);
                        break;
                    }
                    // Reached only when there is no used bank card. The foreground becomes the
                    // tinted bonus card drawable and the background stays as it was.
                    hasBonusPayment();
                    paymentOptionsIcon.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                            R.drawable.ic_bank_card_bonus, R.color.secondary_accent_color));
                    break;
                }
                case 2: {
                    ImageView icon = paymentOptionsIcon;
                    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                    icon.setScaleType(scaleType);
                    paymentOptionsIconBackground.setScaleType(scaleType);
                    ImageView targetIcon;
                    Context context;
                    int iconRes;
                    // Cash follows the qr pattern: a bonus variant when hasBonusPayment holds, a
                    // fixed title and an empty subtitle.
                    if (hasBonusPayment()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                R.drawable.ic_cash_bonus, R.color.secondary_accent_color));
                        targetIcon = paymentOptionsIcon;
                        context = getContext();
                        iconRes = R.drawable.ic_cash_bonus;
                    } else {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                R.drawable.ic_cash, R.color.secondary_accent_color));
                        targetIcon = paymentOptionsIcon;
                        context = getContext();
                        iconRes = R.drawable.ic_cash;
                    }
                    targetIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                    titleView = paymentTypeText;
                    titleRes = R.string.statistics_cash_text;
                    break titleSelection;
                }
                case 3: {
                    ImageView icon = paymentOptionsIcon;
                    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                    icon.setScaleType(scaleType);
                    paymentOptionsIconBackground.setScaleType(scaleType);
                    // The title is a fixed string, not a resource, and this case gets no subtitle
                    // change beyond updatePaymentSubtitle.
                    paymentTypeText.setText("Google Pay");
                    paymentOptionsIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    // The background copy is recolored from the gray mark using the secondary
                    // accent and a parsed white, for animateTabs to fade to.
                    Drawable backgroundDrawable = BitmapUtils.recolorResource(R.drawable.ic_google_pay_mark_800_gray,
                            R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                    paymentOptionsIconBackground.setImageDrawable(backgroundDrawable);
                    setTopMargin(paymentTypeText, 0);
                    // The gPay case is the only one that uses the enlarged icon layout. It returns
                    // before the shared margin code.
                    setImageLayout(true);
                    return;
                }
                case 4:
                case 5: {
                    ImageView icon = paymentOptionsIcon;
                    // Account icons use CENTER, so they are drawn at their own size without
                    // scaling.
                    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
                    icon.setScaleType(scaleType);
                    paymentOptionsIconBackground.setScaleType(scaleType);
                    ImageView targetIcon;
                    Context context;
                    int iconRes;
                    // For cashless types the icon shows the account kind: entity first, else
                    // individual. A family account gets no icon change here, so the previous icon
                    // stays.
                    if (hasBonusPayment()) {
                        if (isEntityClient()) {
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                    R.drawable.ic_acc_business_bonus, R.color.secondary_accent_color));
                            targetIcon = paymentOptionsIcon;
                            context = getContext();
                            iconRes = R.drawable.ic_acc_business_bonus;
                            targetIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                        } else if (isIndividualAccount()) {
                            paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                    R.drawable.ic_individual_bonus, R.color.secondary_accent_color));
                            targetIcon = paymentOptionsIcon;
                            context = getContext();
                            iconRes = R.drawable.ic_individual_bonus;
                            targetIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                        }
                    } else if (isEntityClient()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                        targetIcon = paymentOptionsIcon;
                        context = getContext();
                        iconRes = R.drawable.ic_acc_business_large;
                        targetIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                    } else if (isIndividualAccount()) {
                        paymentOptionsIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(getContext(),
                                R.drawable.ic_individual, R.color.secondary_accent_color));
                        targetIcon = paymentOptionsIcon;
                        context = getContext();
                        iconRes = R.drawable.ic_individual;
                        targetIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                    }
                    // The subtitle is the client name, or the individual label when client info is
                    // missing. This overwrites what updatePaymentSubtitle set.
                    textView = paymentTypeSubtitle;
                    if (info != null) {
                        text = info.getName();
                        textView.setText(text);
                        break;
                    }
                    textRes = R.string.activity_balance_item_client_type_individual;
                    textView.setText(textRes);
                    break;
                }
                default:
                    return;
            }
            setTopMargin(paymentTypeText, 0);
            setImageLayout(false);
            return;
        }
        titleView.setText(titleRes);
        paymentTypeSubtitle.setText(null);
        // Fixed-title cases get the micro margin and all other drawn cases get 0. The icon returns
        // to normal size in both.
        setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
        setImageLayout(false);
    }

    /**
     * Default middle-screen footer handler. When another order can be added, it runs the same
     * auth, map and confirmation checks as onMiddleScreenCreateOrderClick. Partner crew types then
     * go to their partner steps, and everything else goes through getFullModeClickHandler. When no
     * order can be added, it opens my orders.
     */
    private void onMiddleScreenNextClick(OrderController orderController, CrewTypeManager crewTypeManager, View view) {
        // Example with a limit of 3 and multiple orders not allowed: count 0 goes on (0 is not 1),
        // count 1 shows my orders, count 3 shows my orders. With multiple orders allowed, counts 0
        // to 2 go on.
        if (orderController.getOrdersCount() < orderController.getMaxAddressesCount()
                && (orderController.canCreateMultipleOrders() || orderController.getOrdersCount() != 1)) {
            if (!AuthProvider.getInstance().hasToken()) {
                footerButton.setInProgress(true);
                AuthActivity.start(getContext());
                return;
            }
            if (!MapSettings.getInstance().isReady(false)) {
                footerButton.setClickListener(null);
                return;
            }
            // A selected super group skips the waiting-confirmation check.
            if (orderController.hasActiveOrder() && orderController.isWaitingConfirm()
                    && !CrewTypeManager.getInstance().isSuperGroupSelected()) {
                listener.onConfirmationRequired();
                return;
            }
            if (listener != null) {
                CrewType type = crewTypeManager.getSelectedCrewType();
                if (type != null) {
                    CrewType.CrewGroupProperties crewGroupProperties = type.getCrewGroupProperties();
                    MainMenuListener menuListener;
                    OrderStep step;
                    if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                        menuListener = listener;
                        step = OrderStep.PARTNER;
                        menuListener.onStepSelected(step);
                        return;
                    }
                    if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        menuListener = listener;
                        step = OrderStep.FRAME_PARTNER;
                        menuListener.onStepSelected(step);
                        return;
                    }
                }
                // getFullModeClickHandler returns nothing. It picks the next step, or creates the
                // order, by itself.
                getFullModeClickHandler();
            }
            return;
        }
        listener.onShowMyOrders();
    }

    /**
     * Shows the formatted departure time only for a pre-order outside destinations mode with a
     * time other than now. A pre-order set to now hides the text and clears it only when the
     * departure time was reset, so an older label may stay in the hidden view.
     */
    private void updatePreOrderTime() {
        OrderController orderController = OrderController.getInstance();
        JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
        if (orderController.isPriorOrder() && !jaldaTo.isUseDestinations()) {
            // Precondition: a pre-order has an uncreated order, since isDepartureTimeNow is called
            // on it without a null check.
            UncreatedOrder order = orderController.getUncreatedOrder();
            if (!order.isDepartureTimeNow()) {
                Date departureTimeInDateFormat = order.getDepartureTimeInDateFormat();
                // The false argument is passed to formatDepartureText as given.
                String departureTime = DepartureTimeManager.getInstance().formatDepartureText(departureTimeInDateFormat, false);
                preOrderTimeText.setText(departureTime);
                preOrderTimeText.setVisibility(View.VISIBLE);
            } else {
                if (orderController.isDepartureTimeReset()) {
                    preOrderTimeText.setText(null);
                }
                preOrderTimeText.setVisibility(View.INVISIBLE);
            }
            return;
        }
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
    }

    private void finishCommentInputBeforeMyOrders() {
        commentEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * In fast mode it shows how many requirements are selected for the current crew type, hidden
     * while all addresses are edited. With no selected crew type the count is left as it was. In
     * every other mode the group and the count are hidden.
     */
    private void updateRequirementsTab() {
        if (currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type != null) {
                // Example: two selected requirements set the text to "2". A null or empty list
                // hides and clears the count.
                List<?> selected = RequirementsRepository.getInstance().getRequirementsFor(type, true, false);
                if (selected != null && !selected.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(selected.size()));
                    if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            // The label is set in fast mode even when no crew type is selected.
            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Footer handler when no more orders can be added on the final or fast screen. Without a token
     * it opens login with a busy state. Otherwise the comment field is closed in a later message,
     * and the host shows the orders.
     */
    private void onMyOrdersClick(View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }
        commentEditText.post(() -> finishCommentInputBeforeMyOrders());
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onShowMyOrders();
        }
    }

    // Pans the window so the comment field stays visible above the keyboard
    private void adjustSoftInputMode() {
        Context context = getContext();
        // Only an AppCompatActivity context is changed. Other contexts, such as a wrapped context,
        // are skipped.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Final-screen handler for the crew type and route steps.
     */
    private void onFinalCrewTypeClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCrewTypeConfirmed();
        }
    }

    /**
     * Highlights the open tab by animating backgrounds, text colors and icon alpha. The open tab
     * moves to the plain tab color with accent text and its foreground icon; the other tab moves
     * to the transparent layer with secondary text and its tinted background icon. With neither
     * open, both tabs move to the tab color, labels to the secondary color, and both foreground
     * icons show.
     */
    private void animateTabs() {
        int layerColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int tabColor;
        // Fixed tab colors: an opaque dark one for the dark theme and opaque white otherwise.
        if (SystemUtils.isDarkThemeActive()) {
            tabColor = 0xFF3C3C3C;
        } else {
            tabColor = 0xFFFFFFFF;
        }
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        ImageView shownIcon;
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                ViewAnimationUtils.animateBackgroundColor(paymentOptionsTab, layerColor, tabColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsTab, tabColor, layerColor);
                ViewAnimationUtils.animateTextColor(paymentTypeText, secondaryColor, accentColor);
                ViewAnimationUtils.animateTextColor(paymentTypeSubtitle, secondaryColor, accentColor);
                ViewAnimationUtils.animateTextColor(requirementsLabel, accentColor, secondaryColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsCountText, accentColor, secondaryColor);
                ViewAnimationUtils.animateAlpha(paymentOptionsIcon, 1.0F);
                ViewAnimationUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
                ViewAnimationUtils.animateAlpha(requirementsIcon, 0.0F);
                shownIcon = requirementsIconBackground;
                break;
            case SELECTING_REQUIREMENTS:
                ViewAnimationUtils.animateBackgroundColor(requirementsTab, layerColor, tabColor);
                ViewAnimationUtils.animateBackgroundColor(paymentOptionsTab, tabColor, layerColor);
                ViewAnimationUtils.animateTextColor(paymentTypeText, accentColor, secondaryColor);
                ViewAnimationUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryColor);
                ViewAnimationUtils.animateTextColor(requirementsLabel, secondaryColor, accentColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsCountText, secondaryColor, accentColor);
                ViewAnimationUtils.animateAlpha(requirementsIcon, 1.0F);
                ViewAnimationUtils.animateAlpha(requirementsIconBackground, 0.0F);
                ViewAnimationUtils.animateAlpha(paymentOptionsIcon, 0.0F);
                shownIcon = paymentOptionsIconBackground;
                break;
            default:
                ViewAnimationUtils.animateBackgroundColor(requirementsTab, layerColor, tabColor);
                ViewAnimationUtils.animateBackgroundColor(paymentOptionsTab, layerColor, tabColor);
                ViewAnimationUtils.animateTextColor(paymentTypeText, accentColor, secondaryColor);
                ViewAnimationUtils.animateTextColor(paymentTypeSubtitle, accentColor, secondaryColor);
                ViewAnimationUtils.animateTextColor(requirementsLabel, accentColor, secondaryColor);
                ViewAnimationUtils.animateBackgroundColor(requirementsCountText, secondaryColor, accentColor);
                ViewAnimationUtils.animateAlpha(paymentOptionsIcon, 1.0F);
                ViewAnimationUtils.animateAlpha(paymentOptionsIconBackground, 0.0F);
                ViewAnimationUtils.animateAlpha(requirementsIcon, 1.0F);
                ViewAnimationUtils.animateAlpha(requirementsIconBackground, 0.0F);
                return;
        }
        // Last step shared by the two tab cases: it fades in the tinted background icon of the tab
        // that is not open.
        ViewAnimationUtils.animateAlpha(shownIcon, 1.0F);
    }

    /**
     * Final-screen combined-order handler. It is installed only when a listener exists at that
     * moment.
     */
    private void onFinalCombinedOrderClick(View view) {
        listener.onCombinedOrderClick();
    }

    /**
     * Null views and negative margins are ignored. Precondition: the view has margin layout
     * params, or the cast throws.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = topMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Final-screen copy of the comment confirm handler, installed for ADDING_COMMENT.
     */
    private void onFinalCommentDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCommentConfirmed();
        }
    }

    /**
     * The listener goes on the control's inner clickable view, not on the control itself.
     */
    private void initAuctionClickListener() {
        auctionControlView.getClickableView().setOnClickListener(view -> onAuctionButtonClick(view));
    }

    /**
     * Shows the auction control only when auction is available and no step is open. It animates in
     * only while the guideline bias is below 0.5, and animates out only when the control is
     * visible. While an animation runs nothing is done, and the next refresh picks up any change.
     * Example: bias already 0.5 only sets VISIBLE, with no animation.
     */
    private void updateAuctionVisibility() {
        if (auctionAnimationAllowed) {
            if (isAuctionAvailable() && displayingType == OrderStep.NOTHING_SELECTED) {
                auctionControlView.setVisibility(View.VISIBLE);
                if (ViewAnimations.getBias(buttonsGuideline) < 0.5F) {
                    auctionAnimationAllowed = false;
                    ViewAnimations.showNextPanel(footerButton, auctionControlView, buttonsGuideline, () -> onAuctionShown());
                }
            } else if (auctionControlView.getVisibility() == View.VISIBLE) {
                auctionAnimationAllowed = false;
                ViewAnimations.hidePanel(footerButton, auctionControlView, buttonsGuideline, () -> onAuctionHidden());
            }
        }
    }

    /**
     * Final-screen phone confirm handler, installed for ADDING_PHONE.
     */
    private void onFinalPhoneDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onPhoneConfirmed();
        }
    }

    /**
     * Picks the footer click handler for the mode and step after refreshing the text. In the
     * middle screen the named steps get their confirm handlers, payment, requirements and
     * pre-order get create-order, and the rest get next. Final and fast: my orders when no order
     * can be added, otherwise a handler by step. Special transport: by ordinal. Unspecified mode
     * and unknown special ordinals keep the previous handler.
     */
    private void updateFooterClickListener() {
        OrderController orderController = OrderController.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
        // Logged at debug level. Example text: "APP_IN_FAST_MODE -> NOTHING_SELECTED".
        String transition = currentAppMode.name() + " -> " + displayingType.name();
        AppLogger.getInstance().debug(MainMenuView2.class, transition);
        updateFooterButtonText();
        FooterButtonView button;
        View.OnClickListener clickListener;
        // Breaks out of this switch, labeled or not, end at the shared setClickListener at the
        // bottom. Cases that set the handler themselves return first.
        listenerSelection:
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case BUS_SELECTED:
                        button = footerButton;
                        clickListener = view -> onSelectCrewTypeClick(view);
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(view -> onMiddleScreenCreateOrderClick(orderController, view));
                        return;
                    case ADDING_COMMENT:
                        button = footerButton;
                        clickListener = view -> onCommentDoneClick(view);
                        break;
                    case ADDING_PHONE:
                        button = footerButton;
                        clickListener = view -> onPhoneDoneClick(view);
                        break;
                    case EDITING_ALL_ADDRESS:
                        button = footerButton;
                        clickListener = view -> onAddressesDoneClick(view);
                        break;
                    case PARTNER:
                        button = footerButton;
                        clickListener = view -> onPartnerClick(view);
                        break;
                    case CODE_INPUT:
                        button = footerButton;
                        clickListener = view -> onCodeDoneClick(view);
                        break;
                    case BONUS_SELECT:
                        button = footerButton;
                        clickListener = view -> onBonusDoneClick(view);
                        break;
                    case ADDING_ENTRANCE:
                        button = footerButton;
                        clickListener = view -> onEntranceDoneClick(view);
                        break;
                    case AUCTION:
                        button = footerButton;
                        clickListener = view -> onAuctionDoneClick(view);
                        break;
                    default:
                        footerButton.setClickListener(view -> onMiddleScreenNextClick(orderController, crewTypeManager, view));
                        return;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                // Same addable-order test as onMiddleScreenNextClick. Failing it reaches the
                // my-orders handler at the end of this case.
                if (orderController.getOrdersCount() < orderController.getMaxAddressesCount()
                        && (orderController.canCreateMultipleOrders() || orderController.getOrdersCount() != 1)) {
                    OrderStep step = displayingType;
                    // Crew type and route steps confirm the crew type. Payment and requirements
                    // steps need a ready map, then get create-order or combined-order. Other named
                    // steps get confirm handlers. NOTHING_SELECTED gets create-order, or
                    // combined-order for combined orders.
                    if (step != OrderStep.SELECTING_CREW_TYPE && step != OrderStep.SELECTING_ROUTE) {
                        if (step != OrderStep.SELECTING_PAYMENT_OPTIONS && step != OrderStep.SELECTING_REQUIREMENTS) {
                            if (step == OrderStep.ADDING_COMMENT) {
                                button = footerButton;
                                clickListener = view -> onFinalCommentDoneClick(view);
                                break;
                            }
                            if (step == OrderStep.ADDING_PHONE) {
                                button = footerButton;
                                clickListener = view -> onFinalPhoneDoneClick(view);
                                break;
                            }
                            if (step == OrderStep.EDITING_ALL_ADDRESS) {
                                button = footerButton;
                                clickListener = view -> onFinalAddressesDoneClick(view);
                                break;
                            }
                            // NOTHING_SELECTED skips the map readiness check that the other
                            // unmatched steps go through.
                            if (step == OrderStep.NOTHING_SELECTED) {
                                if (crewTypeManager.isCombinedOrder()) {
                                    if (listener != null) {
                                        button = footerButton;
                                        clickListener = view -> onFinalNothingSelectedClick(view);
                                        break;
                                    }
                                    // A combined order with no listener keeps the previous
                                    // handler, since the combined handler calls the listener
                                    // without a check.
                                    return;
                                }
                            } else {
                                if (step == OrderStep.CODE_INPUT) {
                                    button = footerButton;
                                    clickListener = view -> onFinalCodeDoneClick(view);
                                    break;
                                }
                                if (step == OrderStep.BONUS_SELECT) {
                                    button = footerButton;
                                    clickListener = view -> onFinalBonusDoneClick(view);
                                    break;
                                }
                                if (step == OrderStep.ADDING_ENTRANCE) {
                                    button = footerButton;
                                    clickListener = view -> onFinalEntranceDoneClick(view);
                                    break;
                                }
                                if (step == OrderStep.INVOICE_AMOUNT) {
                                    button = footerButton;
                                    clickListener = view -> onInvoiceAmountDoneClick(view);
                                    break;
                                }
                                if (step == OrderStep.AUCTION) {
                                    button = footerButton;
                                    clickListener = view -> onFinalAuctionDoneClick(view);
                                    break;
                                }
                                if (step == OrderStep.PARTNER) {
                                    button = footerButton;
                                    clickListener = view -> onFinalPartnerClick(view);
                                    break;
                                }
                                // Steps without their own handler create the order, but only once
                                // the map is ready. Until then the button has no handler.
                                if (!MapSettings.getInstance().isReady(false)) {
                                    footerButton.setClickListener(null);
                                    return;
                                }
                            }
                        } else {
                            if (!MapSettings.getInstance().isReady(false)) {
                                footerButton.setClickListener(null);
                                return;
                            }
                            if (crewTypeManager.isCombinedOrder()) {
                                if (listener != null) {
                                    button = footerButton;
                                    clickListener = view -> onFinalCombinedOrderClick(view);
                                    break;
                                }
                                return;
                            }
                        }
                        button = footerButton;
                        clickListener = getCreateOrderClickListener();
                        break;
                    }
                    button = footerButton;
                    clickListener = view -> onFinalCrewTypeClick(view);
                    break;
                }
                // No further order can be added, so the footer opens the orders list.
                button = footerButton;
                clickListener = view -> onMyOrdersClick(view);
                break;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                // This switch uses the same ordinals as switchToJaldaToMode and
                // updateTabsVisibility; the three must be kept in step if OrderStep changes.
                int stepIndex = displayingType.ordinal();
                // Cases that break listenerSelection reach the shared setter. Ordinals 6 and 7 set
                // their listener through specialButton and return. Unknown ordinals keep the
                // previous handler.
                switch (stepIndex) {
                    case 1:
                        button = footerButton;
                        clickListener = view -> onJaldaToCrewTypeClick(view);
                        break;
                    case 21:
                        button = footerButton;
                        clickListener = view -> onJaldaToEntranceClick(view);
                        break;
                    default: {
                        FooterButtonView specialButton;
                        View.OnClickListener specialListener;
                        switch (stepIndex) {
                            case 0:
                            case 9:
                            case 10:
                                button = footerButton;
                                clickListener = view -> onJaldaToNextClick(jaldaTo, view);
                                break listenerSelection;
                            case 11:
                                button = footerButton;
                                clickListener = view -> onJaldaToCommentClick(view);
                                break listenerSelection;
                            case 6:
                                specialButton = footerButton;
                                specialListener = view -> onSelectJaldaToClick(jaldaTo, orderController, view);
                                break;
                            case 7:
                                specialButton = footerButton;
                                specialListener = view -> onCreateJaldaToOrderClick(jaldaTo, orderController, view);
                                break;
                            case 8:
                                button = footerButton;
                                clickListener = view -> onAddJaldaToClick(jaldaTo, view);
                                break listenerSelection;
                            case 12:
                                button = footerButton;
                                clickListener = view -> onSetNewTimeClick(jaldaTo, view);
                                break listenerSelection;
                            default:
                                return;
                        }
                        specialButton.setClickListener(specialListener);
                        return;
                    }
                }
                break;
            }
            default:
                return;
        }
        button.setClickListener(clickListener);
    }

    /**
     * Unlike isAuctionPriceValid, this asks the listener on every step, so the host's answer
     * counts for all steps. No listener counts as valid.
     */
    private boolean isInvoiceAmountValid() {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            return menuListener.isInvoiceAmountValid();
        }
        return true;
    }

    /**
     * Final-screen address confirm. As in the middle-screen copy, tracking happens only with a
     * listener.
     */
    private void onFinalAddressesDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onAddressesEdited();
            AnalyticsTracker.getInstance().trackAddressesEdited();
        }
    }

    /**
     * Every text change writes the full text to OrderController, so the comment lives there.
     * updateComment writes it back into the field, which runs this watcher again with the same
     * text.
     */
    private void initCommentInput() {
        commentEditText.setOnTouchListener((view, event) -> onCommentTouch(view, event));
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                OrderController.getInstance().setComment(sequence.toString());
            }
        });
    }

    /**
     * Keeps the first non-zero heights. The larger of the laid-out and the measured height is
     * taken, so it works before the first layout pass. Example: height 0 and measured 120 give
     * 120; a whole panel of 300 then gives withoutButtonsViewHeight 180.
     */
    private void measureHeights() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = Math.max(additionalButtons.getHeight(), additionalButtons.getMeasuredHeight());
        }
        if (withoutButtonsViewHeight == 0) {
            withoutButtonsViewHeight = ViewAnimationUtils.measureHeight(this) - buttonsViewHeight;
        }
    }

    /**
     * Final-screen NOTHING_SELECTED handler for combined orders. It is installed only when a
     * listener exists at that moment.
     */
    private void onFinalNothingSelectedClick(View view) {
        listener.onCombinedOrderClick();
    }

    /**
     * Subscribes to six sources. Each success handler redraws through onAttached on the main
     * thread, each error handler logs, and an error ends that source. The customization and loader
     * sources are cast to Observable, so an object of another class would throw ClassCastException
     * here.
     */
    private void subscribeToUpdates() {
        Disposable crewTypesSubscription = CrewTypeManager.getInstance().observeCrewTypes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(types -> onCrewTypesChanged(types), e -> onCrewTypesError(e));
        disposables.add(crewTypesSubscription);
        Disposable requirementsSubscription = RequirementsRepository.getInstance().observeRequirements()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(requirements -> onRequirementsChanged(requirements), e -> onRequirementsError(e));
        disposables.add(requirementsSubscription);
        Disposable customizationSubscription = ((io.reactivex.Observable<Customization>) CustomizationManager.getInstance().getCacheStatus())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(customization -> onCustomizationChanged(customization), e -> onCustomizationError(e));
        disposables.add(customizationSubscription);
        Disposable paymentOptionsSubscription = ((io.reactivex.Observable<Boolean>) SessionDataLoader.getInstance().getRequestStatusSubject())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onPaymentOptionsLoaded(loaded), e -> onPaymentOptionsLoadError(e));
        disposables.add(paymentOptionsSubscription);
        Disposable paymentGatesSubscription = ((io.reactivex.Observable<Boolean>) SessionDataLoader.getInstance().getLocationsSubject())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onPaymentGatesLoaded(loaded), e -> onPaymentGatesLoadError(e));
        disposables.add(paymentGatesSubscription);
        // Client info is read on the IO scheduler. Both doOnNext and the subscriber run on the
        // main thread, loading first, so crew selection is off before the change is handled.
        Disposable clientInfoSubscription = ClientInfoRepository.getInstance().getClientInfoStore()
                .subscribeOn(IoScheduler.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(info -> onClientInfoLoading(info))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onClientInfoChanged(info), e -> onClientInfoError(e));
        disposables.add(clientInfoSubscription);
    }

    /**
     * Example: drafts disabled gives true; drafts enabled with a saved draft gives false, so the
     * current GUID is kept.
     */
    private boolean needsOrderReset() {
        return !SettingsStore.getInstance().isOrderDraftEnabled() || !SettingsStore.getInstance().hasOrderDraft();
    }

    /**
     * Final-screen code confirm. The event is logged even without a listener.
     */
    private void onFinalCodeDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCodeInputDone();
        }
        logCodeDone();
    }

    /**
     * init disables both tabs right after this, which removes these listeners again. updateTabs
     * installs them once the tabs are enabled.
     */
    private void initTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentTabClickListener());
        requirementsTab.setOnClickListener(createRequirementsTabClickListener());
    }

    /**
     * Sets tab, separator and button visibility for the mode, after measuring heights. Middle
     * screen: only the payment group per isPaymentTabVisible. Final and unspecified: tabs
     * invisible, both separators shown. Fast mode: each tab by its own rule, plus one pending tabs
     * or middle-screen request. Address editing and fast crew type selection clear the tabs with
     * hideTabs. Special transport goes by ordinal.
     */
    private void updateTabsVisibility() {
        measureHeights();
        View separator;
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    // The pre-order time is made visible even if updatePreOrderTime left it empty.
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    separator = tabsSeparator;
                    separator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsSeparator.setVisibility(View.VISIBLE);
                    separator = footerButtonSeparator;
                    separator.setVisibility(View.VISIBLE);
                    return;
                }
                // Only this path passes true, making additionalButtons visible while their
                // contents are cleared.
                hideTabs(true);
                return;
            case APP_IN_FAST_MODE: {
                OrderStep step = displayingType;
                if (step != OrderStep.EDITING_ALL_ADDRESS && step != OrderStep.SELECTING_CREW_TYPE) {
                    updatePaymentGroupVisibility();
                    if (OrderController.getInstance().isCrewListEnabled()) {
                        // Crew list case: the middle-screen request fires once per pending
                        // animation, and not while a crew is being chosen.
                        if (useAnimation && displayingType != OrderStep.SELECTING_CREW) {
                            useAnimation = false;
                            showMiddleScreen();
                        }
                    } else if (useAnimation) {
                        showAdditionalGroup();
                    } else {
                        additionalButtons.setVisibility(View.GONE);
                    }
                    if (isRequirementsTabVisible()) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                    }
                    // The count view is made visible here even when updateRequirementsTab left it
                    // empty.
                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    separator = tabsSeparator;
                    separator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            }
            // Ordinals 0 and 1: tabs GONE, a pending tabs request fired once or the buttons
            // hidden, both separators shown. 8, 9, 10, 12: tabs invisible, only the tabs
            // separator. 6: tabs invisible, both separators. 7: tabs invisible, no separator
            // change. Other ordinals only lose preOrderTimeText. Every path then fires a
            // still-pending tabs request.
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                preOrderTimeText.setVisibility(View.GONE);
                // Switches on step ordinals of the special transport flow
                int stepIndex = displayingType.ordinal();
                visibilityUpdate:
                {
                    View shownSeparator;
                    separatorSelection:
                    {
                        footerSeparatorShown:
                        {
                            tabsHidden:
                            switch (stepIndex) {
                                case 1:
                                    break;
                                default:
                                    tabsInvisible:
                                    switch (stepIndex) {
                                        case 0:
                                            break tabsHidden;
                                        case 9:
                                        case 10:
                                            break;
                                        default:
                                            switch (stepIndex) {
                                                case 6:
                                                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                                                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                                    requirementsGroup.setVisibility(View.INVISIBLE);
                                                    requirementsCountText.setVisibility(View.INVISIBLE);
                                                    break footerSeparatorShown;
                                                case 7:
                                                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                                                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                                    requirementsGroup.setVisibility(View.INVISIBLE);
                                                    requirementsCountText.setVisibility(View.INVISIBLE);
                                                    break;
                                                case 8:
                                                case 12:
                                                    break tabsInvisible;
                                                default:
                                                    break;
                                            }
                                            break visibilityUpdate;
                                    }
                                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                    requirementsGroup.setVisibility(View.INVISIBLE);
                                    requirementsCountText.setVisibility(View.INVISIBLE);
                                    addTechButton.setVisibility(View.GONE);
                                    shownSeparator = tabsSeparator;
                                    break separatorSelection;
                            }
                            if (useAnimation) {
                                useAnimation = false;
                                showAdditionalGroup();
                            } else {
                                additionalButtons.setVisibility(View.GONE);
                            }
                            paymentOptionsGroup.setVisibility(View.GONE);
                            paymentTypeSubtitle.setVisibility(View.GONE);
                            requirementsGroup.setVisibility(View.GONE);
                        }
                        addTechButton.setVisibility(View.GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        shownSeparator = footerButtonSeparator;
                    }
                    shownSeparator.setVisibility(View.VISIBLE);
                }
                if (useAnimation) {
                    useAnimation = false;
                    showAdditionalGroup();
                }
                return;
            }
            default:
                return;
        }
        // Reached for address editing in the middle screen and in fast mode, and for crew type
        // selection in fast mode. Tab contents are cleared without changing additionalButtons.
        hideTabs(false);
    }

    private void onFinalBonusDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onBonusSelected();
        }
        logBonusDone();
    }

    private void setCurrentAppMode(AppMode mode) {
        currentAppMode = mode;
    }

    /**
     * Only fast mode asks the host for the tabs. In special-transport mode it does nothing unless
     * OrderController also reports fast mode.
     */
    private void showAdditionalGroup() {
        OrderController orderController = OrderController.getInstance();
        if (listener != null && orderController.isFastMode()) {
            listener.onShowFastModeTabs();
        }
    }

    /**
     * Final-screen entrance confirm. Unlike onJaldaToEntranceClick, it keeps displayingType.
     */
    private void onFinalEntranceDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onEntranceConfirmed();
        }
    }

    /**
     * Destinations mode lasts only while canUseJaldaTo allows it. Otherwise the flag is turned off
     * in the repository before the ordinary mode is derived, so one refresh leaves the
     * special-transport flow.
     */
    private void updateMode() {
        JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
        if (jaldaTo.isUseDestinations() && jaldaTo.canUseJaldaTo()) {
            jaldaTo.setUseDestinations(true);
            switchToJaldaToMode();
        } else {
            jaldaTo.setUseDestinations(false);
            updateAppMode();
        }
    }

    /**
     * Installed for INVOICE_AMOUNT on the final and fast screens. The amount check is done by
     * updateFooterButtonText, which disables the button.
     */
    private void onInvoiceAmountDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onInvoiceAmountConfirmed();
        }
    }

    /**
     * The subtitle gets the same visibility as the group, so it is hidden and shown together with
     * it.
     */
    private void updatePaymentGroupVisibility() {
        Group group;
        int visibility;
        if (isPaymentTabVisible()) {
            group = paymentOptionsGroup;
            visibility = View.VISIBLE;
        } else {
            group = paymentOptionsGroup;
            visibility = View.INVISIBLE;
        }
        group.setVisibility(visibility);
        paymentTypeSubtitle.setVisibility(visibility);
    }

    /**
     * Enabled when the cached crew types are valid and not empty, or when routes are available
     * with at least one trip; && binds before ||. Example: an invalid cache but two trips gives
     * true.
     */
    private void updateCrewTypesSelection(ListCrewTypes types) {
        boolean cachedDataValid = CacheableData.isCachedDataValid(types);
        int hasCrewTypes = types != null && types.getCrewTypes() != null && !ArrayUtils.isListEmpty(types.getCrewTypes()) ? 1 : 0;
        int hasRouteItems = RouteRepository.getInstance().isAvailable() && !ArrayUtils.isListEmpty(RouteRepository.getInstance().getTrips()) ? 1 : 0;
        setCrewTypesSelectionEnabled(cachedDataValid && hasCrewTypes != 0 || hasRouteItems != 0);
    }

    /**
     * Final-screen auction confirm. The price-change event is logged even without a listener.
     */
    private void onFinalAuctionDoneClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onAuctionConfirmed();
        }
        logAuctionPriceChange();
    }

    /**
     * Only the final screen outside address editing shows the comment, through updateComment.
     * Middle, fast and unspecified modes, and address editing on the final screen, hide it.
     * Special transport hides it for the six listed steps and leaves it unchanged for any other
     * step.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != OrderStep.EDITING_ALL_ADDRESS) {
                    updateComment();
                    return;
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEditText.setVisibility(View.GONE);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
        commentEditText.setVisibility(View.GONE);
    }

    /**
     * Final-screen partner handler. With a partner link it opens the site. Without one it swaps
     * the footer handler to create-order, or to none while the map is not ready, so the next tap
     * orders. In both cases the tap is tracked with the crew type id, or 0 if none is selected.
     */
    private void onFinalPartnerClick(View view) {
        boolean hasPartnerLink = hasPartnerSiteLink();
        int crewTypeId = 0;
        if (hasPartnerLink) {
            MainMenuListener menuListener = listener;
            if (menuListener != null) {
                menuListener.onPartnerSiteOpen();
            }
        } else {
            FooterButtonView button;
            View.OnClickListener clickListener;
            if (!MapSettings.getInstance().isReady(false)) {
                button = footerButton;
                clickListener = null;
            } else {
                button = footerButton;
                clickListener = getCreateOrderClickListener();
            }
            button.setClickListener(clickListener);
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null) {
            crewTypeId = type.getCrewTypeId();
        }
        AnalyticsTracker.getInstance().trackPartnerSite(crewTypeId);
        logPartnerSiteOpened(crewTypeId);
    }

    /**
     * Sets the subtitle by client type and payment type. Individual card payments show the masked
     * card number, except isSberPayCard cards. The cashless types write an individual or family
     * label, through setCacheLessPaymentOptionSubtitle, outside the final screen and destinations
     * mode while payment options are enabled. Entity clients get the same with an entity label.
     * With no client info the subtitle is hidden.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo info) {
        int paymentTypeIndex = -1;
        // Cleared first, so every path that returns without setting it leaves the subtitle empty.
        paymentTypeSubtitle.setText(null);
        if (info != null) {
            CardForStorage usedBankCard = getUsedBankCard();
            Context context;
            int subtitleRes;
            switch (info.getClientType()) {
                case INDIVIDUAL: {
                    switch (paymentType) {
                        case "card":
                            paymentTypeIndex = 0;
                            break;
                        case "cashless":
                            paymentTypeIndex = 1;
                            break;
                        case "cashless_n_cash":
                            paymentTypeIndex = 2;
                            break;
                        default:
                            break;
                    }
                    switch (paymentTypeIndex) {
                        case 0:
                            if (usedBankCard != null) {
                                // Compact mode sets only the text and leaves visibility as it was.
                                // Otherwise the subtitle is shown with a number and hidden for the
                                // wallet card.
                                if (CrewTypeManager.getInstance().isCompactMode()) {
                                    if (usedBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                        return;
                                    }
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    return;
                                }
                                if (usedBankCard.isSberPayCard()) {
                                    paymentTypeSubtitle.setText(null);
                                    paymentTypeSubtitle.setVisibility(View.INVISIBLE);
                                    return;
                                }
                                paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                            }
                            return;
                        case 1:
                        case 2:
                            if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                    && !JaldaToRepository.getInstance().isUseDestinations()
                                    && PaymentManager.getInstance().isPaymentOptionEnabled()) {
                                paymentTypeSubtitle.setVisibility(View.VISIBLE);
                                // Example: a client with employees, or a family simple user, gets
                                // the family label; any other individual gets the individual
                                // label.
                                if (!info.hasEmployees() && !info.isFamilyAccountForSimpleUser()) {
                                    context = getContext();
                                    subtitleRes = R.string.activity_balance_item_client_type_individual;
                                    setCacheLessPaymentOptionSubtitle(context.getString(subtitleRes));
                                    return;
                                }
                                context = getContext();
                                subtitleRes = R.string.nav_item_favorites_family_msg;
                                setCacheLessPaymentOptionSubtitle(context.getString(subtitleRes));
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                case ENTITY:
                    // Entity clients never change subtitle visibility here, and they get no text
                    // on the final screen or in destinations mode.
                    if (!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                            && !JaldaToRepository.getInstance().isUseDestinations()) {
                        switch (paymentType) {
                            case "card":
                                paymentTypeIndex = 0;
                                break;
                            case "cashless":
                                paymentTypeIndex = 1;
                                break;
                            case "cashless_n_cash":
                                paymentTypeIndex = 2;
                                break;
                            default:
                                break;
                        }
                        switch (paymentTypeIndex) {
                            case 0:
                                if (usedBankCard != null) {
                                    if (usedBankCard.isSberPayCard()) {
                                        paymentTypeSubtitle.setText(null);
                                        return;
                                    }
                                    paymentTypeSubtitle.setText(usedBankCard.getTruncatedNumber());
                                    return;
                                }
                                return;
                            case 1:
                            case 2:
                                context = getContext();
                                subtitleRes = R.string.activity_balance_item_client_type_entity;
                                setCacheLessPaymentOptionSubtitle(context.getString(subtitleRes));
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
        paymentTypeSubtitle.setVisibility(View.INVISIBLE);
    }

    /**
     * Special-transport handler for ordinal 1; it only confirms the crew type.
     */
    private void onJaldaToCrewTypeClick(View view) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCrewTypeConfirmed();
        }
    }

    /**
     * All three must hold. Example: valid customization and locations loaded, but false for the
     * second flag, keeps the tab disabled.
     */
    private boolean isPaymentOptionsTabEnabled(Customization customization, boolean paymentOptionsLoaded,
                                               boolean paymentGatesLoaded) {
        return CacheableData.isCachedDataValid(customization) && paymentOptionsLoaded && paymentGatesLoaded;
    }

    /**
     * Footer handler for ordinals 0, 9 and 10 in special-transport mode. With a token and
     * destinations in use, it logs the tap and moves to SELECTING_SPECIAL_TRANSPORT_REQUEST.
     */
    private void onJaldaToNextClick(JaldaToRepository jaldaTo, View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        if (jaldaTo.isUseDestinations()) {
            logNextButtonClick();
            OrderStep step = OrderStep.SELECTING_SPECIAL_TRANSPORT_REQUEST;
            setDisplayingType(step);
            MainMenuListener menuListener = listener;
            if (menuListener != null) {
                menuListener.onStepSelected(step);
            }
        }
    }

    /**
     * Copies the stored comment into the field and puts the cursor at its end. Precondition:
     * getComment is not null, since length() is called on it. When comments are off the field is
     * INVISIBLE rather than GONE, so it keeps its space.
     */
    private void updateComment() {
        int visibility = OrderController.getInstance().isCommentEnabled() ? View.VISIBLE : View.INVISIBLE;
        commentEditText.setVisibility(visibility);
        commentEditText.setHint(R.string.finish_order_comment_hint);
        commentEditText.setText(OrderController.getInstance().getComment());
        commentEditText.setSelection(OrderController.getInstance().getComment().length());
    }

    /**
     * The crew types, requirements and customization caches must all be valid, and the tab must
     * have something to edit: requirements, a pre-order time, order options or a comment. Example:
     * valid data, no requirements, not a pre-order, order options on gives true.
     */
    private boolean isRequirementsTabEnabled(ListRequirements requirements, ListCrewTypes types, Customization customization) {
        boolean crewTypesValid = CacheableData.isCachedDataValid(types);
        boolean requirementsValid = CacheableData.isCachedDataValid(requirements);
        boolean customizationValid = CacheableData.isCachedDataValid(customization);
        int dataValid = crewTypesValid && requirementsValid && customizationValid ? 1 : 0;
        boolean requirementsAvailable = RequirementsRepository.getInstance().hasRequirements();
        boolean preOrder = OrderController.getInstance().isPriorOrder();
        boolean orderOptionsEnabled = OrderController.getInstance().hasOrderOptions();
        boolean commentEnabled = OrderController.getInstance().isCommentEnabled();
        return dataValid != 0
                && (!requirementsAvailable && !preOrder && !orderOptionsEnabled && !commentEnabled ? 0 : 1) != 0;
    }

    /**
     * Footer handler for ordinal 11 in special-transport mode. It checks the auth token before
     * confirming the comment.
     */
    private void onJaldaToCommentClick(View view) {
        if (!AuthProvider.getInstance().hasToken()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onCommentConfirmed();
        }
    }

    /**
     * The busy state follows ready unless an order is being created, so a running creation keeps
     * the button busy. Only ready == true rebuilds the text and handler; false leaves the old
     * handler.
     */
    public void setFooterReady(boolean ready) {
        if (!OrderController.getInstance().isOrderCreating()) {
            footerButton.setInProgress(!ready);
        }
        if (ready) {
            updateFooterClickListener();
        }
    }

    /**
     * Hides the auction control at once, without animation: the control becomes GONE, the
     * guideline moves to 0 and the button gets the normal start margin. The end margin is not
     * changed.
     */
    public void hideAuctionControl() {
        ConstraintLayout.LayoutParams guidelineParams = (ConstraintLayout.LayoutParams) buttonsGuideline.getLayoutParams();
        auctionControlView.setVisibility(View.GONE);
        if (guidelineParams != null) {
            guidelineParams.guidePercent = 0.0F;
        }
        buttonsGuideline.setLayoutParams(guidelineParams);
        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) footerButton.getLayoutParams();
        buttonParams.setMarginStart((int) getContext().getResources().getDimension(R.dimen.normal_margin));
        footerButton.setLayoutParams(buttonParams);
        requestLayout();
    }

    /**
     * True only when the current client and the selected crew type both allow auction orders. No
     * client or no selected type gives false.
     */
    public boolean isAuctionAvailable() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        boolean available = false;
        if (info == null) {
            return false;
        }
        if (!info.canUseAuctionOrders()) {
            return false;
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        return type != null && type.canUseAuctionOrders() ? true : available;
    }

    public void disableAuctionAnimation() {
        auctionAnimationAllowed = false;
    }

    /**
     * The footer container and the spacer always get the same color.
     */
    public void setPreScreenBackground(boolean preScreenOpened) {
        View view;
        int colorRes;
        if (preScreenOpened) {
            footerButtonContainer.setBackgroundResource(R.color.pre_screen_open_departure_color);
            view = spacer;
            colorRes = R.color.pre_screen_open_departure_color;
        } else {
            footerButtonContainer.setBackgroundResource(R.color.tabs_and_button_back_color);
            view = spacer;
            colorRes = R.color.tabs_and_button_back_color;
        }
        view.setBackgroundResource(colorRes);
    }

    /**
     * Central redraw, called by every subscription and after tab taps. Only an attached view is
     * redrawn. The mode comes first, because tabs, comment, footer and animation all read
     * currentAppMode. The auction control and the host are told even when nothing was redrawn.
     */
    @Override
    public void onAttached() {
        if (isAttached()) {
            updateMode();
            updateTabs();
            updateCommentVisibility();
            updateFooterClickListener();
            animateTabs();
        }
        AuctionControlView auctionView = auctionControlView;
        if (auctionView != null) {
            auctionView.onAttached();
        }
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.onMenuUpdated();
        }
    }

    public void logNextButtonClick() {
        AnalyticsTracker.getInstance().logEvent("on_next_btn_click", new Bundle());
    }

    /**
     * The fade starts from fully transparent, unlike fadeInSeparator, which starts from the
     * current alpha.
     */
    void showBottomSeparator() {
        footerButtonSeparator.setAlpha(0.0F);
        ViewAnimationUtils.animateAlpha(footerButtonSeparator, 1f);
        footerButtonSeparator.setVisibility(View.VISIBLE);
    }

    public void logBonusDone() {
        AnalyticsTracker.getInstance().logEvent("on_bonus_done", new Bundle());
    }

    public void logCodeDone() {
        AnalyticsTracker.getInstance().logEvent("on_code_done", new Bundle());
    }

    /**
     * Refreshes only the footer text. It is skipped in destinations mode and when there is neither
     * a departure address nor any address. The click handler is not rebuilt.
     */
    public void refreshFooterButton() {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            return;
        }
        OrderController orderController = OrderController.getInstance();
        if (orderController.getDepartureAddress() == null && !orderController.hasAddresses()) {
            return;
        }
        if (isAttached()) {
            updateFooterButtonText();
        }
        AuctionControlView auctionView = auctionControlView;
        if (auctionView != null) {
            auctionView.onAttached();
        }
    }

    /**
     * Disposal cannot be undone. Nothing here subscribes again, so the view gets no further
     * updates.
     */
    public void clearSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * FooterTextHelper changes the button only when the step is BONUS_SELECT or CODE_INPUT.
     */
    public void updateBonusButtonText() {
        FooterTextHelper.showBonusCost(footerButton, displayingType);
    }

    public void setAddTechButtonVisible(boolean visible) {
        addTechButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only stores the step. Callers redraw through onAttached or by reporting the step to the
     * host.
     */
    public void setDisplayingType(OrderStep step) {
        displayingType = step;
    }

    /**
     * In partner mode the partner crew type's link decides, when that type has group properties.
     * Otherwise the selected type's link decides. Null or empty links count as missing, and no
     * selected type gives false.
     */
    public boolean hasPartnerSiteLink() {
        if (OrderController.getInstance().isPartnerMode()) {
            CrewType partnerType = CrewTypeManager.getInstance().getPartnerCrewType();
            if (partnerType != null && partnerType.getCrewGroupProperties() != null) {
                return !TextUtils.isEmpty(partnerType.getLinkToPartnerSite());
            }
        }
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null && type.getCrewGroupProperties() != null) {
            return !TextUtils.isEmpty(type.getLinkToPartnerSite());
        }
        return false;
    }

    /**
     * Shows the footer separator and fades it in from its current alpha.
     */
    public void fadeInSeparator() {
        footerButtonSeparator.setVisibility(View.VISIBLE);
        ViewAnimationUtils.animateAlpha(footerButtonSeparator, 1f);
    }

    /**
     * GONE removes the separator from the layout and leaves its alpha unchanged.
     */
    void setBottomSeparatorVisible(boolean visible) {
        footerButtonSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Special-transport crew types are ordered by contract: the service area and payment checks
    // leave their order text in place.
    private boolean canOrderWithoutRadius(CrewType crewType) {
        // True only for a non-null JaldaTo crew type. The out-of-radius and no-payments checks use
        // it together with NOTHING_SELECTED.
        return crewType != null && crewType.isJaldaTo();
    }

    /**
     * Does nothing while the footer button has not been found yet.
     */
    public void setOrderButtonActive(boolean active) {
        FooterButtonView button = footerButton;
        if (button != null) {
            button.setEnabled(active);
        }
    }

    public void enableAuctionAnimation() {
        auctionAnimationAllowed = true;
    }

    /**
     * Sets the footer text and its enabled, error and busy states, by priority. No auth token
     * shows an auth-needed error. A departure outside the city radius shows an error, or a plain
     * order label for JaldaTo types. An invalid invoice amount disables the button. Otherwise the
     * mode and step ordinal pick a label or a price from FooterTextHelper.
     */
    void updateFooterButtonText() {
        boolean authorized = AuthProvider.getInstance().hasToken();
        boolean enabledForStep = true;
        if (!authorized) {
            footerButton.setErrorState(true);
            footerButton.setTextResWithSubtext(null, R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.TextLayout.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        // The service radius is multiplied by 1000 before the check. Example: a radius of 25 is
        // passed as 25000.
        if (!TaxiCompanyRepository.getInstance().isAddressInCity(OrderController.getInstance().getDepartureAddress(),
                GarlaVexManager.getInstance().getSelectedCity(), MapSettings.getInstance().getServiceCenter(),
                MapSettings.getInstance().getServiceRadius() * 1000)) {
            footerButton.setErrorState(true);
            FooterButtonView button = footerButton;
            OrderStep step = displayingType;
            // Outside the radius only the bonus and code steps keep the button enabled; every
            // other step disables it.
            button.setEnabled(step != OrderStep.BONUS_SELECT && step != OrderStep.CODE_INPUT ? false : enabledForStep);
            if (canOrderWithoutRadius(CrewTypeManager.getInstance().getSelectedCrewType())
                    && displayingType == OrderStep.NOTHING_SELECTED) {
                FooterButtonView textButton;
                int textRes;
                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                    textButton = footerButton;
                    textRes = R.string.offer_dialog_negative;
                } else {
                    textButton = footerButton;
                    textRes = R.string.create_order_btn_text;
                }
                textButton.setText(textRes);
            } else {
                footerButton.setTextResWithSubtext(null, R.string.not_in_radius_of_taxi, FooterButtonView.TextLayout.DOUBLE_LINE);
            }
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        if (!isInvoiceAmountValid()) {
            footerButton.setEnabled(false);
            footerButton.setText(R.string.request_invoice_btn_text);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }
        footerButton.setWithoutDiscountPrice(null);
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        OrderController orderController = OrderController.getInstance();
        boolean auctionPriceValid = isAuctionPriceValid();
        FooterButtonView button;
        int textRes;
        // Label flow: breaking textWithPriceReset sets textRes and clears the without-discount
        // price; breaking referralChecked sets the referral-checked label; breaking plainText sets
        // plainTextRes only; breaking nextButton sets the next label. Cases that call
        // FooterTextHelper return directly.
        textWithPriceReset:
        {
            referralChecked:
            {
                FooterButtonView plainButton;
                int plainTextRes;
                plainText:
                {
                    // Steps are matched by their ordinals
                    nextButton:
                    switch (currentAppMode) {
                        case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                            // Same addable-order test as the click handlers. Failing it shows the
                            // my-orders label.
                            if (orderController.getOrdersCount() < orderController.getMaxAddressesCount()
                                    && (orderController.canCreateMultipleOrders() || orderController.getOrdersCount() != 1)) {
                                // Enabled state follows the auction price check. The busy state is
                                // cleared for every step but the auction step.
                                footerButton.setEnabled(auctionPriceValid);
                                if (displayingType != OrderStep.AUCTION) {
                                    footerButton.setInProgress(false);
                                }
                                footerButton.setErrorState(false);
                                // The step cases below use enum ordinals, so changing the order of
                                // OrderStep changes which label each step gets.
                                int stepIndex = displayingType.ordinal();
                                selectGroup:
                                switch (stepIndex) {
                                    // Ordinals 1 and 27 reach the group-selection label below, or
                                    // the next label in full mode when a non-final super group is
                                    // selected.
                                    case 1:
                                        break;
                                    default:
                                        switch (stepIndex) {
                                            case 2:
                                            case 3:
                                            case 4: {
                                                ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
                                                // Ordinals 2 to 4 show the no-payments error when
                                                // payment is not allowed and QR is off. Otherwise
                                                // they show the middle-screen cost.
                                                if (!PaymentManager.getInstance().isPaymentAllowed(info)
                                                        && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
                                                    footerButton.setErrorState(true);
                                                    if (canOrderWithoutRadius(CrewTypeManager.getInstance().getSelectedCrewType())
                                                            && displayingType == OrderStep.NOTHING_SELECTED) {
                                                        FooterButtonView textButton;
                                                        int offerTextRes;
                                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                            textButton = footerButton;
                                                            offerTextRes = R.string.offer_dialog_negative;
                                                        } else {
                                                            textButton = footerButton;
                                                            offerTextRes = R.string.create_order_btn_text;
                                                        }
                                                        textButton.setText(offerTextRes);
                                                    } else {
                                                        footerButton.setTextResWithSubtext(null, R.string.no_payments_available,
                                                                FooterButtonView.TextLayout.DOUBLE_LINE);
                                                    }
                                                    footerButton.setWithoutDiscountPrice(null);
                                                    return;
                                                }
                                                FooterTextHelper.showMiddleCost(footerButton, displayingType, getContext());
                                                return;
                                            }
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 21:
                                            case 25:
                                                break referralChecked;
                                            case 17:
                                                // Ordinal 17 with a partner link shows the to-site
                                                // label. Without one the text stays as it was.
                                                if (hasPartnerSiteLink()) {
                                                    button = footerButton;
                                                    textRes = R.string.btm_to_site_txt;
                                                    break;
                                                }
                                                footerButton.setWithoutDiscountPrice(null);
                                                return;
                                            case 19:
                                            case 20:
                                                FooterTextHelper.showBonusCost(footerButton, displayingType);
                                                return;
                                            case 0:
                                                // Step-by-step mode shows the next label for ordinal
                                                // 0. Otherwise the middle cost is shown.
                                                if (PaymentMenuBaseView.isStepByStepMode()) {
                                                    break nextButton;
                                                }
                                                FooterTextHelper.showMiddleCost(footerButton, displayingType, getContext());
                                                footerButton.setWithoutDiscountPrice(null);
                                                return;
                                            default:
                                                switch (stepIndex) {
                                                    case 27:
                                                        break selectGroup;
                                                    case 16:
                                                        // Ordinal 16 shows the offer label when auction
                                                        // orders are usable, and the create label otherwise.
                                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                            button = footerButton;
                                                            textRes = R.string.offer_dialog_negative;
                                                            break;
                                                        }
                                                        button = footerButton;
                                                        textRes = R.string.create_order_btn_text;
                                                        break;
                                                    case 23:
                                                        plainButton = footerButton;
                                                        plainTextRes = R.string.request_invoice_btn_text;
                                                        break plainText;
                                                    default:
                                                        return;
                                                }
                                                break;
                                        }
                                        break textWithPriceReset;
                                }
                                if (orderController.isFullMode() && !crewTypeManager.isGroupFinal()
                                        && crewTypeManager.isSuperGroupSelected()) {
                                    button = footerButton;
                                    textRes = R.string.button_next;
                                    break textWithPriceReset;
                                }
                                button = footerButton;
                                textRes = R.string.crew_group_list_select_group_button_msg;
                                break textWithPriceReset;
                            }
                            footerButton.setText(R.string.main_activity_to_my_orders_btn);
                            return;
                        case APP_IN_FULL_MODE_FINAL_SCREEN:
                        case APP_IN_FAST_MODE: {
                            // Final and fast screens check payment before the addable-order test,
                            // so a blocked payment shows its error even when no more orders can be
                            // added.
                            footerButton.setEnabled(auctionPriceValid);
                            if (displayingType != OrderStep.AUCTION) {
                                footerButton.setInProgress(false);
                            }
                            footerButton.setErrorState(false);
                            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
                            if (!PaymentManager.getInstance().isPaymentAllowed(info)
                                    && !PaymentManager.getInstance().getPaymentOptions().useQR()) {
                                footerButton.setErrorState(true);
                                footerButton.setTextResWithSubtext(null, R.string.no_payments_available,
                                        FooterButtonView.TextLayout.DOUBLE_LINE);
                                footerButton.setWithoutDiscountPrice(null);
                                return;
                            }
                            if (orderController.getOrdersCount() < orderController.getMaxAddressesCount()
                                    && (orderController.canCreateMultipleOrders() || orderController.getOrdersCount() != 1)) {
                                int stepIndex = displayingType.ordinal();
                                selectGroup:
                                switch (stepIndex) {
                                    case 1:
                                    case 22:
                                        break;
                                    case 0:
                                        // Ordinal 0 in step-by-step mode shows the offer label
                                        // with a line break when there is an offer button, else
                                        // the create label. Outside step-by-step mode, combined
                                        // orders get the combined label and other orders fall
                                        // through to the final cost, like ordinals 2 to 4.
                                        if (PaymentMenuBaseView.isStepByStepMode()) {
                                            if (crewTypeManager.hasOfferButton()) {
                                                footerButton.setTextRes(R.string.offer_dialog_negative_line_break,
                                                        FooterButtonView.TextLayout.SHORT_DOUBLE_LINE);
                                                return;
                                            }
                                            plainButton = footerButton;
                                            plainTextRes = R.string.create_order_btn_text;
                                            break plainText;
                                        }
                                        if (crewTypeManager.isCombinedOrder()) {
                                            plainButton = footerButton;
                                            plainTextRes = R.string.combined_footer_button_text;
                                            break plainText;
                                        }
                                        // falls through to the cost text
                                    case 2:
                                    case 3:
                                    case 4:
                                        FooterTextHelper.showFinalCost(footerButton, displayingType, getContext());
                                        return;
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 21:
                                    case 25:
                                        break referralChecked;
                                    case 17:
                                        if (hasPartnerSiteLink()) {
                                            plainButton = footerButton;
                                            plainTextRes = R.string.btm_to_site_txt;
                                            break plainText;
                                        }
                                        return;
                                    case 19:
                                    case 20:
                                        FooterTextHelper.showBonusCost(footerButton, displayingType);
                                        return;
                                    default:
                                        switch (stepIndex) {
                                            case 27:
                                                break selectGroup;
                                            case 16:
                                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                    button = footerButton;
                                                    textRes = R.string.offer_dialog_negative;
                                                    break;
                                                }
                                                button = footerButton;
                                                textRes = R.string.create_order_btn_text;
                                                break;
                                            case 23:
                                                button = footerButton;
                                                textRes = R.string.request_invoice_btn_text;
                                                break;
                                            default:
                                                return;
                                        }
                                        break textWithPriceReset;
                                }
                                button = footerButton;
                                textRes = R.string.crew_group_list_select_group_button_msg;
                                break textWithPriceReset;
                            }
                            footerButton.setText(R.string.main_activity_to_my_orders_btn);
                            return;
                        }
                        case APP_IN_SPECIAL_TRANSPORT_MODE: {
                            // Special transport first resets the button to enabled, idle and
                            // error-free, then labels by ordinal. 1: group selection. 9, 10, 11
                            // and 21: referral checked. 0: next. 6: create order when the bundle
                            // allows neither manual mode nor items, else next. 7: create order. 8:
                            // add tech. 12: set new time.
                            footerButton.setEnabled(true);
                            footerButton.setInProgress(false);
                            footerButton.setErrorState(false);
                            footerButton.setWithoutDiscountPrice(null);
                            int stepIndex = displayingType.ordinal();
                            referralStep:
                            switch (stepIndex) {
                                case 1:
                                    plainButton = footerButton;
                                    plainTextRes = R.string.crew_group_list_select_group_button_msg;
                                    break plainText;
                                case 21:
                                    break;
                                default:
                                    switch (stepIndex) {
                                        case 0:
                                            break nextButton;
                                        case 9:
                                        case 10:
                                        case 11:
                                            break referralStep;
                                        case 6: {
                                            CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCarsBundle();
                                            if (bundle != null && !bundle.isCanUseManualSelectMode()
                                                    && bundle.getTransportItems().isEmpty()) {
                                                break;
                                            }
                                            break nextButton;
                                        }
                                        case 7:
                                            break;
                                        case 8:
                                            plainButton = footerButton;
                                            plainTextRes = R.string.special_transport_create_order_add_tech;
                                            break plainText;
                                        case 12:
                                            plainButton = footerButton;
                                            plainTextRes = R.string.special_transport_set_new_time_btn;
                                            break plainText;
                                        default:
                                            return;
                                    }
                                    plainButton = footerButton;
                                    plainTextRes = R.string.special_transport_create_order;
                                    break plainText;
                            }
                            plainButton = footerButton;
                            plainTextRes = R.string.fragment_referral_code_checked_button;
                            break plainText;
                        }
                        case APP_IN_UNSPECIFIED_MODE:
                            // Unspecified mode resets the button and shows the find-crew label.
                            footerButton.setEnabled(true);
                            footerButton.setInProgress(false);
                            footerButton.setErrorState(false);
                            plainButton = footerButton;
                            plainTextRes = R.string.activity_main_find_crew;
                            break plainText;
                        default:
                            return;
                    }
                    plainButton = footerButton;
                    plainTextRes = R.string.button_next;
                }
                plainButton.setText(plainTextRes);
                return;
            }
            button = footerButton;
            textRes = R.string.fragment_referral_code_checked_button;
        }
        button.setText(textRes);
        footerButton.setWithoutDiscountPrice(null);
    }

    /**
     * A new listener is made on each call, and it reads the listener field at tap time.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return view -> onCreateOrderClick(view);
    }

    /**
     * Picks where the middle-screen next button leads. A partner type inside a super group goes to
     * its partner step, or nowhere when it has no group properties. Otherwise, the crew type or
     * route step with a type outside any super group is confirmed, and combined orders are opened.
     * Then: the requirements step when requirements exist, the payment step when options are
     * enabled, pre-order time for pre-orders, or order creation. The next tap is logged unless an
     * earlier branch returned.
     */
    private void getFullModeClickHandler() {
        CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
        if (type != null && type.isInSuperGroup() && type.isPartnerType()) {
            CrewType.CrewGroupProperties crewGroupProperties = type.getCrewGroupProperties();
            if (crewGroupProperties == null) {
                return;
            }
            listener.onStepSelected(crewGroupProperties == CrewType.CrewGroupProperties.PARTNER
                    ? OrderStep.PARTNER : OrderStep.FRAME_PARTNER);
        } else {
            OrderStep step = displayingType;
            if ((step == OrderStep.SELECTING_CREW_TYPE || step == OrderStep.SELECTING_ROUTE) && type != null
                    && !type.isInSuperGroup()) {
                MainMenuListener menuListener = listener;
                if (menuListener != null) {
                    menuListener.onCrewTypeConfirmed();
                }
                return;
            }
            if (CrewTypeManager.getInstance().isCombinedOrder()) {
                MainMenuListener menuListener = listener;
                if (menuListener != null) {
                    menuListener.onCombinedOrderClick();
                }
                return;
            }
            MainMenuListener menuListener;
            OrderStep nextStep;
            if (RequirementsRepository.getInstance().hasRequirements()) {
                menuListener = listener;
                if (menuListener != null) {
                    nextStep = OrderStep.SELECTING_REQUIREMENTS;
                    menuListener.onStepSelected(nextStep);
                }
            } else {
                if (PaymentManager.getInstance().isPaymentOptionEnabled()) {
                    menuListener = listener;
                    nextStep = OrderStep.SELECTING_PAYMENT_OPTIONS;
                } else {
                    if (!OrderController.getInstance().isPriorOrder()) {
                        listener.onCreateOrder();
                        return;
                    }
                    menuListener = listener;
                    nextStep = OrderStep.SELECTING_PRE_ORDER_TIME;
                }
                menuListener.onStepSelected(nextStep);
            }
        }
        logNextButtonClick();
    }

    /**
     * Family simple users get the card chosen for them among the gate owner's cards; everyone else
     * gets the account's own used card. It returns null without client info or payment options.
     */
    private CardForStorage getUsedBankCard() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null) {
                if (info.isFamilyAccountForSimpleUser()) {
                    return options.getUsedFamilyBankCard(info.getPaymentGateOwnerId(), info.getId());
                }
                return options.getUsedBankCard();
            }
        }
        return null;
    }

    /**
     * Writes into the title view, not the subtitle, and only while payment options are enabled and
     * the step is not address editing, comment, phone or adding special transport.
     */
    private void setCacheLessPaymentOptionSubtitle(String subtitle) {
        if (PaymentManager.getInstance().isPaymentOptionEnabled()) {
            OrderStep step = displayingType;
            if (step != OrderStep.EDITING_ALL_ADDRESS && step != OrderStep.ADDING_COMMENT && step != OrderStep.ADDING_PHONE
                    && step != OrderStep.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeText.setVisibility(View.VISIBLE);
                paymentTypeText.setText(subtitle);
            }
        }
    }

    /**
     * Forwards to the host. Before setListener the call is dropped, so the disable in init never
     * reaches the host.
     */
    private void setCrewTypesSelectionEnabled(boolean enabled) {
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.setCrewTypesSelectionEnabled(enabled);
        }
    }

    // The enlarged layout is used for the Google Pay mark
    private void setImageLayout(boolean enlarged) {
        // The enlarged layout multiplies height and width by 1.55. Example: a 40 px height and a
        // 24 px icon size become 62 and 37 (37.2 truncated). The enlarged layout also uses the
        // payment icon top margin instead of the medium margin.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentOptionsIcon.getLayoutParams();
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (enlarged ? 1.55F : 1.0F));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (enlarged ? 1.55F : 1.0F));
        Resources resources;
        int topMarginRes;
        if (enlarged) {
            resources = getResources();
            topMarginRes = R.dimen.payment_icon_top_margin;
        } else {
            resources = getResources();
            topMarginRes = R.dimen.medium_margin;
        }
        layoutParams.topMargin = (int) resources.getDimension(topMarginRes);
        paymentOptionsIcon.setLayoutParams(layoutParams);
        paymentOptionsIcon.requestLayout();
        paymentOptionsIconBackground.requestLayout();
    }

    /**
     * Tints the icon with the tab color only for cash and the cashless types, so card and wallet
     * logos keep their colors. The listener is built from the current displayingType, or removed.
     * Called from init, so payment options with a non-null current type must exist when the view
     * is built.
     */
    private void setPaymentOptionsTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        String currentPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        switch (currentPaymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.tintImageView(paymentOptionsIcon, color);
                break;
            default:
                break;
        }
        View.OnClickListener clickListener = enabled ? createPaymentTabClickListener() : null;
        paymentOptionsTab.setOnClickListener(clickListener);
    }

    /**
     * The requirements icon is tinted in both states: accent when enabled, gray when disabled.
     */
    private void setRequirementsTabEnabled(boolean enabled) {
        int color = getTabColor(enabled);
        BitmapUtils.tintImageView(requirementsIcon, color);
        View.OnClickListener clickListener = enabled ? createRequirementsTabClickListener() : null;
        requirementsTab.setOnClickListener(clickListener);
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    public View getAuctionControlButton() {
        return auctionControlView;
    }

    public View getBottomSeparator() {
        return footerButtonSeparator;
    }

    /**
     * Returns 0 in destinations mode. Otherwise it returns the cached height, which is 0 until
     * measureHeights has seen a non-zero height.
     */
    public int getButtonsViewHeight() {
        if (!JaldaToRepository.getInstance().isUseDestinations()) {
            return buttonsViewHeight;
        }
        return 0;
    }

    public View getGuideline() {
        return buttonsGuideline;
    }

    public View getOrderActionButton() {
        return footerButton;
    }

    /**
     * Adds the corner radius dimension to the cached height. Example: 180 plus a 16 px radius
     * gives 196. Destinations mode returns 0.
     */
    public int getWithoutButtonsViewHeight() {
        if (!JaldaToRepository.getInstance().isUseDestinations()) {
            return withoutButtonsViewHeight + (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
        }
        return 0;
    }

    public void setFooterButtonEnabled(boolean enabled) {
        footerButton.setEnabled(enabled);
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Static price and label logic for the footer button. It reads OrderController,
     * CrewTypeManager and PaymentManager directly, and the three show methods are its entry
     * points.
     */
    private abstract static class FooterTextHelper {
        static void showBonusCost(FooterButtonView view, OrderStep step) {
            applyBonusCost(view, step);
        }

        static void showFinalCost(FooterButtonView view, OrderStep step, Context context) {
            applyFinalCost(view, step, context);
        }

        static void showMiddleCost(FooterButtonView view, OrderStep step, Context context) {
            applyMiddleCost(view, step, context);
        }

        /**
         * Acts only on the bonus and code steps. It shows the discounted price, with the full
         * price as the without-discount price, when cost estimation is on, a type is selected, the
         * cost is positive and differs from the discounted one, discounts may be shown and the
         * type shows estimates. Otherwise it shows only the referral-checked label. The cost is
         * the auction cost with a positive balance, else the selected type's preliminary cost.
         */
        private static void applyBonusCost(FooterButtonView view, OrderStep step) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderController orderController = OrderController.getInstance();
            if (step == OrderStep.BONUS_SELECT || step == OrderStep.CODE_INPUT) {
                if (orderController.isUseCalcOrderCost()) {
                    CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
                    if (type != null) {
                        double cost;
                        if (PaymentMenuBaseView.hasPositiveBalance()) {
                            cost = paymentManager.getAuctionCost();
                        } else {
                            cost = getSelectedCrewCost();
                        }
                        double discountedCost = PaymentManager.getInstance().getFinalPrice(cost);
                        if (cost > 0.0 && cost != discountedCost && PaymentManager.getInstance().canShowDiscount()) {
                            boolean estimateIsFinal = type.isEstimateIsFinal();
                            String prefix = "";
                            // Example: a cost of 500 discounted to 450, a non-final estimate and
                            // no auction give "~" before the formatted 450, and "~" before the
                            // formatted 500 as the without-discount price.
                            if (!estimateIsFinal && !paymentManager.isAuction() && !orderController.isAuctionEnabled()
                                    && cost > 0.0) {
                                prefix = "~";
                            }
                            String price = String.format("%1$s%2$s", prefix, PaymentManager.getInstance().formatPriceWithKey(discountedCost));
                            if (type.needToShowEstimate()) {
                                view.setTextResWithSubtext(price, R.string.fragment_referral_code_checked_button,
                                        FooterButtonView.TextLayout.DOUBLE_WORD);
                                view.setWithoutDiscountPrice(String.format("%1$s%2$s", prefix,
                                        PaymentManager.getInstance().formatPriceWithKey(cost)));
                                return;
                            }
                        }
                    }
                }
                view.setText(R.string.fragment_referral_code_checked_button);
                view.setWithoutDiscountPrice(null);
            }
        }

        /**
         * Final-screen text for the payment, requirements, pre-order and NOTHING_SELECTED steps.
         * Other steps change nothing. With estimation on, three paths (one hidden type,
         * minimal-cost mode, general) check addresses alike. Both ends with coordinates and no
         * stop without them give the estimate. A missing departure or empty stops give the address
         * text. Missing coordinates where allowed, or an optional empty destination, give a cost
         * or plain label.
         */
        private static void applyFinalCost(FooterButtonView view, OrderStep step, Context context) {
            OrderController orderController = OrderController.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean costEstimation = orderController.isUseCalcOrderCost();
            boolean allowsNoCoordinates = orderController.isAddressWithoutCoordinatesAllowed();
            boolean minimalCostMode = crewTypeManager.isMinimalCostMode(false);
            boolean singleHiddenType = hasSingleHiddenCrewType();
            boolean stopsWithoutCoordinates = orderController.hasStopsWithoutCoordinates();
            boolean emptyStops = orderController.hasEmptyStops();
            boolean hasPreliminaryCost = OrderController.getInstance().hasPreliminaryCost();
            boolean destinationRequired = !orderController.isDestinationOptional();
            boolean routeRequired = orderController.isRouteNeeded();
            CrewType type = crewTypeManager.getSelectedCrewType();
            AddressBeforeCreating departure = orderController.getDepartureAddress();
            AddressBeforeCreating destination = orderController.getDestinationAddress();
            // Stored as 1 or 0 and compared with 0 below. It is 1 when the selected type has a
            // positive auction cost and auction is available or usable for it.
            int fixedCostForType = paymentManager.getAuctionCostForCrew(type) > 0.0
                    && (orderController.isAuctionAvailable(type) || orderController.canUseAuctionFor(type)) ? 1 : 0;
            int hasFixedCost = paymentManager.getAuctionCost() > 0.0 ? 1 : 0;
            boolean fixedCostOrder = OrderController.getInstance().isAuctionEnabled();
            boolean auctionAvailable = canUseAuction();
            int textRes;
            switch (step) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (costEstimation) {
                        if (singleHiddenType) {
                            // In this branch, both ends with coordinates and no stop without
                            // coordinates is the only case that shows the estimate.
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showEstimatedCost(view, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    showCost(view, context, hasPreliminaryCost);
                                    return;
                                }
                                if (!emptyStops) {
                                    if (allowsNoCoordinates && stopsWithoutCoordinates
                                            || !destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                        if (allowsNoCoordinates && destination != null && !destination.withCoordinates()
                                                || !routeRequired) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        // A needed route with usable addresses returns with the
                                        // text unchanged.
                                        return;
                                    }
                                }
                            }
                            showAddressRequired(view, context);
                            return;
                        }
                        if (minimalCostMode) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showEstimatedCost(view, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    showCost(view, context, hasPreliminaryCost);
                                    return;
                                }
                                if (!emptyStops) {
                                    if (allowsNoCoordinates && stopsWithoutCoordinates) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    boolean useCost;
                                    // Optional, empty destination: any fixed or auction price
                                    // shows the estimate. Otherwise showCost gets the preliminary
                                    // cost when there is one or the type has a fixed cost, and the
                                    // type's minimum cost otherwise.
                                    if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        if (hasFixedCost != 0 || fixedCostOrder || auctionAvailable) {
                                            showEstimatedCost(view, context);
                                            return;
                                        }
                                        if (hasPreliminaryCost || fixedCostForType != 0) {
                                            useCost = true;
                                        } else {
                                            useCost = false;
                                        }
                                    } else {
                                        if (destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                            showAddressRequired(view, context);
                                            return;
                                        }
                                        if (!allowsNoCoordinates || destination == null || destination.withCoordinates()) {
                                            if (!routeRequired) {
                                                showCost(view, context, hasPreliminaryCost);
                                                return;
                                            }
                                            return;
                                        }
                                        // Destination without coordinates where that is allowed:
                                        // showCost uses the preliminary cost when there is one, or
                                        // when an auction applies, and the type minimum otherwise.
                                        if (hasPreliminaryCost || fixedCostOrder || auctionAvailable) {
                                            useCost = true;
                                        } else {
                                            useCost = false;
                                        }
                                    }
                                    showCost(view, context, useCost);
                                    return;
                                }
                            }
                            showAddressRequired(view, context);
                            return;
                        }
                        // Types that hide estimates skip every address check and get a plain offer
                        // or create label.
                        if (type != null && !type.needToShowEstimate()) {
                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                textRes = R.string.offer_dialog_negative;
                                break;
                            }
                            textRes = R.string.create_order_btn_text;
                            break;
                        }
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !stopsWithoutCoordinates) {
                            showEstimatedCost(view, context);
                            return;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (allowsNoCoordinates && !departure.withCoordinates()) {
                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                    textRes = R.string.offer_dialog_negative;
                                    break;
                                }
                                textRes = R.string.create_order_btn_text;
                                break;
                            }
                            if (!emptyStops) {
                                if (allowsNoCoordinates && stopsWithoutCoordinates) {
                                    if (hasPreliminaryCost) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                                if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                    if (hasPreliminaryCost) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                                if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                    if (allowsNoCoordinates && destination != null && !destination.withCoordinates()) {
                                        if (hasPreliminaryCost) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!routeRequired) {
                                        if (hasPreliminaryCost) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (hasPreliminaryCost) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                            }
                        }
                        showAddressRequired(view, context);
                        return;
                    }
                    // Estimation off: a single hidden type with a preliminary cost shows the
                    // estimate; everything else goes to showCost.
                    if (singleHiddenType && hasPreliminaryCost) {
                        showEstimatedCost(view, context);
                        return;
                    }
                    showCost(view, context, hasPreliminaryCost);
                    return;
                case NOTHING_SELECTED:
                    // Cleared first, since the plain labels chosen below do not clear it.
                    view.setWithoutDiscountPrice(null);
                    if (costEstimation) {
                        // Delivery types always get a plain label on this step when estimation is
                        // on.
                        if (type != null && type.isDeliveryType()) {
                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                textRes = R.string.offer_dialog_negative;
                                break;
                            }
                            textRes = R.string.create_order_btn_text;
                            break;
                        }
                        if (singleHiddenType) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                showEstimatedCost(view, context);
                                return;
                            }
                            if (departure != null && !departure.isEmptyAddress()) {
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    showCost(view, context, hasPreliminaryCost);
                                    return;
                                }
                                if (!emptyStops) {
                                    if (allowsNoCoordinates && stopsWithoutCoordinates
                                            || !destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                        if (allowsNoCoordinates && destination != null && !destination.withCoordinates()
                                                || !routeRequired) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressRequired(view, context);
                            return;
                        }
                        // Minimal-cost mode on this step shows only plain offer or create labels,
                        // or the address text, and never a price.
                        if (minimalCostMode) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                    textRes = R.string.offer_dialog_negative;
                                    break;
                                }
                                textRes = R.string.create_order_btn_text;
                                break;
                            }
                            if (departure != null && !departure.isEmptyAddress() && !emptyStops) {
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                                if (!emptyStops) {
                                    if (allowsNoCoordinates && stopsWithoutCoordinates) {
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                        if (allowsNoCoordinates && destination != null && !destination.withCoordinates()) {
                                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                textRes = R.string.offer_dialog_negative;
                                                break;
                                            }
                                            textRes = R.string.create_order_btn_text;
                                            break;
                                        }
                                        boolean offerMode = PaymentMenuBaseView.canUseAuctionOrders();
                                        if (!routeRequired ? offerMode : offerMode) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                }
                            }
                            showAddressRequired(view, context);
                            return;
                        }
                        // General path: a fully coordinated route shows the estimate; partial
                        // addresses show a cost only when a preliminary cost exists.
                        if (departure != null && departure.withCoordinates() && destination != null
                                && destination.withCoordinates() && !stopsWithoutCoordinates) {
                            showEstimatedCost(view, context);
                            return;
                        }
                        if (departure != null && !departure.isEmptyAddress()) {
                            if (allowsNoCoordinates && !departure.withCoordinates()) {
                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                    textRes = R.string.offer_dialog_negative;
                                    break;
                                }
                                textRes = R.string.create_order_btn_text;
                                break;
                            }
                            if (!emptyStops) {
                                if (allowsNoCoordinates && stopsWithoutCoordinates) {
                                    if (hasPreliminaryCost) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                                if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                    if (hasPreliminaryCost) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                                if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                    if (allowsNoCoordinates && destination != null && !destination.withCoordinates()) {
                                        if (hasPreliminaryCost) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                            }
                        }
                        showAddressRequired(view, context);
                        return;
                    }
                    // Estimation off on this step: a single hidden type goes to showCost, and
                    // every other type gets a plain label.
                    if (singleHiddenType) {
                        showCost(view, context, hasPreliminaryCost);
                        return;
                    }
                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                        textRes = R.string.offer_dialog_negative;
                        break;
                    }
                    textRes = R.string.create_order_btn_text;
                    break;
                default:
                    return;
            }
            view.setText(textRes);
        }

        /**
         * Middle-screen counterpart, matched by ordinal. Ordinals 2 to 4 get prices much like
         * applyFinalCost, with minimal-cost mode read for full mode and delivery types labelled
         * plainly. Ordinal 0 shows the next label unless a branch picks a plain, combined, cost or
         * address text. Other ordinals change nothing.
         */
        private static void applyMiddleCost(FooterButtonView view, OrderStep step, Context context) {
            OrderController orderController = OrderController.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            PaymentManager paymentManager = PaymentManager.getInstance();
            boolean costEstimation = orderController.isUseCalcOrderCost();
            boolean allowsNoCoordinates = orderController.isAddressWithoutCoordinatesAllowed();
            boolean minimalCostMode = crewTypeManager.isMinimalCostMode(OrderController.getInstance().isFullMode());
            boolean singleHiddenType = hasSingleHiddenCrewType();
            boolean stopsWithoutCoordinates = orderController.hasStopsWithoutCoordinates();
            boolean emptyStops = orderController.hasEmptyStops();
            boolean withoutCost = orderController.isCostHidden();
            boolean hasPreliminaryCost = OrderController.getInstance().hasPreliminaryCost();
            boolean destinationRequired = !orderController.isDestinationOptional();
            boolean routeRequired = orderController.isRouteNeeded();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating departure = orderController.getDepartureAddress();
            AddressBeforeCreating destination = orderController.getDestinationAddress();
            int fixedCostForType = paymentManager.getAuctionCostForCrew(type) > 0.0
                    && (orderController.isAuctionAvailable(type) || orderController.canUseAuctionFor(type)) ? 1 : 0;
            int hasFixedCost = paymentManager.getAuctionCost() > 0.0 ? 1 : 0;
            boolean fixedCostOrder = orderController.isAuctionEnabled();
            boolean auctionAvailable = canUseAuction();
            // Steps are matched by their ordinals
            int stepIndex = step.ordinal();
            int textRes;
            // Ordinals 2 to 4 that pass every address check without a return fall through to
            // showEstimatedCost at the end of this case.
            switch (stepIndex) {
                case 2:
                case 3:
                case 4:
                    if (costEstimation) {
                        if (singleHiddenType) {
                            // When both ends have coordinates this block is skipped and the case
                            // falls through to showEstimatedCost.
                            if (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || orderController.hasStopsWithoutCoordinates()) {
                                if (departure != null && !departure.isEmptyAddress()) {
                                    if (allowsNoCoordinates && !departure.withCoordinates()) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (!orderController.hasEmptyStops()) {
                                        if (allowsNoCoordinates && orderController.hasStopsWithoutCoordinates()
                                                || !destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                            if (allowsNoCoordinates && destination != null && !destination.withCoordinates()
                                                    || !routeRequired) {
                                                showCost(view, context, hasPreliminaryCost);
                                                return;
                                            }
                                            return;
                                        }
                                    }
                                }
                                showAddressRequired(view, context);
                                return;
                            }
                        } else if (minimalCostMode) {
                            // Delivery types in minimal-cost mode get a plain label before any
                            // address check.
                            if (type != null && type.isDeliveryType()) {
                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                    textRes = R.string.offer_dialog_negative;
                                    break;
                                }
                                textRes = R.string.create_order_btn_text;
                                break;
                            }
                            if (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || stopsWithoutCoordinates) {
                                if (departure == null || departure.isEmptyAddress()) {
                                    showAddressRequired(view, context);
                                    return;
                                }
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    showCost(view, context, hasPreliminaryCost);
                                    return;
                                }
                                if (emptyStops) {
                                    showAddressRequired(view, context);
                                    return;
                                }
                                if (allowsNoCoordinates && stopsWithoutCoordinates) {
                                    showCost(view, context, hasPreliminaryCost);
                                    return;
                                }
                                boolean useCost;
                                if (destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                    if (destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        showAddressRequired(view, context);
                                        return;
                                    }
                                    if (!allowsNoCoordinates || destination == null || destination.withCoordinates()) {
                                        if (!routeRequired) {
                                            showCost(view, context, hasPreliminaryCost);
                                            return;
                                        }
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (hasPreliminaryCost || fixedCostOrder || auctionAvailable) {
                                        useCost = true;
                                    } else {
                                        useCost = false;
                                    }
                                    showCost(view, context, useCost);
                                    return;
                                }
                                // Optional, empty destination with no fixed, auction or
                                // usable-auction price goes to showCost. Any of those prices falls
                                // through to the estimate.
                                if (hasFixedCost == 0 && !fixedCostOrder && !auctionAvailable) {
                                    if (hasPreliminaryCost || fixedCostForType != 0) {
                                        useCost = true;
                                    } else {
                                        useCost = false;
                                    }
                                    showCost(view, context, useCost);
                                    return;
                                }
                            }
                        } else {
                            // Types that hide estimates get a plain label on ordinals 2 to 4 as
                            // well.
                            if (type != null && !type.needToShowEstimate()) {
                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                    textRes = R.string.offer_dialog_negative;
                                    break;
                                }
                                textRes = R.string.create_order_btn_text;
                                break;
                            }
                            if (departure == null || !departure.withCoordinates() || destination == null
                                    || !destination.withCoordinates() || stopsWithoutCoordinates) {
                                if (departure != null && !departure.isEmptyAddress()) {
                                    if (allowsNoCoordinates && !departure.withCoordinates()) {
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                    if (!emptyStops) {
                                        if (allowsNoCoordinates && stopsWithoutCoordinates) {
                                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                textRes = R.string.offer_dialog_negative;
                                                break;
                                            }
                                            textRes = R.string.create_order_btn_text;
                                            break;
                                        }
                                        if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                            if (hasPreliminaryCost) {
                                                showCost(view, context, hasPreliminaryCost);
                                                return;
                                            }
                                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                textRes = R.string.offer_dialog_negative;
                                                break;
                                            }
                                            textRes = R.string.create_order_btn_text;
                                            break;
                                        }
                                        if (!destinationRequired || destination != null && !destination.isEmptyAddress()) {
                                            if (allowsNoCoordinates && destination != null && !destination.withCoordinates()) {
                                                if (hasPreliminaryCost) {
                                                    showCost(view, context, hasPreliminaryCost);
                                                    return;
                                                }
                                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                    textRes = R.string.offer_dialog_negative;
                                                    break;
                                                }
                                                textRes = R.string.create_order_btn_text;
                                                break;
                                            }
                                            if (!routeRequired) {
                                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                    textRes = R.string.offer_dialog_negative;
                                                    break;
                                                }
                                                textRes = R.string.create_order_btn_text;
                                                break;
                                            }
                                            if (hasPreliminaryCost) {
                                                showCost(view, context, hasPreliminaryCost);
                                                return;
                                            }
                                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                textRes = R.string.offer_dialog_negative;
                                                break;
                                            }
                                            textRes = R.string.create_order_btn_text;
                                            break;
                                        }
                                    }
                                }
                                showAddressRequired(view, context);
                                return;
                            }
                        }
                    } else if (!singleHiddenType || !hasPreliminaryCost) {
                        showCost(view, context, hasPreliminaryCost);
                        return;
                    }
                    showEstimatedCost(view, context);
                    return;
                case 0:
                    // Ordinal 0 clears the without-discount price, then mostly chooses between an
                    // order label and the next label. withoutCost turns would-be order labels into
                    // the next label. A needed route with usable addresses returns without a
                    // label.
                    view.setWithoutDiscountPrice(null);
                    if (costEstimation) {
                        if (singleHiddenType) {
                            if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !orderController.hasStopsWithoutCoordinates()) {
                                if (!withoutCost) {
                                    if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                        textRes = R.string.offer_dialog_negative;
                                        break;
                                    }
                                    textRes = R.string.create_order_btn_text;
                                    break;
                                }
                            } else {
                                if (departure == null || departure.isEmptyAddress()) {
                                    showAddressRequired(view, context);
                                    return;
                                }
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    if (!withoutCost) {
                                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                            textRes = R.string.offer_dialog_negative;
                                            break;
                                        }
                                        textRes = R.string.create_order_btn_text;
                                        break;
                                    }
                                } else {
                                    if (orderController.hasEmptyStops()) {
                                        // Empty stops on this path show a cost rather than the
                                        // address text.
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                    if (allowsNoCoordinates && orderController.hasStopsWithoutCoordinates()) {
                                        if (!withoutCost) {
                                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                textRes = R.string.offer_dialog_negative;
                                                break;
                                            }
                                            textRes = R.string.create_order_btn_text;
                                            break;
                                        }
                                    } else if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        if (!withoutCost) {
                                            if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                textRes = R.string.offer_dialog_negative;
                                                break;
                                            }
                                            textRes = R.string.create_order_btn_text;
                                            break;
                                        }
                                    } else {
                                        if (destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                            showAddressRequired(view, context);
                                            return;
                                        }
                                        if (allowsNoCoordinates && destination != null && !destination.withCoordinates()) {
                                            if (!withoutCost) {
                                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                    textRes = R.string.offer_dialog_negative;
                                                    break;
                                                }
                                                textRes = R.string.create_order_btn_text;
                                                break;
                                            }
                                        } else {
                                            if (routeRequired) {
                                                return;
                                            }
                                            if (!withoutCost) {
                                                if (PaymentMenuBaseView.canUseAuctionOrders()) {
                                                    textRes = R.string.offer_dialog_negative;
                                                    break;
                                                }
                                                textRes = R.string.create_order_btn_text;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (minimalCostMode) {
                            // Minimal-cost mode on ordinal 0 picks only the combined label, for
                            // combined orders, or the address text. All other results end in the
                            // next label.
                            if (type != null && type.isDeliveryType()) {
                                if (crewTypeManager.isCombinedOrder()) {
                                    textRes = R.string.combined_footer_button_text;
                                    break;
                                }
                            } else if (type != null && type.isPartnerType()) {
                                if (crewTypeManager.isCombinedOrder()) {
                                    textRes = R.string.combined_footer_button_text;
                                    break;
                                }
                            } else if (departure != null && departure.withCoordinates() && destination != null
                                    && destination.withCoordinates() && !stopsWithoutCoordinates) {
                                if (crewTypeManager.isCombinedOrder()) {
                                    textRes = R.string.combined_footer_button_text;
                                    break;
                                }
                            } else {
                                if (departure == null || departure.isEmptyAddress()) {
                                    showAddressRequired(view, context);
                                    return;
                                }
                                if (allowsNoCoordinates && !departure.withCoordinates()) {
                                    if (crewTypeManager.isCombinedOrder()) {
                                        textRes = R.string.combined_footer_button_text;
                                        break;
                                    }
                                } else {
                                    if (emptyStops) {
                                        showAddressRequired(view, context);
                                        return;
                                    }
                                    if (!allowsNoCoordinates || !stopsWithoutCoordinates) {
                                        if (!destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                            if (crewTypeManager.isCombinedOrder()) {
                                                textRes = R.string.combined_footer_button_text;
                                                break;
                                            }
                                        } else {
                                            if (destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                                showAddressRequired(view, context);
                                                return;
                                            }
                                            if (allowsNoCoordinates && destination != null && !destination.withCoordinates()) {
                                                if (crewTypeManager.isCombinedOrder()) {
                                                    textRes = R.string.combined_footer_button_text;
                                                    break;
                                                }
                                            } else {
                                                boolean combinedOrder = crewTypeManager.isCombinedOrder();
                                                if (!routeRequired ? combinedOrder : combinedOrder) {
                                                    textRes = R.string.combined_footer_button_text;
                                                    break;
                                                }
                                            }
                                        }
                                    } else if (crewTypeManager.isCombinedOrder()) {
                                        textRes = R.string.combined_footer_button_text;
                                        break;
                                    }
                                }
                            }
                        } else if (departure == null || !departure.withCoordinates() || destination == null
                                || !destination.withCoordinates() || stopsWithoutCoordinates) {
                            // General path: only missing addresses or a destination without
                            // coordinates that has a preliminary cost change the next label.
                            if (departure == null || departure.isEmptyAddress()) {
                                showAddressRequired(view, context);
                                return;
                            }
                            if (!allowsNoCoordinates || departure.withCoordinates()) {
                                if (emptyStops) {
                                    showAddressRequired(view, context);
                                    return;
                                }
                                if ((!allowsNoCoordinates || !stopsWithoutCoordinates) && (!routeRequired || destinationRequired
                                        || destination != null && !destination.isEmptyAddress())) {
                                    if (destinationRequired && (destination == null || destination.isEmptyAddress())) {
                                        showAddressRequired(view, context);
                                        return;
                                    }
                                    if (allowsNoCoordinates && destination != null && !destination.withCoordinates()
                                            && hasPreliminaryCost) {
                                        showCost(view, context, hasPreliminaryCost);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Every branch of ordinal 0 that did not pick a label or return ends here.
                    textRes = R.string.button_next;
                    break;
                default:
                    return;
            }
            view.setText(textRes);
        }

        /**
         * Returns 0 when estimation is off, when there is no preliminary info, or when no type is
         * selected.
         */
        private static double getSelectedCrewCost() {
            if (OrderController.getInstance().isUseCalcOrderCost()) {
                OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
                CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
                if (info != null && type != null) {
                    return info.getCostForCrewGroup(type).getCost();
                }
            }
            return 0.0;
        }

        /**
         * Same test as isAuctionAvailable, written as a static method for this helper class.
         */
        private static boolean canUseAuction() {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            return type != null && type.canUseAuctionOrders() && info != null && info.canUseAuctionOrders();
        }

        /**
         * Counts only when a route is needed, the destination is required and the selected type is
         * neither partner nor delivery. A destination with an empty title counts as missing.
         */
        private static boolean isArrivalAddressMissing() {
            OrderController orderController = OrderController.getInstance();
            UncreatedOrder order = orderController.getUncreatedOrder();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            AddressBeforeCreating destinationAddress = order.getDestinationAddress();
            boolean destinationRequired = !orderController.isDestinationOptional();
            return orderController.isRouteNeeded() && destinationRequired && type != null && !type.isPartnerType()
                    && !type.isDeliveryType() && (destinationAddress == null || destinationAddress.isEmptyTitle());
        }

        /**
         * Counts only with cost estimation on: the departure is missing, empty, or lacks
         * coordinates where those are required. && binds tighter than ||, so a null departure
         * never reaches the later calls.
         */
        private static boolean isDepartureAddressMissing() {
            OrderController orderController = OrderController.getInstance();
            boolean costEstimation = orderController.isUseCalcOrderCost();
            boolean allowsNoCoordinates = orderController.isAddressWithoutCoordinatesAllowed();
            AddressBeforeCreating departure = orderController.getDepartureAddress();
            return costEstimation && departure == null || costEstimation && departure.isEmptyAddress()
                    || costEstimation && !departure.withCoordinates() && !allowsNoCoordinates;
        }

        /**
         * Empty stops count only when estimation and multi-address are both on.
         */
        private static boolean hasMissingStops() {
            OrderController orderController = OrderController.getInstance();
            return orderController.isUseCalcOrderCost() && orderController.isMultiAddressEnabled()
                    && orderController.hasEmptyStops();
        }

        /**
         * True only for a list of exactly one type that is hidden. It reads getCrewTypeList, not
         * the cached list used by updateTabs.
         */
        private static boolean hasSingleHiddenCrewType() {
            ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypeList();
            boolean singleHidden = false;
            if (types == null) {
                return false;
            }
            List<CrewType> crewTypes = types.getCrewTypes();
            if (crewTypes != null && crewTypes.size() == 1) {
                CrewType type = crewTypes.get(0);
                if (type != null && type.isHidden()) {
                    singleHidden = true;
                }
            }
            return singleHidden;
        }

        /**
         * With nothing missing it falls back to the estimated price. Otherwise it joins the prefix
         * with one suffix resource, picked by testing in order: both departure and arrival,
         * departure only, arrival only, stops. The error state is cleared before the text is set.
         */
        private static void showAddressRequired(FooterButtonView view, Context context) {
            boolean departureMissing = isDepartureAddressMissing();
            boolean arrivalMissing = isArrivalAddressMissing();
            boolean stopsMissing = hasMissingStops();
            String prefix = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            if (!departureMissing && !arrivalMissing && !stopsMissing) {
                showEstimatedCost(view, context);
            } else {
                String message;
                if (departureMissing && arrivalMissing) {
                    message = String.format("%1$s%2$s", prefix,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival));
                } else if (departureMissing) {
                    message = String.format("%1$s%2$s", prefix,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure));
                } else if (arrivalMissing) {
                    message = String.format("%1$s%2$s", prefix,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival));
                } else {
                    if (!stopsMissing) {
                        return;
                    }
                    message = String.format("%1$s%2$s", prefix,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops));
                }
                view.setErrorState(false);
                view.setTexts(null, message, FooterButtonView.TextLayout.DOUBLE_LINE);
            }
        }

        /**
         * Price text for the selected type from the preliminary info. It falls back to a minimal
         * cost of 0 with no type, no info, or minimal-cost mode without a needed route. Fake types
         * take estimateIsFinal from whether the crew type can change. A "~" marks a positive cost
         * that is not final. Edit-allowed orders get the short cost. Others get the discounted
         * price, with the full price as the without-discount price when they differ and discounts
         * may be shown.
         */
        private static void showEstimatedCost(FooterButtonView view, Context context) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderController orderController = OrderController.getInstance();
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            if (type instanceof FakeCrewType) {
                type.setEstimateIsFinal(orderController.isCurrentCrewTypeChangeable());
            }
            OrderPreliminaryInfo info = orderController.getPreliminaryInfo();
            if (info == null) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            boolean fullMode = orderController.isFullMode();
            if (!orderController.isRouteNeeded() && orderController.isUseCalcOrderCost()
                    && CrewTypeManager.getInstance().isMinimalCostMode(fullMode)) {
                showMinimalCost(view, context, 0.0);
                return;
            }
            OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(type);
            // The auction cost replaces the preliminary one when the balance is positive. Either
            // is floored at 0. Example: a preliminary cost of -5 becomes 0, so no "~" is added.
            double cost = Math.max(PaymentMenuBaseView.hasPositiveBalance() ? paymentManager.getAuctionCost() : costForCrewGroup.getCost(), 0.0);
            boolean estimateIsFinal = type.isEstimateIsFinal();
            String prefix = "";
            if (!estimateIsFinal && !orderController.isCostFinalFor(type) && cost > 0.0) {
                prefix = "~";
            }
            String withoutDiscountPrice;
            if (type.needToShowEstimate()) {
                String price;
                if (orderController.isOrderEditAllowed()) {
                    price = String.format("%1$s%2$s", prefix, paymentManager.formatShortCost(
                            PaymentMenuBaseView.hasPositiveBalance() ? paymentManager.getAuctionCost() : cost));
                    view.setTextResWithSubtext(price, PaymentMenuBaseView.getOrderButtonText(),
                            PaymentMenuBaseView.getOrderButtonType());
                    return;
                }
                double discountedCost = paymentManager.getFinalPrice(
                        PaymentMenuBaseView.hasPositiveBalance() ? paymentManager.getAuctionCost() : cost);
                // Example: a cost of 500 with a final price of 450 and discounts shown gives 450
                // with 500 as the without-discount price. A final price of 500 gives just 500.
                if (discountedCost == cost || !paymentManager.canShowDiscount()) {
                    price = String.format("%1$s%2$s", prefix, paymentManager.formatPriceWithKey(
                            PaymentMenuBaseView.hasPositiveBalance() ? paymentManager.getAuctionCost() : cost));
                    view.setTextResWithSubtext(price, PaymentMenuBaseView.getOrderButtonText(),
                            PaymentMenuBaseView.getOrderButtonType());
                    return;
                }
                view.setTextResWithSubtext(String.format("%1$s%2$s", prefix, paymentManager.formatPriceWithKey(discountedCost)),
                        PaymentMenuBaseView.getOrderButtonText(), PaymentMenuBaseView.getOrderButtonType());
                withoutDiscountPrice = String.format("%1$s%2$s", prefix, paymentManager.formatPriceWithKey(cost));
            } else {
                view.setText(PaymentMenuBaseView.canUseAuctionOrders() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
                withoutDiscountPrice = null;
            }
            view.setWithoutDiscountPrice(withoutDiscountPrice);
        }

        /**
         * Shows a "from" price in the minimal-cost format, unless the type hides estimates, which
         * gets a plain label. Edit-allowed orders get the short cost without the format. Negative
         * costs show as 0.
         */
        private static void showMinimalCost(FooterButtonView view, Context context, double cost) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderController orderController = OrderController.getInstance();
            String costFormat = context.getString(R.string.available_crew_minimal_cost_format_from);
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type != null && !type.needToShowEstimate()) {
                view.setText(PaymentMenuBaseView.canUseAuctionOrders() ? R.string.offer_dialog_negative : R.string.create_order_btn_text);
            } else {
                view.setTextResWithSubtext(orderController.isOrderEditAllowed()
                                ? PaymentManager.getInstance().formatShortCost(Math.max(cost, 0.0))
                                : String.format(costFormat, paymentManager.formatPriceWithKey(Math.max(cost, 0.0))),
                        PaymentMenuBaseView.getOrderButtonText(), PaymentMenuBaseView.getOrderButtonType());
            }
        }

        /**
         * Shows a "from" price when the computed cost is positive, otherwise a plain label. The
         * cost is the auction cost for auction orders, else the preliminary cost or the type's
         * minimum cost as the flag says, floored at 0. Example: flag false with a minimum of 300
         * shows "from" 300. Label order: offer, then create, then combined. With no selected type,
         * combined is never chosen.
         */
        private static void showCost(FooterButtonView view, Context context, boolean usePreliminaryCost) {
            if (view != null && context != null) {
                OrderController orderController = OrderController.getInstance();
                PaymentManager paymentManager = PaymentManager.getInstance();
                CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
                int textRes;
                if (type != null) {
                    OrderPreliminaryInfo info = OrderController.getInstance().getPreliminaryInfo();
                    if (info != null) {
                        OrderPreliminaryInfo.Cost costForCrewGroup = info.getCostForCrewGroup(type);
                        double cost;
                        if (orderController.isAuctionEnabledForOrder()) {
                            cost = paymentManager.getAuctionCost();
                        } else {
                            cost = Math.max(usePreliminaryCost ? costForCrewGroup.getCost() : type.getMinCost(), 0.0);
                        }
                        if (cost > 0.0) {
                            showMinimalCost(view, context, cost);
                            return;
                        }
                        if (PaymentMenuBaseView.canUseAuctionOrders()) {
                            textRes = R.string.offer_dialog_negative;
                        } else if (!CrewTypeManager.getInstance().isCombinedOrder()) {
                            textRes = R.string.create_order_btn_text;
                        } else {
                            textRes = R.string.combined_footer_button_text;
                        }
                    } else if (PaymentMenuBaseView.canUseAuctionOrders()) {
                        textRes = R.string.offer_dialog_negative;
                    } else if (!CrewTypeManager.getInstance().isCombinedOrder()) {
                        textRes = R.string.create_order_btn_text;
                    } else {
                        textRes = R.string.combined_footer_button_text;
                    }
                } else if (!PaymentMenuBaseView.canUseAuctionOrders()) {
                    textRes = R.string.create_order_btn_text;
                } else {
                    textRes = R.string.offer_dialog_negative;
                }
                view.setText(textRes);
            }
        }
    }

    // The additional buttons group (tabs) under the footer; its height is getButtonsViewHeight.
    public void setButtonsVisible(boolean visible) {
        // GONE removes the group from the layout, so the cached getButtonsViewHeight value no
        // longer matches what is on screen.
        additionalButtons.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // The footer (order) button is the "next" button of the step screens.
    public void setNextButtonVisible(boolean visible) {
        // GONE removes the button from the layout, and the auction control keeps its guideline
        // position.
        footerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the button's own enabled flag, which updateFooterButtonText and the setters change.
     */
    public boolean isFooterButtonEnabled() {
        return footerButton.isEnabled();
    }

    public void setFooterHidden(boolean hidden) {
        // GONE removes the container from the layout; VISIBLE puts it back.
        footerButtonContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    // Gives the panel and the buttons group their own heights back after the menu animations.
    public void resetBottomLayout() {
        // Alpha is set back to 1 together with the heights.
        ViewAnimationUtils.setWrapContentHeight(this);
        ViewAnimationUtils.setWrapContentHeight(additionalButtons);
        additionalButtons.setAlpha(1f);
    }
}
