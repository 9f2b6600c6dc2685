package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor
import com.zenrenix.taxophone.ui.account_delete.AccountDeleteViewImpl

/**
 * Builds the account deletion screen's presenter and view, each bound to the Context given here.
 */
class AccountDeleteModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createAccountDeletePresenter(): com.zenrenix.taxophone.ui.account_delete.AccountDeleteView = AccountDeleteInteractor(context)

    /**
     * Returns a new view on every call.
     */
    fun createAccountDeleteView(): views.AccountDeleteView = AccountDeleteViewImpl(context)
}
