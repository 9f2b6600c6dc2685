/*
 * Static entry points that forward each app event straight to AnalyticsEvents, one call per
 * method, with no state or checks of their own.
 */
package app.tracking2;

import app.analytics.AnalyticsEvents;

public abstract class TrackingFacade {
  public static void init() {
    AnalyticsEvents.init();
  }

  public static void logAppStart() {
    AnalyticsEvents.logAppStart();
  }

  public static void logAddCard() {
    AnalyticsEvents.logAddCard();
  }

  public static void logAddGooglePay() {
    AnalyticsEvents.logAddGooglePay();
  }

  public static void logOrderCancelled() {
    AnalyticsEvents.logOrderCancelled();
  }

  public static void logOrderFinished() {
    AnalyticsEvents.logOrderFinished();
  }

  public static void logPromoCodeCompleted() {
    AnalyticsEvents.logPromoCodeCompleted();
  }

  public static void logReferralCodeCompleted() {
    AnalyticsEvents.logReferralCodeCompleted();
  }

  public static void logRegistrationCompleted() {
    AnalyticsEvents.logRegistrationCompleted();
  }

  public static void logOrderCreated() {
    AnalyticsEvents.logOrderCreated();
  }


  /**
   * Records an order state change named "finished" through logOrderStateChanged rather than
   * calling logOrderFinished.
   */
  public static void finish() {
    AnalyticsEvents.logOrderStateChanged("finished");
  }
}
