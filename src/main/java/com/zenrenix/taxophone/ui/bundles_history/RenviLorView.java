/*
 * Declares the presenter of a history screen. It shows and hides progress, reports whether data is
 * loaded, and holds a RenviLorScreen. It also exposes its repository and analytics.
 */
package com.zenrenix.taxophone.ui.bundles_history;

import settings2.JaldaToRepository;

import app.renvilor.ui.RenviLorScreen;

import analytics.AnalyticsTracker;

import base.BaseView;

public interface RenviLorView extends BaseView {

    void clearHistory();

    void showProgress();

    void hideProgress();

    boolean isLoaded();

    void setScreen(RenviLorScreen screen);

    RenviLorScreen getScreen();

    JaldaToRepository getRepository();

    AnalyticsTracker getAnalytics();

    void setCallback(RenviLorCallback callback);

    /**
     * The single no-argument hook given through setCallback.
     */
    interface RenviLorCallback {
        void call();
    }
}
