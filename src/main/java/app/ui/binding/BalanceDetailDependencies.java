/*
 * Static setters that each store one collaborator in a BalanceDetailPresenter field. The field
 * follows the parameter type, not the method name: injectAnalytics stores the AppLogger in
 * loggingProvider, injectResources the PushMessageHandler in pushProvider, and injectRepository
 * the AnalyticsTracker in analyticsProvider. injectTariffs stores the ClientInfoRepository in
 * clientProvider, and injectPreferences the AuthProvider in authProvider.
 */
package app.ui.binding;

import app.client.ClientInfoRepository;
import app.log.AppLogger;
import analytics.AnalyticsTracker;
import auth.AuthProvider;
import push.PushMessageHandler;

import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter;

public abstract class BalanceDetailDependencies {

	public static void injectAnalytics(final BalanceDetailPresenter presenter,
			final AppLogger loggingProvider) {
		presenter.loggingProvider = loggingProvider;
	}

	public static void injectResources(final BalanceDetailPresenter presenter,
			final PushMessageHandler pushProvider) {
		presenter.pushProvider = pushProvider;
	}

	public static void injectRepository(final BalanceDetailPresenter presenter,
			final AnalyticsTracker analyticsProvider) {
		presenter.analyticsProvider = analyticsProvider;
	}

	public static void injectTariffs(final BalanceDetailPresenter presenter,
			final ClientInfoRepository clientProvider) {
		presenter.clientProvider = clientProvider;
	}

	public static void injectPreferences(final BalanceDetailPresenter presenter,
			final AuthProvider authProvider) {
		presenter.authProvider = authProvider;
	}
}
