/*
 * Runs the screen shown after a ride ends. It watches the active order held by OrderController and
 * uses PaymentManager's payment options to choose between the payment-options view and the
 * completion view, where the ride is rated and tipped. Card, Google Pay, split-sum and tip
 * payments run as RxJava chains that work off the main thread and report on it. onCreate
 * subscribes to the order stream, and the first emission reaches onOrderChanged, which runs
 * decideNextScreen, decideAutoPayment and checkCardPaymentAuth once, guarded by
 * orderFinishHandled. Card results from the pay methods, the order stream and the polling calls
 * all go to handleCardPayment, which starts the final sums request on success or re-enables the
 * pay button on failure. One-shot boolean fields keep dialogs, snackbars and confirmation screens
 * from repeating across emissions, and exits that end the order clear the data both singletons
 * share before MainActivity.open and finish.
 */
package com.zenrenix.taxophone.view.activities;

import appstate.PaymentManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.utils.animation_utils.DragTouchHandler2;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import com.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import com.zenrenix.taxophone.view.view.main_menu.RequestAmountView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;

import auth.AuthProvider;

import app.dialog.CardAuthDialog;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.dialog2.MessageDialog;

import wallet.GooglePayRequests;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

import app.log.AppLogger;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.order.OrderController;

import app.orders.OrdersHistoryManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.photos.SelectedPhotosHolder;

import settings.AppSettings;

import app.promotion.PromotionRepository;

import push.PushMessageHandler;

import app.tracking.ReferralCode;

import requirements.RequirementsRepository;

import app.analytics2.AnalyticsScreens;

import app.startup.SessionDataLoader;

import address.model.ButtonStyle;

import addressmap.MarkerIconFactory;

import app.util3.DateUtils2;
import app.util3.DisplayUtils;
import app.util3.SystemUtils;
import app.util3.UrlLauncher;

import org.reactivestreams.Publisher;

