/*
 * The screen offers two ways to enter a card. One is a web form driven by a page listener. The
 * other is an in-app form with its own listener and an enabled state. Around them sit a wait
 * indicator, an error state, an add button that the caller either configures or hides, and a
 * snackbar.
 */
package app.ui.addcard

import card.AddCardWebView
import card.CardInputView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The add-card screen (AddCardView): the bank's web form or the in-app card form.
 */
interface AddCardContract {
    fun setupTopBar(topBarView: TopBarView, backClickCallback: Callback?, title: String)

    fun setWaitVisible(visible: Boolean)

    fun showAddCardWeb(url: String?, pageListener: AddCardWebView.PageListener)

    fun setAddCardAppListener(listener: CardInputView.Listener)

    fun setAddCardAppEnabled(enabled: Boolean)

    /**
     * visible lets the button be configured while staying hidden, whereas hideAddCardButton hides
     * it without passing a new title or handler.
     */
    fun setAddCardButton(title: String, visible: Boolean, clickHandler: () -> Unit)

    fun hideAddCardButton()

    fun setActionButtonState(enabled: Boolean)

    fun setErrorVisible(visible: Boolean)

    /**
     * Both buttonMessage and clickCallback are nullable, so a snackbar can be shown without an
     * action.
     */
    fun showSnackbar(message: String, buttonMessage: String?, clickCallback: (() -> Unit)?)

    fun dismissSnackbar()
}
