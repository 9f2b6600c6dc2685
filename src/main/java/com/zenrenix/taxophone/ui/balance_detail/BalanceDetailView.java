package com.zenrenix.taxophone.ui.balance_detail;

import analytics.AnalyticsTracker;

import mvp.BaseView;

public interface BalanceDetailView extends BaseView {

    void setBalanceType(BalanceType balanceType);

    /**
     * Balance is an int, so fractional amounts cannot be passed through this view.
     */
    void setBalance(int balance);

    BalanceType getBalanceType();

    void close();

    int getBalance();

    /**
     * The three kinds of balance this screen can show.
     */
    enum BalanceType {
        USUAL, CASHLESS, BONUS
    }

    AnalyticsTracker getAnalytics();
}
