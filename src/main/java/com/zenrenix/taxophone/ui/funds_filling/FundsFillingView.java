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

    void attachViewObject(Object view);

    void onViewCreated();

    void onStart();

    void onRefresh();

    void onDetach();

    void onReplenishEnter();

    interface FundsFillingListener {

        /**
         * Google Pay was chosen: the screen opens the payment sheet when the device can pay.
         */
        void onStateChanged();

        void onCardChosen(CommonCard card);

        /**
         * Opens adding a card, with the agreement path when there is one (null or empty: none).
         */
        void onAddCardRequested(String path);

        void showMessage(int messageResId);

        void onFinish();
    }

    /**
     * Tells whether funds are added before an order exists, to an existing order or while editing
     * an order.
     */
    enum FundsFillingType {
        UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT
    }
}
