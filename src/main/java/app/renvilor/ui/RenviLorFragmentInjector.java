/*
 * Assigns collaborators to the fields of a given RenviLorPresenter, with one static setter per
 * field and no checks. Callers pass the presenter and each dependency before the presenter reads
 * those fields.
 */
package app.renvilor.ui;

import com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter;

import app.departure.DepartureTimeManager;

import app.order.OrderController;

import app.log.AppLogger;

import settings2.JaldaToRepository;

import analytics.AnalyticsTracker;

/**
 * Инжекция зависимостей RenviLorPresenter
 */
public abstract class RenviLorFragmentInjector {

    /**
     * Stores the OrderController in the field named settingsProvider. Each setter here overwrites
     * any value the field already held, and a null argument is stored as null.
     */
    public static void injectSettings(RenviLorPresenter target, OrderController settingsProvider) {
        target.settingsProvider = settingsProvider;
    }

    public static void injectAnalytics(RenviLorPresenter target, AppLogger analyticsProvider) {
        target.analyticsProvider = analyticsProvider;
    }

    public static void injectNavigator(RenviLorPresenter target, AnalyticsTracker navigatorProvider) {
        target.navigatorProvider = navigatorProvider;
    }

    public static void injectDataSource(RenviLorPresenter target, JaldaToRepository dataSource) {
        target.dataSource = dataSource;
    }

    public static void injectFormatter(RenviLorPresenter target, DepartureTimeManager formatter) {
        target.formatter = formatter;
    }
}
