/*
 * Measures how far each edge of a view sits inside a parent view, using window coordinates.
 * Example: a 100×50 view at (10,20) inside a 200×100 parent at (0,0) gives Padding(10, 20, 90,
 * 30), in left, top, right, bottom order.
 */
@file:JvmName("MapPaddingControlKt")

package ru.alneria.sdk.map

import android.view.View
import kotlin.math.max

internal fun getPadding(view: View, parent: View): Padding {
    val selfOriginLocation = IntArray(2)
    view.getLocationInWindow(selfOriginLocation)
    val selfLeft = selfOriginLocation[0]
    val selfTop = selfOriginLocation[1]
    val selfRight = selfLeft + view.width
    val selfBottom = selfTop + view.height
    val otherOriginLocation = IntArray(2)
    parent.getLocationInWindow(otherOriginLocation)
    val otherLeft = otherOriginLocation[0]
    val otherTop = otherOriginLocation[1]
    val otherRight = otherLeft + parent.width
    val otherBottom = otherTop + parent.height
    // An edge that extends past the parent is clamped to 0, so a padding value is never negative.
    return Padding(
        max(0, selfLeft - otherLeft),
        max(0, selfTop - otherTop),
        max(0, otherRight - selfRight),
        max(0, otherBottom - selfBottom)
    )
}
