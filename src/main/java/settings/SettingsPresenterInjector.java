/*
 * Static setters wire the settings presenter's collaborators by direct field assignment, one field
 * per call and with no null check. Names follow neither the field nor the type.
 * setLocationProvider takes the auth provider, setRouteRepository the language manager,
 * setTripState the logger, setPaymentRepository the push handler, and setSettingsRepository the
 * taxi company repository. Pick a setter by its parameter type, not its name.
 */
package settings;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import app.language.LanguageManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.startup.SessionDataLoader;
import app.garlavex.GarlaVexManager;
import auth.AuthProvider;
import com.zenrenix.taxophone.ui.settings.SettingsPresenter;
import push.PushMessageHandler;

public abstract class SettingsPresenterInjector {
	public static void setAnalytics(SettingsPresenter presenter, AnalyticsTracker service) {
		presenter.analyticsProvider = service;
	}

	public static void setSession(SettingsPresenter presenter, SessionDataLoader provider) {
		presenter.applicationProvider = provider;
	}

	/**
	 * Stores the auth provider in authProvider.
	 */
	public static void setLocationProvider(SettingsPresenter presenter, AuthProvider provider) {
		presenter.authProvider = provider;
	}

	public static void setNavigator(SettingsPresenter presenter, ClientInfoRepository provider) {
		presenter.clientProvider = provider;
	}

	/**
	 * Stores the language manager in localeProvider.
	 */
	public static void setRouteRepository(SettingsPresenter presenter, LanguageManager provider) {
		presenter.localeProvider = provider;
	}

	public static void setTripState(SettingsPresenter presenter, AppLogger provider) {
		presenter.loggingProvider = provider;
	}

	public static void setAccount(SettingsPresenter presenter, OrderController provider) {
		presenter.orderProvider = provider;
	}

	/**
	 * Stores the push message handler in pushProvider.
	 */
	public static void setPaymentRepository(SettingsPresenter presenter, PushMessageHandler provider) {
		presenter.pushProvider = provider;
	}

	public static void setSettingsRepository(SettingsPresenter presenter, TaxiCompanyRepository provider) {
		presenter.settingsProvider = provider;
	}

	/**
	 * Stores the manager in garlaVexProvider.
	 */
	public static void setPreferences(SettingsPresenter presenter, GarlaVexManager provider) {
		presenter.garlaVexProvider = provider;
	}
}
