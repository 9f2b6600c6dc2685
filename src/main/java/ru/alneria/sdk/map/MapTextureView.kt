/*
 * Hosts the map on a TextureView. When the SurfaceTexture becomes available it is wrapped in a
 * Surface, kept in a field and passed to the attached MapSurfaceProvider. Later size changes go to
 * resizeSurface. attachToMap hands over a surface that existed before attach. On destruction the
 * provider tears down asynchronously, and the Surface and texture are released only after that
 * finishes. Touch events go to the attached gesture engine, or return false when detached.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View

import ru.alneria.sdk.ScreenSize

class MapTextureView(context: Context) :
    TextureView(context),
    TextureView.SurfaceTextureListener,
    MapViewImpl {

    private var surfaceProvider: MapSurfaceProvider? = null
    private var surface: Surface? = null
    private var gestureRecognitionManager: MapGestureRecognitionManager? = null

    init {
        this.surfaceTextureListener = this
    }

    override fun attachToMap(
        surfaceProvider: MapSurfaceProvider,
        mapGestureRecognitionManager: MapGestureRecognitionManager
    ) {
        this.surfaceProvider = surfaceProvider
        this.gestureRecognitionManager = mapGestureRecognitionManager

        surface?.let {
            surfaceProvider.setSurface(it, ScreenSize(width, height))
        }
    }

    override fun detachFromMap() {
        surfaceProvider?.destroySurfaceAsync()

        surfaceProvider = null
        gestureRecognitionManager = null
    }

    override fun getView(): View = this

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // A new Surface wrapper is made on each availability. The previous one is released in
        // onSurfaceTextureDestroyed.
        surface = Surface(surfaceTexture)

        surfaceProvider?.setSurface(surface!!, ScreenSize(width, height))
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surfaceProvider?.resizeSurface(ScreenSize(width, height))
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // A local copy is kept because the field is cleared before the asynchronous callback runs.
        val currentSurface = surface
        surface = null

        surfaceProvider?.destroySurfaceAsync()?.onResult {
            currentSurface?.release()
            surfaceTexture.release()
        } ?: run {
            // No provider attached: release here, otherwise the result callback releases them
            currentSurface?.release()
            surfaceTexture.release()
        }

        // Returning false tells the framework not to release the texture itself. That is left to
        // the code above, so the release can wait for the provider's asynchronous destroy.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onTouchEvent(event: MotionEvent): Boolean =
        gestureRecognitionManager?.gestureRecognitionEngine
            ?.processMotionEvent(event)
            ?: false
}
