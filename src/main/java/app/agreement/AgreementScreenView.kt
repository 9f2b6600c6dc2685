/*
 * Builds its content by inflating a layout into itself, then only reacts to AgreementView calls
 * from the presenter. It holds no fields beyond the three cached child views.
 */
package app.agreement

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The agreement screen's view: the rendered first page of the agreement PDF, a spinner while it
 * loads, a save button once the presenter offers saving, and snackbar messages.
 */
class AgreementScreenView(context: Context) : OverScrollContainer(context), AgreementView {

    private val previewView: ImageView
    private val loadingView: ProgressBar
    private val saveButton: Button

    /**
     * attachToRoot is true, so the layout's views become children of this container and
     * findViewById can find them. The lookups must come after the inflate call, or they would find
     * nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_agreement_view, this, true)
        previewView = findViewById(R.id.agreement_preview)
        loadingView = findViewById(R.id.agreement_loading)
        saveButton = findViewById(R.id.agreement_save_button)
        applyOverScrollMode(findViewById(R.id.agreement_scroll))
    }

    /**
     * All styling setters run before onAttached, which is called last. The back click only
     * forwards to the given callback.
     */
    override fun initTopBar(topBarView: TopBarView, onBack: BaseActivity.VoidCallback) {
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonState(true, false)
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { onBack.call() }
            setTitle(context.getString(R.string.download_agreement_title))
            onAttached()
        }
    }

    override fun setLoadingVisible(visible: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        loadingView.visibility = if (visible) VISIBLE else GONE
    }

    override fun setPreviewBitmap(bitmap: Bitmap) {
        previewView.setImageBitmap(bitmap)
    }

    /** Shows the save button; each tap runs the action. */
    override fun setSaveAction(action: () -> Unit) {
        // setOnClickListener replaces any earlier listener, so a second call swaps the action
        // rather than adding another one.
        saveButton.setOnClickListener { action() }
        saveButton.visibility = VISIBLE
    }

    /** A long snackbar; with both an action text and an action it gets that button. */
    override fun showMessage(text: String, actionText: String?, action: (() -> Unit)?) {
        val snackbar = Snackbar.make(this, text, Snackbar.LENGTH_LONG)
        if (actionText != null && action != null) {
            snackbar.setAction(actionText) { action() }
        }
        snackbar.show()
    }
}
