/*
 * Declares the presenter of a balance-detail screen. It is opened for one BalanceType, may hold a
 * selected client id, and drives an OperationsView attached before start.
 */
package com.zenrenix.taxophone.ui.balance_detail;

import analytics.AnalyticsTracker;

import base.BaseView;

public interface BalanceDetailView extends BaseView {

    void setLaunchType(BalanceType balanceType);

    /**
     * -1 means no client was chosen.
     */
    void setSelectedClientId(int clientId);

    BalanceType getLaunchType();

    void dispose();

    int getSelectedClientId();

    void attachView(app.ui.binding.OperationsView view);

    void start();

    void onDestroy();

    /**
     * The three balances the screen can be launched for through setLaunchType.
     */
    enum BalanceType {
        USUAL, CASHLESS, BONUS
    }

    AnalyticsTracker getAnalytics();
}
