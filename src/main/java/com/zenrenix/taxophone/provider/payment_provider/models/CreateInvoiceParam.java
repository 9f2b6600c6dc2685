/*
 * Gson body that pairs a client id with an invoice sum. isValid requires both to be positive, so
 * (0, 100.0) and (5, 0.0) are rejected.
 */
package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CreateInvoiceParam {

    @SerializedName(value = "client_id")
    private final int clientId;

    @SerializedName(value = "invoice_sum")
    private final double invoiceSum;

    public CreateInvoiceParam(int clientId, double invoiceSum) {
        this.clientId = clientId;
        this.invoiceSum = invoiceSum;
    }

    public boolean isValid() {
        return clientId > 0 && invoiceSum > 0.;
    }
}
