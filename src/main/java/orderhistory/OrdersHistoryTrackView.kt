/*
 * Shows a map inside an over-scroll container, centred on the track position of the selected
 * order-history item. The layout and touch overlay are set up once at construction, but the map
 * itself is created on every attach to a window and torn down on every detach, with mapView
 * cleared so that refreshes posted earlier do nothing. updateMapState depends on createMap having
 * run first, because it returns early while mapView is null. Touches caught by the overlay are
 * passed on to the map container.
 */
package orderhistory

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import address.model.MapScreenContext
import addressmap.OrderCreationMapSetup
import app.map.MapSettings
import app.orders.OrdersHistoryManager
import app.util3.GeoUtils
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer

class OrdersHistoryTrackView(context: Context) : OverScrollContainer(context),
    MapViewTouchableLayer.TouchListener {

    companion object

    /**
     * Holds a map only between attach and detach; it is null otherwise, and every later use goes
     * through a null check.
     */
    private var mapView: BaseMapView? = null

    lateinit var mapViewTouchableLayer: MapViewTouchableLayer

    lateinit var mapViewContainer: FrameLayout

    init {
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        findViews()
        // Must follow findViews, because touching the lateinit layer before it is assigned throws
        // UninitializedPropertyAccessException.
        setupTouchLayer()
    }

    private fun setupTouchLayer() {
        mapViewTouchableLayer.setListener(this)
        mapViewTouchableLayer.setMapUserInteractionEnabled(true)
        mapViewTouchableLayer.setLongPressable(false)
    }

    private fun createMap() {
        // A new map is built on each attach; the one from the previous attach was destroyed and
        // dropped in onDetachedFromWindow.
        mapView = OrderCreationMapSetup().attachMap(context, null)
        mapView?.apply {
            setBottomPadding(0)
            setShouldUseCoordinatesCorrection(false)
        }
        mapView?.let { showInContainer(R.id.map_view_container, it) }
    }

    private fun findViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    private fun updateMapState() {
        val map = mapView ?: return
        // With no selected history item, the map is left unpositioned and unrefreshed.
        if (OrdersHistoryManager.getInstance().selectedItem == null) return

        if (MapSettings.getInstance().mapProvider == MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
            // For this provider the refresh waits 250 ms; refreshMapDelayed skips it if the map is
            // gone by then.
            map.postDelayed({ refreshMapDelayed() }, 250)
        } else {
            // The same point sets both the initial position and the camera, so the map opens
            // already centred there without an animated move.
            val point = GeoUtils.getTrackPosition()
            map.setMarkersDisplayingType(MapScreenContext.ORDERS_HISTORY)
            map.setMapInitialPosition(point)
            map.moveCamera(point, false)
            // Posting queues the refresh on the view's message loop instead of running it inside
            // the attach callback, after the camera move has been issued.
            map.post { refreshMapOnLayout() }
        }
    }

    private fun refreshMapOnLayout() {
        mapView?.refreshMap()
    }

    private fun refreshMapDelayed() {
        // Does nothing if the view was detached during the delay and mapView cleared.
        mapView?.refreshMap()
    }

    override fun onTap(event: MotionEvent) {}

    override fun onLongPress(event: MotionEvent) {}

    /**
     * Only plain map touches are forwarded; taps and long presses are ignored, and long press is
     * also switched off on the layer in setupTouchLayer.
     */
    override fun onMapTouch(event: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun updateView() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        createMap()
        updateMapState()
    }

    /**
     * Teardown pauses and destroys the map, then drops its listener and nulls the field, so a
     * refresh posted earlier finds no map when it runs.
     */
    override fun onDetachedFromWindow() {
        mapView?.apply {
            onPause()
            setCameraEnabled(true)
            onDestroy()
            setListener(null)
        }
        mapView = null
        super.onDetachedFromWindow()
    }
}
