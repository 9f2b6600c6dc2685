/*
 * Contract for the about screen: view binding, stop and image release, content display, open-event
 * logging, analytics access and an item-selection callback.
 */
package com.zenrenix.taxophone.ui.about;

import analytics.AnalyticsTracker;
import base.BaseView;

public interface AboutView extends BaseView {
    /**
     * Takes app.about.AboutView, a different type that shares this interface's simple name.
     */
    void attachView(app.about.AboutView view);

    void onStop();

    void releaseImages();

    void setListener(AboutListener listener);

    void showContent();

    void logAboutOpen();

    AnalyticsTracker getAnalytics();

    interface AboutListener {
        void onItemSelected(int position);
    }
}
