@file:JvmName("Dimensions")

package ru.alneria.sdk.ui

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup

/**
 * Converts [value] density-independent pixels to whole pixels for this context's screen.
 */
internal fun Context.dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

/**
 * Layout params with sizes in dp; MATCH_PARENT and WRAP_CONTENT are kept as they are.
 */
internal fun layoutParams(context: Context, width: Int, height: Int): ViewGroup.LayoutParams =
    ViewGroup.LayoutParams(
        if (width < 0) width else context.dp(width),
        if (height < 0) height else context.dp(height)
    )
