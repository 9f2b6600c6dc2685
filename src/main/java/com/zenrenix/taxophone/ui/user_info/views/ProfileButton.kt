/*
 * Shows a title, a value and an icon from an inflated layout inside an OverScrollContainer. The
 * views are bound during construction. The title, value and image properties are copied into them
 * only when onAttached is called, so they should be set before that call.
 */
package com.zenrenix.taxophone.ui.user_info.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import app.widget.OverScrollContainer

class ProfileButton(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    lateinit var titleTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var valueTextView: TextView

    /**
     * A null title or value leaves the matching TextView empty once onAttached runs.
     */
    var title: String? = null
    var image: Drawable? = null
    var value: String? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // The children are attached to this container here, so bindViews must run after this line.
        LayoutInflater.from(context).inflate(R.layout.profile_button_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.profile_button_title)
        iconImageView = findViewById(R.id.profile_button_icon)
        valueTextView = findViewById(R.id.profile_button_content)
    }

    public override fun onAttached() {
        titleTextView.text = title
        valueTextView.text = value
        iconImageView.setImageDrawable(image)
    }
}
