/*
 * Wraps Google Pay for subclasses: it checks whether the device can pay, launches the payment
 * sheet for the current cost, and reads card info and a token out of the returned PaymentData.
 * Every request is JSON produced by the GooglePayRequests builder held in PaymentManager. The
 * readiness answer is stored back in PaymentManager and signalled through the abstract
 * onPaymentResult. onCreate starts the readiness check when Google Pay is enabled, and the outcome
 * of requestPayment comes back through onActivityResult.
 */
package com.zenrenix.taxophone.view.activities;

import appstate.PaymentManager;

import app.log.AppLogger;

import app.order.OrderController;

import crewtypes.CrewTypeManager;

import wallet.GooglePayRequests;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;

import java.lang.reflect.Modifier;

import io.reactivex.disposables.CompositeDisposable;

public abstract class GooglePayBaseActivity extends OrdersCounterActivity {

    /**
     * Disposed in onDestroy; once disposed, a CompositeDisposable disposes anything added to it
     * later straight away.
     */
    protected CompositeDisposable disposables2 = new CompositeDisposable();


    private OnCompleteListener<Boolean> createReadyListener() {
        return this::onReadyToPayResult;
    }

    /**
     * Only a successful task updates the flag and calls onPaymentResult; a failed task leaves the
     * previous flag untouched. getResult returns a Boolean that is unboxed, so a null result
     * throws a NullPointerException. That exception, like an ApiException, stores false and does
     * not notify subclasses.
     */
    private void onReadyToPayResult(Task<Boolean> task) {
        if (task.isSuccessful()) {
            try {
                boolean result = task.getResult(ApiException.class);
                PaymentManager.getInstance().setReadyToPay(result);
                onPaymentResult();
            } catch (ApiException | NullPointerException e) {
                PaymentManager.getInstance().setReadyToPay(false);
                AppLogger.getInstance().logException(e);
            }
        }
    }

    protected void checkReadyToPay() {
        GooglePayRequests paymentClientBuilder = PaymentManager.getInstance().getPaymentClientBuilder();
        PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();

        // The enabled flag is checked again here, so a call from anywhere does nothing while
        // Google Pay is off. A missing builder, request JSON or client skips the check with no
        // callback.
        if ((paymentClientBuilder != null) && PaymentManager.getInstance().isGpayEnabled()) {
            JsonElement is_ready_request = paymentClientBuilder.isReadyRequest();

            if (is_ready_request != null) {
                if (paymentsClient != null) {
                    Task<Boolean> task = paymentsClient.isReadyToPay(IsReadyToPayRequest.fromJson(is_ready_request.toString()));
                    task.addOnCompleteListener(createReadyListener());
                }
            }
        }
    }

    /**
     * Reads paymentMethodData.info from the PaymentData JSON and maps it onto GpayCardInfo. A null
     * argument, empty JSON or any missing level gives null.
     */
    protected PaymentOptions.GpayCardInfo parseCardInfo(PaymentData payment_data) {
        if (payment_data == null) {
            return null;
        }

        String payment_data_json = payment_data.toJson();

        if (TextUtils.isEmpty(payment_data_json)) {
            return null;
        }

        try {
            JsonObject payment_data_object = JsonParser.parseString(payment_data_json).getAsJsonObject();

            if (payment_data_object == null) {
                return null;
            }

            JsonObject payment_method_data = payment_data_object.getAsJsonObject("paymentMethodData");

            if (payment_method_data == null) {
                return null;
            }

            JsonObject info_object = payment_method_data.getAsJsonObject("info");

            if (info_object != null) {
                // This Gson skips final, transient and static fields, so only the plain instance
                // fields of GpayCardInfo are filled from the info object.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                return gson.fromJson(info_object, new TypeToken<PaymentOptions.GpayCardInfo>() {}.getType());
            }
        } catch (JsonSyntaxException | NullPointerException e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /**
     * Walks paymentMethodData, then tokenizationData, then token. Each missing element returns
     * null, and an empty token string also gives null. Unlike parseCardInfo, this method catches
     * no parse exceptions, so they propagate to the caller.
     */
    protected String parseToken(PaymentData payment_data) {
        if (payment_data == null) {
            return null;
        }

        String payment_data_json = payment_data.toJson();

        if (TextUtils.isEmpty(payment_data_json)) {
            return null;
        }

        JsonObject payment_data_object = JsonParser.parseString(payment_data_json).getAsJsonObject();

        if (payment_data_object == null) {
            return null;
        }

        JsonElement payment_method_data_element = payment_data_object.get("paymentMethodData");

        if (payment_method_data_element == null) {
            return null;
        }

        JsonObject payment_method_data_object = payment_method_data_element.getAsJsonObject();

        if (payment_method_data_object == null) {
            return null;
        }

        JsonElement tokenization_data_element = payment_method_data_object.get("tokenizationData");

        if (tokenization_data_element == null) {
            return null;
        }

        JsonObject tokenization_data_object = tokenization_data_element.getAsJsonObject();

        if (tokenization_data_object == null) {
            return null;
        }

        String token = tokenization_data_object.get("token").toString();

        if (!TextUtils.isEmpty(token)) {
            return token;
        }

        return null;
    }

    protected void requestPayment() {
        GooglePayRequests paymentClientBuilder = PaymentManager.getInstance().getPaymentClientBuilder();
        PaymentsClient paymentsClient = PaymentManager.getInstance().getPaymentsClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentClientBuilder != null) {
            double cost;

            // With an active order, the cost is the total, less the bonus sum when bonuses are
            // used: a total of 500 with a bonus of 120 gives 380. Without an active order, it is
            // the preliminary cost for the selected crew type, or 0.0 when there is no crew type
            // or no preliminary info.
            if (OrderController.getInstance().getActiveOrder() != null) {
                cost = paymentOptions.useBonus() ? paymentOptions.getTotalSum() - paymentOptions.getBonusSum() : paymentOptions.getTotalSum();
            } else {
                CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (crewType != null) {
                    OrderPreliminaryInfo orderCost = OrderController.getInstance().getPreliminaryInfo();
                    cost = (orderCost != null) ? orderCost.getCostForCrewGroup(crewType).getCost() : 0.0D;
                } else {
                    cost = 0.0D;
                }
            }

            JsonElement payment_data_request = paymentClientBuilder.paymentDataRequest(cost);

            if (payment_data_request != null) {
                PaymentDataRequest request = PaymentDataRequest.fromJson(payment_data_request.toString());

                if (request != null) {
                    // AutoResolveHelper shows the Google Pay sheet and delivers the outcome to
                    // onActivityResult under request code 42, so the result handler has to match
                    // that code.
                    AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, 42);
                }
            }
        }
    }

    /**
     * Called after a successful readiness check, once the flag in PaymentManager has been updated,
     * so implementations can read it there.
     */
    protected abstract void onPaymentResult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PaymentManager.getInstance().isGpayEnabled()) {
            checkReadyToPay();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposal runs before super.onDestroy, so any subscriptions stop before the base activity
        // tears down.
        if (!disposables2.isDisposed()) {
            disposables2.dispose();
        }

        super.onDestroy();
    }
}
