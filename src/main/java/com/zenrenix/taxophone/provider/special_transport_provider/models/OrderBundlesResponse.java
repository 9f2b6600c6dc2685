/*
 * Gson target for the list of order bundles, unwrapped from the nested data object.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Ответ на список сф заказов
 */
@Keep
public class OrderBundlesResponse extends ResponseBase {
    @SerializedName("data")
    private Data data;

    @Keep
    private static class Data {
        @SerializedName("order_bundles")
        private List<OrderBundle> bundles;

        List<OrderBundle> getBundles() {
            return bundles;
        }
    }

    /**
     * A missing data object yields a new empty list on each call. Data without an order_bundles
     * key still returns null, so callers must handle both cases.
     */
    public List<OrderBundle> getOrderBundles() {
        if (data != null) {
            return data.getBundles();
        } else {
            return new ArrayList<>();
        }
    }
}
