/*
 * Static setters that each write one dependency field of a FavoriteAddressesPresenter directly, as
 * field injection from outside the class. Every setter takes the target and the value, assigns it
 * without checks and returns nothing. The calls can therefore run in any order, and a setter that
 * is not called leaves its field untouched.
 */
package app.favorite;

import analytics.AnalyticsTracker;

import app.log.AppLogger;
import app.order.OrderController;
import app.search2.AddressSearchManager;
import app.garlavex.GarlaVexManager;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter;

import settings2.JaldaToRepository;

public abstract class FavoriteFieldsInjector {

    public static void setAnalyticsProvider(FavoriteAddressesPresenter target, AnalyticsTracker arg) {
        target.analyticsProvider = arg;
    }

    /**
     * The field named geocodingProvider receives an AddressSearchManager.
     */
    public static void setGeocodingProvider(FavoriteAddressesPresenter target, AddressSearchManager arg) {
        target.geocodingProvider = arg;
    }

    public static void setLoggingProvider(FavoriteAddressesPresenter target, AppLogger arg) {
        target.loggingProvider = arg;
    }

    public static void setOrderProvider(FavoriteAddressesPresenter target, OrderController arg) {
        target.orderProvider = arg;
    }

    public static void setSavedAddressProvider(FavoriteAddressesPresenter target, SavedAddressesProvider arg) {
        target.savedAddressProvider = arg;
    }

    public static void setJaldaToProvider(FavoriteAddressesPresenter target, JaldaToRepository arg) {
        target.jaldaToProvider = arg;
    }

    public static void setVtmProvider(FavoriteAddressesPresenter target, GarlaVexManager arg) {
        target.vtmProvider = arg;
    }
}
