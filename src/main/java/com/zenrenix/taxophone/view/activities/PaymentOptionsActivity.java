/*
 * Runs the payment options screen: one container shows the payment methods list, the bonus view or
 * the promo code view, and a separate invoice amount panel slides over it. Child views, the drag
 * handler and the invoice dialog all report back through the listener methods, and many of those
 * callbacks are left empty. Three fields decide what a back press does: screenMode, invoiceVisible
 * and animating. The panel's show and hide paths only set its final state in
 * setInvoiceAmountVisible, once an animation ends. An entered amount becomes a PaymentManager
 * invoice request on an RxJava background thread, and the result comes back as an
 * InvoiceRequestDialog.
 */
package com.zenrenix.taxophone.view.activities;

import appstate.PaymentManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler2;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.main_menu.ReferralCodeMenuView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import com.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;
import com.zenrenix.taxophone.view.view.main_menu.RequestAmountView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.analytics2.AnalyticsScreens;
import app.client.ClientInfoRepository;
import app.dialog.InvoiceRequestDialog;
import app.log.AppLogger;
import app.startup.SessionDataLoader;
import addressmap.MarkerIconFactory;
import address.model.ButtonStyle;
import analytics.AnalyticsTracker;
import app.util3.DisplayUtils;
import crewtypes.CrewTypeManager;
import requirements.RequirementsRepository;

/**
 * Implements six listener interfaces so the views, the drag handler and the dialog built in this
 * class can hand events straight to the activity.
 */
