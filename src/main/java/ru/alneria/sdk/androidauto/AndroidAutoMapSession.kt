package ru.alneria.sdk.androidauto

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.Session
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.DGis
import ru.alneria.sdk.map.AttributeValue
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapOptions
import ru.alneria.sdk.map.MapTheme
import ru.alneria.sdk.map.setAttribute

abstract class AndroidAutoMapSession(private val mapOptions: MapOptions) : Session() {
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e ->
            Log.e("AndroidAutoMapSession", e.localizedMessage, e)
        }
    )
    /**
     * This is assigned in onCreate, so calling setCopyrightPosition before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var copyright: Copyright
    private var surfaceContainer: SurfaceContainer? = null
    private var userSurface: Surface? = null
    private var mapSurface: Surface? = null
    private var renderer: GLESRenderer? = null
    private var createMapAutoCloseable: AutoCloseable? = null
    private var mapContainer: MapContainer? = null
    /**
     * These are subscriptions to map channels, closed and cleared in releaseMap.
     */
    private var mapAutoCloseables = listOf<AutoCloseable>()

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            carContext.also {
                val copyright = Copyright(it)
                // Each collector pushes the current values of both flows, so a change in either
                // one updates the renderer; with no renderer the update is skipped, and a new
                // renderer gets the values when it is built.
                scope.launch {
                    copyright.copyrightBitmap.collect {
                        checkMainThread()
                        renderer?.setCopyright(copyright.copyrightBitmap.value, copyright.rendererPosition.value)
                    }
                }
                scope.launch {
                    copyright.rendererPosition.collect {
                        checkMainThread()
                        renderer?.setCopyright(copyright.copyrightBitmap.value, copyright.rendererPosition.value)
                    }
                }
                this@AndroidAutoMapSession.copyright = copyright
                it.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            checkMainThread()
            // Surfaces are released before the map because releaseSurfacesAndRenderer calls
            // destroyMapSurface on mapContainer, which releaseMap then sets to null.
            releaseSurfacesAndRenderer()
            releaseMap()
            scope.cancel()
        }

        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            checkMainThread()
            // Start and stop only show or hide a map that already exists.
            mapContainer?.let { setMapVisible(it) }
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            checkMainThread()
            mapContainer?.let { setMapHidden(it) }
        }
    }

    private val surfaceCallback = object : SurfaceCallback {
        override fun onClick(x: Float, y: Float) {
            checkMainThread()
            mapContainer?.let { onSurfaceClicked(x, y) }
        }

        override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
            checkMainThread()
            // A zero or negative scale factor is ignored.
            if (scaleFactor <= 0f) {
                return
            }
            mapContainer?.map?.also {
                scaleMap(it, focusX, focusY, scaleFactor)
            }
        }

        override fun onScroll(distanceX: Float, distanceY: Float) {
            checkMainThread()
            mapContainer?.map?.also {
                scrollMap(it, distanceX, distanceY)
            }
        }

        override fun onSurfaceAvailable(container: SurfaceContainer) {
            checkMainThread()
            // A repeated container or one with a null surface is ignored; a different container
            // first tears down the previous renderer and surfaces.
            if (this@AndroidAutoMapSession.surfaceContainer != container && container.surface != null) {
                releaseSurfacesAndRenderer()
                this@AndroidAutoMapSession.surfaceContainer = container
                copyright.setScreenSize(Size(container.width, container.height))
                // Two render results match the check below, which expects exactly two input
                // surfaces.
                renderer = GLESRenderer(
                    renderResultCount = 2,
                    containerSurface = container.surface!!,
                    containerSize = Size(container.width, container.height),
                    rendererCallback,
                    handler = Handler(Looper.getMainLooper())
                ).also {
                    it.setCopyright(copyright.copyrightBitmap.value, copyright.rendererPosition.value)
                }
            }
        }

        override fun onSurfaceDestroyed(container: SurfaceContainer) {
            checkMainThread()
            releaseSurfacesAndRenderer()
        }
    }

    private val rendererCallback = object : GLESRenderer.Callback {
        override fun onInputSurfacesReady(surfaces: List<Surface>) {
            checkMainThread()
            check(surfaces.size == 2)

            // Index 0 is fed to the map and index 1 to the subclass; swapping them would draw the
            // map on the user's surface.
            mapSurface = surfaces[0]
            userSurface = surfaces[1]

            // The subclass gets its surface before the map is attached, so it has it even if
            // attaching the map fails.
            onSurfaceAvailable(
                surface = userSurface!!,
                width = surfaceContainer!!.width,
                height = surfaceContainer!!.height,
            )

            // The map's surface uses the host container's width, height and dpi.
            val mapSurface = SurfaceContainer(
                mapSurface,
                surfaceContainer!!.width,
                surfaceContainer!!.height,
                surfaceContainer!!.dpi
            )
            // An existing map only gets the new surface; otherwise creation starts and its outcome
            // arrives through onMapReadyCallback or onMapErrorCallback, and a synchronous throw is
            // also reported to onMapReadyException.
            try {
                mapContainer?.let {
                    setMapSurface(it, mapSurface)
                } ?: run {
                    createMapAutoCloseable = createAndInitMap(
                        DGis.context(),
                        mapOptions,
                        mapSurface,
                        resultCallback = onMapReadyCallback,
                        errorCallback = onMapErrorCallback
                    )
                }
            } catch (e: Exception) {
                onMapReadyException(e)
            }
        }

        override fun onInputSurfacesReadyException(exception: Exception) {
            checkMainThread()
            onMapReadyException(exception)
        }

        // Render errors are ignored here.
        override fun onRenderException(exception: Exception) {
        }
    }

    init {
        lifecycle.addObserver(lifecycleObserver)
    }

    abstract fun onSurfaceAvailable(surface: Surface, width: Int, height: Int)
    abstract fun onSurfaceDestroyed(surface: Surface)
    abstract fun onSurfaceClicked(x: Float, y: Float)
    abstract fun onMapReady(map: Map)
    abstract fun onMapReadyException(exception: Exception)

    fun setCopyrightPosition(position: CopyrightPosition) {
        copyright.setPosition(position)
    }

    fun setTheme(theme: MapTheme) {
        mapContainer?.map?.also {
            it.setAttribute("theme", AttributeValue(theme.name))
        }
    }

    /**
     * This runs when createAndInitMap finishes and stores the container even if surfaces are gone.
     */
    private val onMapReadyCallback: (MapContainer) -> Unit = {
        checkMainThread()
        try {
            // If the surfaces were released while the map was being created, the map's surface is
            // detached at once.
            if (mapSurface == null) {
                destroyMapSurface(it)
            }
            setMapVisible(it)
            mapContainer = it
            mapAutoCloseables = listOf(
                it.map.hideCopyrightChannel.connect { hide -> copyright.visible = !hide },
                it.map.productTypeChannel.connect { productType -> copyright.productType = productType },
            )
            onMapReady(it.map)
        } catch (e: Exception) {
            onMapReadyException(e)
        }
        Unit
    }

    private val onMapErrorCallback: (Exception) -> Unit = {
        checkMainThread()
        onMapReadyException(it)
        Unit
    }

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "This code must run on the main thread." }
    }

    private fun releaseMap() {
        // Closes the handle returned by createAndInitMap and drops it.
        createMapAutoCloseable?.close()
        createMapAutoCloseable = null
        mapAutoCloseables.forEach { it.close() }
        mapAutoCloseables = listOf()
        mapContainer?.also {
            destroyMap(it)
        }
        mapContainer = null
    }

    private fun releaseSurfacesAndRenderer() {
        // The renderer is released first, then the subclass is told and the surfaces are released,
        // so the render thread has been joined before any input surface is released.
        renderer?.releaseAndJoinRenderThread()
        renderer = null
        // The subclass is told before release so it still holds a valid surface in
        // onSurfaceDestroyed.
        userSurface?.also { onSurfaceDestroyed(it) }
        userSurface?.release()
        userSurface = null
        mapContainer?.also { destroyMapSurface(it) }
        mapSurface?.release()
        mapSurface = null
        // The container surface belongs to the host, so only the reference to it is dropped here.
        surfaceContainer = null
    }
}
