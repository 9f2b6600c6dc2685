/*
 * Declares the sharing screen host. It attaches an untyped view, has start and pause hooks, shows
 * progress and finishes the screen. It takes a SharingActivity.StartMode as the share target and
 * reports a URL through SharingListener.
 */
package com.zenrenix.taxophone.ui.sharing;

import analytics.AnalyticsTracker;

import base.BaseView;

public interface SharingView extends BaseView {
    void attachView(Object view);

    void onStart();

    void onPause();

    AnalyticsTracker getAnalytics();

    void setListener(SharingListener mListener);

    void showProgress();

    void finishScreen();

    void setShareTarget(SharingActivity.StartMode action);

    interface SharingListener {
        void onShareUrl(String url);
    }
}
