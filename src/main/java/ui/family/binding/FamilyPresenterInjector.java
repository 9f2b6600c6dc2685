/*
 * Fills a FamilyPresenterImpl's seven dependency fields by direct assignment, one static method
 * per field. Nothing is validated, so each field holds exactly the passed value, null included.
 * These calls must happen before the presenter reads those fields.
 */
package ui.family.binding;

import analytics.AnalyticsTracker;
import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.order.OrderController;
import app.startup.SessionDataLoader;
import appstate.PaymentManager;
import auth.AuthProvider;
import com.zenrenix.taxophone.ui.family.FamilyPresenterImpl;

public abstract class FamilyPresenterInjector {
  public static void injectAnalyticsProvider(FamilyPresenterImpl target, AnalyticsTracker value) {
    target.analyticsProvider =  value;
  }

  public static void injectApplicationProvider(FamilyPresenterImpl target, SessionDataLoader value) {
    target.applicationProvider =  value;
  }

  public static void injectAuthProvider(FamilyPresenterImpl target, AuthProvider value) {
    target.authProvider =  value;
  }

  public static void injectClientInfoProvider(FamilyPresenterImpl target, ClientInfoRepository value) {
    target.clientInfoProvider =  value;
  }

  public static void injectLoggingProvider(FamilyPresenterImpl target, AppLogger value) {
    target.loggingProvider =  value;
  }

  public static void injectOrderProvider(FamilyPresenterImpl target, OrderController value) {
    target.orderProvider =  value;
  }

  public static void injectPaymentProvider(FamilyPresenterImpl target, PaymentManager value) {
    target.paymentProvider =  value;
  }
}
