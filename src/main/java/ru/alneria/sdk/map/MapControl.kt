/*
 * Base for widgets that must sit inside a MapView: on attach it looks up the enclosing MapView and
 * requests its Map asynchronously, then hands the Map to attachToMap. On detach it calls
 * detachFromMap only if a Map was delivered.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Widget placed inside a MapView that interacts with its Map.
 */
abstract class MapControl : FrameLayout {

    private var map: Map? = null

    protected abstract fun attachToMap(map: Map)
    protected abstract fun detachFromMap(map: Map)

    override fun onAttachedToWindow() {
        if (isInEditMode) return
        // Throws when findMapView finds no enclosing MapView.
        val mapView =
            findMapView(this) ?: throw RuntimeException("MapControl should be placed inside MapView")
        super.onAttachedToWindow()
        mapView.getMapAsync { map ->
            if (isAttachedToWindow) {
                this.map = map
                attachToMap(this.map!!)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Skipped when the view detaches before the Map callback ran.
        map?.let { detachFromMap(it) }
        this.map = null
        super.onDetachedFromWindow()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
            super(context, attrs, defStyleAttr)
}
