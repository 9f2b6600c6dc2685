/*
 * Despite its name, the interface is the view that the profile presenter drives. It binds the top
 * bar, shows the avatar with the name and an optional rating, and fills four menu rows. Each row
 * takes a visibility flag, a title, an icon, a value text and an optional handler. The interface
 * also toggles the loading states, sets the balance and bonus tabs, and shows messages.
 */
package app.ui.bind

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The profile screen (UserInfoView) as its presenter drives it.
 */
interface TopBarListener {
    fun bindToTopBar(topBarView: TopBarView, backClickCallback: Callback?, actionListener: TopBarView.TopBarActionListener?)

    fun showPhoto(avatar: Bitmap?, name: String, rating: String?, clickHandler: () -> Unit)

    fun setCommonLoadProgress(loading: Boolean)

    fun showDriverMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?)

    fun showOrderMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?)

    fun showAvatarMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?)

    fun showCarMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?)

    fun setLoading(loading: Boolean)

    /**
     * The two booleans set whether each tab is visible, and each tab gets its own required click
     * handler.
     */
    fun setButtonsEnabled(balanceTabVisible: Boolean, bonusTabVisible: Boolean, balanceClickHandler: () -> Unit, bonusClickHandler: () -> Unit)

    fun showMessage(text: String)
}
