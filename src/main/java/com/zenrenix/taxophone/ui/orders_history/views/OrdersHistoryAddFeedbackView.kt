/*
 * A fixed "add feedback" row. The constructor inflates the layout, binds its four child views and
 * fills them once, using text from resources and two icons tinted with the accent color by
 * BitmapUtils. Nothing depends on an order, so no state is read afterwards and attaching changes
 * nothing.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils

class OrdersHistoryAddFeedbackView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {
    lateinit var ratingIconImageView: ImageView
    lateinit var ratingTextView: TextView
    lateinit var ratingImageView: ImageView
    /**
     * Public so code outside the class can reach it; this class itself sets no listener on it.
     */
    lateinit var ratingClickableView: View

    init {
        initLayout()
    }

    /**
     * The order matters: the layout must be inflated before findViewById can find the children,
     * and bindViews must run before populateViews writes to the lateinit fields, which throw if
     * read while unset.
     */
    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_add_feedback_view, this, true)
        bindViews()
        populateViews()
    }

    private fun bindViews() {
        ratingIconImageView = findViewById(R.id.history_comment_icon)
        ratingTextView = findViewById(R.id.history_add_comment)
        ratingImageView = findViewById(R.id.history_comment_icon_more)
        ratingClickableView = findViewById(R.id.add_feedback_clickable)
    }

    private fun populateViews() {
        ratingTextView.setText(R.string.orders_history_add_feedback)
        ratingIconImageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_history_comment))
        ratingImageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_attrs_more))
    }

    // Content is static and set once in populateViews()
    public override fun onAttached() {

    }
}
