/*
 * Static setters that write collaborators straight into fields of a given BalanceDetailAdapter,
 * one field per setter; each call replaces the earlier value, and a null adapter throws
 * NullPointerException.
 */
package app.balance;

import appstate.PaymentManager;

import android.content.Context;

import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

import app.language.LanguageManager;
import app.log.AppLogger;

/**
 * Setter names differ from the fields they write: the data source goes to localeProvider, the
 * error handler to loggingProvider and the listener to paymentProvider.
 */
public abstract class BalanceDetailAdapterInjector {

    public static void setContext(BalanceDetailAdapter instance, Context value) {
        instance.context = value;
    }

    public static void setDataSource(BalanceDetailAdapter instance, LanguageManager value) {
        instance.localeProvider = value;
    }

    public static void setErrorHandler(BalanceDetailAdapter instance, AppLogger value) {
        instance.loggingProvider = value;
    }

    public static void setListener(BalanceDetailAdapter instance, PaymentManager value) {
        instance.paymentProvider = value;
    }
}
