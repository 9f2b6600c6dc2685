/*
 * Two static setters fill a NewsAdapter's fields: a LanguageManager becomes its localeProvider and
 * an AppLogger its loggingProvider, replacing any earlier values.
 */
package news.wiring;

import app.language.LanguageManager;
import app.log.AppLogger;

import com.zenrenix.taxophone.ui.news.NewsAdapter;

public abstract class NewsFragmentBindings {
    public static void bindFirstSource(NewsAdapter newsAdapter, LanguageManager languageManager) {
        newsAdapter.localeProvider = languageManager;
    }

    public static void bindSecondSource(NewsAdapter newsAdapter, AppLogger appLogger) {
        newsAdapter.loggingProvider = appLogger;
    }
}
