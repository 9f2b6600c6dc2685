package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.sharing.SharingPresenter
import sharing.SharingViewImpl

/**
 * Builds the sharing screen's presenter and view, each bound to the Context given here.
 */
class SharingModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createSharingPresenter(): com.zenrenix.taxophone.ui.sharing.SharingView = SharingPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createSharingView(): sharing.SharingView = SharingViewImpl(context)
}
