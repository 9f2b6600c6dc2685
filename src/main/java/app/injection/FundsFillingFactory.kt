/*
 * Builds the funds filling presenter and view from one stored Context, a new instance per call;
 * the presenter's return type is fully qualified because the imported FundsFillingView is the view
 * class.
 */
package app.injection

import android.content.Context
import app.funds.filling.FundsFillingView
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter

class FundsFillingFactory(private val context: Context) {

    fun createFundsFillingPresenter(): com.zenrenix.taxophone.ui.funds_filling.FundsFillingView = FundsFillingPresenter(context)

    fun createFundsFillingView(): FundsFillingView = FundsFillingView(context)
}
