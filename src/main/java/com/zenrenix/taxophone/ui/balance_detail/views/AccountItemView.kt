/*
 * Custom row view that inflates the account item layout into itself when constructed. It then
 * exposes the icon, title, subtitle and value views as public fields for callers to fill.
 */
package com.zenrenix.taxophone.ui.balance_detail.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R

class AccountItemView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    /**
     * These stay null until bindViews runs from init; after that, each is null only if the layout
     * lacks the matching id.
     */
    var iconImageView: ImageView? = null
    var titleTextView: TextView? = null
    var subtitleTextView: TextView? = null
    var valueTextView: TextView? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.account_item_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.account_item_icon)
        titleTextView = findViewById(R.id.account_item_title)
        subtitleTextView = findViewById(R.id.account_item_subtitle)
        valueTextView = findViewById(R.id.account_item_value)
    }

    public override fun onAttached() {

    }

}
