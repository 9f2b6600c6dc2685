/*
 * Contract that the presenter drives and AgreementScreenView implements. Every method only pushes
 * state or callbacks into the view, and showMessage's action text and action are both nullable.
 */
package app.agreement

import android.graphics.Bitmap
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The agreement screen: a preview image with a save action.
 */
interface AgreementView {
    fun initTopBar(topBarView: TopBarView, onBack: BaseActivity.VoidCallback)

    fun setLoadingVisible(visible: Boolean)

    fun setPreviewBitmap(bitmap: Bitmap)

    fun setSaveAction(action: () -> Unit)

    /** A message with an optional action button. */
    fun showMessage(text: String, actionText: String?, action: (() -> Unit)?)
}
