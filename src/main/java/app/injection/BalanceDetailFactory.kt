package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailScreen
import operations.OperationsView
import operations.OperationsViewImpl

/**
 * Builds the balance detail presenter and its operations list view, both bound to this Context.
 */
class BalanceDetailFactory(private val context: Context) {

    /**
     * Returns a new presenter on every call; nothing is cached between calls.
     */
    fun createBalanceDetailPresenter(): BalanceDetailScreen = BalanceDetailPresenter(context)

    /**
     * The balance detail screen is shown through an OperationsView, created fresh on each call.
     */
    fun createBalanceDetailView(): OperationsView = OperationsViewImpl(context)
}
