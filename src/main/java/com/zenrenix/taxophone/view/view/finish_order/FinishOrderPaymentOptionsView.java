/*
 * Payment panel for finishing an order. It inflates its layout, registers itself as listener of
 * the payment options list and the bonus view, and forwards their events to one
 * PaymentOptionsListener. Two display modes swap the visible content: the payment list with
 * statistics, or the bonus view. The pay button's text and its click behaviour follow the mode.
 * Sums are read from the PaymentManager singleton, split into cash, cashless and card parts, and
 * reported through onSplitPaymentChosen.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import appstate.PaymentManager;

import analytics.AnalyticsTracker;

import address.model.OrderScreen2;

import app.widget.OverScrollContainer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

public class FinishOrderPaymentOptionsView extends OverScrollContainer implements PaymentOptionsListView.PaymentListener, MenuBonusView.BonusListener {
    @Keep
    private enum DisplayMode {
        PAYMENT_OPTION,
        BONUS_OPTIONS
    }

    public interface PaymentOptionsListener {
        void onAddFundsRequested();

        void onFinish();

        void onPaymentOptionPicked(PaymentOptionsListView.PaymentType paymentType);

        void onPaymentDataReceived(String paymentDetails);

        /**
         * Arguments arrive in the order bonus, cash, cashless, card, which differs from the order
         * in which applyPaymentSplit computes them.
         */
        void onSplitPaymentChosen(double bonusSum, double cashSum, double cashlessSum, double cardSum);

        void onPayClicked();

        void onPayByBonus();

        void onPaymentModeReset();

        void onBonusReset();

        void onBonusApplied();
    }

    /**
     * May be null; most forwarding methods check it before calling.
     */
    private PaymentOptionsListener listener;

    private DisplayMode displayMode = DisplayMode.PAYMENT_OPTION;

    private FooterButtonView payButton;
    private OrderStatisticsView statisticsView;

    private PaymentOptionsListView paymentOptionsList;

    private MenuBonusView bonusView;

    private TextView qrPayMessage;

    private View whiteFlap;
    private ProgressBar loadProgress;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);

        createViews();
    }

    /**
     * The layout is inflated into this container, so findViewById on this view or on the inflated
     * root finds the same children. The bonus view is put in CREATED_ORDER mode before it gets its
     * listener.
     */
    private void createViews() {
        View view = LayoutInflater.from(getContext())
            .inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

        statisticsView = view.findViewById(R.id.finish_order_statistics);

        payButton = view.findViewById(R.id.pay_button);
        qrPayMessage = view.findViewById(R.id.qr_pay_message);
        qrPayMessage.setText(R.string.qr_pay_message);

        paymentOptionsList = view.findViewById(R.id.finish_order_payment_options);
        paymentOptionsList.setListener(this);
        paymentOptionsList.setViewState(OrderScreen2.FINISH_ORDER_SCREEN);

        bonusView = view.findViewById(R.id.finish_order_bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);

        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    /**
     * In bonus mode the press first closes the bonus view through onBonusConfirmed. The listener
     * therefore receives onPaymentModeReset and onSplitPaymentChosen before onPayByBonus.
     */
    private void onPayButtonClick(View v) {
        if (isBonusMode()) {
            onBonusConfirmed();

            if (listener != null) {
                listener.onPayByBonus();
            }
        } else {
            // Outside bonus mode a press reports onPayClicked and logs two analytics events.
            if (listener != null) {
                listener.onPayClicked();
            }

            AnalyticsTracker.getInstance().logHistoryEvent();
            sendPaymentConfirmation();
        }
    }

    private void sendPaymentConfirmation() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_payment_confirmation_click", new Bundle());
    }

    /**
     * The bonus part is taken off before splitting. For example, a total of 500 with a corrected
     * bonus of 120 passes 380 to applyPaymentSplit.
     */
    private void updatePaymentSum() {
        double fullCost = PaymentManager.getInstance().getTotalSum();
        double bonusCost = PaymentManager.getInstance().getPaymentOptions().getCorrectedBonusSum();
        applyPaymentSplit(PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType(), fullCost - bonusCost);
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLoading(boolean loading) {
        // The progress bar and the covering flap are always shown or hidden together.
        loadProgress.setVisibility(loading ? VISIBLE : GONE);
        whiteFlap.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * Marks user data as not loaded and clears the balances. reloadUserData or
     * refreshUserDataComplete set the flag back to true and refresh the list.
     */
    public void reloadPaymentOptions() {
        paymentOptionsList.setUserDataLoadComplete(false);
        paymentOptionsList.resetBalanceViews();
    }

    public void updatePaymentOptions() {
        paymentOptionsList.refreshOnShow();
    }

    @Override
    public void onAttached() {
        // The statistics view is always switched to "payment". In bonus mode the list is not
        // re-attached and the pay button keeps its bonus text.
        statisticsView.setCurrentDisplayType("payment");

        if (displayMode == DisplayMode.PAYMENT_OPTION) {
            paymentOptionsList.onAttached();

            payButton.setText(R.string.finish_order_pay_button_text);
        }

        payButton.setClickListener(this::onPayButtonClick);
    }

    @Override
    public void onAuthorizationRequired(String paymentDetails) {
        // Forwards the payment details from the list to the host.
        listener.onPaymentDataReceived(paymentDetails);
    }

    @Override
    public void onAddFundsRequested() {
        if (listener != null) {
            listener.onAddFundsRequested();
        }
    }

    /**
     * Swaps to the bonus view and hides the list and statistics. The listener gets onBonusReset
     * followed by onBonusApplied, in that order.
     */
    @Override
    public void onBonusRequested() {
        displayMode = DisplayMode.BONUS_OPTIONS;

        bonusView.setVisibility(VISIBLE);
        bonusView.onAttached();
        paymentOptionsList.setVisibility(GONE);
        statisticsView.setVisibility(GONE);

        if (listener != null) {
            listener.onBonusReset();
            listener.onBonusApplied();
        }

        payButton.setText(R.string.fragment_referral_code_checked_button);

        onContentShown();
    }

    @Override
    public void onBonusConfirmed() {
        statisticsView.setVisibility(VISIBLE);
        paymentOptionsList.setVisibility(VISIBLE);
        bonusView.setVisibility(GONE);
        // Bonus values are taken from the buttons before the mode is reset, so updatePaymentSum at
        // the end reads the new corrected bonus sum.
        bonusView.updateBonusFromButtonsPublic();
        bonusView.showValueKeyboardDelayed();

        onContentHidden(bonusView);

        displayMode = DisplayMode.PAYMENT_OPTION;

        payButton.setText(R.string.finish_order_pay_button_text);

        if (listener != null) {
            listener.onPaymentModeReset();
        }

        updatePaymentSum();
    }

    // The bonus view took the place of the list: the panel is laid out again for its height.
    private void onContentShown() {
        requestLayout();
    }

    // The bonus view was closed: its value keyboard goes with it and the panel is laid out again.
    private void onContentHidden(View content) {
        hideKeyboard(content);
        requestLayout();
    }

    /**
     * The following list and bonus callbacks have no effect in this panel.
     */
    @Override
    public void onFamilyAccountRequested() {
    }

    @Override
    public void onCodesRequested() {
    }

    @Override
    public void onBonusChanged() {
    }

    @Override
    public void onPaymentChanged() {
    }

    public void setPayButtonState(boolean enabled) {
        payButton.setEnabled(enabled);
    }

    public boolean isBonusMode() {
        return displayMode == DisplayMode.BONUS_OPTIONS;
    }

    @Override
    public void onFinishScreenChanged() {
        // Flags the payment type as changed in the shared payment options.
        PaymentManager.getInstance().getPaymentOptions().setPaymentTypeChanged();
    }

    @Override
    public void onScrollStateChanged2(boolean canScrollDown, boolean canScrollUp) {
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType paymentType) {
        // Without a listener, nothing happens here, and the QR message is left as it is.
        if (listener != null) {
            qrPayMessage.setVisibility(GONE);
            listener.onPaymentOptionPicked(paymentType);
        }
    }

    public void reloadUserData() {
        paymentOptionsList.setUserDataLoadComplete(true);
        paymentOptionsList.refreshOnShow();
    }

    /**
     * Does the same as reloadUserData: the user data is marked loaded and the list is refreshed.
     */
    public void refreshUserDataComplete() {
        paymentOptionsList.setUserDataLoadComplete(true);
        paymentOptionsList.refreshOnShow();
    }

    // Splits the sum into cash, cashless and card parts for the selected payment type
    public void applyPaymentSplit(String selectedOption, double totalSum) {
        // The bonus is read here only to be reported. totalSum is expected to exclude it already,
        // as updatePaymentSum arranges.
        double bonus = PaymentManager.getInstance().getPaymentOptions().getCorrectedBonusSum();
        double card = 0;
        double cashless = 0;
        double cash = 0;
        PaymentManager manager = PaymentManager.getInstance();

        // An option not listed below leaves cash, cashless and card at 0. A null option throws
        // from the string switch.
        switch (selectedOption) {
            case "gPay":
            case "card": {
                // With isBankCardConfirmationRequired or isGpayConfirmationRequired, nothing goes on card and the whole
                // sum goes to cash; otherwise all of it goes to card, e.g. 380 gives card 380,
                // cash 0.
                if (manager.isBankCardConfirmationRequired() || manager.isGpayConfirmationRequired()) {
                    card = 0;
                } else {
                    card = totalSum;
                    totalSum = 0;
                }
                // Set in both branches, including when nothing is put on the card.
                manager.getPaymentOptions().setCardSumChanged();
                cash = totalSum;
                break;
            }
            case "cash":
            case "qr":
                // Cash and qr both put the whole sum into cash.
                cash = totalSum;
                break;
            case "cashless":
                // Unlike cashless_n_cash, the whole sum goes to cashless with no cap from
                // getCashlessAvailable().
                cashless = totalSum;
                manager.getPaymentOptions().setCashlessSumChanged();
                break;
            case "cashless_n_cash":

                // Cashless is capped at getCashlessAvailable() and the rest is cash: with a rate of
                // 100, 380 gives cashless 100 and cash 280; 60 gives cashless 60 and cash 0.
                if (totalSum <= manager.getCashlessAvailable()) {
                    cashless = totalSum;
                    totalSum = 0;
                } else {
                    cashless = manager.getCashlessAvailable();
                    totalSum = totalSum - cashless;
                }

                manager.getPaymentOptions().setCashlessSumChanged();

                cash = totalSum;
                break;
        }

        if (listener != null) {
            listener.onSplitPaymentChosen(bonus, cash, cashless, card);
        }
    }

    public void setQrMessageVisible(boolean visible) {
        qrPayMessage.setVisibility(visible ? VISIBLE : GONE);
    }

    public void refreshStatistics() {
        statisticsView.onAttached();
    }

    @Override
    public void onAddCardRequested() {
        // A request to add a card is passed to the host as onFinish.
        if (listener != null) {
            listener.onFinish();
        }
    }
}
