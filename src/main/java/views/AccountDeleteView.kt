/*
 * The interactor drives the form through this contract. It binds the top bar with an optional
 * callback and sets up the phone input with a prefix, an optional number and error, a per-change
 * watcher and a done action. It also enables and wires the delete button.
 */
package views

import android.view.View
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The account deletion form as AccountDeleteInteractor drives it: the phone to confirm with, its
 * hint and error, and the delete button.
 */
interface AccountDeleteView {
    /** The phone input; the host shows and hides the keyboard for it. */
    val editView: View

    fun bindTopBar(topBarView: TopBarView, callback: Callback?)

    fun setPhoneHint(hint: String)

    fun initPhoneInput(phone: String?, prefix: String, error: String?, watcher: (String) -> Unit, onDone: () -> Unit)

    fun setHelperText(text: String?)

    fun setDeleteButtonState(enable: Boolean)

    fun setButtonClickHandler(handler: () -> Unit)
}
