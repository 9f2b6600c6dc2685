package com.zenrenix.taxophone.ui.family;

import appstate.PaymentManager;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import app.log.AppLogger;

import analytics.AnalyticsTracker;

import mvp.BaseView;

/**
 * Family screen view; selections are reported through FamilyCallback.
 */
public interface FamilyView extends BaseView {

    boolean canInvite();

    void finishScreen();

    void refreshMembers();

    void showProgress();

    void setCallback(FamilyCallback callback);

    AppLogger getLogger();

    AnalyticsTracker getAnalytics();

    PaymentManager getPaymentManager();

    interface FamilyCallback {
        void onMemberSelected(String memberName);

        /**
         * Receives the selected card itself, despite the parameter being named index.
         */
        void onCardSelected(CommonCard index);
    }
}
