/*
 * Builds a row with an icon, a label and an accent-tinted arrow, inflated into an
 * OverScrollContainer. Construction inflates the layout and binds the three views. The image and
 * text properties reach those views only when onAttached is called. A value set after that call
 * stays hidden until onAttached runs again.
 */
package com.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import app.widget.OverScrollContainer

class LinkToProfilePart(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    lateinit var iconImageView: ImageView
    lateinit var textView: TextView
    lateinit var arrowImageView: ImageView

    /**
     * Held here, not on the view. onAttached copies it into iconImageView, and a null value clears
     * the icon.
     */
    var image: Drawable? = null
    var text: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // Passing attachToRoot true adds the children to this container, so bindViews, which runs
        // next, can find them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.link_to_profile_part_view, this, true)
        bindViews()
        setupArrowIcon()
    }

    private fun bindViews() {
        iconImageView = findViewById(R.id.link_icon)
        textView = findViewById(R.id.link_view)
        arrowImageView = findViewById(R.id.link_arrow)
    }

    private fun setupArrowIcon() {
        // The arrow is set once at construction and is not affected by onAttached.
        arrowImageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_arrow_back))
    }

    public override fun onAttached() {
        textView.text = text
        iconImageView.setImageDrawable(image)
    }
}
