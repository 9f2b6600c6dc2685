/*
 * Puts a vector map view inside this layout and turns the screen state kept by BaseMapView into
 * map objects: camera moves, markers, route segments and a ripple view laid over the map. The map
 * arrives asynchronously, so every method that needs the map or its object manager returns without
 * effect until onMapCreated has run. Markers are tracked in markerItems together with the
 * descriptors they were built from, and showMarkers uses that table to decide what to keep,
 * replace or add. Routes are revealed by a timer subscription that hands prebuilt segment options
 * to an adder, one tick per segment. The ripple animator sits in a shared holder so that a second
 * ripple cannot start while one runs.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import address.model.MapMarkerDescriptor
import address.model.MapScreenContext
import addressmap.MapMarkerFactory
import app.log.AppLogger
import app.order.OrderController
import com.google.android.gms.maps.model.LatLng
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Duration
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude
import ru.alneria.sdk.geometry.GeoPointWithElevation
import ru.alneria.sdk.map.Anchor
import ru.alneria.sdk.map.CameraPosition
import ru.alneria.sdk.map.Color
import ru.alneria.sdk.map.LogicalPixel
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapDirection
import ru.alneria.sdk.map.MapObjectManager
import ru.alneria.sdk.map.MapView
import ru.alneria.sdk.map.Marker
import ru.alneria.sdk.map.MarkerOptions
import ru.alneria.sdk.map.Opacity
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.Polyline
import ru.alneria.sdk.map.PolylineOptions
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.SimpleMapObject
import ru.alneria.sdk.map.Zoom
import ru.alneria.sdk.map.calcPosition
import ru.alneria.sdk.map.imageFromBitmap
import java.util.Queue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * The map view on the 2GIS vector map (MapSettings DOUBLE_GIS_VECTOR): camera moves, the markers
 * of the screen (crews move along their key points), the order route revealed segment by segment
 * and the ripple of the crew search around the departure.
 */
class MapViewController(context: Context) : BaseMapView(context) {

    /**
     * The SDK view added in onMapReady; it stays null until then.
     */
    private var mapView: MapView? = null

    /**
     * Null until getMapAsync delivers the map; code that reads it returns early while it is null.
     */
    var map: Map? = null
        private set

    /**
     * Created together with map in onMapCreated; every add or remove of a marker or polyline goes
     * through it.
     */
    var mapObjectManager: MapObjectManager? = null
        private set

    // Segments of a route being revealed, and the segments of the drawn routes.
    val animationPolylines: MutableList<Polyline> = CopyOnWriteArrayList()
    val routePolylines: MutableList<Polyline> = CopyOnWriteArrayList()

    // Set when a camera move crossed zoom 14: the next refresh rebuilds every marker icon.
    var isZoomCrossingHandled = false

    /**
     * Each drawn marker mapped to the descriptor it was built from; it is the only record of which
     * markers are on the map, and refreshMarkersByState rebuilds from its values.
     */
    private val markerItems = HashMap<Marker, MapMarkerDescriptor>()
    private var cameraEnabled = true
    /**
     * A holder shared with the ripple animator listeners; a non-null element means a ripple is
     * running, and startRippleAnimation refuses to start another.
     */
    private var rippleAnimator: Ref.ObjectRef<Animator?> = Ref.ObjectRef()
    private var rippleView: View? = null

    override fun onMapReady() {
        // The SDK's views need its context; repeated calls keep the first one.
        DGis.initialize(context.applicationContext)
        // The SDK view fills this layout; the map object itself comes later through the callback.
        val view = MapView(context)
        addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        mapView = view
        view.getMapAsync { onMapCreated(it) }
        super.onMapReady()
    }

    private fun onMapCreated(createdMap: Map) {
        map = createdMap
        mapObjectManager = MapObjectManager(createdMap)
        // The manager must exist before updateMapState, because showMarkers returns without doing
        // anything while it is null.
        mapInitialPosition?.let { moveCamera(it, false) }
        updateMapState()
        mapListener?.onMapViewReady()
    }

    override fun onDestroy() {
        // Route segments and markers are removed through the manager before the base class tears
        // down; the ripple view is removed directly from this layout.
        clearPendingTrack()
        clearMarkers()
        removeRippleView(null)
        super.onDestroy()
    }

    /**
     * Draws what the screen shows now: markers and, on the crew search screen, the ripple.
     */
    override fun updateMapState() {
        refreshMarkersByState()
        if (markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION) {
            startRippleAnimation()
        }
    }

