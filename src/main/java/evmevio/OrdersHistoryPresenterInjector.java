/*
 * Static setters that each store one collaborator in the OrdersHistoryPresenter field named after
 * the method. The eleven methods write eleven distinct fields, so call order does not matter. Each
 * call overwrites any earlier value, null included, with no check. The fields are assigned from a
 * different package, so they must be public on the presenter; narrowing them breaks these setters.
 */
package evmevio;

import app.departure.DepartureTimeManager;
import app.client.ClientInfoRepository;
import app.crews.SettingsStore;
import app.log.AppLogger;
import app.order.OrderController;
import app.orders.OrdersHistoryManager;
import analytics.AnalyticsTracker;
import crewtypes.CrewTypeManager;
import app.photos.SelectedPhotosHolder;
import settings2.JaldaToRepository;

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter;

/**
 * Field setters for OrdersHistoryPresenter, one field each. The target follows the parameter type,
 * not the method name: injectLocation sets mediaContentProvider, injectLogger sets timeProvider,
 * injectCache sets loggingProvider, injectClock sets jaldaToProvider.
 */
public abstract class OrdersHistoryPresenterInjector {

    /**
     * mediaContentProvider is typed SelectedPhotosHolder.
     */
    public static void injectMediaContentProvider(final OrdersHistoryPresenter presenter,
                                      final SelectedPhotosHolder mediaContentProvider) {
        presenter.mediaContentProvider = mediaContentProvider;
    }

    /**
     * timeProvider is typed DepartureTimeManager.
     */
    public static void injectTimeProvider(final OrdersHistoryPresenter presenter,
                                    final DepartureTimeManager timeProvider) {
        presenter.timeProvider = timeProvider;
    }

    /**
     * orderProvider is typed OrderController.
     */
    public static void injectOrderProvider(final OrdersHistoryPresenter presenter,
                                     final OrderController orderProvider) {
        presenter.orderProvider = orderProvider;
    }

    /**
     * This is the same AppLogger type that BalanceDetailDependencies.injectAnalytics stores in the
     * balance presenter's loggingProvider.
     */
    public static void injectLoggingProvider(final OrdersHistoryPresenter presenter,
                                   final AppLogger loggingProvider) {
        presenter.loggingProvider = loggingProvider;
    }

    /**
     * ordersHistoryProvider is typed OrdersHistoryManager.
     */
    public static void injectOrdersHistoryProvider(final OrdersHistoryPresenter presenter,
                                    final OrdersHistoryManager ordersHistoryProvider) {
        presenter.ordersHistoryProvider = ordersHistoryProvider;
    }

    /**
     * crewsProvider is typed SettingsStore, so the crews-named field receives the settings store.
     */
    public static void injectCrewsProvider(final OrdersHistoryPresenter presenter,
                                    final SettingsStore crewsProvider) {
        presenter.crewsProvider = crewsProvider;
    }

    /**
     * crewTypesProvider is typed CrewTypeManager.
     */
    public static void injectCrewTypesProvider(final OrdersHistoryPresenter presenter,
                                     final CrewTypeManager crewTypesProvider) {
        presenter.crewTypesProvider = crewTypesProvider;
    }

    /**
     * This is the same AnalyticsTracker type that BalanceDetailDependencies.injectRepository
     * stores on the balance presenter.
     */
    public static void injectAnalyticsProvider(final OrdersHistoryPresenter presenter,
                                        final AnalyticsTracker analyticsProvider) {
        presenter.analyticsProvider = analyticsProvider;
    }

    /**
     * clientInfoProvider is typed ClientInfoRepository, the type that
     * BalanceDetailDependencies.injectTariffs stores in clientProvider.
     */
    public static void injectClientInfoProvider(final OrdersHistoryPresenter presenter,
                                         final ClientInfoRepository clientInfoProvider) {
        presenter.clientInfoProvider = clientInfoProvider;
    }

    public static void injectSavedAddressesProvider(final OrdersHistoryPresenter presenter,
                                          final SavedAddressesProvider savedAddressesProvider) {
        presenter.savedAddressesProvider = savedAddressesProvider;
    }

    /**
     * jaldaToProvider is typed JaldaToRepository from the settings2 package.
     */
    public static void injectJaldaToProvider(final OrdersHistoryPresenter presenter,
                                   final JaldaToRepository jaldaToProvider) {
        presenter.jaldaToProvider = jaldaToProvider;
    }
}
