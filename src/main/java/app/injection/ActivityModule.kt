package app.injection

import android.content.Context
import app.about.AboutView2
import com.zenrenix.taxophone.ui.about.AboutPresenterImpl

/**
 * Builds the about screen's presenter and view, each bound to the Context given here.
 */
class ActivityModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createAboutPresenter(): com.zenrenix.taxophone.ui.about.AboutView = AboutPresenterImpl(context)

    /**
     * Returns a new view on every call.
     */
    fun createAboutView(): app.about.AboutView = AboutView2(context)
}