    override fun stopUpdates() {
        // Cancels the crew marker animators started in animateCrewMarker, which are all collected
        // in animators.
        for (animator in animators) {
            animator.cancel()
        }
        cancelTimerSubscription()
    }

    override fun resetView() {
        clearPendingTrack()
        clearCircleLayer()
        mapInitialPosition?.let { moveCamera(it, false) }
    }

    override fun clearPendingTrack() {
        cancelTimerSubscription()
        // Without a map nothing was drawn, so the lists are left as they are.
        val manager = mapObjectManager ?: return
        // The + builds a new list, so the removals walk over a copy of both lists.
        for (polyline in animationPolylines + routePolylines) {
            manager.removeObject(polyline)
        }
        animationPolylines.clear()
        routePolylines.clear()
    }

    override fun clearMarkers() {
        val manager = mapObjectManager ?: return
        for (marker in markerItems.keys) {
            manager.removeObject(marker)
        }
        markerItems.clear()
    }

    override fun setCameraEnabled(enabled: Boolean) {
        cameraEnabled = enabled
    }

    override fun setZoom(zoom: Float) {
        val camera = map?.camera ?: return
        // Only the zoom changes; the camera keeps its point.
        camera.move(camera.position.copy(zoom = Zoom(zoom)))
    }

    /**
     * 0 means the map is not ready yet; moveCamera and moveToAddressPosition treat a zoom of 0 or
     * less as unknown and use DEFAULT_ZOOM.
     */
    override fun getCurrentZoom(): Float = map?.camera?.position?.zoom?.value ?: 0f

    override fun getCurrentPosition(): MapGeoPosition? {
        // Before the map exists this falls back to the position the map was meant to open at.
        val point = map?.camera?.position?.point ?: return mapInitialPosition
        return MapGeoPosition(point.latitude.value, point.longitude.value)
    }

    /**
     * The point under the pin, which stands in the middle of the map part left visible above the
     * bottom panel.
     */
    override fun getPinPosition(): MapGeoPosition? =
        getPositionFromScreen(width / 2.0, getPinViewTopMarginPx().toDouble()) ?: getCurrentPosition()

    /**
     * A null position leaves the camera where it is.
     */
    override fun setPinPosition(position: MapGeoPosition?) {
        if (position != null) {
            moveCamera(position, false)
        }
    }

    /**
     * Moves the camera to the position (the pin's point when an address is picked by moving the
     * map), unless a finger is on the map or a code-driven move still runs.
     */
    override fun moveCamera(position: MapGeoPosition?, animate: Boolean) {
        val camera = map?.camera ?: return
        if (position == null || !position.withCoordinates() || !cameraEnabled || isTouchedAndTracking()) return
        // Set false before the move; the result of the move is handed to CameraMoveCallback2 with
        // this controller.
        readyForUpdate = false
        // The current zoom is kept, so a pin move does not change the scale; with no map zoom yet,
        // 16 is used.
        val zoom = if (currentZoom > 0f) currentZoom else DEFAULT_ZOOM
        // An animated move takes 300 ms, any other move is instant.
        camera.move(CameraPosition(toGeoPoint(position), Zoom(zoom)), Duration.ofMilliseconds(if (animate) 300L else 0L))
            .onResult(CameraMoveCallback2(this))
    }

    override fun moveToAddressPosition(position: MapGeoPosition?, useDefaultZoom: Boolean) {
        val camera = map?.camera ?: return
        // Unlike moveCamera, this move ignores cameraEnabled and an ongoing touch.
        if (position == null || !position.withCoordinates()) return
        val zoom = if (useDefaultZoom || currentZoom <= 0f) DEFAULT_ZOOM else currentZoom
        readyForUpdate = false
        camera.move(CameraPosition(toGeoPoint(position), Zoom(zoom))).onResult(CameraMoveCallback2(this))
        moveToAddressPositionFinished()
    }

    override fun getPositionFromScreen(x: Double, y: Double): MapGeoPosition? {
        val camera = map?.camera ?: return null
        // Screen pixels are projected to map coordinates through the current camera.
        val point = camera.projection.screenToMap(ScreenPoint(x.toFloat(), y.toFloat()))
        return MapGeoPosition(point.latitude.value, point.longitude.value)
    }

    override fun getMapCurrentPoint(): LatLng? {
        // Without a recorded touch middle point there is nothing to project, so the result is
        // null.
        val middle = touchEventMiddlePoint ?: return null
        return getPositionFromScreen(middle.x.toDouble(), middle.y.toDouble())?.latLng
    }

