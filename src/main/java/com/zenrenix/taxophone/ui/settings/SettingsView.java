/*
 * Declares the settings screen host. It takes a SettingsItemsView, has start and destroy hooks,
 * shows and hides loading, and can recreate the screen. It reports color mode choices by position
 * and exposes analytics, the notification state and several providers.
 */
package com.zenrenix.taxophone.ui.settings;

import analytics.AnalyticsTracker;

import app.log.AppLogger;
import app.startup.SessionDataLoader;
import app.garlavex.GarlaVexManager;

import base.BaseView;

public interface SettingsView extends BaseView {
    void setView(SettingsItemsView view);

    void onStart();

    void onDestroy();

    void setListener(SettingsListener listener);

    AnalyticsTracker getAnalytics();

    GarlaVexManager getUserSettings();

    void hideLoading();

    void showLoading();

    boolean isNotificationsEnabled();

    /**
     * Returns an AppLogger, and getLanguageProvider returns a SessionDataLoader, so callers get
     * those types under these getter names.
     */
    AppLogger getCityProvider();

    SessionDataLoader getLanguageProvider();

    interface SettingsListener {
        void onColorModeSelected(int pos);
    }

    void recreateScreen();
}
