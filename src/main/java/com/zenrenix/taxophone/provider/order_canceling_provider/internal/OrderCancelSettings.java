/*
 * Reads the use_order_cancel_reasons and order_cancel_reasons_required flags from
 * CustomizationManager each time they are asked for.
 */
package com.zenrenix.taxophone.provider.order_canceling_provider.internal;

import app.config2.CustomizationManager;

public class OrderCancelSettings {

    public boolean isUseCancelReasons()
    {
        return CustomizationManager.getInstance().getBoolean("use_order_cancel_reasons");
    }

    public boolean isCancelReasonsRequired()
    {
        return CustomizationManager.getInstance().getBoolean("order_cancel_reasons_required");
    }
}
