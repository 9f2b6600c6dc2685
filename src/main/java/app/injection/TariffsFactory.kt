package app.injection

import android.content.Context
import app.ui.tariffs.TariffsView
import app.ui.tariffs.TariffsViewImpl
import com.zenrenix.taxophone.ui.tariffs.TariffsPresenter
import com.zenrenix.taxophone.ui.tariffs.TariffsScreen

/**
 * Builds the tariffs presenter and view, each bound to the Context given here.
 */
class TariffsFactory(private val context: Context) {

    /**
     * Returns a new presenter on every call; nothing is cached between calls.
     */
    fun createTariffsPresenter(): TariffsScreen = TariffsPresenter(context)

    /**
     * Returns a new view on every call, built against the same Context.
     */
    fun createTariffsView(): TariffsView = TariffsViewImpl(context)
}
