/*
 * Shows the policy in one TextView, with LinkMovementMethod so links inside the Spanned text
 * respond to taps. showMessage shows the text alone and hides the accept button. showContent goes
 * through showMessage and only then shows the button, so that order must stay or the button would
 * end up hidden.
 */
package com.zenrenix.taxophone.ui.privacy_policy

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import address.model.ButtonStyle
import app.policy.PrivacyPolicyView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The privacy policy page: the policy text, and for an updated policy an accept button below it.
 */
class PrivacyPolicyViewImpl(context: Context) : OverScrollContainer(context), PrivacyPolicyView {

    private val textView: TextView
    private val acceptButton: Button

    init {
        // Inflated with attachToRoot false and then added, so the layout root becomes the
        // container's child.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_privacy_policy_view, this, false))
        textView = findViewById(R.id.privacy_policy_text)
        acceptButton = findViewById(R.id.privacy_policy_accept)
        textView.movementMethod = LinkMovementMethod.getInstance()
        applyOverScrollMode(findViewById(R.id.privacy_policy_scroll))
    }

    override fun onAttached() {}

    /** The back button is offered only once the policy counts as accepted. */
    override fun setTopBar(topBar: TopBarView, backCallback: VoidCallback?, title: String, isAccepted: Boolean) {
        topBar.setShouldShowTitle(true)
        topBar.setTitle(title)
        topBar.applyTitleStyle()
        topBar.setBackgroundType(ButtonStyle.WHITE)
        topBar.setBackBackgroundType(ButtonStyle.WHITE)
        topBar.setClickListener { backCallback?.call() }
        topBar.setBackButtonState(isAccepted, false)
        topBar.onAttached()
    }

    override fun showContent(content: Spanned, onAccept: () -> Unit) {
        showMessage(content)
        acceptButton.visibility = View.VISIBLE
        // Each call replaces the click listener, so only the latest onAccept runs.
        acceptButton.setOnClickListener { onAccept() }
    }

    override fun showMessage(message: Spanned) {
        textView.text = message
        acceptButton.visibility = View.GONE
    }
}
