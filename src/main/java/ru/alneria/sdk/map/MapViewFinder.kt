/*
 * Starts at the parent, so the view itself is never returned; the walk stops where the parent is
 * null.
 */
package ru.alneria.sdk.map

import android.view.View

/**
 * Returns the nearest [MapView] among the ancestors of [view], or null when it has none.
 */
internal fun findMapView(view: View): MapView? {
    var parent = view.parent
    while (parent != null) {
        if (parent is MapView) return parent
        parent = parent.parent
    }
    return null
}
