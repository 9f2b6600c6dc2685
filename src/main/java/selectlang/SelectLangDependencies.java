/*
 * Static setters that assign collaborators directly into public fields of a SelectLangPresenter,
 * without going through a constructor.
 */
package selectlang;

import com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter;

import analytics.AnalyticsTracker;

import app.language.LanguageManager;

import app.log.AppLogger;

public abstract class SelectLangDependencies {

    /**
     * Assigns an AnalyticsTracker to settingsProvider, whatever the method name suggests.
     */
    public static void setRepository(SelectLangPresenter to, AnalyticsTracker settingsProvider) {
        to.settingsProvider = settingsProvider;
    }

    /**
     * Assigns a LanguageManager to localeProvider.
     */
    public static void setNavigator(SelectLangPresenter to, LanguageManager localeProvider) {
        to.localeProvider = localeProvider;
    }

    /**
     * Assigns an AppLogger to loggingProvider.
     */
    public static void setAnalytics(SelectLangPresenter to, AppLogger loggingProvider) {
        to.loggingProvider = loggingProvider;
    }
}
