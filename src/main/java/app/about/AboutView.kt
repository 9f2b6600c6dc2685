/*
 * Contract for the about screen's view. The presenter passes in click callbacks and the values to
 * display: app name, icon, version and limited-mode name. Every method returns Unit, so the
 * presenter never reads anything back.
 */
package app.about

import android.graphics.Bitmap
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The "about" screen as its presenter drives it (see AboutView2).
 */
interface AboutView {
    /**
     * The four options arrive as callback and flag pairs in a single call, so a caller sets all of
     * them together.
     */
    fun showOptions(
        onShowPrivacy: () -> Unit,
        showPrivacy: Boolean,
        onUserDataChange: () -> Unit,
        showUserData: Boolean,
        onShowDemo: () -> Unit,
        showDemo: Boolean,
        onYandexClick: () -> Unit,
        showYandexTerms: Boolean
    )

    fun configureTopBar(topBarView: TopBarView, onBackClick: Callback?)

    fun showSnackbar(text: String, actionText: String?, action: (() -> Unit)?)

    fun setAppName(name: String)

    fun setIcon(icon: Bitmap)

    fun setLimitedMode(name: String?)

    fun setTaxophoneVersion(version: String)

    fun setUpdateHandler(handler: () -> Unit)
}
