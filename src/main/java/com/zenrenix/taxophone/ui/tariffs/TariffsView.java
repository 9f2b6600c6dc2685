/*
 * Declares the tariffs screen host. It attaches an untyped view, has init and destroy hooks, shows
 * the tariff list, and reports a chosen tariff by index through TariffsListener.
 */
package com.zenrenix.taxophone.ui.tariffs;

import analytics.AnalyticsTracker;

import base.BaseView;

public interface TariffsView extends BaseView {
    void attachView(Object view);

    void onInit();

    void onDestroy();

    AnalyticsTracker getAnalytics();

    void setListener(TariffsListener listener);

    void showTariffList();

    interface TariffsListener {
        void onTariffSelected(int index);
    }
}
