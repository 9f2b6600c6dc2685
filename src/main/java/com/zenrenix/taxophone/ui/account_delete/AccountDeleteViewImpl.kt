/*
 * Builds the account deletion form from its layout and hands control to a presenter through
 * AccountDeleteView. The presenter fills the hint and the phone field, gets text changes and the
 * Done key back through callbacks, shows errors under the field and switches the delete button.
 * The view keeps no state beyond its child views.
 */
package com.zenrenix.taxophone.ui.account_delete

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import views.AccountDeleteView

/**
 * The account deletion form (layout_account_delete_view): a hint with the masked phone, the phone
 * input and the delete button.
 */
class AccountDeleteViewImpl(context: Context) : OverScrollContainer(context), AccountDeleteView {

    private val hintView: TextView
    private val inputLayout: TextInputLayout
    private val phoneInput: TextInputEditText
    private val deleteButton: Button

    init {
        // Inflated without attaching, then added as this over-scroll container's child.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, false))
        hintView = findViewById(R.id.account_delete_hint)
        inputLayout = findViewById(R.id.account_delete_phone_layout)
        phoneInput = findViewById(R.id.account_delete_phone)
        deleteButton = findViewById(R.id.account_delete_button)
    }

    override val editView: View
        get() = phoneInput

    override fun onAttached() {}

    /**
     * Styles, title and listener are set first and onAttached last; with a null callback a top bar
     * click does nothing.
     */
    override fun bindTopBar(topBarView: TopBarView, callback: VoidCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(context.getString(R.string.account_delete_title))
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { callback?.call() }
        topBarView.setBackButtonState(true, false)
        topBarView.onAttached()
    }

    override fun setPhoneHint(hint: String) {
        hintView.text = hint
    }

    /**
     * Call once per view: each call adds another TextWatcher and replaces the editor action
     * listener.
     */
    override fun initPhoneInput(phone: String?, prefix: String, error: String?, watcher: (String) -> Unit, onDone: () -> Unit) {
        // With no saved phone the field starts with the prefix, and the cursor moves to the end,
        // e.g. position 2 after a two-character prefix.
        phoneInput.setText(phone ?: prefix)
        phoneInput.setSelection(phoneInput.text?.length ?: 0)
        setHelperText(error)
        phoneInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit passes the whole current text; a null Editable is passed on as an empty
            // string.
            override fun afterTextChanged(s: Editable?) = watcher(s?.toString() ?: "")
        })
        phoneInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) onDone()
            // Returns true only for Done, so other keyboard actions keep their default handling.
            actionId == EditorInfo.IME_ACTION_DONE
        }
    }

    override fun setHelperText(text: String?) {
        // Shown as the layout's error line; null clears it.
        inputLayout.error = text
    }

    override fun setDeleteButtonState(enable: Boolean) {
        deleteButton.isEnabled = enable
    }

    override fun setButtonClickHandler(handler: () -> Unit) {
        deleteButton.setOnClickListener { handler() }
    }
}
