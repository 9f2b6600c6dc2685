/*
 * Static setters wire each collaborator into the current-orders presenter by direct field
 * assignment. Each call does one assignment with no null check, so passing null clears that field.
 * Setter names do not match their target fields: setNavigator fills clientInfoProvider,
 * setOrderLoader fills crewTypesProvider, setAccount fills orderProvider, and setDriverStatus
 * fills paymentProvider. Choose a setter by its parameter type.
 */
package currentorders;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.departure.DepartureTimeManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.routes.RouteRepository;
import app.startup.SessionDataLoader;
import appstate.PaymentManager;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter;
import crewtypes.CrewTypeManager;
import requirements.RequirementsRepository;
import settings2.JaldaToRepository;

public abstract class CurrentOrdersPresenterInjector {
	public static void setAnalytics(CurrentOrdersPresenter presenter, AnalyticsTracker service) {
		presenter.analyticsProvider = service;
	}

	public static void setSession(CurrentOrdersPresenter presenter, SessionDataLoader provider) {
		presenter.applicationProvider = provider;
	}

	public static void setNavigator(CurrentOrdersPresenter presenter, ClientInfoRepository provider) {
		presenter.clientInfoProvider = provider;
	}

	public static void setOrderLoader(CurrentOrdersPresenter presenter, CrewTypeManager repository) {
		presenter.crewTypesProvider = repository;
	}

	/**
	 * Stores the logger in loggingProvider; nothing pricing-related is set.
	 */
	public static void setPricing(CurrentOrdersPresenter presenter, AppLogger provider) {
		presenter.loggingProvider = provider;
	}

	public static void setAccount(CurrentOrdersPresenter presenter, OrderController provider) {
		presenter.orderProvider = provider;
	}

	public static void setDriverStatus(CurrentOrdersPresenter presenter, PaymentManager provider) {
		presenter.paymentProvider = provider;
	}

	/**
	 * Stores the requirements repository in requirementsProvider.
	 */
	public static void setTripRecorder(CurrentOrdersPresenter presenter, RequirementsRepository provider) {
		presenter.requirementsProvider = provider;
	}

	public static void setRouteCalculator(CurrentOrdersPresenter presenter, RouteRepository provider) {
		presenter.routesProvider = provider;
	}

	/**
	 * Stores the repository in spTransportProvider.
	 */
	public static void setVehicle(CurrentOrdersPresenter presenter, JaldaToRepository provider) {
		presenter.spTransportProvider = provider;
	}

	/**
	 * Stores the departure-time manager in timeProvider.
	 */
	public static void setNotifier(CurrentOrdersPresenter presenter, DepartureTimeManager provider) {
		presenter.timeProvider = provider;
	}
}
