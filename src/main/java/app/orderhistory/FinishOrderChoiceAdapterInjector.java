/*
 * Writes a Context directly into the context field of a given FinishOrderChoiceAdapter, replacing
 * any earlier value.
 */
package app.orderhistory;

import android.content.Context;

import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;

public abstract class FinishOrderChoiceAdapterInjector {

    public static void setContext(FinishOrderChoiceAdapter instance, Context value) {
        instance.context = value;
    }
}
