package injectors;

import appstate.PaymentManager;

import com.zenrenix.taxophone.ui.auth.AuthPresenterImpl;

import app.garlavex.GarlaVexManager;

import app.startup.SessionDataLoader;

import app.language.LanguageManager;

import auth.AuthProvider;

import app.log.AppLogger;

import app.client.ClientInfoRepository;

import app.company.TaxiCompanyRepository;

import app.promotion.PromotionRepository;

import push.PushMessageHandler;

import analytics.AnalyticsTracker;

public abstract class AuthPresenterInjector {

  public static void injectListener(AuthPresenterImpl presenter, AnalyticsTracker tracker) {
    presenter.analyticsTracker = tracker;
  }

  public static void injectGeoProvider(AuthPresenterImpl presenter, SessionDataLoader sessionDataLoader) {
    presenter.sessionDataLoader = sessionDataLoader;
  }

  public static void injectDataStore(AuthPresenterImpl presenter, AuthProvider authProvider) {
    presenter.authProvider = authProvider;
  }

  public static void injectRepository(AuthPresenterImpl presenter, ClientInfoRepository clientInfoRepository) {
    presenter.clientInfoRepository = clientInfoRepository;
  }

  public static void injectSessionManager(AuthPresenterImpl presenter, LanguageManager languageManager) {
    presenter.languageManager = languageManager;
  }

  public static void injectLogger(AuthPresenterImpl presenter, AppLogger appLogger) {
    presenter.appLogger = appLogger;
  }

  public static void injectRouter(AuthPresenterImpl presenter, PaymentManager paymentManager) {
    presenter.paymentManager = paymentManager;
  }

  public static void injectNavigator(AuthPresenterImpl presenter, PromotionRepository promotionRepository) {
    presenter.promotionRepository = promotionRepository;
  }

  public static void injectValidator(AuthPresenterImpl presenter, PushMessageHandler pushMessageHandler) {
    presenter.pushMessageHandler = pushMessageHandler;
  }

  public static void injectViewController(AuthPresenterImpl presenter, TaxiCompanyRepository taxiCompanyRepos) {
    presenter.taxiCompanyRepository = taxiCompanyRepos;
  }

  public static void injectAnalytics(AuthPresenterImpl presenter, GarlaVexManager garlaVexManager) {
    presenter.garlaVexManager = garlaVexManager;
  }
}
