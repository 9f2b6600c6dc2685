/*
 * Implements the add-card screen as a view that inflates its own layout and exposes setters a
 * controller drives through AddCardContract. Construction inflates the layout, binds the child
 * views and creates both card-entry variants: a native CardInputView and an AddCardWebView.
 * Whichever variant is requested is placed into the shared add_card_container, and its listener is
 * set only the first time. The wait overlay, the action button, the error text and a single reused
 * Snackbar are toggled independently by the controller.
 */
package app.ui.addcard

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.widget.OverScrollContainer
import address.model.ButtonStyle
import card.AddCardWebView
import card.CardInputView
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

@SuppressLint("ViewConstructor")
class AddCardView(context: Context) : OverScrollContainer(context), AddCardContract {

    /**
     * Held across calls so showSnackbar reuses one instance instead of creating a new bar each
     * time.
     */
    private var snackbar: Snackbar? = null

    /**
     * Both entry variants are created eagerly in setupView but only enter the layout when
     * showAddCardWeb or setAddCardAppListener is called.
     */
    private lateinit var addCardAppType: CardInputView
    private lateinit var addCardWebType: AddCardWebView

    lateinit var rootView: ConstraintLayout
    private lateinit var waitProgress: ProgressBar
    private lateinit var whiteBackgroundView: View
    private lateinit var addCardButton: Button
    private lateinit var errorTextView: TextView


    init {
        setupView()
    }

    private fun setupView() {
        // Inflating with attachToRoot true puts the layout inside this view, which is what lets
        // bindViews call findViewById on this directly.
        LayoutInflater
            .from(context)
            .inflate(R.layout.layout_add_card_view, this, true)

        // Must run before setErrorText, because errorTextView is lateinit and would throw if read
        // unbound.
        bindViews()
        addCardAppType = CardInputView(context)
        addCardWebType = AddCardWebView(context)
        setErrorText()
    }

    private fun setErrorText() {
        errorTextView.text = context.getText(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        waitProgress = findViewById(R.id.add_card_progress)
        whiteBackgroundView = findViewById(R.id.transparent_white_background)
        addCardButton = findViewById(R.id.add_card_button)
        errorTextView = findViewById(R.id.add_card_error_msg)
    }

    override fun setupTopBar(topBarView: TopBarView, backClickCallback: Callback?, title: String) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonState(true, false)
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener {
            backClickCallback?.call()
        }
        topBarView.setTitle(title)
        topBarView.onAttached()
    }

    override fun setWaitVisible(visible: Boolean) {
        // The white background and the spinner always switch together, so the overlay never shows
        // without its progress indicator.
        whiteBackgroundView.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        waitProgress.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun showAddCardWeb(
        url: String?,
        pageListener: AddCardWebView.PageListener,
    ) {
        // The URL is assigned on every call, before updateView, so a repeated call with a new URL
        // reloads the same web view rather than adding another.
        addCardWebType.urlString = url
        val buttonContainerId = R.id.add_card_container
        // The container check keeps repeated calls from adding the same web view to the container
        // a second time.
        if (!isViewInContainer(buttonContainerId, addCardWebType)) {
            showInContainer(buttonContainerId, addCardWebType)
        }
        // Only the first listener is kept; any pageListener passed on a later call is ignored
        // while one is already set.
        if (addCardWebType.listener == null) {
            addCardWebType.listener = pageListener
        }

        addCardWebType.updateView()
    }

    override fun setAddCardAppListener(listener: CardInputView.Listener) {
        val buttonContainerId = R.id.add_card_container
        if (!isViewInContainer(buttonContainerId, addCardAppType)) {
            showInContainer(buttonContainerId, addCardAppType)
        }

        // As with the web variant, a later listener does not replace the first one.
        if (addCardAppType.listener == null) {
            addCardAppType.listener = listener
        }
    }

    override fun setAddCardAppEnabled(enabled: Boolean) {
        addCardAppType.setFieldsEnabled(enabled)
    }

    override fun setAddCardButton(title: String, visible: Boolean, clickHandler: () -> Unit) {
        addCardButton.text = title
        addCardButton.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Each call replaces the previous click handler, so only the most recent clickHandler
        // runs.
        addCardButton.setOnClickListener {
            clickHandler.invoke()
        }
    }

    override fun hideAddCardButton() {
        addCardButton.visibility = View.GONE
        // Clearing the listener means a hidden button holds no reference to the last handler.
        addCardButton.setOnClickListener(null)
    }

    override fun setActionButtonState(enabled: Boolean) {
        addCardButton.isEnabled = enabled
    }

    override fun setErrorVisible(visible: Boolean) {
        errorTextView.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun showSnackbar(message: String, buttonMessage: String?, clickCallback: (() -> Unit)?) {
        // A snackbar still on screen is dismissed before its text and action are replaced and it
        // is shown again.
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
        if (snackbar == null) {
            // The bar is built once against rootView; later calls only update its text and action.
            snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT)
        }

        snackbar?.setText(message)
        // With no buttonMessage, a default button label from resources is used, so the action is
        // always shown.
        val buttonText = buttonMessage ?: context.getString(R.string.app_error_dialog_btn)
        // The action dismisses the bar first and then runs clickCallback, if one was given.
        snackbar?.setAction(buttonText) {
            snackbar?.dismiss()
            clickCallback?.invoke()
        }
        snackbar?.show()
    }

    override fun dismissSnackbar() {
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
    }

    override fun onAttached() {

    }
}
