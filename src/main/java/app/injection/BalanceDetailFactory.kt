/*
 * Builds the balance detail presenter and its operations view from one stored Context; each call
 * constructs a new instance.
 */
package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter
import app.ui.binding.OperationsView
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailView
import com.zenrenix.taxophone.ui.balance_detail.OperationsViewImpl

class BalanceDetailFactory(private val context: Context) {

    /**
     * The presenter is returned typed as BalanceDetailView and the view as OperationsView, so
     * callers see each only through those types.
     */
    fun createBalanceDetailPresenter(): BalanceDetailView = BalanceDetailPresenter(context)

    fun createBalanceDetailView(): OperationsView = OperationsViewImpl(context)
}
