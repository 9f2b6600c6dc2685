/*
 * Eight static setters, each assigning one collaborator to one field of a NewsTabPresenter, such
 * as a CacheManager to guidesProvider and a NewsRepository to newsProvider. Each touches a
 * different field, so they can be called in any order, and a repeated call replaces the earlier
 * value. None checks its arguments, so a null passed in stays in the field.
 */
package news.wiring;

import analytics.AnalyticsTracker;

import app.cache.CacheManager;
import app.city.LocationState;
import app.log.AppLogger;
import app.order.OrderController;
import app.garlavex.GarlaVexManager;

import com.zenrenix.taxophone.ui.news.NewsTabPresenter;

import news.NewsRepository;

import push.PushMessageHandler;

public abstract class NewsScreenBindings {
    /**
     * The methods are numbered first to eighth, but nothing in them enforces that order.
     */
    public static void bindFirstProvider(NewsTabPresenter newsTabPresenter, AnalyticsTracker analyticsTracker) {
        newsTabPresenter.analyticsProvider = analyticsTracker;
    }

    public static void bindSecondProvider(NewsTabPresenter newsTabPresenter, CacheManager cacheManager) {
        newsTabPresenter.guidesProvider = cacheManager;
    }

    public static void bindThirdProvider(NewsTabPresenter newsTabPresenter, LocationState locationState) {
        newsTabPresenter.locationProvider = locationState;
    }

    public static void bindFourthProvider(NewsTabPresenter newsTabPresenter, AppLogger appLogger) {
        newsTabPresenter.loggingProvider = appLogger;
    }

    public static void bindFifthProvider(NewsTabPresenter newsTabPresenter, NewsRepository newsRepository) {
        newsTabPresenter.newsProvider = newsRepository;
    }

    public static void bindSixthProvider(NewsTabPresenter newsTabPresenter, OrderController orderController) {
        newsTabPresenter.orderProvider = orderController;
    }

    public static void bindSeventhProvider(NewsTabPresenter newsTabPresenter, PushMessageHandler pushMessageHandler) {
        newsTabPresenter.pushProvider = pushMessageHandler;
    }

    public static void bindEighthProvider(NewsTabPresenter newsTabPresenter, GarlaVexManager garlaVexManager) {
        // The VTM group manager is stored in its own garlaVexProvider field.
        newsTabPresenter.garlaVexProvider = garlaVexManager;
    }
}
