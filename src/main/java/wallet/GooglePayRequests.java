/*
 * Builds Google Pay API version 2.0 request JSON for card payments and creates the PaymentsClient.
 * isReadyRequest and paymentDataRequest share baseRequest and cardPaymentMethod.
 * paymentDataRequest also adds transaction and merchant info, with currency, country and price
 * label taken from PaymentManager. The tokenization parameters read the gateway config, so
 * setConfig must be called before building either request.
 */
package wallet;

import appstate.PaymentManager;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.util3.NumberUtils;

public class GooglePayRequests {
    private PaymentGatewayConfig config;

    /**
     * Only CRYPTOGRAM_3DS is offered, so only cards with a device token qualify and plain PAN_ONLY
     * cards are excluded.
     */
    private JsonArray allowedAuthMethods() {
        JsonArray methods = new JsonArray();
        methods.add("CRYPTOGRAM_3DS");
        return methods;
    }

    /**
     * Limits the accepted card networks to Visa and Mastercard.
     */
    private JsonArray allowedCardNetworks() {
        JsonArray cards = new JsonArray();
        cards.add("VISA");
        cards.add("MASTERCARD");
        return cards;
    }

    /**
     * Every Google Pay request object carries API version 2.0; both public builders start from
     * this.
     */
    private JsonObject baseRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        return request;
    }

    private JsonObject cardPaymentMethod() {
        JsonObject csp = new JsonObject();
        csp.addProperty("type", "CARD");

        JsonObject parameters = new JsonObject();

        parameters.add("allowedAuthMethods", allowedAuthMethods());
        parameters.add("allowedCardNetworks", allowedCardNetworks());
        parameters.addProperty("billingAddressRequired", false);

        csp.add("parameters", parameters);

        csp.add("tokenizationSpecification", tokenizationSpecification());

        return csp;
    }

    /**
     * With PAYMENT_GATEWAY, Google Pay produces a token meant for the gateway named in these
     * parameters.
     */
    private JsonObject tokenizationSpecification() {
        JsonObject tokenizationSpecification = new JsonObject();
        tokenizationSpecification.addProperty("type", "PAYMENT_GATEWAY");
        tokenizationSpecification.add("parameters", gatewayParameters());
        return tokenizationSpecification;
    }

    private JsonObject merchantInfo() {
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchantName", "Example Merchant");
        return merchant;
    }

    /**
     * Reads the config field, so a null config throws NullPointerException here.
     */
    private JsonObject gatewayParameters() {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("gateway", config.getGateway());
        parameters.addProperty("gatewayMerchantId", config.getGatewayMerchantId());
        return parameters;
    }

    /**
     * ESTIMATED tells Google Pay the shown total may still change.
     */
    private String priceStatus() {
        String status = "ESTIMATED";
        return status;
    }

    private JsonObject transactionInfo(double price) {
        // The currency code comes from getPaymentCurrency and the country code from
        // getCountryCode, and both are uppercased; a null key throws NullPointerException.
        String currencyCode = PaymentManager.getInstance().getPaymentCurrency().toUpperCase();
        String countryCode = PaymentManager.getInstance().getCountryCode().toUpperCase();        //Код страны
        String formattedPrice = PaymentManager.getInstance().formatPriceWithKey(price);
        JsonObject transaction = new JsonObject();
        // totalPrice uses Java's double formatting of the value passed in; for example, a price of
        // 150 becomes "150.0".
        transaction.addProperty("totalPrice", String.valueOf(price));
        transaction.addProperty("totalPriceStatus", priceStatus());
        transaction.addProperty("currencyCode", currencyCode);
        transaction.addProperty("totalPriceLabel", formattedPrice);
        // The country code is added only when it is non-empty.
        if (!TextUtils.isEmpty(countryCode))
            transaction.addProperty("countryCode", countryCode);

        return transaction;
    }

    public JsonObject isReadyRequest() {
        JsonObject request = baseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(cardPaymentMethod());
        request.add("allowedPaymentMethods", allowedPaymentMethods);
        return request;
    }

    public JsonObject paymentDataRequest(double price) {
        JsonObject request = baseRequest();
        JsonArray allowedPaymentMethods = new JsonArray();
        allowedPaymentMethods.add(cardPaymentMethod());
        request.add("allowedPaymentMethods", allowedPaymentMethods);
        // The price goes through NumberUtils.roundTo with 2 places before it reaches
        // transactionInfo.
        request.add("transactionInfo", transactionInfo(NumberUtils.roundTo(price, 2)));
        request.add("merchantInfo", merchantInfo());
        request.addProperty("emailRequired", false);
        return request;
    }

    /**
     * Each call builds a new production-environment client with the light theme and the
     * application context.
     */
    public PaymentsClient paymentsClient() {
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .build();

        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), walletOptions);
    }

    public void setConfig(PaymentGatewayConfig config) {
        this.config = config;
    }
}