    override fun applyMapCenter(position: MapGeoPosition?) {
        moveCamera(position, true)
    }

    override fun drawRoute(departure: MapGeoPosition?, track: Array<MapGeoPosition>?) {
        // A track needs at least two points to form a segment, and the order track is drawn only
        // while canDrawOrderTrack allows it.
        if (track == null || track.size < 2 || !canDrawOrderTrack()) return
        revealTrack(track, true)
    }

    override fun drawRouteList(departure: MapGeoPosition?, positions: MutableList<MapGeoPosition>?) {
        // Stops routes skip the canDrawOrderTrack check.
        if (positions == null || positions.size < 2) return
        revealTrack(positions.toTypedArray(), false)
    }

    /**
     * Reveals a track from its end backwards in up to ten segments: the order track goes to the
     * animated segments, a stops route to the drawn routes.
     */
    private fun revealTrack(track: Array<MapGeoPosition>, orderTrack: Boolean) {
        // Segments of any earlier track are removed first, so two reveals never overlap.
        clearPendingTrack()
        // The copy keeps the caller's array unchanged when the points are reversed.
        val points = track.copyOf()
        if (shouldReverseTrack(points)) {
            points.reverse()
        }
        // At most ten segments, and never more than there are gaps between points: 4 points give 3
        // segments.
        val count = minOf(SEGMENTS, points.size - 1)
        // A ceiling division of gaps by segments: 31 points give 30 gaps, count 10 and step (30 +
        // 9) / 10 = 3, so the segments cover points 0..3, 3..6 and so on up to 27..30.
        val step = (points.size - 1 + count - 1) / count
        val optionsArray = arrayOfNulls<PolylineOptions>(count + 1)
        for (i in 0 until count) {
            val from = i * step
            // Neighbouring segments share their boundary point, so the drawn line has no gaps.
            val to = minOf(points.size - 1, from + step)
            // Stored in reverse: slot 0 holds the last stretch of points, slot count - 1 the
            // first, and the extra last slot stays null.
            optionsArray[count - 1 - i] = PolylineOptions(
                points = points.slice(from..to).map { toGeoPoint(it) },
                width = LogicalPixel(DEFAULT_ROUTE_WIDTH),
                color = Color(accentColor)
            )
        }
        val period = getTrackAnimationPeriod(count, orderTrack)
        // The interval emits 0, 1, …; take and +1 turn this into the ticks 1 to count, one per
        // period, delivered on the main thread where map objects are changed.
        val ticks = Flowable.interval(period, TimeUnit.MILLISECONDS).take(count.toLong()).map { it + 1 }
            .onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
        val adder: (Long) -> Unit = if (orderTrack) {
            PolylineAdder(count, optionsArray, this)
        } else {
            SecondaryPolylineAdder(count, optionsArray, this)
        }
        // The subscription is kept in pendingSubscription, so clearPendingTrack can stop a reveal
        // still in progress.
        pendingSubscription = ticks.subscribe({ adder(it) }, { AppLogger.getInstance().logException(it) })
    }

