/*
 * Builds the RenviLor presenter and view from one stored Context; each call constructs a new
 * instance, with the view typed as RenviLorView.
 */
package app.injection

import android.content.Context
import app.renvilor.ui.RenviLorView
import app.renvilor.ui.RenviLorView2
import com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter

class RenviLorFactory(private val context: Context) {

    fun createRenviLorPresenter(): RenviLorPresenter = RenviLorPresenter(context)

    fun createRenviLorView(): RenviLorView = RenviLorView2(context)
}
