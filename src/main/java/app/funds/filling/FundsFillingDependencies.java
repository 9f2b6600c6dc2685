/*
 * Static setters that write collaborators straight into the fields of a FundsFillingPresenter: an
 * analytics tracker, a client info repository, a logger, an order controller and a payment
 * manager. Each call overwrites exactly one field, so the presenter only holds a dependency once
 * its setter has run.
 */
package app.funds.filling;

import analytics.AnalyticsTracker;

import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.order.OrderController;

import appstate.PaymentManager;

import com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter;

public abstract class FundsFillingDependencies {

    /**
     * Stores the AnalyticsTracker in analyticsProvider; the field receiving each value is set by
     * the body, not by the method name.
     */
    public static void setPaymentSettings(FundsFillingPresenter presenter, AnalyticsTracker analyticsTracker) {
        presenter.analyticsProvider = analyticsTracker;
    }

    public static void setPaymentProvider(FundsFillingPresenter presenter, ClientInfoRepository clientInfoRepository) {
        presenter.clientInfoProvider = clientInfoRepository;
    }

    public static void setErrorLogger(FundsFillingPresenter presenter, AppLogger loggingProvider) {
        presenter.loggingProvider = loggingProvider;
    }

    public static void setCardRepository(FundsFillingPresenter presenter, OrderController orderProvider) {
        presenter.orderProvider = orderProvider;
    }

    public static void setTariff(FundsFillingPresenter presenter, PaymentManager tariffProvider) {
        presenter.paymentProvider = tariffProvider;
    }
}