    /**
     * Fits the camera to what is drawn: the markers and the route segments, above the bottom panel.
     */
    override fun updateRouteBounds(animate: Boolean) {
        val camera = map?.camera ?: return
        // Markers and both kinds of route segments all count, so the camera fits the whole
        // picture.
        val objects: List<SimpleMapObject> = markerItems.keys.toList() + animationPolylines + routePolylines
        // Nothing is fitted while the user touches the map or the camera is locked.
        if (objects.isEmpty() || isTouchedAndTracking() || cameraLocked) return
        // The bottom inset adds the panel height, so nothing drawn ends up under the panel.
        val padding = Padding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, bottomPadding + STANDARD_MAP_PADDING)
        val position = calcPosition(camera, objects, padding = padding)
        readyForUpdate = false
        camera.move(position, Duration.ofMilliseconds(if (animate) 300L else 0L)).onResult(CameraMoveCallback2(this))
    }

    /**
     * Shows the markers of the list: a marker that would draw the same stays, a changed one is
     * replaced, a crew with key points starts moving along them.
     */
    override fun showMarkers(markers: MutableList<MapMarkerDescriptor>?, clearMarkers: Boolean) {
        val manager = mapObjectManager ?: return
        if (clearMarkers) {
            clearMarkers()
        }
        // With a null list, clearMarkers still takes effect when it is set.
        if (markers == null) return
        // Markers already matched in this pass; they cannot be claimed twice, so two equal crews
        // of one type each keep their own marker.
        val shown = HashSet<Marker>()
        for (descriptor in markers) {
            // Descriptors that are not point markers or have no valid position are skipped.
            if (!descriptor.isPointMarker || !descriptor.hasValidPosition()) continue
            // An identical unclaimed marker is looked for first; failing that, any unclaimed
            // marker of the same type is taken, and it gets replaced below.
            val drawn = markerItems.entries.firstOrNull { it.key !in shown && isSameMarker(it.value, descriptor) }
                ?: markerItems.entries.firstOrNull { it.key !in shown && it.value.markerType == descriptor.markerType }
            if (drawn != null && isSameMarker(drawn.value, descriptor)) {
                shown.add(drawn.key)
                continue
            }
            // A marker of the same type that no longer matches is removed before its successor is
            // added.
            if (drawn != null) {
                manager.removeObject(drawn.key)
                markerItems.remove(drawn.key)
            }
            val marker = Marker(
                MarkerOptions(
                    position = GeoPointWithElevation(Latitude(descriptor.position.latitude), Longitude(descriptor.position.longitude)),
                    icon = imageFromBitmap(DGis.context(), createIcon(descriptor)),
                    iconMapDirection = if (descriptor.rotation != 0f) MapDirection(descriptor.rotation.toDouble()) else null,
                    anchor = if (isHighlightMarker(descriptor)) Anchor(0.5f, 1f) else if (isSpecialMarker(descriptor)) Anchor(0.5f, 0.75f) else Anchor(0.5f, 0.5f),
                    iconOpacity = Opacity(if (isAssignedCrewMarker(descriptor) || !isCrewRouteMode()) 1f else 0.65f)
                )
            )
            manager.addObject(marker)
            markerItems[marker] = descriptor
            shown.add(marker)
            // Only a crew whose key point queue has entries starts moving; a null or empty queue
            // leaves it in place.
            if (descriptor.keyPointQueue?.isEmpty() == false) {
                animateCrewMarker(marker)
            }
        }
        notifyPreScreenCrews()
    }

    private fun createIcon(descriptor: MapMarkerDescriptor): Bitmap {
        val view = createMarkerView(descriptor, isHighlightMarker(descriptor))
        // Without a marker view, a bitmap is built from the default icon with the descriptor's
        // rotation.
        return if (view != null) BitmapUtils.viewToBitmap(view)
        else createMarkerBitmap(MapMarkerFactory.getDefaultIconId(), descriptor.rotation, descriptor)
    }

    /**
     * Draws the markers again from their descriptors; after a zoom crossing every icon is rebuilt.
     */
    fun refreshMarkersByState() {
        // The flag is read and reset in one step, so a single zoom crossing causes one full
        // rebuild.
        val rebuild = isZoomCrossingHandled
        isZoomCrossingHandled = false
        // The descriptors are copied first, because a rebuild clears markerItems before
        // showMarkers walks the list.
        showMarkers(ArrayList(markerItems.values), rebuild)
    }

    /**
     * True when the camera zoom crossed level 14 since the last check (crew icons change there).
     */
    fun isZoomCrossingAccess(zoom: Float): Boolean {
        // Only the side of 14 matters: going from 13.5 to 14.5 gives true, going from 14 to 13
        // gives false, since 14 itself counts as below.
        val crossed = (mapZoom > 14f) != (zoom > 14f)
        mapZoom = zoom
        return crossed
    }

    /**
     * Moves the marker to the next key point of its crew in the key point's time; the listener
     * goes on with the following one.
     */
    fun animateCrewMarker(marker: Marker) {
        val descriptor = markerItems[marker] ?: return
        @Suppress("UNCHECKED_CAST")
        val queue = descriptor.keyPointQueue as? Queue<KeyPoint> ?: return
        val next = queue.poll() ?: return
        val target = next.latLng ?: return
        val start = marker.getPosition()
        // A recorded actual duration wins; otherwise the planned duration is used, raised to
        // KeyPoint.MIN_INTERVAL_DURATION when it is shorter.
        val duration = if (next.actualDuration > 0) next.actualDuration else maxOf(next.duration, KeyPoint.MIN_INTERVAL_DURATION)
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        animator.interpolator = LINEAR_INTERPOLATOR
        animator.addUpdateListener { animation ->
            val f = animation.animatedValue as Float
            // Straight linear interpolation of latitude and longitude from where the marker stood
            // when the step began.
            val lat = start.latitude.value + (target.latitude - start.latitude.value) * f
            val lon = start.longitude.value + (target.longitude - start.longitude.value) * f
            marker.setPosition(GeoPointWithElevation(Latitude(lat), Longitude(lon)))
            onMarkerMoved(lat, lon)
        }
        animator.addListener(KeyPointAnimatorListener(descriptor, this, next, duration, queue, marker, next, animator))
        // Kept in animators so stopUpdates can cancel it.
        animators.add(animator)
        animator.start()
    }

    /**
     * The ripple around the departure of the searched order; while it shows a single address the
     * camera slowly zooms out.
     */
    override fun startRippleAnimation() {
        val order = OrderController.getInstance().activeOrder ?: return
        val departure = order.departureAddress ?: return
        // Only one ripple at a time: a running animator in the holder blocks a new one.
        if (!departure.withCoordinates() || rippleAnimator.element != null) return
        val camera = map?.camera ?: return
        // The departure is projected to screen pixels once, when the ripple starts.
        val center = camera.projection.mapToScreen(GeoPoint(departure.latitude, departure.longitude))
        // A square the width of this layout, centred on the departure below.
        val size = width
        val ripple = View(context)
        ripple.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(rippleStartColor)
        }
        addView(ripple, FrameLayout.LayoutParams(size, size))
        rippleView = ripple
        ripple.x = center.x - size / 2f
        ripple.y = center.y - size / 2f
        ripple.scaleX = 0f
        ripple.scaleY = 0f
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = RIPPLE_DURATION_MS
        // The circle grows from nothing to full size while fading from opaque to clear, over seven
        // seconds.
        animator.addUpdateListener { animation ->
            val f = animation.animatedValue as Float
            ripple.scaleX = f
            ripple.scaleY = f
            ripple.alpha = 1f - f
        }
        animator.addListener(ViewClearAnimatorListener(rippleAnimator, this, ripple))
        // Stored only after the listener is attached; the same holder goes to the listener.
        rippleAnimator.element = animator
        animator.start()
        if (isRippleWithSingleAddress()) {
            // The first step uses the current zoom; DelayedZoomCallback receives the zoom and
            // position for the next step.
            animateCameraToZoom(MapGeoPosition(departure.latitude, departure.longitude), currentZoom)
        }
    }

    /**
     * One step of the slow zoom-out around the position; DelayedZoomCallback schedules the next.
     */
    fun animateCameraToZoom(position: MapGeoPosition, zoom: Float) {
        val camera = map?.camera ?: return
        readyForUpdate = false
        // Each step takes one second.
        camera.move(CameraPosition(toGeoPoint(position), Zoom(zoom)), Duration.ofMilliseconds(1000L))
            .onResult(DelayedZoomCallback(zoom, this, position))
    }

    override fun clearCircleLayer() {
        // Returns at once when no ripple runs or no ripple view is tracked.
        val running = rippleAnimator.element ?: return
        val ripple = rippleView ?: return
        running.cancel()
        // The fade starts from the ripple's current alpha, so the circle does not jump back to
        // opaque.
        val fade = ValueAnimator.ofFloat(ripple.alpha, 0f)
        fade.duration = 150L
        fade.addUpdateListener { ripple.alpha = it.animatedValue as Float }
        fade.addListener(ViewResetAnimatorListener(rippleAnimator, this, ripple))
        fade.start()
    }

    /**
     * Takes a finished ripple off the view; null removes every ripple still shown.
     */
    fun removeRippleView(view: View?) {
        // With null, the tracked ripple is the one removed; when none is tracked, nothing happens.
        val ripple = view ?: rippleView ?: return
        removeView(ripple)
        // The field is cleared only when the removed view is the tracked one, so removing an older
        // ripple keeps the current one.
        if (ripple === rippleView) {
            rippleView = null
        }
    }

    fun logMessage(message: String) {
        AppLogger.getInstance().debugTagged(MapViewController::class.java, "MARKERS_ANIM", message)
    }

    private fun toGeoPoint(position: MapGeoPosition) = GeoPoint(position.latitude, position.longitude)

    companion object {
        private const val DEFAULT_ZOOM = 16f
        private const val DEFAULT_ROUTE_WIDTH = 4f
        private const val SEGMENTS = 10
        private const val RIPPLE_DURATION_MS = 7000L
    }
}
