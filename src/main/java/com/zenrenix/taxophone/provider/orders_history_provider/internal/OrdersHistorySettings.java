/*
 * Reads two order history settings from CustomizationManager: how many orders to show, and whether
 * order ids are visible.
 */
package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import app.config2.CustomizationManager;

public class OrdersHistorySettings {

    public int getOrdersCount() {
        return CustomizationManager.getInstance().getInt("orders_count");
    }

    public boolean isOrderIdShown() {
        return !CustomizationManager.getInstance().getBoolean("hide_order_id");
    }

}
