/*
 * The presenter wires a listener into each page through the setup calls, and picks the page by
 * assigning displayMode. Assigning it only stores the choice, and showDisplayMode then renders it,
 * so the assignment has to come first. The input-enabled and top-bar-visible toggles act on the
 * page that is showing.
 */
package app.pin

import app.ui.pin.PinCodeView as CodeInputView
import app.ui.pin.PinInfoView
import app.ui.pin.PinResetView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The PIN screen as [PinPresenter] drives it: one of the [DisplayMode] pages in a container under
 * a top bar.
 */
interface PinCodeContract {
    var displayMode: DisplayMode

    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    fun setupPinInfoView(pinInfoListener: PinInfoView.PinInfoListener)

    fun setupCodeInputView(codeInputListener: CodeInputView.PinCodeListener)

    fun setupCodeResetView(codeResetListener: PinResetView.PinResetListener)

    fun setTitle(title: String)

    /** Shows the page of [displayMode]. */
    fun showDisplayMode()

    fun setCodeInputEnabled(isEnabled: Boolean)

    fun setTopBarVisible(isVisible: Boolean)
}
