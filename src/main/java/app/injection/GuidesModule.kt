package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.guides.GuidesPresenter
import com.zenrenix.taxophone.ui.guides.GuidesScreen
import com.zenrenix.taxophone.ui.guides.GuidesView
import com.zenrenix.taxophone.ui.guides.GuidesView2

/**
 * Builds the guides screen's presenter and view, each bound to the Context given here.
 */
class GuidesModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createGuidesPresenter(): GuidesView = GuidesPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createGuidesView(): GuidesScreen = GuidesView2(context)
}
