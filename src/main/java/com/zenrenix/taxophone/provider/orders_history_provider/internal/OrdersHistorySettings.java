package com.zenrenix.taxophone.provider.orders_history_provider.internal;

import app.config2.CustomizationManager;

public class OrdersHistorySettings {

    /**
     * Number of history orders, as read from the customization setting "orders_count".
     */
    public int getOrdersCount() {
        CustomizationManager iniSections = CustomizationManager.getInstance();
        return iniSections.getInt("orders_count");
    }

    /**
     * The order id is shown unless "hide_order_id" is set.
     */
    public boolean isOrderIdShown() {
        CustomizationManager iniSections = CustomizationManager.getInstance();
        return !iniSections.getBoolean("hide_order_id");
    }

}
