package app.injection

import android.content.Context
import app.renvilor.ui.RenviLorView
import app.renvilor.ui.RenviLorViewImpl
import com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter
import com.zenrenix.taxophone.ui.bundles_history.RenviLorScreen

/**
 * Builds the bundles history presenter and view, each bound to the Context given here.
 */
class RenviLorFactory(private val context: Context) {

    /**
     * Returns a new presenter on every call; nothing is cached between calls.
     */
    fun createRenviLorPresenter(): RenviLorScreen = RenviLorPresenter(context)

    /**
     * Returns a new view on every call, built against the same Context as the presenter.
     */
    fun createRenviLorView(): RenviLorView = RenviLorViewImpl(context)
}
