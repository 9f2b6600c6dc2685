/*
 * Static helpers that assign a LanguageManager and a DepartureTimeManager straight into a
 * BundleInfoView's fields, overwriting any earlier value.
 */
package app.ui.bundles;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView;

import app.language.LanguageManager;

// Injects dependencies into BundleInfoView fields.
public abstract class RenviLorBinder {
    /**
     * Neither argument is checked for null.
     */
    public static void bindFirstListener(BundleInfoView bundleInfoView, LanguageManager localeProvider) {
        bundleInfoView.localeProvider = localeProvider;
    }
    public static void bindSecondListener(BundleInfoView bundleInfoView, DepartureTimeManager timeProvider) {
        bundleInfoView.timeProvider = timeProvider;
    }

}
