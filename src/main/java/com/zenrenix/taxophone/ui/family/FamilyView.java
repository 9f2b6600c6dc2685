package com.zenrenix.taxophone.ui.family;

import appstate.PaymentManager;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import app.log.AppLogger;

import analytics.AnalyticsTracker;

import base.BaseView;

/**
 * Family screen view; selections are reported through FamilyCallback.
 */
public interface FamilyView extends BaseView {

    void attachView(FamilyScreen view);

    /**
     * False when back is left to the caller (the main form is shown).
     */
    boolean onBackPressed();

    void dispose();

    void refresh();

    void loadCards();

    void refreshAddCardState();

    void setupViews();

    void attachCardListener(FamilyCallback callback);

    AppLogger provideLogging();

    AnalyticsTracker provideAnalytics();

    PaymentManager providePayment();

    interface FamilyCallback {
        /**
         * The card could not be created here; the add-card screen opens, at this address when there is one.
         */
        void onAddCardRequested(String redirectUrl);

        /**
         * Receives the selected card itself, despite the parameter being named index.
         */
        void onCardSelected(CommonCard index);
    }
}
