package com.zenrenix.taxophone.ui.funds_filling;

import appstate.PaymentManager;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import analytics.AnalyticsTracker;

import app.log.AppLogger;

import base.BaseView;

/**
 * View for topping up funds; the listener receives the payment token, selections and cancellation.
 */
public interface FundsFillingView extends BaseView {

    void showPaymentToken(String token);

    void showPaymentCancelled();

    void setListener(FundsFillingListener listener);

    void setState(FundsFillingType type);

    AnalyticsTracker getAnalytics();

    void hideProgress();

    void setGpayCardInfo(PaymentOptions.GpayCardInfo cardInfo);

    void showLoading();

    void hideKeyboard();

    AppLogger getLogger();

    PaymentManager getPaymentManager();

    void showCardsSelection();

    interface FundsFillingListener {

        /**
         * Delivers the token that came from the payment sheet, matching the one passed to
         * showPaymentToken.
         */
        void onTokenReceived(String token);

        /**
         * Position is an index in the shown list, unlike onCardSelected, which passes the card
         * object.
         */
        void onItemSelected(int position);

        void onCardSelected(CommonCard card);

        void onFinish();

        void onCancel();
    }

    /**
     * Tells whether funds are added before an order exists, to an existing order or while editing
     * an order.
     */
    enum FundsFillingType {
        UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT
    }
}
