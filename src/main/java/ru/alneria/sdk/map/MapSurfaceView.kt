/*
 * Hosts the map on a SurfaceView. The holder callbacks track the current Surface and pass it to
 * the attached MapSurfaceProvider, and touches go to the attached gesture engine. Attach and
 * surface creation may come in either order. A surface that already exists is handed over in
 * attachToMap with the view's current size. A later one is handed over from surfaceChanged. After
 * detachFromMap both references are null and touches return false.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import ru.alneria.sdk.ScreenSize

class MapSurfaceView(context: Context) : SurfaceView(context), MapViewImpl, SurfaceHolder.Callback {
    private var surfaceProvider: MapSurfaceProvider? = null
    private var gestureRecognitionManager: MapGestureRecognitionManager? = null
    private var surface: Surface? = null

    init {
        holder.addCallback(this)
    }

    override fun attachToMap(
        surfaceProvider: MapSurfaceProvider,
        mapGestureRecognitionManager: MapGestureRecognitionManager
    ) {
        this.surfaceProvider = surfaceProvider
        this.gestureRecognitionManager = mapGestureRecognitionManager
        this.surface?.let { surface ->
            surfaceProvider.setSurface(surface, ScreenSize(this.width, this.height))
        }
    }

    override fun detachFromMap() {
        surfaceProvider?.destroySurfaceAsync()
        surfaceProvider = null
        gestureRecognitionManager = null
    }

    override fun getView(): View = this

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureRecognitionManager?.gestureRecognitionEngine
            ?.processMotionEvent(event)
            ?: false
    }

    /**
     * Nothing is set here because Android calls surfaceChanged after creation with the size, and
     * the provider receives the surface there.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // If the holder still has the stored Surface, only the size changed. A different Surface
        // replaces the old one, which is destroyed on the provider before the new one is set.
        when (surface) {
            holder.surface -> {
                surfaceProvider?.resizeSurface(ScreenSize(width, height))
            }
            else -> {
                if (surface != null) {
                    surfaceProvider?.destroySurface()
                }
                surface = holder.surface
                surfaceProvider?.setSurface(surface!!, ScreenSize(width, height))
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing the field makes the next surfaceChanged treat whatever surface arrives as new.
        surface = null
        surfaceProvider?.destroySurface()
    }
}
