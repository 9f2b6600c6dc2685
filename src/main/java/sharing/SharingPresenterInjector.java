/*
 * Assigns dependencies straight into a SharingPresenter's fields, one per static method. Nothing
 * is validated, so each field holds exactly the passed value, null included.
 */
package sharing;

import analytics.AnalyticsTracker;
import app.log.AppLogger;
import app.promotion.PromotionRepository;
import appstate.PaymentManager;
import com.zenrenix.taxophone.ui.sharing.SharingPresenter;

public abstract class SharingPresenterInjector {
  public static void injectAnalyticsProvider(SharingPresenter target, AnalyticsTracker value) {
    target.analyticsProvider =  value;
  }

  public static void injectLoggingProvider(SharingPresenter target, AppLogger value) {
    target.loggingProvider =  value;
  }

  public static void injectPaymentProvider(SharingPresenter target, PaymentManager value) {
    target.paymentProvider =  value;
  }

  public static void injectPromotionProvider(SharingPresenter target, PromotionRepository value) {
    target.promotionProvider =  value;
  }
}