public class PaymentOptionsActivity extends ConnectivityActivity implements
        PaymentMenuView.PaymentMenuListener,
        MenuBonusView.BonusListener,
        ReferralCodeMenuView.CodeInputListener,
        DragTouchHandler2.DragCallback,
        RequestAmountView.AmountListener,
        InvoiceRequestDialog.InvoiceRequestListener {

    /**
     * Holds every invoice subscription so that onDestroy can dispose of them, and no result
     * handler then touches views after the activity is gone.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Names the subview now shown in R.id.screen_container; only PAYMENT is a root screen.
     */
    private enum ScreenMode { PAYMENT, PROMO, BONUS }

    /**
     * Starts as PAYMENT and changes with each show method; onBackPressed returns from BONUS or
     * PROMO to PAYMENT instead of finishing.
     */
    private ScreenMode screenMode = ScreenMode.PAYMENT;
    /**
     * Becomes true only when a show animation ends in setInvoiceAmountVisible(true), and false
     * after a hide; it makes back presses close the panel.
     */
    private boolean invoiceVisible;
    /**
     * Set when a show or hide animation starts and cleared by setInvoiceAmountVisible; while it is
     * true, onBackPressed ignores the press.
     */
    private boolean animating;
    private TopBarView topBar;
    private PaymentMenuView paymentMethodsView;
    private RequestAmountView invoiceAmountView;

    private View waitProgressShadow;
    private ProgressBar waitProgressBar;
    private TextView waitProgressTitle;
    private TextView waitProgressMessage;
    /**
     * Built at field initialisation with this activity as its DragCallback, so onMoveUp,
     * onMoveDown, onTargetReached and onDragStart come back here.
     */
    private final DragTouchHandler2 invoiceAnimator = new DragTouchHandler2(this);
    private ReferralCodeMenuView promoView;
    private MenuBonusView bonusView;
    private View invoiceAmountBackground;
    private InterceptableFrameLayout invoiceAmountContainer;
    private FrameLayout draggableContainer;
    /**
     * A copy made with MotionEvent.obtain of the last down event on the panel, kept until a move
     * decides that the gesture is a drag.
     */
    private MotionEvent pendingDownEvent;

    /**
     * Needs setContentView first because it looks views up by id; the three screen views are built
     * in code and not inflated from the layout.
     */
    private void initViews() {
        topBar = findViewById(R.id.top_bar_view);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);

        initPaymentMethodsView();
        initPromoView();
        initBonusView();
    }

    /**
     * Depends on initViews having set topBar; back clicks go through onBackPressed, so they follow
     * the same panel and subscreen rules.
     */
    private void initTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.onAttached();
        topBar.setClickListener(this::onTopBarBackClicked);
    }

    private void initPaymentMethodsView() {
        paymentMethodsView = new PaymentMenuView(this);
        paymentMethodsView.setListener(this);
    }

    private void initPromoView() {
        promoView = new ReferralCodeMenuView(this);
        promoView.setListener(this);
    }

    private void initBonusView() {
        bonusView = new MenuBonusView(this);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
    }

    /**
     * Builds the amount view and starts the panel hidden; it must run after initViews because it
     * uses the background and container views found there.
     */
    private void initPaymentView() {
        invoiceAmountView = new RequestAmountView(this);
        invoiceAmountView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountView.setListener(this);
        invoiceAmountView.setupPaymentButton();
        // The panel starts hidden and only appears through onAddFundsRequested.
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        invoiceAmountBackground.setOnClickListener(this::onInvoiceBackgroundClicked);
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Container touches are split between the amount view and the draggable container, background
     * touches go only to the draggable container, and draggable touches drive invoiceAnimator.
     */
    private void initTouchListeners() {
        invoiceAmountContainer.setOnTouchListener((v, event) -> onInvoiceAmountTouch(v, event));
        invoiceAmountBackground.setOnTouchListener((v, event) -> onBackgroundTouch(v, event));
        draggableContainer.setOnTouchListener((v, event) -> onDraggableTouch(v, event));
    }

    /**
     * A null or empty email both count as missing, because TextUtils.isEmpty accepts null.
     */
    private boolean hasEmail() {
        return !TextUtils.isEmpty(ClientInfoRepository.getInstance().getCurrentEmail());
    }

    private void onTopBarBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Always consumes the event. A tap with no move sends its down and up to the amount view,
     * while the draggable container gets only the up. The first move first replays the stored down
     * so the draggable container sees a whole gesture, then later moves go straight through.
     */
    private boolean onInvoiceAmountTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // The down event is kept until the gesture turns into a move, then replayed to the draggable container.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pendingDownEvent = MotionEvent.obtain(event);
                dispatchTouchToInvoice(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pendingDownEvent != null) {
                    dispatchTouchToDraggable(pendingDownEvent);
                    pendingDownEvent = null;
                }
                dispatchTouchToDraggable(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dispatchTouchToInvoice(event);
                dispatchTouchToDraggable(event);
                pendingDownEvent = null;
                break;
        }
        return true;
    }

    private boolean onBackgroundTouch(View v, MotionEvent event) {
        dispatchTouchToDraggable(event);
        return true;
    }

    /**
     * Builds a new DragTarget for each event with forward false, so dragging always moves the
     * panel toward its hidden position.
     */
    private boolean onDraggableTouch(View v, MotionEvent event) {
        invoiceAnimator.handleTouch(createInvoiceAnimationParams(event, false), this);
        return true;
    }

    /**
     * Only the container's first child gets the event; after a hide removes all children, events
     * are dropped here.
     */
    private void dispatchTouchToInvoice(MotionEvent event) {
        if (event == null || invoiceAmountContainer.getChildCount() <= 0) return;
        View child = invoiceAmountContainer.getChildAt(0);
        if (child != null) {
            child.dispatchTouchEvent(event);
        }
    }

    private void dispatchTouchToDraggable(MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    // === Invoice Animation ===

    private DragTouchHandler2.DragTarget createInvoiceAnimationParams(MotionEvent event, boolean forward) {
        // forward true runs from screen height down to the top margin, which shows the panel;
        // false runs the other way to hide it. For example, with a screen height of 2000 and a
        // margin of 200, a show goes 2000→200 and a hide goes 200→2000, and the callback applies
        // visible = forward.
        final int topMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        return new DragTouchHandler2.DragTarget(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceAmountView,
                draggableContainer,
                forward ? DisplayUtils.getScreenHeight() : topMargin,
                forward ? topMargin : DisplayUtils.getScreenHeight(),
                event,
                createInvoiceAnimationCallback(forward));
    }

    /**
     * The returned listener fixes the panel's final state when an animation ends; onMoveUp and
     * onMoveDown also call it by hand after their fades.
     */
    private PropertyAnimator.EndListener createInvoiceAnimationCallback(boolean visible) {
        return () -> setInvoiceAmountVisible(visible);
    }

    /**
     * Both branches clear animating and turn interception back on. Hiding also detaches the amount
     * view, so onAddFundsRequested must attach it again before the next show.
     */
    private void setInvoiceAmountVisible(boolean visible) {
        if (visible) {
            invoiceAmountBackground.setAlpha(1.0f);
            invoiceAmountContainer.setAlpha(1.0f);
            invoiceAmountView.setAlpha(1.0f);
            draggableContainer.setAlpha(1.0f);
            invoiceVisible = true;
        } else {
            invoiceAmountView.hideKeyboard();
            removeAllChildViews(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0f);
            invoiceAmountContainer.setAlpha(0f);
            invoiceAmountView.setAlpha(0f);
            invoiceVisible = false;
        }
        animating = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Updating screenMode here is what lets a back press return to the payment list.
     */
    private void showBonusScreen() {
        replaceViewById(R.id.screen_container, bonusView);
        screenMode = ScreenMode.BONUS;
        setTitleResource(R.string.activity_balance_bonus_title);
    }

    private void showPromoScreen() {
        replaceViewById(R.id.screen_container, promoView);
        screenMode = ScreenMode.PROMO;
        setTitleResource(R.string.link_to_payment_option_promo_title);
    }

    /**
     * Public and reached from onCreate and onBackPressed; it needs topBar to be set because it
     * changes the title.
     */
    public void showPaymentMethods() {
        attachViewById(R.id.screen_container, paymentMethodsView);
        screenMode = ScreenMode.PAYMENT;
        setTitleResource(R.string.nav_item_payments_methods);
    }

    /**
     * Sent once per onCreate with an empty bundle, separate from the screen event sent on each
     * resume.
     */
    private void sendBalanceOpenEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_balance_open", new Bundle());
    }

    /**
     * Calls onAttached after setTitle, the same way initTopBar ends, so each title change follows
     * the bar's own setup step.
     */
    private void setTitleResource(int stringRes) {
        topBar.setTitle(getString(stringRes));
        topBar.onAttached();
    }

    private void sendScreenOpenEvent() {
        AnalyticsTracker.getInstance().logCurrentScreen(this, AnalyticsScreens.PAYMENT_OPTIONS, getClass(), new Bundle());
    }

    /**
     * The progress overlay is shown before subscribing and hidden again by both the success and
     * the error handler.
     */
    private void requestInvoice(CreateInvoiceParam param) {
        showWaitProgress();

        // The request runs on a background scheduler and its result is delivered on the scheduler
        // given to observeOn, which is where the dialog and progress views are touched.
        io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance().createInvoice(param)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        answer -> onInvoiceSuccess((Boolean) answer),
                        error -> onInvoiceError((Throwable) error)
                );

        // Without this, a request still running at onDestroy could call the handlers on a
        // destroyed activity.
        disposables.add(disposable);
    }

    /**
     * Hides the progress before building the dialog, and sets this activity as the dialog's
     * listener.
     */
    private void onInvoiceSuccess(Boolean answer) {
        hideWaitProgress();
        InvoiceRequestDialog dialogFragment = new InvoiceRequestDialog(Boolean.TRUE.equals(answer)
                ? InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS
                : InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR);
        dialogFragment.setListener(this);
        // The success dialog is shown the same way as the error dialog; a false or missing answer
        // shows the error dialog instead.
        dialogFragment.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Starts the screen with no extras, so every entry begins on the payment list with the panel
     * closed.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentOptionsActivity.class));
    }

    /**
     * Shows the same error dialog as a false answer, but also logs the throwable.
     */
    private void onInvoiceError(Throwable error) {
        hideWaitProgress();
        InvoiceRequestDialog dialogFragment = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR);
        dialogFragment.setListener(this);
        dialogFragment.showSafely(getSupportFragmentManager(), null, this);
        AppLogger.getInstance().logException(error);
    }

    /**
     * Only sets the texts; the four views stay as the layout defines them until showWaitProgress
     * or hideWaitProgress runs.
     */
    private void initWaitProgress() {
        waitProgressShadow = findViewById(R.id.wait_progress_shadow);
        waitProgressBar = findViewById(R.id.wait_progress_transfer_progress);
        waitProgressTitle = findViewById(R.id.wait_progress_transfer_progress_title);
        waitProgressMessage = findViewById(R.id.wait_progress_transfer_progress_msg);

        waitProgressTitle.setText(R.string.work_in_progress_title);
        waitProgressMessage.setText(R.string.work_in_progress_msg);
    }

    /**
     * The shadow, bar, title and message are always switched together, so the overlay is never
     * left half shown.
     */
    private void showWaitProgress() {
        waitProgressShadow.setVisibility(View.VISIBLE);
        waitProgressBar.setVisibility(View.VISIBLE);
        waitProgressTitle.setVisibility(View.VISIBLE);
        waitProgressMessage.setVisibility(View.VISIBLE);
    }

    private void hideWaitProgress() {
        waitProgressShadow.setVisibility(View.GONE);
        waitProgressBar.setVisibility(View.GONE);
        waitProgressTitle.setVisibility(View.GONE);
        waitProgressMessage.setVisibility(View.GONE);
    }

    @Override
    public void onPaymentsUpdated() {
    }

    /**
     * Fades every panel view that is not already transparent over 150 ms. Views already at alpha 0
     * get no animation, but the timed finish still runs.
     */
    @Override
    public void onMoveDown() {
        if (invoiceAmountBackground.getAlpha() > 0f) {
            invoiceAmountBackground.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceAmountContainer.getAlpha() > 0f) {
            invoiceAmountContainer.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() > 0f) {
            invoiceAmountView.animate().alpha(0f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() > 0f) {
            draggableContainer.animate().alpha(0f).setDuration(150).start();
        }

        // The delay matches the fade length, so hiding detaches the view and sets GONE only after
        // the fade has finished.
        new Handler().postDelayed(this::onInvoiceHideFinished, 150);
    }

    private void onInvoiceHideFinished() {
        createInvoiceAnimationCallback(false).onFinished();
    }

    /**
     * Mirrors onMoveDown: fades every view that is not yet fully opaque up to 1, then marks the
     * panel visible after the same 150 ms.
     */
    @Override
    public void onMoveUp() {
        if (invoiceAmountBackground.getAlpha() < 1f) {
            invoiceAmountBackground.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceAmountContainer.getAlpha() < 1f) {
            invoiceAmountContainer.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() < 1f) {
            invoiceAmountView.animate().alpha(1f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() < 1f) {
            draggableContainer.animate().alpha(1f).setDuration(150).start();
        }

        new Handler().postDelayed(this::onInvoiceShowFinished, 150);
    }

    private void onInvoiceShowFinished() {
        createInvoiceAnimationCallback(true).onFinished();
    }

    /**
     * Acts only while the container is VISIBLE; after a hide it is GONE, so later calls do
     * nothing.
     */
    @Override
    public void onTargetReached() {
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            closeInvoice();
        }
    }

    /**
     * Passes a null event because this hide comes from code and not from a touch; animating stays
     * set until the end listener clears it.
     */
    public void closeInvoice() {
        animating = true;
        invoiceAnimator.animateHide(createInvoiceAnimationParams(null, false));
    }

    private void onInvoiceBackgroundClicked(View view) {
        closeInvoice();
    }

    /**
     * Only an OK result with request code 421 refreshes the list; other results go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 421) {
            paymentMethodsView.refreshPaymentList();
        }
    }

    /**
     * Checks in this order: an animation in progress, an open panel, a bonus or promo subscreen,
     * and only then the default, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (animating) return;

        if (invoiceVisible) {
            closeInvoice();
        } else if (screenMode != null && (screenMode == ScreenMode.BONUS || screenMode == ScreenMode.PROMO)) {
            showPaymentMethods();
            hideKeyboard(paymentMethodsView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * SYSTEM follows the new night flag both ways, DARK reacts only to night, and WHITE reacts
     * only to day; any other pairing stores nothing. For example, with DARK and a switch to day,
     * no mode is changed, but the activity is still recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            // An undefined night flag matches neither case and leaves the stored mode as it was.
            int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    SessionDataLoader.getInstance().setNightModeEnabled(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    SessionDataLoader.getInstance().setNightModeEnabled(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setNightModeEnabled(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setNightModeEnabled(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        // The marker bitmap cache is cleared before recreating, so icons are built again for the
        // new configuration.
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * The order matters: views are found before the top bar is set up, the top bar exists before
     * showPaymentMethods sets a title, and the panel views come from initViews before
     * initPaymentView hides them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_balance);

        initViews();
        initTopBar();
        showPaymentMethods();
        sendBalanceOpenEvent();
        initPaymentView();
        initTouchListeners();
        initWaitProgress();
    }

    /**
     * Disposes subscriptions first, then resets and nulls the payment view; the null checks in
     * onResume and the activity return callbacks rely on this.
     */
    @Override
    protected void onDestroy() {
        disposables.dispose();
        if (paymentMethodsView != null) {
            paymentMethodsView.reset();
            paymentMethodsView = null;
        }
        super.onDestroy();
    }

    /**
     * Reloads payment options on every resume. If either PaymentManager flag is set, it refreshes
     * the list once and clears both flags, so the next resume skips the refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (paymentMethodsView != null) {
            paymentMethodsView.onAttached();
            paymentMethodsView.loadPaymentOptionsFlow();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (paymentManager.isCashAllowed() || paymentManager.isCardSumSet()) {
                paymentMethodsView.refreshPaymentList();
                paymentManager.setCashAllowed(false);
                paymentManager.setCardSumFlag(false);
            }
        }
        sendScreenOpenEvent();
    }

    /**
     * Hides the keyboard when a drag begins so it does not stay up over a moving panel.
     */
    @Override
    public void onDragStart() {
        invoiceAmountView.hideKeyboard();
    }

    @Override
    public void onAmountChanged(double value) {
    }

    /**
     * authClicked wins over onDone. A done result with a positive value and a known client sends
     * an invoice request; a zero or negative value does nothing. A result with neither flag closes
     * the panel and clears the amount, and this path has no email check.
     */
    @Override
    public void onResult(boolean onDone, boolean authClicked) {
        RequestAmountView view = invoiceAmountView;
        if (view != null) {
            if (authClicked) {
                AuthActivity.startWithMode(this, false);
            } else if (onDone) {
                double value = view.getValue();
                ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
                if (info != null && value > 0) {
                    requestInvoice(new CreateInvoiceParam(info.getId(), value));
                }
            } else {
                closeInvoice();
                invoiceAmountView.clearAmount();
            }
        }
    }

    /**
     * Checks for an email first and shows NO_MAIL_ERROR without one; otherwise it sends the same
     * request as onResult, with the same value and client checks.
     */
    @Override
    public void onInvoiceAmountConfirmed() {
        if (!hasEmail()) {
            InvoiceRequestDialog dialogFragment = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialogFragment.setListener(this);
            dialogFragment.showSafely(getSupportFragmentManager(), null, this);
        } else {
            double value = invoiceAmountView.getValue();
            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            if (info != null && value > 0) {
                requestInvoice(new CreateInvoiceParam(info.getId(), value));
            }
        }
    }

    @Override
    public void onScrollableChanged(boolean isScrollable) {
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onScrollStateChanged2(boolean state1, boolean state2) {
    }

    @Override
    public void onTouchEnd() {
    }

    /**
     * With no email, the panel stays closed and a dialog explains why. Otherwise all four views
     * are made visible at alpha 0 so the animator reveals them, and the amount view is attached
     * again because every hide removes it.
     */
    @Override
    public void onAddFundsRequested() {
        if (!hasEmail()) {
            InvoiceRequestDialog dialogFragment = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR);
            dialogFragment.setListener(this);
            dialogFragment.showSafely(getSupportFragmentManager(), null, this);
        } else {
            animating = true;
            invoiceAmountContainer.setAlpha(0f);
            invoiceAmountContainer.setVisibility(View.VISIBLE);
            invoiceAmountBackground.setAlpha(0f);
            invoiceAmountBackground.setVisibility(View.VISIBLE);
            draggableContainer.setAlpha(0f);
            draggableContainer.setVisibility(View.VISIBLE);
            invoiceAmountView.setAlpha(0f);
            invoiceAmountView.setVisibility(View.VISIBLE);

            attachViewById(R.id.invoice_amnt_container, invoiceAmountView);
            invoiceAnimator.animateShow(createInvoiceAnimationParams(null, true));
        }
    }

    @Override
    public void onAddCardRequested() {
    }

    @Override
    public void onBonusRequested() {
        showBonusScreen();
    }

    @Override
    public void onBonusChanged() {
    }

    /**
     * Opens FundsFillingActivity; its callback re-attaches the payment list when that flow reports
     * back.
     */
    @Override
    public void onCleared() {
        FundsFillingActivity.launchNew(this, this::onFundsFillingDone);
    }

    private void onFundsFillingDone() {
        if (paymentMethodsView != null) {
            paymentMethodsView.onAttached();
        }
    }

    @Override
    public void onCodesRequested() {
        showPromoScreen();
    }

    /**
     * Opens FamilyActivity with a callback that re-attaches the payment list, as onCleared does.
     */
    @Override
    public void onPaused() {
        FamilyActivity.start(this, this::onFamilyDone);
    }

    private void onFamilyDone() {
        if (paymentMethodsView != null) {
            paymentMethodsView.onAttached();
        }
    }

    @Override
    public void onBonusConfirmed() {
    }

    /**
     * Resets the crew type manager, then clears requirement selections before resetting the
     * requirements.
     */
    @Override
    public void onReloaded() {
        CrewTypeManager.getInstance().reset();
        RequirementsRepository.getInstance().clearSelections();
        RequirementsRepository.getInstance().resetRequirements();
    }

    @Override
    public void onTouchStart() {
    }

    public void onCancel() {

    }

    public void onViewUpdated() {
    }

    /**
     * Passes the message on to AddCardActivity.
     */
    @Override
    public void onAuthorizationRequired(String message) {
        AddCardActivity.start(this, message);
    }
}
