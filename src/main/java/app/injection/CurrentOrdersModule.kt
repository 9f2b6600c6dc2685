package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter
import currentorders.CurrentOrdersView
import currentorders.CurrentOrdersView2

/**
 * Builds the current orders screen's presenter and view, each bound to the Context given here.
 */
class CurrentOrdersModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createCurrentOrdersPresenter(): CurrentOrdersPresenter = CurrentOrdersPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createCurrentOrdersView(): CurrentOrdersView = CurrentOrdersView2(context)
}
