/*
 * Supplies each of AuthPresenterImpl's collaborators by writing it straight into the presenter's
 * fields. These include analytics, logging, payment, push handling and the client, company and
 * promotion repositories. Each static method touches exactly one field and overwrites whatever was
 * there, so the methods share no state and can be called in any order. Nothing checks the
 * arguments, so a null is stored as given.
 */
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

  /**
   * The presenter lives in another package, so this direct write needs the field to be public.
   */
  public static void injectAnalyticsTracker(AuthPresenterImpl presenter, AnalyticsTracker tracker) {
    presenter.analyticsTracker = tracker;
  }

  /**
   * Replaces the loader outright; calling this twice keeps only the second value.
   */
  public static void injectSessionDataLoader(AuthPresenterImpl presenter, SessionDataLoader sessionDataLoader) {
    presenter.sessionDataLoader = sessionDataLoader;
  }

  public static void injectAuthProvider(AuthPresenterImpl presenter, AuthProvider authProvider) {
    presenter.authProvider = authProvider;
  }

  public static void injectClientInfoRepository(AuthPresenterImpl presenter, ClientInfoRepository clientInfoRepository) {
    presenter.clientInfoRepository = clientInfoRepository;
  }

  public static void injectLanguageManager(AuthPresenterImpl presenter, LanguageManager languageManager) {
    presenter.languageManager = languageManager;
  }

  public static void injectAppLogger(AuthPresenterImpl presenter, AppLogger appLogger) {
    presenter.appLogger = appLogger;
  }

  public static void injectPaymentManager(AuthPresenterImpl presenter, PaymentManager paymentManager) {
    presenter.paymentManager = paymentManager;
  }

  public static void injectPromotionRepository(AuthPresenterImpl presenter, PromotionRepository promotionRepository) {
    presenter.promotionRepository = promotionRepository;
  }

  public static void injectPushMessageHandler(AuthPresenterImpl presenter, PushMessageHandler pushMessageHandler) {
    presenter.pushMessageHandler = pushMessageHandler;
  }

  public static void injectTaxiCompanyRepository(AuthPresenterImpl presenter, TaxiCompanyRepository taxiCompanyRepository) {
    presenter.taxiCompanyRepository = taxiCompanyRepository;
  }

  /**
   * The manager is only stored here; nothing in this method calls into it.
   */
  public static void injectGarlaVexManager(AuthPresenterImpl presenter, GarlaVexManager garlaVexManager) {
    presenter.garlaVexManager = garlaVexManager;
  }
}
