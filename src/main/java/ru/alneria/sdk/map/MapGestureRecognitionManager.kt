/*
 * Keeps one gesture engine adapter in step with the attached map. A stored initializer, default or
 * custom, builds the adapter; it runs at once when a map is attached, and otherwise waits for
 * attachToMap. A subscription to the camera's device PPI channel passes PPI changes to whichever
 * engine is current, and detachFromMap closes that subscription and the engine.
 */
package ru.alneria.sdk.map

class MapGestureRecognitionManager {
    private var gestureRecognitionEngineInitializer = makeDefaultEngineInitializer()
    var touchEventsObserver: TouchEventsObserver? = null
        /**
         * With an engine present, its recognition state is reset before the new observer is given
         * to it; without one, the value is only stored for the next engine built.
         */
        set (touchEventsObserver) {
            field = touchEventsObserver
            gestureRecognitionEngine?.let { engine ->
                engine.resetRecognitionState()
                engine.setTouchEventsObserver(touchEventsObserver)
            }
        }
    private var map: Map? = null

    var gestureRecognitionEngine: MapGestureRecognitionEngineAdapter? = null
        private set

    private var connection: AutoCloseable? = null

    val gestureManager: GestureManager?
        get() = gestureRecognitionEngine?.gestureManager()

    fun attachToMap(map: Map) {
        this.map = map
        // The connection returned by connect is kept so detachFromMap can close it, while use
        // closes the camera object right after connecting.
        connection = map.camera.use { camera ->
            camera.devicePpiChannel.connect { ppi ->
                gestureRecognitionEngine?.onDevicePpiChanged(ppi)
            }
        }
        initializeGestureRecognitionEngine()
    }

    fun detachFromMap() {
        this.map = null
        connection?.close()
        closeEngine()
    }

    fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionEngineInitializer = makeDefaultEngineInitializer()
        initializeGestureRecognitionEngine()
    }

    fun useCustomGestureRecognitionEngine(customGestureRecognitionEngine: MapGestureRecognitionEngine) {
        gestureRecognitionEngineInitializer = makeCustomEngineInitializer(customGestureRecognitionEngine)
        initializeGestureRecognitionEngine()
    }

    /**
     * With no map attached nothing is built; the stored initializer runs later from attachToMap.
     */
    private fun initializeGestureRecognitionEngine() {
        map?.let {
            gestureRecognitionEngineInitializer(it)
        }
    }

    private fun closeEngine() {
        gestureRecognitionEngine?.close()
        gestureRecognitionEngine = null
    }

    /**
     * The initializer closes any old engine first, so two engines are never alive at once, then
     * gives the new adapter the current observer and the camera's present device PPI.
     */
    private fun makeDefaultEngineInitializer(): (Map) -> Unit {
        return { map ->
            closeEngine()
            val adapter = DefaultMapGestureRecognitionEngineAdapter(MapGestureRecognizer(map)).apply {
                setTouchEventsObserver(this@MapGestureRecognitionManager.touchEventsObserver)
            }
            map.camera.use { camera ->
                adapter.onDevicePpiChanged(camera.devicePpi)
            }
            gestureRecognitionEngine = adapter
        }
    }

    private fun makeCustomEngineInitializer(engine: MapGestureRecognitionEngine): (Map) -> Unit {
        return { map ->
            closeEngine()
            val adapter = CustomGestureRecognitionEngineAdapter(MapEventProcessor(map), engine).apply {
                setTouchEventsObserver(this@MapGestureRecognitionManager.touchEventsObserver)
            }
            map.camera.use { camera ->
                adapter.onDevicePpiChanged(camera.devicePpi)
            }
            gestureRecognitionEngine = adapter
        }
    }
}