public class FinishOrderActivity extends GooglePayBaseActivity
        implements FinishOrderPaymentOptionsView.PaymentOptionsListener,
        FinishOrderCompletionView.OrderFinishListener,
        CardAuthDialog.CardAuthListener,
        DragTouchHandler2.DragCallback {

    /**
     * Intent extra read by readIntentExtras. start writes false and startReadyToProcess writes
     * true, and a missing extra also reads as false because Bundle.getBoolean defaults to false.
     * onCreate calls startFlowIfNotUsed only when it is true; otherwise the first order emission
     * picks the screen.
     */
    private static final String EXTRA_READY_TO_PROCESS_STATE = "readyToProcessState";
    /**
     * Данные из интента с прошлой активити
     */
    private boolean readyToProcessState;
    /**
     * True from the moment payByCard, payBySberPay or payByGooglePayResult subscribes until
     * handleCardPayment sees a success or failure or onPaymentFailure runs. resumeCardPaymentCheck
     * polls again only while it is true, which is how a payment started before onPause or before a
     * lost connection is rechecked in onResume or onConnectivityRestored.
     */
    private boolean cardPaymentStarted;
    // A callback waiting for the screen; dropped when the user leaves with back.
    private BaseActivity.VoidCallback pendingCallback;
    /**
     * Вьюхи для отображения данных об оплате
     */
    @Nullable
    private View fundsFillingShadow;
    /**
     * Assigned from the layout in initFundsFillingViews despite the annotation.
     * hideFundsFillingViews, showFundsFillingViews and showPaymentFailureViews use these fields
     * and the payment-error views without null checks, so those methods may only run after
     * initFundsFillingViews and initPaymentErrorViews in onCreate.
     */
    @NonNull
    private ProgressBar fundsFillingProgress;
    @NonNull
    private TextView fundsFillingProgressMsg;
    /**
     * Вьюхи для отображения ошибки
     */
    @Nullable
    private View paymentErrorBackground;
    @Nullable
    private TextView paymentErrorHeader;
    @Nullable
    private TextView paymentErrorMsg;
    private View rootView;
    /**
     * Подписка на изменение состояния заказа
     */
    @Nullable
    private Disposable orderSubscription;
    /**
     * Each payment chain keeps its own reference so it can be disposed alone by
     * cancelPaymentSubscription, cancelGPaySubscription or cancelCardPaymentSubscription. The
     * payment, Google Pay, card, tips and order chains are also added to subscriptions, so
     * clearSubscriptions stops them too. cancelSubscription, orderStateSubscription and
     * dataSubscription are not added there, and onDestroy disposes the last two directly.
     */
    @Nullable
    private Disposable paymentSubscription;
    @Nullable
    private Disposable gPaySubscription;
    @Nullable
    private Disposable cardPaymentSubscription;
    @Nullable
    private Disposable cancelSubscription;
    @Nullable
    private Disposable tipsSubscription;
    @Nullable
    private Disposable orderStateSubscription;
    @Nullable
    private Disposable dataSubscription;
    /**
     * Обработчик задержек кода
     */
    @Nullable
    private Handler handler;
    /**
     * Set together by scheduleDelayedCheck so that cancelHandlerTimer can remove the pending
     * runnable in onDestroy; both are nulled once it is removed.
     */
    @Nullable
    private Runnable handlerRunnable;
    /**
     * Gate for the payment-options analytics in showPaymentOptions. When it is true, that method
     * logs the opening and clears the flag, and scheduleDelayedCheck sets it back to true 750 ms
     * later, so repeated calls within that window log once. updatePayButtonState and a failed auto
     * payment in onOrderUpdated also set it.
     */
    private boolean showCompletion;
    @Nullable
    private View invoiceBackground;
    @Nullable
    private InterceptableFrameLayout invoiceContainer;
    @Nullable
    private FrameLayout draggableContainer;
    @Nullable
    private RequestAmountView invoiceInfoView;
    /**
     * Флаг видимости вью инфо об оплате
     */
    private boolean invoiceVisible;
    /**
     * Флаг наличия анимации на вью инфо об оплате
     */
    private boolean invoiceAnimating;
    /**
     * Последнее зафиксированное движение
     */
    @Nullable
    private MotionEvent lastTouchEvent;
    /**
     * Вьюха оплаты
     */
    @Nullable
    private FinishOrderPaymentOptionsView paymentOptionsView;
    /**
     * Вьюха завершения заказа
     */
    @Nullable
    private FinishOrderCompletionView completionView;
    /**
     * Диалог отображения прогресса при оплате
     */
    @Nullable
    private ProgressDialog progressDialog;
    /**
     * Вьюха верхней панели
     */
    @Nullable
    private TopBarView topBarView;
    /**
     * Вьюха ожидания получения данных
     */
    @Nullable
    private View userDataWaitFlap;
    /**
     * Identifier of the payment to continue. payByCard and payBySberPay take it from the order's
     * saved payment id, and handleCardConfirmation takes it from the card awaiting confirmation.
     * payWithSavedCard and payWithStoredCard read it, so it must be set before either runs.
     */
    private String paymentId;
    private boolean cancelWarningShown;
    /**
     * Keeps the confirmation step, either the code dialog or the web form, from opening more than
     * once while one payment or tip is polled. onPayClicked resets it before card and payBySberPay
     * attempts, and onTipsPayment resets it before each tip.
     */
    private boolean confirmationShown;
    /**
     * Set after the first hold-confirmation dialog in onOrderChanged. showHoldConfirmDialog does
     * nothing once it is set, and showPaymentFailure shows its dialog only after it is set.
     */
    private boolean holdInsufficientShown;
    /**
     * Makes the first order emission in onOrderChanged run decideNextScreen, decideAutoPayment and
     * checkCardPaymentAuth exactly once. startFlowIfNotUsed skips decideNextScreen when it is
     * already set.
     */
    private boolean orderFinishHandled;
    /**
     * Set by the three pay methods and cleared in every onResume. isWaitingForConfirmation uses it
     * to let the order stream poll a card payment's state when the card option is chosen.
     */
    private boolean cardPaymentInitiated;
    private boolean sharingShown;
    /**
     * Limits showRateAppDialog to one dialog per activity instance, whichever caller asks first:
     * the sharing screen closing or the client-info load.
     */
    private boolean rateDialogShown;
    /**
     * True while a card, payBySberPay or Google Pay flow runs. While it is set, showPaymentFailure
     * and onOrderUpdated leave the progress dialog up, and onOrderUpdated shows no failure
     * snackbar. onPaymentFailure, finishSuccessfully and showSuccessAndExit clear it.
     */
    private boolean paymentFlowActive;
    /**
     * Keeps the payment-error snackbar shown by onOrderUpdated, handleCardPayment and
     * onPaymentFailure to one per attempt; each pay method resets it when it starts.
     */
    private boolean paymentFailureShown;
    /**
     * Starts true, and showPaymentFailure returns without a dialog while it is true. The OK button
     * of the hold-confirmation dialog and the button of the failure dialog set it to false.
     */
    private boolean allowRetry = true;
    /**
     * Хранилище подписок
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Built with this activity as its callback, so drag events come back through onDragStart,
     * onMoveUp, onMoveDown and onTargetReached.
     */
    @NonNull
    private final DragTouchHandler2 draggableHandler = new DragTouchHandler2(this);

    private void hideAllFundsFillingViews() {
        hideFundsFillingViews();
    }

    /**
     * Success handler of startCashPayment. The order stream is cancelled before resubscribing
     * because subscribeOrderUpdates returns early while a live subscription exists; the new chain
     * then handles later order emissions with the updated cashless flag.
     */
    private void toggleCashless() {
        final boolean useCashless = PaymentManager.getInstance().getPaymentOptions().useCashless();
        PaymentManager.getInstance().setOrderCardUsed(useCashless);
        cancelOrderSubscription();
        subscribeOrderUpdates();
    }

    /**
     * Отправляет событие аналитики о том, что чаевые применяются
     */
    private void reportTipsApplied() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            final CrewType type = getCrewType();
            if (type != null) {
                final Requirement selectedAward = RequirementsRepository.getInstance().getRequirementForType(type);
                if (selectedAward != null) {
                    // A tip counts if the order's requirement state whose id matches the crew
                    // type's award requirement has a positive number value, or, failing that, if
                    // the active order's saved tips are positive. Example: with states 3 and 5 and
                    // award requirement 5 holding 40, addTip is set. With value 0 and saved tips
                    // 0, no event is logged. The logged sum comes from the completion view, or is
                    // 0 without it.
                    final List<RequirementState> states = order.getRequirements();
                    boolean addTip = false;
                    if (states != null && !states.isEmpty()) {
                        for (final RequirementState state : states) {
                            if (state != null && (state.getId() == selectedAward.getRequirementId())) {
                                if (state.getNumberValue() != null && state.getNumberValue() > 0) {
                                    addTip = true;
                                }
                                // The loop stops at the first matching state even when its value
                                // is null or zero, so any later state with the same id is not
                                // examined.
                                break;
                            }
                        }
                    }
                    if (!addTip && OrderController.getInstance().getActiveOrderTips() > 0) {
                        addTip = true;
                    }
                    if (addTip) {
                        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0;
                        final Bundle bundle = new Bundle();
                        bundle.putDouble("sum", awardAmount);
                        AnalyticsTracker.getInstance().logEvent("on_tips_applied", bundle);
                    }
                }
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Errors other than order-state errors are logged, shown as a payment error and the order
     * stream restarts. Order-state errors show a message and restart the order stream.
     */
    private void onOrderChangeError(final Throwable throwable) {
        if (PaymentManager.getInstance().isError158(throwable)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            AppLogger.getInstance().logException(throwable);
            cancelOrderSubscription();
            subscribeOrderUpdates();
        } else {
            AppLogger.getInstance().logException(throwable);
            showPaymentError();
            // Unlike the branch above, the order stream is not cancelled first, so this call only
            // restarts it when the existing order subscription is already disposed.
            subscribeOrderUpdates();
        }
    }

    private void requestOrderCancel() {
        // Locks the completion list and shows transfer progress until the check completes.
        // setCompletionButtonsEnabled undoes this only for a true result, and onCancelFailure
        // undoes it on error. It is called after a card is added or re-authorized while the
        // completion view is in award mode.
        if (completionView != null) {
            completionView.showTransferProgress(true);
            completionView.setListElementsClickable(false);
        }
        PaymentManager.getInstance().resetChanges();
        cancelSubscription = PaymentManager.getInstance().getGpayCheckState().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(this::setCompletionButtonsEnabled, this::onCancelFailure);
    }

    private void hideUserDataWaitFlap() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    private void clearAllowRetry() {
        allowRetry = false;
    }

    private void saveOrderState() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Without an active order, the last order id is saved as 0 and saveLastOrder gets null.
        PaymentManager.getInstance().saveLastOrderId(order != null ? order.getOrderId() : 0);
        PaymentManager.getInstance().saveLastOrder(order);
    }

    private void hideFundsFillingViews() {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        paymentErrorBackground.setVisibility(View.GONE);
        paymentErrorHeader.setVisibility(View.GONE);
        paymentErrorMsg.setVisibility(View.GONE);
    }

    private void resetAllowRetry() {
        allowRetry = false;
    }

    private void storeOrderId() {
        // Stores the active order's id as a string token at the end of onCreate; nothing is stored
        // without an active order.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            OrderController.getInstance().saveOrderToken(String.valueOf(order.getOrderId()));
        }
    }

    private void setupTouchListeners() {
        // onInvoiceTouch splits touches on the invoice container between its first child and the
        // drag container. Touches on the background and on the drag container go only to the drag
        // handler, so the panel can be dragged from anywhere while the invoice content still
        // receives taps.
        invoiceContainer.setOnTouchListener(this::onInvoiceTouch);
        invoiceBackground.setOnTouchListener(this::onDraggableTouch);
        draggableContainer.setOnTouchListener(this::onDraggableContainerTouch);
    }

    private static void runCallback(final BaseActivity.VoidCallback callback) {
        // Null-safe, so runOnFinish can be given no callback.
        if (callback != null) {
            callback.call();
        }
    }

    private void persistOrderId() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Only positive ids are reported, and the order's stored data is removed right after
        // PaymentManager records the payment start for that id. onFinishRequested,
        // showCompletionView and cleanUpAfterOrder all call it.
        if (order != null && order.getOrderId() > 0) {
            PaymentManager.getInstance().onPaymentStart(String.valueOf(order.getOrderId()));
            OrderController.getInstance().removeOrderData(order.getOrderId());
        }
    }

    private void initPaymentErrorViews() {
        paymentErrorBackground = findViewById(R.id.family_payment_error_background);
        paymentErrorHeader = findViewById(R.id.family_payment_error_header);
        paymentErrorMsg = findViewById(R.id.family_payment_error_msg);
        paymentErrorHeader.setText(R.string.family_payment_error_title);
        paymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    private void onRateNotNow() {
        logRateNotNow();
        logRatingDialogShow("not_now");
    }

    /**
     * Повторно проверяет статус оплаты картой, если она была запущена
     */
    private void resumeCardPaymentCheck() {
        if (cardPaymentStarted) {
            // Each call subscribes a fresh delayed poll with a timeout; results go to
            // handleCardPayment and errors to onPaymentFailure. onPause disposes the current poll
            // through cancelCardPaymentSubscription, and onResume and onConnectivityRestored call
            // this method again.
            final CreatedOrder order = OrderController.getInstance().getActiveOrder();
            final PaymentManager paymentManager = PaymentManager.getInstance();
            if (order != null) {
                cardPaymentSubscription = paymentManager.getDelayedPaymentWithTimeout(order, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleCardPayment, this::onPaymentFailure);
                subscriptions.add(cardPaymentSubscription);
            }
        }
    }

    private void initInvoiceViews() {
        // The invoice panel starts hidden and is filled and shown only by onPayByBonus. A click on
        // its background animates it out, and the container intercepts touches so onInvoiceTouch
        // can route them.
        invoiceInfoView = new RequestAmountView(this);
        invoiceInfoView.setDisplayMode(RequestAmountView.DisplayMode.PAYMENT_SCREEN);
        invoiceBackground.setVisibility(View.GONE);
        invoiceContainer.setVisibility(View.GONE);
        invoiceBackground.setOnClickListener(this::onInvoiceClick);
        invoiceContainer.setInterceptable(true);
    }

    private void onRateNever() {
        logRateDoNotAsk();
        logRatingDialogShow("not_rate");
    }

    private void closePaymentDetails() {
        // The top bar is shown only in bonus mode, so clicking it confirms the bonus split and
        // hides the bar again; outside bonus mode the click does nothing.
        if (paymentOptionsView.isBonusMode()) {
            paymentOptionsView.onBonusConfirmed();
            topBarView.setVisibility(View.GONE);
        }
    }

    private void initPaymentOptionsView() {
        // Created once and reused; onPaymentResult can also create it if a payment result arrives
        // before it exists.
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    private void onRateNow() {
        logRateNow();
        logRatingDialogShow("rate_app");
    }

    private void scheduleDelayedCheck() {
        // A new Handler is created per call and kept in the fields so onDestroy can remove the
        // runnable; 750 ms later showCompletion becomes true again.
        handlerRunnable = this::resetShowCompletion;
        handler = new Handler();
        handler.postDelayed(handlerRunnable, 750);
    }

    private void initFundsFillingViews() {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        this.fundsFillingProgress = findViewById(R.id.funds_filling_transfer_progress);
        this.fundsFillingProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void showRatingOrSharing() {
        // Runs when the sharing screen closes. At that point only the rating dialog is considered,
        // and showRateAppDialog still shows it at most once.
        final PromotionRepository promotionRepository = PromotionRepository.getInstance();
        if (promotionRepository.shouldShowAppRating() && promotionRepository.shouldShowRateAppDialog()) {
            showRateAppDialog();
        }
    }

    private void saveUseCard(final String cardId) {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Nothing is saved for an empty card id or without an active order; otherwise the card id
        // is stored against the order id.
        if (!TextUtils.isEmpty(cardId) && order != null) {
            PaymentManager.getInstance().setOrderKey(order.getOrderId(), cardId);
        }
    }

    private void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                readyToProcessState = extras.getBoolean(EXTRA_READY_TO_PROCESS_STATE);
            }
        }
    }

    private void showAwardMode() {
        // Bound to the repeat button of the payment error dialog. The completion view returns to
        // award mode with the tip input open, so the user can try again.
        if (completionView != null) {
            completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
            completionView.openAwardInput();
        }
    }

    private void setGPayUsed(final boolean isUsed) {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            // Flags for the active order whether Google Pay was used. payByCard and payBySberPay
            // clear it; payByGooglePayResult and onOrderUpdated set it.
            PaymentManager.getInstance().setOrderFlag(order.getOrderId(), isUsed);
        }
    }

    private void initViews() {
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceBackground = findViewById(R.id.invoice_amnt_background);
        invoiceContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    private void resetAwardView() {
        if (completionView != null) {
            completionView.clearAwardSubtitle();
        }
    }

    private void applyAwardIfAny() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final double award = completionView != null ? completionView.getAwardAmount() : 0;
        // Only a positive tip amount from the completion view is saved for the order; without the
        // view the amount is 0 and nothing is stored. It is called after a tip payment succeeds,
        // and from handleTipsStatusAwards also while the tip awaits confirmation.
        if (order != null && award > 0) {
            OrderController.getInstance().saveOrderTips(order.getOrderId(), award);
        }
    }

    private boolean isSimpleCashlessPayment() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // True only when no bonus was paid, no bank card, QR, Google Pay or bonus option is in
        // use, and the four part sums add up exactly to the total. Example: bonus 0 + cash 0 +
        // cashless 300 + card 0 against a total of 300 gives true; against 320 it gives false and
        // decideNextScreen moves on. It returns false when there are no options.
        return options != null && !PaymentManager.getInstance().isBonusPaid() && !options.isClientUseBankCard() && !options.isQrPaymentSystem()
                && !options.isGooglePaymentSystem() && !options.useBonus() && options.getBonusSum()
                + options.getCashSum() + options.getCashlessSum() + options.getCardSum() == options.getTotalSum();
    }

    private Publisher<CreatedOrder> createOrderPayment(final CreatedOrder order) {
        // Wraps the single from createOrderPaymentSource in a Flowable so it can be flatMapped
        // inside the order stream.
        return createOrderPaymentSource(order).toFlowable();
    }

    private void startPayment() {
        // A user who is not the order's owner skips payment; showSuccessAndExit closes the screen
        // instead.
        if (!isCurrentUserOrderOwner()) {
            showSuccessAndExit();
            return;
        }
        AnalyticsTracker.getInstance().logPaymentConfirmed();
        // Sends the final sums request. Completion goes to finishSuccessfully and errors to
        // onPaymentError.
        final Disposable disposable = PaymentManager.getInstance().getPaymentSumsState(true, true).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::finishSuccessfully, this::onPaymentError);
        subscriptions.add(disposable);
    }

    private boolean isCashOnly() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // True only for a pure cash bill that is not flagged as non-automatic cash. Cash 500
        // against a total of 500, with zero cashless, card and bonus sums, qualifies; cash 400
        // with bonus 100 does not. It sends decideNextScreen to the completion view and suppresses
        // the success snackbar.
        return paymentOptions != null && !paymentOptions.isClientUseBankCard() && !paymentOptions.useBonus()
                && paymentOptions.getCashlessSum() == 0 && paymentOptions.getCardSum() == 0 && paymentOptions.getBonusSum() == 0
                && paymentOptions.getCashSum() > 0 && paymentOptions.getCashSum() == paymentOptions.getTotalSum()
                && !PaymentManager.getInstance().isNonAutoPaymentCash();
    }

    private static SingleSource<CardPayment> getMapSourceForOrder(final CreatedOrder order) {
        return PaymentManager.getInstance().getOrderPaymentState(order, true);
    }

    private void startCashPayment() {
        if (!isCurrentUserOrderOwner()) {
            showSuccessAndExit();
            return;
        }
        // Unlike startPayment, this cancels the order stream before the request. toggleCashless
        // restarts it on success, and onOrderChangeError on error.
        cancelOrderSubscription();
        final Disposable disposable = PaymentManager.getInstance().getPaymentSumsState(false, true).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::toggleCashless, this::onOrderChangeError);
        subscriptions.add(disposable);
    }

    private boolean isOrderPendingInList() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Order ids are compared as strings against the notified ids. An order whose id was
        // notified counts as pending, and decideAutoPayment then does not start payment for its
        // cashless part.
        return order != null && OrderController.getInstance().getNotifiedOrderIds().contains(String.valueOf(order.getOrderId()));
    }

    private void onFinishStateChanged(final Boolean finished) {
        // The finish timer's false emissions are ignored; the first true ends the order through
        // onFinishRequested.
        if (finished) {
            onFinishRequested();
        }
    }

    private void updatePayButtonState() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Computes showCompletion from the options. It is true when bonus was used and paid and
        // none of isBankCardPaymentFlag, isGpayFlagSet, isSberPaymentSystem or
        // isSbpPaymentAvailable holds. It is also true when none of cash, cashless, mixed cash and
        // cashless, or those four flags applies. A missing order, manager or options gives false.
        if (order == null) {
            showCompletion = false;
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            showCompletion = false;
            return;
        }
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            showCompletion = false;
            return;
        }
        if (paymentOptions.useBonus() && paymentManager.isBonusPaid()) {
            showCompletion = !paymentManager.isBankCardPaymentFlag() && !paymentManager.isGpayFlagSet()
                    && !paymentManager.isSberPaymentSystem() && !paymentManager.isSbpPaymentAvailable();
            return;
        }
        if (paymentOptions.useCash()) {
            showCompletion = false;
        } else if (paymentOptions.useCashless()) {
            showCompletion = false;
        } else if (paymentOptions.useCashlessAndCash()) {
            showCompletion = false;
        } else if (paymentManager.isBankCardPaymentFlag()) {
            showCompletion = false;
        } else if (paymentManager.isGpayFlagSet()) {
            showCompletion = false;
        } else if (paymentManager.isSberPaymentSystem()) {
            showCompletion = false;
        } else if (paymentManager.isSbpPaymentAvailable()) {
            showCompletion = false;
        } else {
            showCompletion = true;
        }
    }

    private boolean isCurrentUserOrderOwner() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // With no active order the user counts as the owner, so owner-only steps still run and
        // nothing redirects away.
        return order == null || order.isOrderOwner();
    }

    private void fillFinishTime() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            final String finishTime = order.getFinishTime();
            // An existing finish time is kept. Otherwise the current time is formatted in the
            // departure time zone, falling back to TaxophoneTimeZone.CURRENT when none is known.
            if (finishTime == null || finishTime.isEmpty()) {
                TaxophoneTimeZone timeZone = OrderController.getInstance().getDepartureTimezone();
                if (timeZone == null) {
                    timeZone = TaxophoneTimeZone.CURRENT;
                }
                final String time = DateUtils2.format(new Date(), timeZone);
                OrderController.getInstance().setFinishTime(time);
            }
        }
    }

    private boolean isPaymentFinished() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (order == null || paymentOptions == null) {
            return false;
        }
        final String orderState = order.getState();
        if (orderState != null) {
            // A finished order always counts as paid. For a QR payment with a positive card sum,
            // the earlier states pay_type_defined and calc_completed also count, so a QR card sum
            // of 200 in calc_completed returns true. Any other combination, or a missing order,
            // options or state, returns false.
            if (orderState.equals("finished")) {
                return true;
            }
            if (paymentOptions.getCardSum() > 0 && paymentOptions.isQrPaymentSystem() &&
                    (orderState.equals("pay_type_defined") || orderState.equals("calc_completed"))) {
                return true;
            }
        }
        return false;
    }

    private Single createOrderPaymentSource(final CreatedOrder order) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // The order passes through unchanged unless there is a card id and either the client uses
        // a bank card or the card sum is positive. The id comes from the options or, failing that,
        // from the id saved for the order. Example: no card in the options, a saved id and a card
        // sum of 200 lead to createCardPaymentForSum with that id and 200. With a card sum of 0
        // and no bank card, the order is returned as is.
        if (paymentOptions == null) {
            return Single.just(order);
        }
        String useCardId = paymentManager.getPaymentOptions().getUseCard();
        if (TextUtils.isEmpty(useCardId)) {
            // Если id карты не задан - пробуем восстановить сохраненный для заказа
            useCardId = paymentManager.getOrderCardId(order.getOrderId());
            if (TextUtils.isEmpty(useCardId)) {
                return Single.just(order);
            }
        }
        final boolean clientUseBankCard = paymentOptions.isClientUseBankCard();
        final double cardSum = paymentOptions.getCardSum();
        if (!clientUseBankCard && !(cardSum > 0)) {
            return Single.just(order);
        }
        return paymentManager.createCardPaymentForSum(order, useCardId, cardSum);
    }

    private void showPaymentOptions() {
        // For users who are not the order owner, the progress overlay is laid over the options.
        if (!isCurrentUserOrderOwner()) {
            showFundsFillingViews();
        }
        replaceViewById(R.id.finish_order_content_container, paymentOptionsView);
        // The analytics and the 750 ms re-arm run only when showCompletion is set, so only the
        // first call in each window logs the opening.
        if (showCompletion) {
            showCompletion = false;
            AnalyticsTracker.getInstance().logPaymentOptionsShown();
            trackPaymentOptions();
            scheduleDelayedCheck();
        }
    }

    private void onCardPaymentUpdate(final CardPayment card) {
        // Updates with no status are ignored. A status that is none of in progress, awaiting
        // confirmation, success or failure means nothing is running, so the dialog closes and
        // polling stops. Any of those four shows the dialog and goes through handleCardPayment.
        if (card != null && card.getStatus() != null) {
            if (!card.isTransactionInProgress() && !card.isWaitingConfirmation() && !card.isSuccessful()
                    && !card.isFailed()) {
                dismissProgressDialog();
                cancelCardPaymentSubscription();
            } else {
                showProgressDialog();
                handleCardPayment(card);
            }
        }
    }

    /**
     * Перезапрашивает состояние заказа и по его результату отображает вью завершения заказа
     */
    private void refreshOrderState() {
        if (!isCurrentUserOrderOwner()) {
            if (CrewTypeManager.getInstance().isCrewSelected()) {
                CrewTypeManager.getInstance().setCrewSelected(false);
                CrewTypeManager.getInstance().resetCrew();
            }
            MainActivity.open(this);
            cleanUpAfterOrder();
            finish();
        }
        // All collected chains stop first. orderStateSubscription is not in that container, so
        // later clearSubscriptions calls do not cancel the request below. Its success and its
        // error both end in showCompletionView, as does a missing order.
        clearSubscriptions();
        final OrderController orderController = OrderController.getInstance();
        final CreatedOrder order = orderController.getActiveOrder();
        if (order != null) {
            orderStateSubscription = orderController.requestOrderState(order.getOrderId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderStateLoaded, this::onLoadError);
        } else {
            showCompletionView(null);
        }
    }

    /**
     * Устанавливает заголовок верхней панели
     *
     * @param titleRes ресурс заголовка
     */
    private void setToolbarTitle(final int titleRes) {
        topBarView.setTitle(getString(titleRes));
        topBarView.applyTitleStyle();
        topBarView.onAttached();
    }

    private void onDistributionError(final Throwable throwable) {
        // Error path of sendPaymentSums. The progress dialog always closes. An error that
        // PaymentManager.isError158 recognizes stops the order stream and reloads the order state,
        // which ends in the completion view; any other error is logged and shown as a distribution
        // error.
        dismissProgressDialog();
        if (!PaymentManager.getInstance().isError158(throwable)) {
            AppLogger.getInstance().logException(throwable);
            showSnackbarById(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            cancelOrderSubscription();
            refreshOrderState();
        }
    }

    private void decideNextScreen() {
        final OrderController orderController = OrderController.getInstance();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        paymentManager.setCardsLoaded(false);
        paymentManager.dropChangeFlags();
        if (paymentManager.isCardsLoaded()) {
            paymentManager.setCardsLoaded(false);
        }
        // First rule: an order that is neither completed nor cancelled, with the Google Pay, bank
        // card, isSberPaymentSystem or isSbpPaymentAvailable flag set, goes to the payment
        // options.
        if (!orderController.isOrderCompleted() && !orderController.isOrderCancelled()
                && (paymentManager.isGpayFlagSet() || paymentManager.isBankCardPaymentFlag()
                || paymentManager.isSberPaymentSystem() || paymentManager.isSbpPaymentAvailable())) {
            showPaymentOptions();
            return;
        }
        // Next, pure cash bills and bills exactly covered by cashless go straight to the
        // completion view.
        if (isCashOnly()) {
            showCompletionView(null);
            return;
        }
        if (isSimpleCashlessPayment()) {
            showCompletionView(null);
            return;
        }
        // Otherwise the options screen is considered when any of these holds: the bonus sum cannot
        // change at finish, payment is completed, cards are loaded, bonus is not paid, or QR is
        // the system. Payment must also be unconfirmed and the order still open. Example: an
        // unpaid bonus, an unconfirmed payment and a calc_completed order without a QR card sum
        // show the options. Once isPaymentFinished is true, it falls through to the completion
        // view.
        if ((!paymentManager.canChangeBonusSumAtFinishOrder() || paymentManager.isPaymentCompleted()
                || paymentManager.isCardsLoaded() || !paymentManager.isBonusPaid()
                || paymentOptions.isQrPaymentSystem()) && !paymentManager.isPaymentConfirmed()
                && !orderController.isOrderCompleted() && !orderController.isOrderCancelled()) {
            // A user who is not the order owner, with a wholly cashless bill, no card part and no
            // bonus, leaves for the main screen after cleanup.
            if (!isCurrentUserOrderOwner() && !paymentOptions.useBonus() && paymentOptions.getCashlessSum() > 0
                    && paymentOptions.getCardSum() == 0) {
                if (CrewTypeManager.getInstance().isCrewSelected()) {
                    CrewTypeManager.getInstance().setCrewSelected(false);
                    CrewTypeManager.getInstance().resetCrew();
                }
                MainActivity.open(this);
                cleanUpAfterOrder();
                finish();
                return;
            }
            // A QR payment that is still unfinished also shows the QR message on the options view.
            if (paymentOptions.isQrPaymentSystem() && paymentOptionsView != null && !isPaymentFinished() && paymentOptions.useQR()) {
                paymentOptionsView.setQrMessageVisible(true);
            }
            if (!isPaymentFinished()) {
                showPaymentOptions();
                return;
            }
        }
        showCompletionView(null);
    }

    private void showPaymentFailure() {
        // Outside an active pay flow, the progress dialog closes. The failure dialog itself
        // appears only after the hold-confirmation dialog has been shown and allowRetry has been
        // cleared, and it can be dismissed only by its button.
        if (!paymentFlowActive) {
            dismissProgressDialog();
        }
        if (!holdInsufficientShown) {
            return;
        }
        if (allowRetry) {
            return;
        }
        new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.finish_order_activity_payment_failure_title)
                .setMessage(R.string.finish_order_activity_payment_failure)
                .setButton1(R.string.available_crews_status_cancel_order_dialog_negative_button, this::clearAllowRetry)
                .setCancelable(false)
                .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void showSharingOrRating(final List list) {
        // Any non-null list, even an empty one, proceeds. Sharing wins when referral and sharing
        // are both enabled; otherwise the rating dialog is considered, and after sharing closes,
        // showRatingOrSharing gets another chance to show it.
        if (list != null) {
            final PromotionRepository promotionRepository = PromotionRepository.getInstance();
            if (promotionRepository.isReferralEnabled() && promotionRepository.shouldShowSharing()) {
                showSharing();
            } else if (promotionRepository.shouldShowAppRating() && promotionRepository.shouldShowRateAppDialog()) {
                showRateAppDialog();
            }
        }
    }

    private void startFlowIfNotUsed() {
        // Used by onCreate for the ready-to-process start. The screen is chosen only if the order
        // stream has not already done so, but the auto-payment decision runs either way.
        if (!orderFinishHandled) {
            decideNextScreen();
        }
        decideAutoPayment();
    }

    /**
     * Создает и отображает вью, на которой пользователь может оценить заказ
     *
     * @param paymentOptions объект, содержащий информацию об оплате заказа
     */
    private void showCompletionView(final PaymentOptions paymentOptions) {
        if (!isCurrentUserOrderOwner()) {
            if (CrewTypeManager.getInstance().isCrewSelected()) {
                CrewTypeManager.getInstance().setCrewSelected(false);
                CrewTypeManager.getInstance().resetCrew();
            }
            MainActivity.open(this);
            cleanUpAfterOrder();
            finish();
        }
        // Every call builds a new completion view and replaces the content, then repeats the
        // cleanup and analytics below. Callers such as onOrderChanged therefore track whether they
        // already called it during one update.
        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(paymentOptions);
        completionView.setListener(this);
        completionView.onAttached();
        replaceViewById(R.id.finish_order_content_container, completionView);
        dismissProgressDialog();
        // Client infos for sharing or rating load 500 ms after the view appears.
        new Handler().postDelayed(this::loadClientInfoForPromotions, 500);
        clearGPayTransaction();
        clearDeviceInfo();
        persistOrderId();
        clearOrderCacheNoHistory();
        sendOrderFinishEvent();
        showBonusEvent();
        cancelCardPaymentSubscription();
        sendQrEvent();
        sendSbpEvent();
        // Order updates stop once the completion view is up. From then on the finish timer
        // subscription, which subscribeDataUpdates starts only once, ends the order.
        cancelOrderSubscription();
        if (PaymentManager.getInstance().isCardsLoaded()) {
            PaymentManager.getInstance().setCardsLoaded(false);
        }
        AnalyticsTracker.getInstance().logOrderCompletionShown();
        subscribeDataUpdates();
    }

    private static void logError(final Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    private void onCancelFailure(final Throwable throwable) {
        // Disposes the failed check and undoes what requestOrderCancel set on the completion view
        // before reporting the error.
        if (cancelSubscription != null) {
            cancelSubscription.dispose();
            cancelSubscription = null;
        }
        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setActionButtonInProgress(false);
            completionView.showTransferProgress(false);
        }
        AppLogger.getInstance().logException(throwable);
        showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    private void showPaymentFailureViews() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.GONE);
        fundsFillingProgressMsg.setVisibility(View.GONE);
        paymentErrorBackground.setVisibility(View.VISIBLE);
        paymentErrorHeader.setVisibility(View.VISIBLE);
        paymentErrorMsg.setVisibility(View.VISIBLE);
    }

    private void trackPaymentOptions() {
        AnalyticsTracker.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    private static void doNothing() {
    }

    private void setCompletionButtonsEnabled(final boolean enabled) {
        // Only a true check result hides the progress and marks the order cancelled on the view;
        // false is ignored.
        if (completionView != null && enabled) {
            completionView.showTransferProgress(false);
            completionView.onOrderCancelled();
        }
    }

    private void showHoldConfirmDialog() {
        // The progress dialog always closes first. onOrderChanged calls this before setting
        // holdInsufficientShown, so the first call still shows the dialog, and its OK button
        // clears allowRetry.
        dismissProgressDialog();
        if (holdInsufficientShown) {
            return;
        }
        new MessageDialog.DialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.finish_order_activity_hold_confirm_wait).
                setButton1(R.string.app_ok, this::resetAllowRetry).setCancelable(false).show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void onTopBarClick(final View v) {
        closePaymentDetails();
    }

    private void handleTipsTransaction(final TipsTransaction transaction) {
        // Outcome of polling a tip by payment id. Success closes any child screen started with
        // request code 351, stops polling, marks the tip done and saves it. FAILED or CANCELLED
        // does the same cleanup but hides the tip panel and offers a retry dialog. Other statuses
        // change nothing here, except that WAITING_CONFIRM with both confirmation fields opens the
        // authorization screen once.
        if (transaction != null) {
            final BaseTransaction.Status status = transaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setActionButtonInProgress(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }
                applyAwardIfAny();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM
                        && !TextUtils.isEmpty(transaction.getConfirmation())
                        && !TextUtils.isEmpty(transaction.getConfirmationPath()) && !confirmationShown) {
                    confirmationShown = true;
                    PaymentManager.getInstance().setPaymentUrl(transaction.getConfirmationPath());
                    PaymentAuthActivity.startForAuthResult(this);
                }
            } else {
                finishActivity(351);
                if (tipsSubscription != null) {
                    tipsSubscription.dispose();
                    tipsSubscription = null;
                }
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setActionButtonInProgress(false);
                    completionView.hideAwardPanel();
                    completionView.setAwardLinkClickable(true);
                }
                showPaymentErrorDialog();
            }
        }
    }

    private void showPaymentError() {
        showSnackbarById(rootView, R.string.activity_finish_order_payment_error, false);
    }

    private void cancelCardPaymentSubscription() {
        if (cardPaymentSubscription != null && !cardPaymentSubscription.isDisposed()) {
            cardPaymentSubscription.dispose();
            cardPaymentSubscription = null;
        }
    }

    /**
     * Фиксирует конечное состояние вью инфо об оплате после анимации
     *
     * @param show вью отображена
     */
    private void setInvoiceVisible(final boolean show) {
        if (show) {
            // Called when a show or hide animation ends. Showing pins every part at full opacity.
            // Hiding empties the container, so onPayByBonus can attach the invoice view again, and
            // zeroes the alphas, so the next show fades in from transparent. Either way the
            // animation flag clears and touch interception is re-enabled.
            invoiceBackground.setAlpha(1f);
            invoiceContainer.setAlpha(1f);
            invoiceInfoView.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceVisible = true;
        } else {
            invoiceInfoView.onAttached();
            removeAllChildViews(invoiceContainer);
            invoiceBackground.setVisibility(View.GONE);
            invoiceContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceBackground.setAlpha(0f);
            invoiceContainer.setAlpha(0f);
            invoiceInfoView.setAlpha(0f);
            invoiceVisible = false;
        }
        invoiceAnimating = false;
        invoiceContainer.setInterceptable(true);
    }

    private void handleCashlessTransaction(final CashlessTransaction transaction) {
        // Result of a tip refill by Google Pay or by card details. Success and failure mirror
        // handleTipsTransaction without closing a child screen. WAITING_CONFIRM opens the
        // authorization screen when both confirmation fields are set, with no confirmationShown
        // guard here. Any other pending status hands the payment id to handleTipsPayment for
        // polling.
        if (transaction != null) {
            final BaseTransaction.Status status = transaction.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setActionButtonInProgress(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }
                applyAwardIfAny();
            } else if (status != BaseTransaction.Status.FAILED && status != BaseTransaction.Status.CANCELLED) {
                if (status == BaseTransaction.Status.WAITING_CONFIRM) {
                    if (!TextUtils.isEmpty(transaction.getConfirmation())
                            && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                        PaymentManager.getInstance().setPaymentUrl(transaction.getConfirmationPath());
                        PaymentAuthActivity.startForAuthResult(this);
                    }
                } else {
                    handleTipsPayment(transaction.getPaymentId());
                }
            } else {
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setActionButtonInProgress(false);
                    completionView.setAwardLinkClickable(true);
                }
                showPaymentErrorDialog();
            }
        }
    }

    private void showProgressDialog() {
        // No dialog appears over a visible completion view or for a user who is not the order
        // owner, and an already visible dialog is not shown again.
        if (completionView != null && completionView.isAttachedToWindow() && completionView.isShown()) {
            return;
        }
        if (progressDialog != null && !progressDialog.isShowing() && isCurrentUserOrderOwner()) {
            progressDialog.show();
        }
    }

    private void cancelOrderSubscription() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    private void updateCompletionPhotos(final List list) {
        completionView.updateFilesAndPhotos(list);
    }

    private void showRateAppDialog() {
        // Shown at most once per activity; an IllegalStateException from building or showing the
        // dialog is logged instead of propagating.
        if (!rateDialogShown) {
            rateDialogShown = true;
            try {
                new MessageDialog.DialogBuilder(this).setTitle(R.string.rate_app_dialog_title)
                        .setMessage(getString(R.string.rate_app_dialog_msg, getString(R.string.app_name)))
                        .setButton1(R.string.rate_app_dialog_neutral_btn, this::onRateNotNow)
                        .setButton2(R.string.rate_app_dialog_negative_btn, this::onRateNever)
                        .setButton4(R.string.rate_app_dialog_positive_btn, this::onRateNow)
                        .setCancelable(false).show(MessageDialog.DialogBuilder.generateUniqueTag());
            } catch (IllegalStateException e) {
                AppLogger.getInstance().logException(e);
            }
        }
    }

    private void cancelHandlerTimer() {
        // Both fields must be set. Removing the runnable keeps resetShowCompletion from running
        // after onDestroy.
        if (handler != null && handlerRunnable != null) {
            handler.removeCallbacks(handlerRunnable);
            handler = null;
            handlerRunnable = null;
        }
    }

    private boolean onInvoiceTouch(final View view, final MotionEvent motionEvent) {
        // Always consumes the event. Example gesture: ACTION_DOWN goes to the invoice child and is
        // remembered. The first ACTION_MOVE replays that DOWN to the drag container and then sends
        // the move, so the drag handler sees a complete gesture. Later moves go only to the drag
        // container, and ACTION_UP or ACTION_CANCEL reaches both, so the child's tap ends cleanly.
        final int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchEvent = MotionEvent.obtain(motionEvent);
            dispatchTouchToChild(motionEvent);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (lastTouchEvent != null) {
                dispatchTouchToDraggable(lastTouchEvent);
                lastTouchEvent = null;
            }
            dispatchTouchToDraggable(motionEvent);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchTouchToChild(motionEvent);
            dispatchTouchToDraggable(motionEvent);
            lastTouchEvent = null;
        }
        return true;
    }

    private void onHistoryError(final Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    private void showSharing() {
        // The last code is saved before sharing opens. When the sharing screen closes,
        // showRatingOrSharing may follow with the rating dialog.
        sharingShown = true;
        PromotionRepository.getInstance().saveLastCode();
        AnalyticsTracker.getInstance().logSharingShown();
        SharingActivity.start(this, SharingActivity.StartMode.ORDER_FINISH, this::showRatingOrSharing);
    }

    private void finishPaymentFlow() {
        // Used when a card flow ends without success: the options view returns and the failure
        // dialog is considered.
        showPaymentOptions();
        showPaymentFailure();
    }

    private boolean onDraggableTouch(final View view, final MotionEvent motionEvent) {
        dispatchTouchToDraggable(motionEvent);
        return true;
    }

    private void handleOrdersHistory(final List<OrdersHistoryItem> historyItems) {
        // Looks for the active order in the loaded page. When it is found, it becomes the selected
        // history item and the history screen opens, and loadCacheableTiles clears the history and
        // tile caches when that screen closes. The history button is re-enabled afterwards unless
        // there is no active order.
        if (historyItems != null && !historyItems.isEmpty()) {
            final CreatedOrder current = OrderController.getInstance().getActiveOrder();
            if (current == null) {
                return;
            }
            final long currentId = current.getOrderId();
            OrdersHistoryItem currentItem = null;
            for (final OrdersHistoryItem item : historyItems) {
                if (item != null && item.getOrderId() == currentId) {
                    completionView.setCurrentHistoryItem(item);
                    currentItem = item;
                    break;
                }
            }
            if (currentItem != null) {
                OrdersHistoryManager.getInstance().setSelectedItem(currentItem);
                OrdersHistoryActivity.start(this, true, this::loadCacheableTiles);
            }
        }
        if (completionView != null) {
            completionView.setHistoryButtonEnabled(Boolean.TRUE);
        }
    }

    /**
     * Показывает диалог сообщения о возникшей ошибке и варианты действий.
     */
    private void showPaymentErrorDialog() {
        new MessageDialog.DialogBuilder(this).setTitle(R.string.dialog_about_unable_to_cancel_order_title).setMessage(R.string.tips_error_dialog_message).
                setButton1(R.string.chat_msg_send_error_repeat, this::showAwardMode).setButton4(R.string.user_photo_select_dialog_negative, this::resetAwardView).
                setCancelable(true).show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void payWithSavedCard() {
        // Continues the payment stored in paymentId, which payByCard, payBySberPay or
        // handleCardConfirmation set. onActivityResult also calls it when request 525 returns
        // RESULT_OK.
        final Disposable disposable = PaymentManager.getInstance().createCardPaymentWithTimeout(paymentId).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleCardPayment, this::onPaymentFailure);
        subscriptions.add(disposable);
    }

    private boolean onDraggableContainerTouch(final View view, final MotionEvent motionEvent) {
        draggableHandler.handleTouch(createInvoiceAnimParams(motionEvent, false), this);
        return true;
    }

    private void onPaymentError(final Throwable throwable) {
        // An error whose message is present, is not "104" and is not recognized by isError158
        // becomes a snackbar. A null error, a null message, "104" or the isError158 case opens the
        // completion view instead. Either way the dialog closes and the error is logged.
        if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().equals("104")
                && !PaymentManager.getInstance().isError158(throwable)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        } else {
            showCompletionView(null);
        }
        dismissProgressDialog();
        AppLogger.getInstance().logException(throwable);
    }

    private void showUserDataWaitFlap() {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    private void checkCardPaymentAuth() {
        // Runs once, from the first order emission. A delayed poll starts only when PaymentManager
        // reports a card payment for the active order, and its updates go to onCardPaymentUpdate.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasCardPayment(order)) {
            return;
        }
        cardPaymentSubscription = paymentManager.getDelayedPaymentWithTimeout(order, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardPaymentUpdate, this::onPaymentFailure);
        subscriptions.add(cardPaymentSubscription);
    }

    private void onInvoiceClick(final View view) {
        animateInvoiceOut();
    }

    private void onTipsError(final Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setActionButtonInProgress(false);
            completionView.setAwardLinkClickable(true);
        }
        showPaymentErrorDialog();
    }

    private void showFundsFillingViews() {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingProgress.setVisibility(View.VISIBLE);
        fundsFillingProgressMsg.setVisibility(View.VISIBLE);
        paymentErrorBackground.setVisibility(View.GONE);
        paymentErrorHeader.setVisibility(View.GONE);
        paymentErrorMsg.setVisibility(View.GONE);
    }

    private void sendPaymentSums(final double cash, final double cashless, final double card, final double total,
                                 final PaymentSumsCallback callback) {
        final Disposable disposable = PaymentManager.getInstance().sendPaymentSumsWithUpdate(cash, cashless, card, total, false)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(callback::onSent, this::onDistributionError);
        subscriptions.add(disposable);
    }

    private void onPaymentOptionsLoaded(final List allPaymentOptions) {
        // Success of the client-info reload: the options view finishes its user-data refresh and
        // the waiting overlay hides.
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshUserDataComplete();
        }
        hideUserDataWaitFlap();
    }

    private void handleTipsStatusAwards(final TipsTransaction statusResponse) {
        // Result of starting a tip in onTipsPayment. Success and WAITING_CONFIRM reach
        // applyAwardIfAny at the end. FAILED and CANCELLED reset the view and return before it.
        // Any other status also returns, handing the payment id to handleTipsPayment for polling.
        if (statusResponse != null) {
            final BaseTransaction.Status status = statusResponse.getStatus();
            if (status == BaseTransaction.Status.SUCCESS) {
                finishActivity(351);
                if (completionView != null) {
                    completionView.setActionButtonEnabled(true);
                    completionView.setActionButtonInProgress(false);
                    completionView.setActionButtonInProgress(false);
                    completionView.showAwardComplete();
                    completionView.setAwardLinkClickable(false);
                }
            } else {
                if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
                    finishActivity(351);
                    if (completionView != null) {
                        completionView.setActionButtonEnabled(true);
                        completionView.setActionButtonInProgress(false);
                        completionView.setActionButtonInProgress(false);
                        completionView.hideAwardPanel();
                        completionView.setAwardLinkClickable(true);
                    }
                    return;
                }
                if (status != BaseTransaction.Status.WAITING_CONFIRM) {
                    handleTipsPayment(statusResponse.getPaymentId());
                    return;
                }
                if (!TextUtils.isEmpty(statusResponse.getConfirmation())
                        && !TextUtils.isEmpty(statusResponse.getConfirmationPath()) && !confirmationShown) {
                    confirmationShown = true;
                    PaymentManager.getInstance().setPaymentUrl(statusResponse.getConfirmationPath());
                    PaymentAuthActivity.startForAuthResult(this);
                }
            }
            applyAwardIfAny();
        }
    }

    public static void start(final Context context) {
        final Intent intent = new Intent(context, FinishOrderActivity.class);
        // Opens the screen without ready-to-process state, so the first order emission decides
        // what to show.
        intent.putExtra(EXTRA_READY_TO_PROCESS_STATE, false);
        context.startActivity(intent);
    }

    private void loadClientInfoForPromotions() {
        // The result list goes to showSharingOrRating; an error is only logged.
        final Disposable disposable = ClientInfoRepository.getInstance().fetchClientInfos().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> showSharingOrRating((List) list), error -> logError((Throwable) error));
        subscriptions.add(disposable);
    }

    private void onPaymentOptionsError(final Throwable throwable) {
        // On failure the options view reloads its user data, and the waiting overlay still hides.
        if (paymentOptionsView != null) {
            paymentOptionsView.reloadUserData();
        }
        hideUserDataWaitFlap();
        AppLogger.getInstance().logException(throwable);
    }

    private void payByCard() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        final String cardId = paymentOptions.getUseCard();
        saveUseCard(cardId);
        setGPayUsed(false);
        // Если не найдена id карты для оплаты - выходим
        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }
        showProgressDialog();
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final String savedPaymentId = paymentManager.getSavedPaymentId(order != null ? order.getOrderId() : 0);
        // A payment already saved for this order is continued instead of creating a new one.
        if (!TextUtils.isEmpty(savedPaymentId)) {
            this.paymentId = savedPaymentId;
            payWithSavedCard();
            return;
        }
        // Amount to charge: the card sum when it is positive, otherwise the cash sum, and the cash
        // sum when the hold was insufficient. Example: card 250 gives 250; card 0 with cash 400
        // gives 400; an insufficient hold with card 250 and cash 100 gives 100. The next statement
        // uses the cash sum when that amount is 0, a positive bonus is used, and hold or
        // confirmation mode is on.
        double sum = paymentOptions.getCardSum() > 0 ? paymentOptions.getCardSum() : paymentOptions.getCashSum();
        if (paymentOptions.isHoldInsufficient()) {
            sum = paymentOptions.getCashSum();
        }
        final double transactionSum = sum == 0 && paymentOptions.useBonus() && paymentOptions.getBonusSum() > 0
                && (paymentManager.isCardHoldMode() || paymentManager.isBankCardConfirmationRequired()) ? paymentOptions.getCashSum() : sum;
        // Creates the payment record and drops it when it cannot start a transaction. Then it
        // fetches the card payment for the amount and polls the delayed state. Each CardPayment
        // reaches handleCardPayment and any error reaches onPaymentFailure; if the filter drops
        // the record, nothing is emitted to the handler.
        paymentSubscription = paymentManager.createCardPaymentNow(order, false).toFlowable().filter(payment -> payment.canInitiateTransaction())
                .flatMap(payment -> createCardPaymentFlow(cardId, transactionSum, payment))
                .flatMap(payment -> getPaymentFlowFor(paymentManager, order, payment)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::onPaymentFailure);
        subscriptions.add(paymentSubscription);
        // The flags below are set right after subscribing. Results are delivered on the main
        // thread, which is running this method, so none is handled before the flags are set.
        cardPaymentInitiated = true;
        paymentFailureShown = false;
        paymentFlowActive = true;
        cardPaymentStarted = true;
    }

    private void clearDeviceInfo() {
        // Clears the device info in the options and in PaymentManager's per-order store; both stay
        // untouched without an active order.
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            paymentManager.getPaymentOptions().setDeviceInfo(null);
            paymentManager.clearDeviceInfo(String.valueOf(order.getOrderId()));
        }
    }

    private void onOrderStateLoaded(final OrderForStateResponse orderForStateResponse) {
        // The options take the bill, auto-payment state and client name from the fresh state
        // before the completion view is built with them; with no options, the view gets null.
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            paymentOptions.setPaymentTypeUnChanged();
            paymentOptions.updateFromNewState(orderForStateResponse.getBill(), orderForStateResponse.getAutoPayment(),
                    orderForStateResponse.getClientName());
        }
        showCompletionView(paymentOptions);
    }

    private void cancelPaymentSubscription() {
        if (paymentSubscription != null && !paymentSubscription.isDisposed()) {
            paymentSubscription.dispose();
            paymentSubscription = null;
        }
    }

    public static void startReadyToProcess(final Context context) {
        // Marks the state as ready, so onCreate runs startFlowIfNotUsed at once.
        final Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(EXTRA_READY_TO_PROCESS_STATE, true);
        context.startActivity(intent);
    }

    private void clearGPayTransaction() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            paymentManager.getPaymentOptions().setGPayTransaction(null);
            paymentManager.clearGpayTransaction(String.valueOf(order.getOrderId()));
        }
    }

    private void onLoadError(final Throwable throwable) {
        // Falls back to the completion view without options.
        AppLogger.getInstance().logException(throwable);
        showCompletionView(null);
    }

    private void payByGooglePayResult() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        setGPayUsed(true);
        // Amount chain: the card sum if positive, otherwise the cash sum if positive, otherwise
        // the total minus the bonus. Example: card 0, cash 0, total 500 and bonus 120 give 380.
        final double transactionSum = paymentOptions.getCardSum() > 0 ? paymentOptions.getCardSum()
                : paymentOptions.getCashSum() > 0 ? paymentOptions.getCashSum()
                : paymentOptions.getTotalSum() - paymentOptions.getBonusSum();
        showProgressDialog();
        // Unlike payByCard, the Google Pay transaction is created between the payment record and
        // the price fetch, and the fetch uses that transaction's card id. Errors go to
        // onInvoiceError, which clears the Google Pay transaction and device info before the usual
        // failure handling.
        gPaySubscription = paymentManager.createCardPaymentNow(order, false).toFlowable().filter(payment -> payment.canInitiateTransaction())
                .flatMap(payment -> createSberPayFlowSource(paymentManager, payment))
                .flatMap(transaction -> createGpayPayment(transactionSum, transaction))
                .flatMap(payment -> createPaymentFlowFor(paymentManager, order, payment)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::onInvoiceError);
        subscriptions.add(gPaySubscription);
        paymentFailureShown = false;
        paymentFlowActive = true;
        cardPaymentInitiated = true;
        cardPaymentStarted = true;
    }

    /**
     * Подписывается на изменения текущего заказа
     */
    private void subscribeOrderUpdates() {
        // Returns while a live subscription exists, so repeated calls from onCreate,
        // onConnectivityRestored and the error handlers do not stack order streams.
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }
        // For each order emission, createOrderPayment first runs before the switch to the main
        // thread. There onOrderChanged picks the screen and onOrderUpdated handles auto-payment
        // results. Only orders that pass isWaitingForConfirmation go on to fetch the payment state
        // off the main thread, which returns to handleCardPayment. An error reaches
        // onPaymentFailure twice, through doOnError and the error consumer; paymentFailureShown
        // limits the snackbar to one.
        orderSubscription = OrderController.getInstance().observeOrderState()
                .subscribeOn(Schedulers.io()).flatMap(this::createOrderPayment)
                .observeOn(AndroidSchedulers.mainThread()).map(this::onOrderChanged)
                .map(this::onOrderUpdated)
                .filter(this::isWaitingForConfirmation).observeOn(Schedulers.io())
                .flatMapSingle(FinishOrderActivity::getMapSourceForOrder).observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onPaymentFailure)
                .subscribe(this::handleCardPayment, this::onPaymentFailure);
        subscriptions.add(orderSubscription);
    }

    private void loadCacheableTiles() {
        // Runs when the history screen closes. The orders history is cleared, then the tile cache,
        // both off the main thread; success needs no action and errors are only logged.
        final Disposable disposable = Completable.fromAction(OrdersHistoryManager.getInstance()::clearHistory).subscribeOn(Schedulers.io()).andThen(CacheableTileProvider.clearCacheAsync())
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(FinishOrderActivity::doNothing, AppLogger.getInstance()::logException);
        subscriptions.add(disposable);
    }

    private void onOrderPaymentCompleted() {
        dismissProgressDialog();
        showPaymentOptions();
    }

    private void cancelGPaySubscription() {
        if (gPaySubscription != null && !gPaySubscription.isDisposed()) {
            gPaySubscription.dispose();
            gPaySubscription = null;
        }
    }

    private void handleTipsPayment(final String tipsPaymentId) {
        // Empty ids are ignored. Otherwise the tip is polled after a delay and the result goes to
        // handleTipsTransaction; the new chain replaces tipsSubscription, which that handler
        // disposes once the tip ends.
        if (!TextUtils.isEmpty(tipsPaymentId)) {
            tipsSubscription = PaymentManager.getInstance().getDelayedTips(tipsPaymentId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleTipsTransaction, this::onTipsError);
            subscriptions.add(tipsSubscription);
        }
    }

    private void clearOrderCache() {
        // Used by cleanUpAfterOrder. Unlike clearOrderCacheNoHistory, it clears the order history
        // cache rather than the order state cache; orders without a positive id clear nothing.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderController.getInstance().clearSavedAddresses();
            OrderController.getInstance().clearCrewInfo();
            OrderController.getInstance().clearOrderHistoryCache();
            OrderController.getInstance().clearTrack();
            OrderController.getInstance().clearNotifications();
        }
    }

    private void handleAddCard(final String orderId, final CommonCard commonCard) {
        // A gate card with needToOpenSBOL opens its authorization path when one is present and
        // marks re-authorization, so onResume reloads the options. Any other result, including a
        // non-gate card or null, opens the add-card screen for the order.
        final CardForGate cardForGate = commonCard instanceof CardForGate ? (CardForGate) commonCard : null;
        if (cardForGate != null && cardForGate.needToOpenSBOL()) {
            if (cardForGate.getAuthorizationPath() != null && !cardForGate.getAuthorizationPath().isEmpty()) {
                UrlLauncher.openResolvableIntent(this, cardForGate.getAuthorizationPath(), AppLogger.getInstance());
                PaymentManager.getInstance().setReAuthRequired(true);
            }
        } else {
            AddCardActivity.start(this, orderId);
        }
    }

    private void payBySberPay() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        final String cardId = paymentOptions.getUseCard();
        saveUseCard(cardId);
        setGPayUsed(false);
        // Если не найдена id карты для оплаты - выходим
        if (TextUtils.isEmpty(cardId)) {
            showPaymentError();
            return;
        }
        showProgressDialog();
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final String savedPaymentId = paymentManager.getSavedPaymentId(order != null ? order.getOrderId() : 0);
        if (!TextUtils.isEmpty(savedPaymentId)) {
            this.paymentId = savedPaymentId;
            payWithSavedCard();
            return;
        }
        double sum = paymentOptions.getCardSum() > 0 ? paymentOptions.getCardSum() : paymentOptions.getCashSum();
        if (paymentOptions.isHoldInsufficient()) {
            sum = paymentOptions.getCashSum();
        }
        final double transactionSum = sum == 0 && paymentOptions.useBonus() && paymentOptions.getBonusSum() > 0
                && (paymentManager.isCardHoldMode() || paymentManager.isBankCardConfirmationRequired()) ? paymentOptions.getCashSum() : sum;
        showProgressDialog();
        // Shares payByCard's setup but runs createSberPayFlow before the price fetch. Errors go to
        // onInvoiceErrorDelayed, which clears the Google Pay transaction but keeps the device
        // info.
        gPaySubscription = paymentManager.createCardPaymentNow(order, false).toFlowable().filter(payment -> payment.canInitiateTransaction())
                .flatMap(payment -> getSberPayFlow(paymentManager, payment))
                .flatMap(transaction -> createGpayPaymentFlow(transactionSum, transaction))
                .flatMap(payment -> createSberPayFlowFor(paymentManager, order, payment)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleCardPayment, this::onInvoiceErrorDelayed);
        subscriptions.add(gPaySubscription);
        cardPaymentInitiated = true;
        paymentFailureShown = false;
        paymentFlowActive = true;
        cardPaymentStarted = true;
    }

    /**
     * Пробует запустить автоматическую оплату в зависимости от выбранных способов оплаты
     */
    private void decideAutoPayment() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        // Nothing starts when cards are loaded and none of the Google Pay option, Google Pay flag,
        // online payment, cashless account or isSbpEnabled applies, or when payment is already
        // completed.
        if (paymentManager.isCardsLoaded() && !paymentOptions.useGooglePay() && !paymentManager.isGpayFlagSet()
                && !paymentManager.isOnlinePaymentSelected() && !paymentManager.isCashlessAccountUsed() && !paymentManager.isSbpEnabled()) {
            return;
        }
        if (PaymentManager.getInstance().isPaymentCompleted()) {
            return;
        }
        // A nonzero cashless part starts the final request at once unless the order is among the
        // notified ids. Example: cashless 150 for an order not yet notified calls startPayment.
        if (paymentOptions.getCashlessSum() != 0 && !isOrderPendingInList()) {
            startPayment();
            return;
        }
        // An order already flagged as card-paid, without bonus, shows the progress dialog, and the
        // checks continue.
        if (paymentManager.isOrderCardPaidFlag() && !paymentOptions.useBonus()) {
            showProgressDialog();
        }
        // A card payment system in hold mode stops here without starting anything; so does Google
        // Pay that needs confirmation, cannot pay for the order, or is combined with bonus.
        if (paymentOptions.isCardPaymentSystem() && paymentManager.isCardHoldMode()) {
            return;
        }
        if (paymentOptions.useGooglePay() && paymentManager.isBankCardConfirmationRequired()
                || paymentOptions.useGooglePay() && !OrderController.getInstance().canPayWithGooglePay()
                || paymentOptions.useGooglePay() && paymentOptions.useBonus()) {
            return;
        }
        // This branch applies when a card, isSberPayEnabled and isSbpPaymentAvailable are all
        // absent, or QR is selected, or the order is completed; the QR and bonus rules below then
        // decide whether startPayment runs. Any other case only shows the progress dialog.
        if (!paymentManager.isCardUsed() && !paymentManager.isSberPayEnabled() && !paymentManager.isSbpPaymentAvailable()
                || paymentManager.isQrPaymentSelected() || OrderController.getInstance().isOrderCompleted()) {
            if (!paymentManager.isQrPaymentUsed() && !paymentManager.isQrPaymentSelected()) {
                // Online payment outside the two other systems, or the fast payment system while
                // isSbpEnabled is false, only shows the progress dialog.
                if (paymentManager.isOnlinePaymentSelected() && !paymentOptions.isSberPaymentSystem() && !paymentOptions.isSbpPaymentSystem()
                        || paymentOptions.isSbpPaymentSystem() && !PaymentManager.getInstance().isSbpEnabled()) {
                    showProgressDialog();
                    return;
                }
                // Without QR, startPayment runs only for an active order paying by bonus that is
                // not yet paid and uses neither Google Pay, a card nor a QR system.
                if (!paymentOptions.useBonus() || paymentManager.isBonusPaid() || paymentOptions.useGooglePay()
                        || !OrderController.getInstance().hasActiveOrder() || paymentOptions.useCard()
                        || paymentOptions.isQrPaymentSystem()) {
                    return;
                }
            } else if (isPaymentFinished() || !paymentOptions.useQR()) {
                return;
            }
            showProgressDialog();
            startPayment();
            return;
        }
        showProgressDialog();
    }

    private void clearOrderCacheNoHistory() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.getOrderId() > 0) {
            OrderController.getInstance().clearSavedAddresses();
            OrderController.getInstance().clearCrewInfo();
            OrderController.getInstance().clearOrderStateCache();
            OrderController.getInstance().clearTrack();
            OrderController.getInstance().clearNotifications();
        }
    }

    private void onAddCardError(final Throwable throwable) {
        // If the card flow fails, the add-card screen opens without an order id.
        AddCardActivity.start(this, null);
        AppLogger.getInstance().logException(throwable);
    }

    private CreatedOrder onOrderUpdated(final CreatedOrder order) {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Reacts to the auto-payment state on each order. Success without an insufficient hold
        // closes the child started with request code 525 and finishes as paid. Failure closes it
        // too and re-arms showCompletion; outside an active pay flow it also closes the progress
        // dialog and shows the failure overlay to non-owners. It shows the error snackbar once,
        // unless the bonus sum can still change. Card or Google Pay usage is then recorded.
        if (options.autoPaymentStateIsSuccess() && !options.isHoldInsufficient()) {
            finishActivity(525);
            finishSuccessfully();
        } else if (options.autoPaymentStateIsFailed() && !options.isHoldInsufficient()) {
            finishActivity(525);
            showCompletion = true;
            if (!paymentFlowActive) {
                dismissProgressDialog();
                if (!isCurrentUserOrderOwner()) {
                    showPaymentFailureViews();
                }
            }
            if (!paymentFailureShown && !paymentFlowActive) {
                paymentFailureShown = true;
                if (!PaymentManager.getInstance().canChangeBonusSumAtFinishOrder()) {
                    showPaymentError();
                }
            }
        }
        if (order.isCardPayUsed()) {
            saveUseCard(getCardIdForOrder());
        } else if (order.isGooglePayUsed()) {
            setGPayUsed(true);
        }
        return order;
    }

    private void subscribeDataUpdates() {
        // Runs once per activity: the finish time is filled in and the finish timer is watched,
        // and later completion views reuse this subscription.
        if (dataSubscription == null) {
            fillFinishTime();
            dataSubscription = OrderController.getInstance().observeFinishTimer().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFinishStateChanged, AppLogger.getInstance()::logException);
        }
    }

    private void clearPaymentCaches() {
        // Clears the card status and order flag of the active order; without one, nothing is
        // cleared.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            PaymentManager.getInstance().clearCardStatus(order.getOrderId());
            PaymentManager.getInstance().clearOrderFlag(order);
        }
    }

    private void onInvoiceHidden() {
        // Posted by onMoveDown after its 150 ms fades, so the hidden state is applied once they
        // finish.
        createAnimCallback(false).onFinished();
    }

    private void handleCardConfirmation(final CardPayment card) {
        // The payment id is kept first, so onCodeConfirmed or a 525 result can continue this
        // payment. "amount" asks for a code in CardAuthDialog, whose confirmation calls
        // payWithStoredCard. "web_form" opens the stored confirmation path in PaymentAuthActivity.
        // Other types do nothing.
        paymentId = card.getPaymentId();
        final String type = card.getConfirmation();
        if ("amount".equals(type)) {
            final CardAuthDialog cardAuthDialog = new CardAuthDialog();
            cardAuthDialog.setListener(this);
            cardAuthDialog.setCancelable(false);
            cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(type)) {
            PaymentManager.getInstance().setPaymentUrl(card.getConfirmationPath());
            PaymentAuthActivity.startForPaymentResult(this);
        }
    }

    /**
     * Обновляет отображение вью оплаты и вью завершения заказа, если они показаны
     */
    private void updateViewsVisibility() {
        // Only views that are attached refresh, so a view that has been replaced is not touched.
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.updatePaymentOptions();
        }
        if (paymentOptionsView != null && ViewCompat.isAttachedToWindow(paymentOptionsView)) {
            paymentOptionsView.onAttached();
        }
        if (completionView != null && ViewCompat.isAttachedToWindow(completionView)) {
            completionView.onAttached();
        }
    }

    private void clearOrderState() {
        // Clears the cached payment id and the stored order data. Like the other helpers it needs
        // the active order, so it must run before clearActiveOrder.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            PaymentManager.getInstance().clearCachedPaymentId(order.getOrderId());
            OrderController.getInstance().removeOrderData(order.getOrderId());
        }
    }

    private void onFundsFillingDone() {
        // Result of the funds-filling screen; the options reload only if the options view exists.
        if (paymentOptionsView != null) {
            refreshPaymentOptions();
        }
    }

    private void handleCardPayment(final CardPayment card) {
        // A null payment counts as an ended flow: the options return and both payment chains stop.
        if (card == null) {
            finishPaymentFlow();
            cancelPaymentSubscription();
            cancelGPaySubscription();
            return;
        }
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions options = paymentManager.getPaymentOptions();
        // The checks run in this order: a first confirmation request, then success, failure and in
        // progress. A success while the hold is insufficient misses the success branch and falls
        // to the later checks.
        if (card.isWaitingConfirmation() && !confirmationShown) {
            confirmationShown = true;
            handleCardConfirmation(card);
        } else if (card.isSuccessful() && !options.isHoldInsufficient()) {
            // Success closes any child screens on request codes 525 and 351, drops the Google Pay
            // transaction and sends the final sums through startPayment, then stops every payment
            // chain.
            finishActivity(525);
            finishActivity(351);
            options.setGPayTransaction(null);
            startPayment();
            cancelPaymentSubscription();
            cancelGPaySubscription();
            cancelCardPaymentSubscription();
            cardPaymentStarted = false;
            paymentManager.saveLastOrder(order);
        } else if (card.isFailed()) {
            // Failure closes the same child screens, ends the flow, re-enables the pay button and
            // clears Google Pay and device info.
            finishActivity(525);
            finishActivity(351);
            finishPaymentFlow();
            cancelPaymentSubscription();
            cancelGPaySubscription();
            cancelCardPaymentSubscription();
            cardPaymentStarted = false;
            paymentManager.saveLastOrder(order);
            dismissProgressDialog();
            if (!paymentFailureShown) {
                paymentFailureShown = true;
                showPaymentError();
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            clearGPayTransaction();
            clearDeviceInfo();
            showPaymentError();
        } else if (card.isTransactionInProgress()) {
            paymentManager.setPaymentInProgress(order);
        }
        // The commission is read from every non-null update, whatever its status.
        final String commission = card.getCommission();
        if (!TextUtils.isEmpty(commission)) {
            try {
                options.updateCommission(Double.parseDouble(commission));
            } catch (NumberFormatException e) {
                // некорректная комиссия не влияет на оплату
            }
        }
    }

    private void createProgressDialog() {
        // The theme follows the dark-theme state. The dialog cannot be cancelled by the user, so
        // it stays until a handler dismisses it.
        progressDialog = new ProgressDialog(this, SystemUtils.isDarkThemeActive() ? 2 : 3);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    private void hidePaymentOptions() {
        if (paymentOptionsView != null) {
            paymentOptionsView.onAttached();
        }
    }

    private void showSuccessAndExit() {
        // Path for users who are not the order owner. Instead of paying, the overlays close and
        // the success snackbar appears except for cash-only bills. The order is saved and every
        // collected chain stops, then the screen exits 750 ms later through finishAndExit.
        dismissProgressDialog();
        hideFundsFillingViews();
        if (!isCashOnly()) {
            showSnackbarById(rootView, R.string.activity_finish_order_payment_success, false);
        }
        saveOrderState();
        hideUserDataWaitFlap();
        clearSubscriptions();
        paymentFlowActive = false;
        new Handler().postDelayed(this::finishAndExit, 750);
    }

    private void initTopBar() {
        // The top bar stays hidden until onBonusApplied shows it with the bonus title; back
        // presses and top-bar clicks hide it again.
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.applyTitleStyle();
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.onAttached();
        topBarView.setVisibility(View.GONE);
    }

    private static SingleSource<TipsTransaction> getMapSourceForCrew(final PaymentManager paymentManager, final String cardId, final double awardAmount,
                                                    final DeviceInfo deviceInfo) {
        // onTipsPayment fetches the device info first, but it is not passed on here.
        return paymentManager.createTipsTransaction(cardId, awardAmount);
    }

    private void onPaymentFailure(final Throwable throwable) {
        // Does nothing while offline, leaving that case to onConnectivityLost and
        // onConnectivityRestored. Online it stops the card and Google Pay chains, shows one
        // snackbar per attempt, saves the order and lets the user press pay again.
        if (isNetworkAvailable()) {
            cancelPaymentSubscription();
            cancelGPaySubscription();
            dismissProgressDialog();
            AppLogger.getInstance().logException(throwable);
            if (!paymentFailureShown) {
                paymentFailureShown = true;
                showPaymentError();
            }
            saveOrderState();
            paymentFlowActive = false;
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            cardPaymentStarted = false;
        }
    }

    private void payWithStoredCard(final String creditCardCode) {
        // Continues paymentId with the code entered in CardAuthDialog.
        final Disposable disposable = PaymentManager.getInstance().createCardPaymentByIds(paymentId, creditCardCode).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleCardPayment, this::onPaymentFailure);
        subscriptions.add(disposable);
    }

    private void onInvoiceShown() {
        createAnimCallback(true).onFinished();
    }

    private void finishSuccessfully() {
        // Stops every collected chain, including the order stream, then reloads the order state,
        // which ends in the completion view.
        clearSubscriptions();
        dismissProgressDialog();
        refreshOrderState();
        if (!isCashOnly()) {
            showSnackbarById(rootView, R.string.activity_finish_order_payment_success, false);
        }
        saveOrderState();
        hideUserDataWaitFlap();
        AnalyticsTracker.getInstance().logPaymentSuccess();
        paymentFlowActive = false;
    }

    private void dispatchTouchToChild(@Nullable final MotionEvent motionEvent) {
        // Only the first child, where onPayByBonus attaches the invoice view, receives the event.
        if (motionEvent != null && invoiceContainer.getChildCount() > 0) {
            final View child = invoiceContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(motionEvent);
            }
        }
    }

    private Publisher<CardPayment> createCardPaymentFlow(final String cardId, final double transactionSum, final CardPayment card) {
        // Ignores the payment record and only fetches the price for the card and amount.
        return createPaymentFlowSingle(cardId, transactionSum);
    }

    private CreatedOrder onOrderChanged(final CreatedOrder order) {
        // The first emission picks the screen and starts auto-payment and the card poll; later
        // emissions skip this.
        if (!orderFinishHandled) {
            orderFinishHandled = true;
            decideNextScreen();
            decideAutoPayment();
            checkCardPaymentAuth();
        }
        // A finished order with a card commission refreshes the completion view.
        if (order != null && order.isStateFinished() && completionView != null) {
            final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            if (options != null && options.getCardCommission() > 0) {
                completionView.onAttached();
            }
        }
        updateViewsVisibility();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (order != null && order.isStateCalcCompleted()) {
            final double cardSum = paymentOptions.getCardSum();
            final boolean useCard = paymentOptions.useCard();
            final double totalSum = paymentOptions.getTotalSum();
            final double bonusSum = paymentOptions.getBonusSum();
            if (useCard && cardSum <= 0 && bonusSum == totalSum && paymentManager.isQrPaymentSelected()
                    && !paymentOptions.isQrPaymentSystem() && !paymentOptions.useCard()) {
                startPayment();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }
        // An insufficient hold is handled once: the dialog, then the options view and a saved
        // order state. The rest of this update is skipped.
        if (paymentOptions.isHoldInsufficient() && !holdInsufficientShown) {
            showHoldConfirmDialog();
            holdInsufficientShown = true;
            showPaymentOptions();
            saveOrderState();
            return order;
        }
        boolean completionShownNow = false;
        // Without bonus use, completed payment, bonus sum or paid bonus, the completion view opens
        // for a defined pay type, a finished state or a cashless part. Example: no bonus, cashless
        // 0 and state pay_type_defined open it.
        if (!paymentOptions.useBonus() && !PaymentManager.getInstance().isPaymentCompleted() && paymentOptions.getBonusSum() == 0
                && !paymentManager.isBonusPaid()
                && (order.isStatePayTypeDefined() || order.isStateFinished() || paymentOptions.getCashlessSum() != 0)) {
            showCompletionView(null);
            completionShownNow = true;
        }
        // A cancelled order gets one non-cancelable dialog that shows the abort reason when
        // present; its OK ends the order through onFinishRequested.
        if (order.isStateCancelled() && !cancelWarningShown) {
            cancelWarningShown = true;
            final String abortReason = order.getAbortReason();
            new MessageDialog.DialogBuilder(this).setTitle(R.string.finish_order_cancelled_warning_title)
                    .setMessage(TextUtils.isEmpty(abortReason) ? getString(R.string.finish_order_cancelled_warning_msg)
                            : abortReason).setButton1(R.string.app_ok, this::onFinishRequested).setCancelable(false)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag());
        }
        // A user who is not the order owner leaves for the main screen after cleanup once the
        // order reaches a defined pay type or finishes.
        if (!isCurrentUserOrderOwner() && (order.isStatePayTypeDefined() || order.isStateFinished())) {
            if (CrewTypeManager.getInstance().isCrewSelected()) {
                CrewTypeManager.getInstance().setCrewSelected(false);
                CrewTypeManager.getInstance().resetCrew();
            }
            MainActivity.open(this);
            hideAllFundsFillingViews();
            cleanUpAfterOrder();
            finish();
        }
        // Skipped when the branch above already showed the completion view in this update.
        if (isPaymentFinished() && !completionShownNow) {
            showCompletionView(null);
        }
        return order;
    }

    private void dispatchTouchToDraggable(@Nullable final MotionEvent motionEvent) {
        if (motionEvent != null) {
            draggableContainer.dispatchTouchEvent(motionEvent);
        }
    }

    private static Publisher<CardPayment> getPaymentFlowFor(final PaymentManager paymentManager, final CreatedOrder order, final CardPayment card) {
        return paymentManager.getDelayedPayment(order, true);
    }

    private void clearSubscriptions() {
        // CompositeDisposable.clear disposes every chain added so far but keeps the container
        // usable, so later payment attempts can still add to it.
        this.subscriptions.clear();
    }

    private static Publisher<GpayTransaction> createSberPayFlowSource(final PaymentManager paymentManager, final CardPayment card) {
        return paymentManager.createGpayFlow().toFlowable();
    }

    private void cleanUpAfterOrder() {
        // Shared exit cleanup. It clears Google Pay and device info, reports and removes the order
        // id, and clears the order caches. It then stops the card poll, the order stream and every
        // collected chain and resets PaymentManager. The active order itself is not cleared here.
        clearGPayTransaction();
        clearDeviceInfo();
        persistOrderId();
        clearOrderCache();
        cancelCardPaymentSubscription();
        cancelOrderSubscription();
        if (PaymentManager.getInstance().isCardsLoaded()) {
            PaymentManager.getInstance().setCardsLoaded(false);
        }
        hideUserDataWaitFlap();
        clearSubscriptions();
        clearOrderState();
        AppSettings.getInstance().resetOrderScreen();
        PaymentManager.getInstance().markActiveOrderProcessed();
        PaymentManager.getInstance().resetAll();
    }

    private Publisher<CardPayment> createGpayPayment(final double transactionSum, final GpayTransaction gpayTransaction) {
        return createPaymentFlowSingle(gpayTransaction.getCardId(), transactionSum);
    }

    private boolean isWaitingForConfirmation(final CreatedOrder order) {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        final boolean cardPaymentRequired = paymentManager.isBankCardPaymentFlag();
        final boolean autoPaymentWaiting = paymentOptions.autoPaymentStateIsWaitingConfirm();
        final boolean useCard = paymentOptions.useCard();
        // && binds before ||. The result is true when the auto payment awaits confirmation and a
        // bank card payment is flagged, or when the card option is chosen and a pay method has
        // started a payment since the last onResume.
        return autoPaymentWaiting && cardPaymentRequired || useCard && cardPaymentInitiated;
    }

    private static Publisher<CardPayment> createPaymentFlowFor(final PaymentManager paymentManager, final CreatedOrder order, final CardPayment payment) {
        return paymentManager.getDelayedPayment(order, true);
    }

    private DragTouchHandler2.DragTarget createInvoiceAnimParams(final MotionEvent event, final boolean show) {
        // Show and hide swap the two positions, the full screen height and the invoice top margin.
        // The end callback fixes the final visibility through setInvoiceVisible.
        final int defaultMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        return new DragTouchHandler2.DragTarget(invoiceBackground, invoiceContainer, invoiceInfoView, draggableContainer,
                show ? DisplayUtils.getScreenHeight() : defaultMargin, !show ? DisplayUtils.getScreenHeight() : defaultMargin,
                event, createAnimCallback(show));
    }

    private void onInvoiceError(final Throwable throwable) {
        // Offline errors are ignored here, as in onPaymentFailure.
        if (isNetworkAvailable()) {
            clearGPayTransaction();
            clearDeviceInfo();
            onPaymentFailure(throwable);
        }
    }

    private void showBonusEvent() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null && options.getBonusSum() > 0) {
            AnalyticsTracker.getInstance().logEvent("on_bonus_confirmed", new Bundle());
        }
    }

    private CrewType getCrewType() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            final int crewGroupId = order.getCrewGroupId();
            return CrewTypeManager.getInstance().getCrewType(crewGroupId);
        }
        return null;
    }

    private void onInvoiceErrorDelayed(final Throwable throwable) {
        if (isNetworkAvailable()) {
            clearGPayTransaction();
            onPaymentFailure(throwable);
        }
    }

    private void sendOrderFinishEvent() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options != null) {
            final Bundle bundle = new Bundle();
            bundle.putDouble("cost", options.getTotalSum());
            // The referral code comes from the install referrer when it is valid, otherwise from
            // the processed code, otherwise the literal string null. The source used is cleared,
            // so each code goes out with one finish event only, and the events are flushed at
            // once.
            final ReferralCode code = AuthProvider.getInstance().getInstallReferrer();
            if (code != null && code.isValid()) {
                bundle.putString("referral_code", code.getCode());
                AuthProvider.getInstance().clearInstallReferrer();
            } else if (!TextUtils.isEmpty(AuthProvider.getInstance().getProcessedCode())) {
                bundle.putString("referral_code", AuthProvider.getInstance().getProcessedCode());
                AuthProvider.getInstance().clearProcessedCode();
            } else {
                bundle.putString("referral_code", "null");
            }
            bundle.putString("first_launch", AuthProvider.getInstance().isFirstRun() ? "true" : "false");
            AnalyticsTracker.getInstance().logEvent("on_order_finish", bundle);
            AnalyticsTracker.getInstance().flush();
        }
    }

    private Single<DeviceInfo> createDeviceInfoSingle() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final String deviceId = paymentManager.getUserAgent(this);
        // Device info is fetched only for the Bisys gateway and only when none is stored.
        // Otherwise an empty device info keeps the chain going.
        if (paymentManager.isBisysGateway() && paymentManager.getDeviceInfo() == null) {
            return paymentManager.getDeviceInfoState(deviceId);
        }
        return Single.just(DeviceInfo.getEmpty());
    }

    private static Publisher<GpayTransaction> getSberPayFlow(final PaymentManager paymentManager, final CardPayment card) {
        return paymentManager.createSberPayFlow().toFlowable();
    }

    private void sendPaymentDistributionEvent() {
        AnalyticsTracker.getInstance().logEvent("on_payment_distribution_open", new Bundle());
    }

    private PropertyAnimator.EndListener createAnimCallback(final boolean targetState) {
        return () -> setInvoiceVisible(targetState);
    }

    private Publisher<CardPayment> createGpayPaymentFlow(final double transactionSum, final GpayTransaction gpayTransaction) {
        return createPaymentFlowSingle(gpayTransaction.getCardId(), transactionSum);
    }

    private void sendQrEvent() {
        if (PaymentManager.getInstance().getPaymentOptions().isQrPaymentSystem()) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_qr", new Bundle());
        }
    }

    private Flowable createPaymentFlowSingle(final String cardId, final double transactionSum) {
        // A family account for a simple user is charged through the payment owner's id. Any other
        // case, including a missing order, a client id of 0 or an unknown client, uses the plain
        // card fetch.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            final int clientId = order.getClientId();
            if (clientId > 0) {
                final ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);
                if (clientInfo != null) {
                    if (clientInfo.isFamilyAccountForSimpleUser()) {
                        final String paymentOwnerId = clientInfo.getPaymentGateOwnerId();
                        return PaymentManager.getInstance().fetchCardPaymentPriceByIdObservable(paymentOwnerId, cardId, transactionSum);
                    }
                    return PaymentManager.getInstance().fetchCardPaymentPriceObservable(cardId, transactionSum);
                }
            }
        }
        return PaymentManager.getInstance().fetchCardPaymentPriceObservable(cardId, transactionSum);
    }

    private static Publisher<CardPayment> createSberPayFlowFor(final PaymentManager paymentManager, final CreatedOrder order, final CardPayment payment) {
        return paymentManager.getDelayedPayment(order, true);
    }

    private void logRatingDialogShow(final String action) {
        // Null or empty actions are not logged.
        if (action != null && !action.isEmpty()) {
            final Bundle bundle = new Bundle();
            bundle.putString("action", action);
            AnalyticsTracker.getInstance().logEvent("on_rating_dialog_show", bundle);
        }
    }

    private OrdersHistoryActivity.FinishCallback createOrdersHistoryCallback(final List historyItems) {
        // Runs after the media viewer closes and passes the copied photo list to the completion
        // view.
        return () -> updateCompletionPhotos(historyItems);
    }

    /**
     * Сбрасывает выбранный экипаж и переходит на главный экран
     */
    private void finishAndExit() {
        // Resets a selected crew before leaving, so the main screen starts without one.
        if (CrewTypeManager.getInstance().isCrewSelected()) {
            CrewTypeManager.getInstance().setCrewSelected(false);
            CrewTypeManager.getInstance().resetCrew();
        }
        MainActivity.open(this);
        finish();
    }

    private void sendSbpEvent() {
        if (PaymentManager.getInstance().getPaymentOptions().isSbpPaymentSystem()) {
            AnalyticsTracker.getInstance().logEvent("on_pay_by_sbp", new Bundle());
        }
    }

    private String getCardIdForOrder() {
        // Needs an active order and a non-empty phone number; otherwise it returns null, which
        // saveUseCard then ignores.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        final String clientPhoneNumber = AuthProvider.getInstance().getPhoneNumber();
        if (order != null && clientPhoneNumber != null && !clientPhoneNumber.isEmpty()) {
            return PaymentManager.getInstance().getCardIdForOrder(String.valueOf(order.getOrderId()), clientPhoneNumber);
        }
        return null;
    }

    private void resetShowCompletion() {
        showCompletion = true;
    }

    private void logScreenOpen() {
        AnalyticsTracker.getInstance().logScreen(this, AnalyticsScreens.FINISH_ORDER, getClass(), new Bundle());
    }

    @Override
    public void onSplitPaymentChosen(final double cash, final double cashless, final double card, final double total) {
        // The split is sent to the server; on success onOrderPaymentCompleted closes the dialog
        // and shows the options again.
        showProgressDialog();
        sendPaymentSums(cash, cashless, card, total, this::onOrderPaymentCompleted);
    }

    @Override
    protected void onPaymentResult() {
        // Acts only for an active order that is not cancelled; a missing options view is created
        // and shown first.
        if (OrderController.getInstance().hasActiveOrder() && !OrderController.getInstance().isOrderCancelled()) {
            if (paymentOptionsView == null) {
                initPaymentOptionsView();
                showPaymentOptions();
            }
            paymentOptionsView.updatePaymentOptions();
        }
    }

    /**
     * Clears the order and payment state and returns to the main screen. The active order is
     * cleared last, after the cleanup and reportTipsApplied that read it.
     */
    @Override
    public void onFinishRequested() {
        // Очищаем все текущие данные о заказе
        OrderController.getInstance().removeAcceleration();
        OrderController.getInstance().clearOrderTimers();
        PaymentManager.getInstance().resetOptions();
        PaymentManager.getInstance().clearCardCaches();
        AnalyticsTracker.getInstance().logOrderFinished();
        hideUserDataWaitFlap();
        clearPaymentCaches();
        clearSubscriptions();
        persistOrderId();
        reportTipsApplied();
        clearOrderState();
        AppSettings.getInstance().resetOrderScreen();
        PaymentManager.getInstance().markActiveOrderProcessed();
        if (CrewTypeManager.getInstance().isCrewSelected()) {
            CrewTypeManager.getInstance().setCrewSelected(false);
            CrewTypeManager.getInstance().resetCrew();
        }
        persistOrderId();
        OrderController.getInstance().clearActiveOrder();
        MainActivity.open(this);
        finish();
    }

    @Override
    public void onDragStart() {
        // Dragging uses pan mode with the keyboard hidden, so the window does not resize;
        // onCommentStart switches to resize mode for typing.
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    public void onMoveDown() {
        // Each part fades out over 150 ms unless it is already transparent, and onInvoiceHidden
        // applies the hidden state after that delay.
        if (invoiceBackground.getAlpha() > 0f) {
            invoiceBackground.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceContainer.getAlpha() > 0f) {
            invoiceContainer.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceInfoView.getAlpha() > 0f) {
            invoiceInfoView.animate().alpha(0f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() > 0f) {
            draggableContainer.animate().alpha(0f).setDuration(150).start();
        }
        new Handler().postDelayed(this::onInvoiceHidden, 150);
    }

    /**
     * Подгружает информацию о способах оплаты
     */
    public void refreshPaymentOptions() {
        // The waiting overlay stays until the client infos load or fail; both handlers hide it.
        showUserDataWaitFlap();
        if (paymentOptionsView != null) {
            paymentOptionsView.reloadPaymentOptions();
        }
        final Disposable disposable = ClientInfoRepository.getInstance().fetchClientInfos().subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(list -> onPaymentOptionsLoaded((List) list), error -> onPaymentOptionsError((Throwable) error));
        subscriptions.add(disposable);
    }

    @Override
    public void onPayClicked() {
        final PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // Cash, cashless, mixed cash and cashless, or a trip paid wholly by bonus go straight to
        // the final sums request. Otherwise one method is chosen in this order: useSberPay, card,
        // then Google Pay, whose pay button is disabled before the request. With none of them,
        // nothing happens.
        if (!options.useCash() && !options.useCashless() && !options.useCashlessAndCash()
                && !options.useBonusForTripWholeAmount()) {
            if (options.useSberPay()) {
                confirmationShown = false;
                payBySberPay();
            } else if (options.useCard()) {
                confirmationShown = false;
                payByCard();
            } else if (options.useGooglePay()) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(false);
                }
                requestPayment();
            }
        } else {
            showProgressDialog();
            startPayment();
        }
    }

    @Override
    public void onTargetReached() {
        // Reaching the drag target hides the invoice only while its container is visible.
        if (invoiceContainer.getVisibility() == View.VISIBLE) {
            animateInvoiceOut();
        }
    }

    @Override
    public void onFinish() {
        dismissProgressDialog();
    }

    public void animateInvoiceOut() {
        // The animation is marked first, so back presses are ignored until setInvoiceVisible
        // clears the flag.
        this.invoiceAnimating = true;
        draggableHandler.animateHide(createInvoiceAnimParams(null, false));
    }

    @Override
    protected void onConnectivityLost() {
        // Acts only if the network is really gone: the no-internet dialog shows and all three
        // payment chains stop. onConnectivityRestored later resubscribes the order stream and
        // resumes the card check.
        if (!isNetworkAvailable()) {
            showNoInternetDialog();
            cancelPaymentSubscription();
            cancelGPaySubscription();
            cancelCardPaymentSubscription();
        }
    }

    @Override
    public void showMessage(final int messageRes) {
        showSnackbarById(rootView, messageRes, false);
    }

    @Override
    public void onPaymentOptionPicked(final PaymentOptionsListView.PaymentType paymentType) {
        // A null type is ignored. CASH allows cash and returns after startCashPayment. CASHLESS
        // and QR set the QR message, and CARD and GP hide the options 500 ms later; all four then
        // start the same request and forbid cash. Other types do nothing.
        if (paymentType != null) {
            switch (paymentType) {
                case CASH:
                    PaymentManager.getInstance().setCashAllowed(true);
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    startCashPayment();
                    return;
                case CASHLESS:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(false);
                    }
                    break;
                case QR:
                    if (paymentOptionsView != null) {
                        paymentOptionsView.setQrMessageVisible(true);
                    }
                    break;
                case CARD:
                case GP:
                    new Handler().postDelayed(this::hidePaymentOptions, 500);
                    break;
                default:
                    return;
            }
            startCashPayment();
            PaymentManager.getInstance().setCashAllowed(false);
        }
    }

    @Override
    public void runOnFinish(final BaseActivity.VoidCallback callback) {
        // Asks before running the callback: only the comment button runs it, and the other button
        // just closes the dialog.
        new MessageDialog.DialogBuilder(this).setTitle(R.string.dialog_alert_title).setMessage(R.string.negative_feedback_comment_dialog_msg).
                setButton1(R.string.set_comment, () -> runCallback(callback)).setButton4(R.string.app_error_dialog_btn, null).
                setCancelable(true).show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    @Override
    protected void onConnectivityRestored() {
        if (isNetworkAvailable()) {
            subscribeOrderUpdates();
            resumeCardPaymentCheck();
            clearNoInternetDialog();
        }
    }

    public void onGooglePayDataReceived(final String token, final PaymentData paymentData) {
        // Tip paid with Google Pay. An empty token, missing payment data or a non-positive tip
        // only shows the generic error snackbar. Otherwise the action button locks in progress and
        // the refill result goes to handleCashlessTransaction.
        if (TextUtils.isEmpty(token)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (paymentData == null) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0;
        if (awardAmount <= 0) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setActionButtonInProgress(true);
        }
        final PaymentOptions.GpayCardInfo cardInfo = parseCardInfo(paymentData);
        final Disposable disposable = PaymentManager.getInstance().createGpayRefillForCard(cardInfo, token, awardAmount).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleCashlessTransaction, this::onTipsError);
        this.subscriptions.add(disposable);
    }

    @Override
    public void onPaymentDataReceived(final String orderId) {
        // A non-empty id opens the add-card screen for it. Otherwise a card flow is created and
        // its result goes through handleAddCard; a failure opens the add-card screen without an
        // id.
        if (orderId != null && !orderId.isEmpty()) {
            AddCardActivity.start(this, orderId);
        } else {
            final CardForGate cardForGate = new CardForGate("", "", "", "");
            final Disposable disposable = PaymentManager.getInstance().createCommonCardFlow(cardForGate).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(card -> handleAddCard(orderId, card), this::onAddCardError);
            subscriptions.add(disposable);
        }
    }

    /**
     * The card agreement was accepted: the card is added with its authorization path.
     */
    @Override
    public void onCardDataReady(final String authorizationId) {
        onPaymentDataReceived(authorizationId);
    }

    @Override
    public void onPhotosRequested() {
        // Acts only with an active order. Loaded items are dropped so the first history page is
        // fetched fresh, then handleOrdersHistory looks for this order.
        if (OrderController.getInstance().getActiveOrder() != null) {
            OrdersHistoryManager.getInstance().replaceItems(null);
            final Disposable disposable = OrdersHistoryManager.getInstance().loadHistoryPage().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> handleOrdersHistory((List<OrdersHistoryItem>) items), error -> onHistoryError((Throwable) error));
            subscriptions.add(disposable);
        }
    }

    @Override
    public void onAwardPayment(final double transactionSum, final String cardDetails) {
        // Same checks and view locking as onGooglePayDataReceived, but the refill uses the card
        // details.
        if (TextUtils.isEmpty(cardDetails)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (transactionSum <= 0) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setActionButtonInProgress(true);
        }
        final PaymentOptions.GpayCardInfo cardInfo = new PaymentOptions.GpayCardInfo();
        cardInfo.cardDetails = cardDetails;
        final Disposable disposable = PaymentManager.getInstance().createSberPayRefill(cardInfo, cardDetails, transactionSum).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleCashlessTransaction, this::onTipsError);
        this.subscriptions.add(disposable);
    }

    @Override
    public void onPaymentModeReset() {
        topBarView.setVisibility(View.GONE);
    }

    @Override
    public void onAddFundsRequested() {
        FundsFillingActivity.launchCreated(this, this::onFundsFillingDone);
    }

    @Override
    public void onTipsPayment(final double awardAmount, final String cardId) {
        // After the checks, device info is fetched before the tip transaction is created.
        // confirmationShown is reset so this tip can open its own confirmation once.
        final PaymentManager paymentManager = PaymentManager.getInstance();
        if (TextUtils.isEmpty(cardId)) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (awardAmount <= 0) {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }
        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setActionButtonInProgress(true);
        }
        confirmationShown = false;
        final Disposable disposable = createDeviceInfoSingle().flatMap(deviceInfo -> getMapSourceForCrew(paymentManager, cardId, awardAmount, deviceInfo)).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleTipsStatusAwards, this::onTipsError);
        this.subscriptions.add(disposable);
    }

    @Override
    public void onMoveUp() {
        // Each part fades in over 150 ms unless it is already opaque, and onInvoiceShown fixes the
        // shown state after that delay.
        if (invoiceBackground.getAlpha() < 1f) {
            invoiceBackground.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceContainer.getAlpha() < 1f) {
            invoiceContainer.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceInfoView.getAlpha() < 1f) {
            invoiceInfoView.animate().alpha(1f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() < 1f) {
            draggableContainer.animate().alpha(1f).setDuration(150).start();
        }
        new Handler().postDelayed(this::onInvoiceShown, 150);
    }

    @Override
    public void onBonusReset() {
        invoiceInfoView.onAttached();
    }

    public void logRateDoNotAsk() {
        PromotionRepository.getInstance().resetRateAppDialog();
        AnalyticsTracker.getInstance().logRateDialogAction("do_not_ask");
    }

    public void logRateNotNow() {
        AnalyticsTracker.getInstance().logRateDialogAction("not_now");
    }

    @Override
    public void onPayByBonus() {
        // Every part is made visible at zero alpha before the invoice view is attached, so the
        // show animation starts from transparent. invoiceAnimating blocks back presses until the
        // animation ends.
        invoiceAnimating = true;
        invoiceContainer.setAlpha(0f);
        invoiceContainer.setVisibility(View.VISIBLE);
        invoiceBackground.setAlpha(0f);
        invoiceBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceInfoView.setAlpha(0f);
        invoiceInfoView.setVisibility(View.VISIBLE);
        attachViewById(R.id.invoice_amnt_container, invoiceInfoView);
        draggableHandler.animateShow(createInvoiceAnimParams(null, true));
    }

    @Override
    public void onPhotoAction(final String mediaLink, final boolean onPhotoClick) {
        // The selected photos are copied into a new list. Only a photo click passes a callback,
        // which updates the completion view after the viewer closes.
        final ArrayList photos = SelectedPhotosHolder.getInstance().getPhotos();
        final ArrayList files = photos != null ? new ArrayList<>(photos) : new ArrayList<>();
        MediaViewerActivity.start(this, onPhotoClick ? createOrdersHistoryCallback(files) : null, mediaLink);
    }

    @Override
    public void onBonusApplied() {
        topBarView.setVisibility(View.VISIBLE);
        setToolbarTitle(R.string.select_payment_options_bonus);
        sendPaymentDistributionEvent();
    }

    public void logRateNow() {
        PromotionRepository.getInstance().resetRateAppDialog();
        openStorePage();
        AnalyticsTracker.getInstance().logRateDialogAction("rate_now");
    }

    public void openStorePage() {
        // Opens the store app's page for this package first, then the web page, and shows a
        // snackbar when no activity can handle either.
        final PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + packageName);
        final Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        final Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
        final Intent webIntent = new Intent("android.intent.action.VIEW", webUri);
        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            showSnackbarById(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }

    @Override
    public void onCodeConfirmed(final String code) {
        payWithStoredCard(code);
    }

    @Override
    public void onGooglePayRequested() {
        // Starts the Google Pay sheet only for a positive tip. Nothing happens without a request
        // builder or request JSON, and the sheet's result returns to onActivityResult with request
        // code 47.
        final double awardAmount = completionView != null ? completionView.getAwardAmount() : 0;
        if (awardAmount > 0) {
            final GooglePayRequests googlePayRequests = PaymentManager.getInstance().getPaymentClientBuilder();
            final PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();
            if (googlePayRequests != null) {
                final JsonElement jsonElement = googlePayRequests.paymentDataRequest(awardAmount);
                if (jsonElement == null) {
                    return;
                }
                AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(jsonElement.toString())),
                        this, 47);
            }
        }
    }

    @Override
    public void onCodeCancelled() {
        dismissProgressDialog();
    }

    @Override
    public void onCommentStart() {
        // Typing a comment switches to resize mode with the keyboard hidden until it is needed.
        final Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Code 42 is the order Google Pay result and 47 the tips Google Pay result. Code 525 re-checks
     * the saved payment and 421 follows adding a card.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 525 && resultCode == RESULT_OK) {
            payWithSavedCard();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            // After a card is added, the completion view in award mode runs the check; otherwise
            // the options reload.
            if (completionView != null && completionView.isAwardMode()) {
                requestOrderCancel();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.reloadPaymentOptions();
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                final PaymentData paymentData = PaymentData.getFromIntent(data);
                final String token = parseToken(paymentData);
                // The card info is stored before the token is checked, so it is saved even when
                // the token is empty. Only a present token starts payByGooglePayResult; otherwise
                // the pay button is re-enabled.
                PaymentManager.getInstance().getPaymentOptions().setgPayCardInfo(parseCardInfo(paymentData));
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    PaymentManager.getInstance().getPaymentOptions().setgPayToken(token);
                    payByGooglePayResult();
                } else if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            final PaymentData paymentData = PaymentData.getFromIntent(data);
            final String token = parseToken(paymentData);
            // Only a successful tip sheet with data and a token reaches onGooglePayDataReceived.
            if (paymentData != null && !TextUtils.isEmpty(token)) {
                onGooglePayDataReceived(token, paymentData);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order. It is ignored during the invoice animation, hides a
        // visible invoice, confirms bonus mode, or closes the award panel; only then is
        // pendingCallback dropped and the screen left normally.
        if (invoiceAnimating) {
            return;
        }
        if (invoiceVisible) {
            animateInvoiceOut();
            return;
        }
        if (paymentOptionsView != null && paymentOptionsView.isBonusMode()) {
            paymentOptionsView.onBonusConfirmed();
            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
        } else if (completionView != null && completionView.isAwardMode()) {
            completionView.hideAwardPanel();
        } else {
            pendingCallback = null;
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        // SYSTEM follows the new configuration either way, while DARK and WHITE re-apply their own
        // mode only when the system agrees. Marker bitmaps are then cleared and the activity is
        // recreated on each call.
        if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    SessionDataLoader.getInstance().setNightModeEnabled(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    SessionDataLoader.getInstance().setNightModeEnabled(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setNightModeEnabled(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setNightModeEnabled(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        rootView = findViewById(R.id.root);
        initViews();
        initFundsFillingViews();
        initPaymentErrorViews();
        // Runs before the extras are read; it depends only on the two singletons.
        updatePayButtonState();
        readIntentExtras();
        initTopBar();
        createProgressDialog();
        initPaymentOptionsView();
        // Order updates start before the ready-to-process flow, and their results are delivered
        // later on this main thread.
        subscribeOrderUpdates();
        if (readyToProcessState) {
            startFlowIfNotUsed();
        }
        if (PushMessageHandler.getInstance().handleClientNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        // The overlays start hidden, then the client infos reload behind the waiting overlay.
        hideFundsFillingViews();
        refreshPaymentOptions();
        initInvoiceViews();
        setupTouchListeners();
        storeOrderId();
    }

    @Override
    protected void onDestroy() {
        // The collected chains stop, the pending 750 ms runnable is removed, and the two
        // subscriptions kept outside the container are disposed directly.
        clearSubscriptions();
        cancelHandlerTimer();
        if (orderStateSubscription != null) {
            orderStateSubscription.dispose();
            orderStateSubscription = null;
        }
        if (dataSubscription != null) {
            dataSubscription.dispose();
            dataSubscription = null;
        }
        PushMessageHandler.getInstance().reset();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the card poll while paused; onResume restarts it through resumeCardPaymentCheck if
        // a card payment is still marked as started.
        cancelCardPaymentSubscription();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so the order stream polls card state only for payments started
        // since then.
        cardPaymentInitiated = false;
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // After a re-authorization or a card added elsewhere, the award view runs the check or the
        // options reload. Both flags are then reset, so this happens once.
        if (paymentManager.isReAuthRequired() || paymentManager.isCardAddInProgress()) {
            if (completionView != null && completionView.isAwardMode()) {
                requestOrderCancel();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.updatePaymentOptions();
                paymentOptionsView.reloadPaymentOptions();
            }
            paymentManager.setReAuthRequired(false);
            paymentManager.setCardAddInProgress(false);
        }
        resumeCardPaymentCheck();
        updateViewsVisibility();
        logScreenOpen();
    }

    /**
     * Success callback of sendPaymentSums; onSplitPaymentChosen passes onOrderPaymentCompleted.
     */
    private interface PaymentSumsCallback {
        void onSent();
    }
}
