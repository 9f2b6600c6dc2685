/*
 * Builds the tariffs presenter and view from one stored Context, a new instance per call; the
 * presenter's return type is qualified because TariffsView here names the view class.
 */
package app.injection

import android.content.Context
import app.ui.tariffs.TariffsView
import app.ui.tariffs.TopBarHandler
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenter

class TariffsFactory(private val context: Context) {

    fun createTariffsPresenter(): com.zenrenix.taxophone.ui.tariffs.TariffsView = TariffsPresenter(context)

    fun createTariffsView(): TopBarHandler = TariffsView(context)
}
