/*
 * A row view that inflates its own layout into an OverScrollContainer and then, in onAttached,
 * fills in a fixed title string, an accent drawable built from R.drawable.ic_attrs_more, and a
 * click handler on the inner clickable child. Clicks reach the public listener only after a short
 * delay, and the listener is looked up at that moment rather than at click time.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import app.util3.SystemUtils
import app.widget.OverScrollContainer

class OrdersHistoryTransporterLinkView constructor(
        context: Context, attrs: AttributeSet?
) : OverScrollContainer(context, attrs) {

    interface ClickListener {
        fun onClick()
    }

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var clickableView: View
    var listener: ClickListener? = null

    init {
        // Views are bound here, so the lateinit fields are set as soon as the constructor returns
        // and before onAttached reads them.
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_transporter_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.transporter_title)
        iconImageView = findViewById(R.id.transporter_icon)
        clickableView = findViewById(R.id.transporter_clickable)
    }

    public override fun onAttached() {
        bindTitle()
        bindIcon()
        bindClickListener()
    }

    private fun bindClickListener() {
        clickableView.setOnClickListener { handleClick(this, it) }
    }

    /**
     * The listener is read when the 100 ms delay ends, not when the click happens; if it is null
     * at that point the click does nothing.
     */
    private fun handleClick(transporter: OrdersHistoryTransporterLinkView, it: View?) {
        val clickAnimationDelay: Long = 100

        postDelayed({
            listener?.onClick()
        }, clickAnimationDelay)
    }

    private fun bindIcon() {
        val transporterAccentDrawable: Drawable? = BitmapUtils.createAccentDrawable(context,
            R.drawable.ic_attrs_more)
        iconImageView.setImageDrawable(transporterAccentDrawable)

        // Only right-to-left layouts get the 180 degree turn; in left-to-right layouts the
        // rotation is left as it is.
        if (SystemUtils.isLayoutRtl()) {
            iconImageView.rotation = 180f
        }
    }

    private fun bindTitle() {
        titleTextView.setText(R.string.transporter_view_header)
    }

}
