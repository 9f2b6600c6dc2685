/*
 * Declares the presenter of one current-orders tab. It is given its tab and a callback, refreshes
 * orders, and exposes the order, crew-type, transport and analytics services it uses. It reports
 * loading, refresh, retry and exit through CurrentOrdersCallback.
 */
package com.zenrenix.taxophone.ui.current_orders;

import app.order.OrderController;

import currentorders.CurrentOrdersTab;

import crewtypes.CrewTypeManager;

import settings2.JaldaToRepository;

import analytics.AnalyticsTracker;

import base.BaseView;

public interface CurrentOrdersView extends BaseView {

    void hideProgress();

    void refreshOrders();

    String getTitle();

    void setCallback(CurrentOrdersCallback callback);

    void setTab(CurrentOrdersTab ordersTab);

    OrderController getOrderController();

    AnalyticsTracker getAnalytics();

    CrewTypeManager getCrewTypeManager();

    JaldaToRepository getTransportRepository();

    interface CurrentOrdersCallback {

        void onOrdersLoaded();

        void onCarsLoaded();

        void onRefresh();

        void onRetry();

        void onFinish();

        /**
         * Lets the host decide whether back navigation may proceed.
         */
        boolean canGoBack();

        /**
         * Returns true when the host has dealt with the throwable itself.
         */
        boolean isErrorHandled(Throwable throwable);
    }
}
