package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.settings.SettingsItemsView
import com.zenrenix.taxophone.ui.settings.SettingsPresenter

/**
 * Builds the settings screen's presenter and view, each bound to the Context given here.
 */
class SettingsModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createSettingsPresenter(): com.zenrenix.taxophone.ui.settings.SettingsView = SettingsPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createSettingsView(): SettingsItemsView = settings.SettingsView(context)
}
