/*
 * Hosts a map inside an inflated order-history layout. Each attach to a window builds a new map,
 * puts it in map_view_container and, when an order history item is selected, switches it to
 * driver-location markers with geocoding off. Each detach tears the map down and drops it, so
 * mapView is non-null only while attached. Touches that reach this view as a MapViewTouchableLayer
 * listener are forwarded to the container that holds the map.
 */
package orderhistory

import address.model.MapScreenContext
import addressmap.OrderCreationMapSetup
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import app.orders.OrdersHistoryManager
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer

class ChatMapView(
    context: Context,
) : OverScrollContainer(context), MapViewTouchableLayer.TouchListener {
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer

    lateinit var mapViewContainer: FrameLayout
    private var mapView: BaseMapView? = null

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_track_view, this, true)
        bindViews()
    }

    private fun attachMap() {
        // attachMap may return null, and then nothing is shown and configureMap does nothing.
        // Coordinate correction is turned on here and turned off again in configureMap when an
        // item is selected, so this call must come first.
        mapView = OrderCreationMapSetup().attachMap(context, null)?.also { baseMapView ->
            baseMapView.setBottomPadding(TaxophoneApplication.getApplication().resources.getDimension(
                R.dimen.standard_map_padding).toInt())
            baseMapView.setShouldUseCoordinatesCorrection(true)
        }
        mapView?.let {
            showInContainer(R.id.map_view_container, it)
        }
    }

    private fun bindViews() {
        mapViewTouchableLayer = findViewById(R.id.map_touchable_layer)
        mapViewContainer = findViewById(R.id.map_view_container)
    }

    private fun configureMap() {
        mapView?.let { baseMapView ->
            if (OrdersHistoryManager.getInstance().selectedItem != null) {
                baseMapView.setShouldUseCoordinatesCorrection(false)
                baseMapView.setMarkersDisplayingType(MapScreenContext.DRIVER_LOCATION)
                baseMapView.setCanGeocodeFromCurrentPosition(false)
                baseMapView.setCanGeocodeFromMapPosition(false)
                // Runs after the current UI message. refreshMapView reads mapView at that point,
                // so a detach in between makes it a no-op.
                baseMapView.post { refreshMapView(this) }
            }
        }
    }

    private fun refreshMapView(view: ChatMapView) {
        view.mapView?.refreshMap()
    }

    override fun onLongPress(event: MotionEvent) {}
    override fun onMapTouch(event: MotionEvent) {
        mapViewContainer.dispatchTouchEvent(event)
    }

    override fun updateView() {}
    override fun onTap(event: MotionEvent) {}
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachMap()
        configureMap()
    }

    override fun onDetachedFromWindow() {
        // The map is torn down in this order before the reference is cleared, so the next attach
        // starts with a new map.
        mapView?.let {
            it.updateMapState()
            it.setCameraEnabled(true)
            it.onDestroy()
            it.setListener(null)
        }
        mapView = null
        super.onDetachedFromWindow()
    }
}
