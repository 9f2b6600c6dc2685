/*
 * Extensions that set a TextView's text or an ImageView's drawable and switch the view between
 * VISIBLE and GONE in one call.
 */
@file:JvmName("ViewVisibility")

package ru.alneria.sdk.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Shows [text], or hides the view (GONE) when the text is null or empty.
 */
internal fun TextView.setTextAndVisibility(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/**
 * Shows the drawable [resId], or hides the view (GONE) when it is null.
 */
internal fun ImageView.setResourceAndVisibility(resId: Int?) {
    if (resId == null) {
        // Clearing the drawable keeps a hidden view from holding on to the previous image.
        setImageDrawable(null)
        visibility = View.GONE
    } else {
        setImageResource(resId)
        visibility = View.VISIBLE
    }
}
