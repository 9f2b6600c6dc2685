/*
 * Keeps the map camera's padding equal to the gap between this control and the enclosing map view.
 * On attach it registers for layout callbacks, saves the camera's current padding and applies the
 * computed padding. Each global layout recomputes the padding. Detach unregisters, restores the
 * saved padding, clears both fields and closes the camera.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver

internal class MapPaddingControl : MapControl, ViewTreeObserver.OnGlobalLayoutListener {

    private var camera: Camera? = null
    private var prevPadding: Padding? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ): super(context, attrs, defStyleAttr)

    private fun applyPadding(camera: Camera) {
        // If no map view is found, the camera padding stays unchanged.
        val mapView = findMapView(this) ?: return
        camera.padding = getPadding(this, mapView)
    }

    override fun attachToMap(map: Map) {
        this.viewTreeObserver.addOnGlobalLayoutListener(this)
        camera = map.camera
        prevPadding = camera?.padding
        camera?.let{applyPadding(it)}
    }

    override fun detachFromMap(map: Map) {
        this.viewTreeObserver.removeOnGlobalLayoutListener(this)
        camera?.let{
            prevPadding?.let{p->
                it.padding = p
            }
            // Both fields are cleared before close, so a later layout callback finds no camera.
            prevPadding = null
            camera = null
            it.close()
        }
    }

    override fun onGlobalLayout() {
        camera?.let{applyPadding(it)}
    }
}
