/*
 * Draws an osmdroid map for BaseMapView: crew, address and special markers, several kinds of order
 * and route tracks drawn as polylines, a pulsing departure marker, and a translucent mask.
 * showMarkers is the main entry point. It removes markers that no longer match the new descriptor
 * list, drops track polylines that updateRouteOverlays finds stale, then adds or animates point
 * markers and passes route descriptors to drawRouteDescriptor. The osmdroid MapView is created in
 * initViews 500 ms after onMapReady, so most methods first check mapView for null. Pinch zoom,
 * double-tap zoom and the zoom-to-route loop all move the same camera, and they coordinate through
 * the cameraLocked, readyForUpdate and userInteractedFlag flags. RxJava timers and Handler
 * runnables run the step animations on the main thread.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.MapListener;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Marker;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import crewtypes.CrewTypeManager;
import app.search2.AddressSearchManager;
import app.geo.BoundsUtils;
import app.widget.PinchGestureDetector;
import app.util3.ArrayUtils;
import app.util3.DisplayUtils;
import app.util3.GeoUtils;
import app.util3.NumberUtils;
import app.util3.SystemUtils;
import app.log.AppLogger;
import app.map.MapSettings;
import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.RouteMarkerDescriptor;
import addressmap.MapMarkerFactory;
import app.order.OrderController;
import velvadex.VelvaDexRepository;
import app.routes.RouteRepository;
import app.crews.SettingsStore;


/**
 * Several fields used here, such as mainTrack, routeTrack, cameraLocked, readyForUpdate,
 * bottomPadding and markersDisplayingType, are inherited from BaseMapView and shared with it.
 */
public class OsmMapView extends BaseMapView {

    // Track, marker and zoom state of this map view.
    private boolean showMarkers;
    /**
     * Set to false by updateTrack while the staged main-track segments are being shown, and set
     * back to true by stopListenerUpdates and showTrackAfterDelay. While it is false, updateTrack
     * starts no second staging.
     */
    private boolean showTrack;
    /**
     * Holds the simplified flag that createMarkerIcon last computed for a crew marker (positive
     * type). removeOutdatedMarkers compares each marker's current isRippleWithZoom result with it,
     * and rebuilds markers when they differ.
     */
    private boolean markersSimplified;
    /**
     * While this is true, isRouteInsideScreen reports the route as not fully visible, so drawRoute
     * goes on to the zoom check. drawRoute and finishZoom set it back to false.
     */
    private boolean needCheckAllPointsVisible;
    /**
     * Descriptor of the bus-route polyline drawn by drawTrackPolyline (type -109). While it is
     * non-null, a new -109 descriptor is ignored until clearTrackPolyline resets it.
     */
    private RouteMarkerDescriptor trackOverlay;
    // Route id of the bus route whose track is shown.
    private long selectedIndex;
    // -1: the route needs a closer zoom, 1: a wider one.
    private int savedZoom;
    /**
     * Receives the same zoom direction as savedZoom when drawRoute starts. Unlike savedZoom, it is
     * not changed by the stepping loop afterwards.
     */
    private int targetZoom;
    // Event time of the last pinch step that moved the camera, for throttling.
    private long lastCameraMoveTime;
    // Finger distance at the start of a pinch; -1 while none is running.
    private float initialZoom = -1.0f;

    /**
     * Zoom level at the moment a double-tap zoom began. onZoomStep stops once the zoom reaches
     * 1.125 times this value.
     */
    private double baseZoom;
    /**
     * Centre of the last track passed to drawRoute. The zoom-to-route loop, centerOnCityPosition
     * and restoreCenter move the camera to it.
     */
    private LatLng cityCenter;
    private PinchGestureDetector pinchDetector;
    /**
     * Null until initViews inflates the layout, which is why nearly every method here checks it
     * before use.
     */
    protected MapView mapView;
    /**
     * Kept so that release can unregister the same listener instance that registerMapListener
     * added.
     */
    private org.osmdroid.events.MapListener mapEventsListener;
    /**
     * Zoom level that startZoomAnimation and setTargetZoom change step by step and apply to the
     * camera.
     */
    private double pendingZoom;
    /**
     * Each polyline field below pairs with a descriptor field (mainTrack, secondaryTrack,
     * orderTrack, trackOverlay, combinedTrack, suggestedTrack). The draw methods skip drawing
     * while that descriptor is non-null, so clearing a track means nulling both the line and its
     * descriptor.
     */
    private Polyline mainTrackLine;
    private Polyline secondaryTrackLine;
    private Polyline orderTrackLine;
    /**
     * Background line drawn under the animated alternative track. removeAnimTrack removes it.
     */
    private Polyline animTrackLine;
    private Polyline trackOverlayLine;
    private Polyline combinedTrackLine;
    private Polyline suggestedTrackLine;
    /**
     * Set from outside through setUserInteracted. While it is true, drawRoute and the
     * zoom-to-route loop no longer move or zoom the camera on their own.
     */
    private boolean userInteractedFlag;
    /**
     * Width in metres of a 380-pixel strip at the top of the screen. It is measured once, on the
     * first ripple start at which it is still 0.
     */
    private int cachedScreenWidth;
    /**
     * Subscription of the double-tap zoom interval. It is disposed when a new double tap arrives,
     * when the target zoom is reached, and in cancelScheduledCallbackAfterStop.
     */
    private Disposable zoomDisposable;
    /**
     * Handler and runnable of the slow zoom-out loop from setTargetZoom. clearPendingTrack removes
     * the runnable and nulls both fields, and the runnable's null check on zoomHandler then stops
     * it from reposting itself.
     */
    private Handler zoomHandler;
    private Runnable zoomRunnable;
    /**
     * Geo point the current pinch zooms around. It is chosen on the first pinch update and cleared
     * by resetZoomState.
     */
    private LatLng animationCenter;
    /**
     * Zoom level accumulated during a pinch. crossedZoomThreshold also overwrites it with the
     * map's actual zoom.
     */
    private float currentZoom;
    /**
     * Pulse markers of the ripple animation. A copy-on-write list lets resetRoute iterate it while
     * animator callbacks remove entries, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Marker> addressMarkers = new CopyOnWriteArrayList<>();
    /**
     * The four quadrant mask polygons. The list is non-empty exactly while the mask is on the map,
     * and updateRouteBounds uses that to avoid adding the mask twice.
     */
    private final List<Polygon> maskOverlays = new ArrayList<>();
    /**
     * Segments added by showAnimatedSegment for the looping alternative-track animation.
     * clearAnimationOverlays removes them.
     */
    private final List<Polyline> animationOverlays = new ArrayList<>();
    /**
     * Segments added by showPendingSegment while the main track is being staged.
     * clearPendingOverlays and clearOverlaysAndTrack remove them.
     */
    private final List<Polyline> pendingOverlays = new ArrayList<>();
    /**
     * Maps each marker overlay on the map to its descriptor. removeOutdatedMarkers,
     * findOverlayForDescriptor, the animation code and refreshMarkersByState look markers up here,
     * so it must stay in step with the overlay list.
     */
    private final HashMap<Marker, MapMarkerDescriptor> markerDescriptors = new HashMap<>(SettingsStore.getInstance().getMarkerCapacity());

    /**
     * The osmdroid global configuration is set here, before initViews inflates any MapView,
     * because the map reads the cache path and animation speeds from it.
     */
    public OsmMapView(Context context) {
        super(context);
        initOsmConfig();
    }

    /**
     * Moves the marker and redraws the map. setMarkerPosition returns false when there is no map,
     * so nothing is redrawn in that case.
     */
    private void moveMarkerTo(Marker overlay, LatLng latLng) {
        if (overlay != null && latLng != null && setMarkerPosition(overlay, new GeoPoint(latLng.latitude, latLng.longitude))) {
            if (mapView != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * The stored event is read by getClickPoint when a double tap resolves the tapped geo point.
     * It is stored before the base dispatch so gesture handlers triggered by that dispatch see it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Kept for the touch point the pin view and geocoding use, as in the other map views.
        currentMotionEvent = ev;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Double-tap zoom: cancels any zoom already in progress, records baseZoom, then lets
     * onZoomStep raise the zoom in small ticks. If point is null, baseZoom is still updated but no
     * ticks start.
     */
    private void scheduleZoomStep(LatLng point, float target, boolean isMarker) {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }

        if (mapView != null) {
            baseZoom = mapView.getZoomLevelDouble();
        }

        if (point == null) return;

        // The first tick comes after 100 ms and the next ones every 5 ms. onBackpressureDrop
        // discards ticks that the main thread has not yet handled, so the steps never queue up.
        zoomDisposable = Flowable.interval(100L, 5L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onZoomStep(target, point, isMarker, tick));
    }

    /**
     * Turns the ripple mask on or off. When turning it on, createMaskOverlay also appends each
     * polygon to maskOverlays, so the isEmpty check keeps the four masks from being added twice.
     */
    @Override
    protected void updateRouteBounds(boolean ripple) {
        if (mapView != null) {
            if (ripple) {
                if (maskOverlays.isEmpty()) {
                    // The four boxes meet at latitude 0 and longitude 0 and together cover
                    // latitudes from -85 to 85. Inserting each at index 0 places it under every
                    // other overlay.
                    mapView.getOverlayManager().add(0, createMaskOverlay(new BoundingBox(85.0, 0.0, 0.0, 180.0)));
                    mapView.getOverlayManager().add(0, createMaskOverlay(new BoundingBox(0.0, 0.0, -85.0, 180.0)));
                    mapView.getOverlayManager().add(0, createMaskOverlay(new BoundingBox(85.0, -180.0, 0.0, 0.0)));
                    mapView.getOverlayManager().add(0, createMaskOverlay(new BoundingBox(0.0, -180.0, -85.0, 0.0)));

                    mapView.invalidate();
                }
            } else {
                if (!maskOverlays.isEmpty()) {
                    List<Overlay> overlays = mapView.getOverlays();

                    // maskOverlays is cleared only when the overlay list exists, so the list and
                    // the map stay consistent.
                    if (overlays != null) {
                        for (Polygon mask : maskOverlays) {
                            if (mask != null) {
                                overlays.remove(mask);
                            }
                        }

                        maskOverlays.clear();
                    }
                }
            }
        }
    }

    /**
     * Gives the latitude offset in degrees for a vertical pixel shift at the current zoom. It
     * returns 0 when there is no map, no position or no shift. For example, with the default
     * 256-pixel tiles, zoom 15 at the equator is about 4.78 m per pixel, so 200 px becomes 955 m
     * before BoundsUtils converts the metres to degrees.
     */
    private double calculateOffset(MapGeoPosition position, int offsetY) {
        if (mapView != null && position != null && offsetY != 0) {
            // A pixel shift becomes metres through TileSystem.GroundResolution at this latitude and
            // zoom. The result is cast to int, so fractions of a metre are dropped before
            // converting to degrees.
            int offsetInMeters = (int) (offsetY * TileSystem.GroundResolution(position.getLatitude(), mapView.getZoomLevelDouble()));
            return BoundsUtils.metersToDegrees(offsetInMeters, position.getLatitude());
        }
        return 0.0;
    }

    @Override
    protected void applyMapCenter(MapGeoPosition position) {
        // Mutates position in place: lowering the camera target's latitude makes the route centre
        // appear higher on screen, in the middle of the area above bottomPadding.
        double latitudeOffset = calculateOffset(position, getCorrectedRouteCenter());
        position.setLatitude(position.getLatitude() - latitudeOffset);
    }

    /**
     * Pixel distance between the view's centre and the centre of the part not covered by
     * bottomPadding, which is about half of bottomPadding. For example, height 1000 and
     * bottomPadding 400 give 500 - 300 = 200.
     */
    protected int getCorrectedRouteCenter() {
        int height = getHeight();
        return height / 2 - (height - bottomPadding) / 2;
    }

    /**
     * Converts the pixel gap between the screen centre and the pin's top margin into degrees of
     * latitude, using zoomDelta as the zoom level. With moveUp set to true, it maps a camera
     * centre to the point under the pin; with false, it maps a point meant to sit under the pin to
     * the camera centre. For example, height 1200 and margin 400 give 200 px, about 955 m at 4.78
     * m per pixel.
     */
    protected MapGeoPosition offsetPositionForZoom(MapGeoPosition position, double zoomDelta, boolean moveUp) {
        double metersPerPixel = TileSystem.GroundResolution(position.getLatitude(), zoomDelta);
        int pinOffsetPx = getPinViewTopMarginPx();

        int offsetPx = (getHeight() / 2) - pinOffsetPx;

        // The product is truncated to whole metres before conversion, so offsets under a metre
        // become 0.
        int offsetMeters = (int) (offsetPx * metersPerPixel);
        double latOffsetDegrees = BoundsUtils.metersToDegrees(offsetMeters, position.getLatitude());
        MapGeoPosition adjustedPosition = new MapGeoPosition();
        adjustedPosition.setLongitude(position.getLongitude());
        adjustedPosition.setLatitude(position.getLatitude() - (moveUp ? -latOffsetDegrees : latOffsetDegrees));
        return adjustedPosition;
    }

    /**
     * Gives the camera centre that keeps position under the current touch midpoint, or returns
     * position unchanged when no touch is known. For example, on a 1080×1920 view a touch at (300,
     * 800) is 160 px above and 240 px left of the centre, so the centre moves south by 160 px and
     * east by 240 px, each in metres at this zoom.
     */
    protected MapGeoPosition offsetPositionFromTouch(MapGeoPosition position, float zoom) {
        Point touchEventMiddlePoint = getTouchEventMiddlePoint();
        if (touchEventMiddlePoint != null) {
            double metersPerPixel = TileSystem.GroundResolution(position.getLatitude(), zoom);
            int y = touchEventMiddlePoint.y;
            int x = touchEventMiddlePoint.x;
            int halfHeight = getHeight() / 2;
            int halfWidth = getWidth() / 2;
            double latOffset = BoundsUtils.metersToDegrees((int) ((halfHeight - y) * metersPerPixel), position.getLatitude());
            // The longitude offset is converted with the same helper and the same latitude as the
            // latitude offset.
            double lonOffset = BoundsUtils.metersToDegrees((int) ((halfWidth - x) * metersPerPixel), position.getLatitude());
            MapGeoPosition adjustedPosition = new MapGeoPosition();
            adjustedPosition.setLongitude(position.getLongitude() + lonOffset);
            adjustedPosition.setLatitude(position.getLatitude() - latOffset);
            return adjustedPosition;
        }
        return position;
    }

    /**
     * Converts a ratio of finger distances into a zoom change, using a logarithm in base π. For
     * example, a distance growing from 200 to 220 px gives ln 1.1 / ln π ≈ 0.083 levels. Equal
     * distances give 0, and a shrinking distance gives a negative value.
     */
    private float logBasePi(float a, float b) {
        return (float) (Math.log(a / b) / Math.log(Math.PI));
    }

    /**
     * Stops any running controller animation where it is, without jumping to its target (false),
     * and unlocks the camera for other camera moves.
     */
    @Override
    public void updateMapState() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            IMapController controller = mapView.getController();
            controller.stopAnimation(false);
            cameraLocked = false;
        }
    }

    /**
     * Runs on each frame of a marker's move. It writes the interpolated LatLng into the start key
     * point and into the descriptor's current key point. If the animation ends early, nextKeyPoint
     * returns that key point, so the marker resumes from where it stopped instead of jumping back.
     * Values that are not LatLng are ignored.
     */
    private void onMarkerAnimationUpdate(KeyPoint tmpKeyPoint, MapMarkerDescriptor markerDescriptor, Marker overlay, ValueAnimator valueAnimator) {
        if (valueAnimator.getAnimatedValue() instanceof LatLng) {

            LatLng animatedValue = (LatLng) valueAnimator.getAnimatedValue();

            if (animatedValue != null) {
                if (tmpKeyPoint != null) {
                    tmpKeyPoint.setLatLng(animatedValue);
                }

                if (markerDescriptor != null) {
                    markerDescriptor.setCurrentKeyPoint(tmpKeyPoint);

                    if (tmpKeyPoint != null) {
                        if (tmpKeyPoint.getLatLng() != null) {
                            markerDescriptor.setPosition(tmpKeyPoint.getLatLng());
                        }
                    }
                }
                onMarkerMoved(animatedValue.latitude, animatedValue.longitude);

                if (setMarkerPosition(overlay, new GeoPoint(animatedValue.latitude, animatedValue.longitude))) {
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * Returns null without a map. With coordinate correction on, it returns the point under the
     * pin rather than the camera centre, at the current zoom.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        MapGeoPosition result = new MapGeoPosition();

        if (mapView != null) {
            final boolean useOffset = shouldUseCoordinatesCorrection;
            IGeoPoint osmMapCenter = mapView.getMapCenter();

            if (useOffset) {
                result.setLatitude(osmMapCenter.getLatitude());
                result.setLongitude(mapView.getMapCenter().getLongitude());
                return offsetPositionForZoom(result, mapView.getZoomLevelDouble(), true);
            } else {
                result.setLatitude(osmMapCenter.getLatitude());
                result.setLongitude(mapView.getMapCenter().getLongitude());
            }
        } else {
            return null;
        }

        return result;
    }

    /**
     * -1 stands for "no map yet", because real zoom levels are never negative.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return (float) mapView.getZoomLevelDouble();
        }

        return -1.0F;
    }

    /**
     * Unlike getCurrentPosition, it applies the pin offset whatever shouldUseCoordinatesCorrection
     * says.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        if (mapView != null) {
            IGeoPoint mapCenter = mapView.getMapCenter();
            return offsetPositionForZoom(new MapGeoPosition(mapCenter.getLatitude(), mapCenter.getLongitude()),
                    mapView.getZoomLevelDouble(), true);
        }
        return null;
    }

    /**
     * Stops the looping alternative-track animation started by drawTrackAnimated, and sets
     * showMarkers back to true so that handleTrackUpdate can start the animation again.
     */
    private void stopUpdateCoordinatesRoutine() {
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }

        showMarkers = true;
    }

    /**
     * Stops the staged main-track drawing started by updateTrack, and sets showTrack back to true
     * so updateTrack can stage a track again.
     */
    private void stopListenerUpdates() {
        if (listenerSubscription != null) {
            listenerSubscription.dispose();
            listenerSubscription = null;
        }

        showTrack = true;
    }

    /**
     * Centres on the departure and zooms out just far enough to fit every valid route point. It
     * does nothing while the user is touching and tracking the map. Any exception, such as a null
     * departure, is logged rather than thrown.
     */
    @Override
    protected void drawRouteList(MapGeoPosition departure, List listPositions) {
        if (mapView != null && !isTouchedAndTracking()) {
            try {
                List geoPoints = new ArrayList<>();
                for (MapGeoPosition current : (List<MapGeoPosition>) listPositions) {
                    double latitude = current.getLatitude();
                    double longitude = current.getLongitude();
                    // ±85.0511... is the latitude limit of the Web Mercator projection that
                    // osmdroid uses, so points beyond it, or with longitudes outside ±180, are
                    // left out of the bounding box.
                    if (latitude >= -85.05112877980658 && latitude <= 85.05112877980658 && longitude <= 180.0 && longitude >= -180.0) {
                        geoPoints.add(current.getOmsGeoPoint());
                    }
                }

                BoundingBox boundingBox = BoundingBox.fromGeoPoints(geoPoints);

                IMapController controller = mapView.getController();
                controller.setCenter(departure.getOmsGeoPoint());
                controller.zoomToSpan(boundingBox.getLatitudeSpan(), boundingBox.getLongitudeSpan());
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }
        }
    }

    /**
     * Fits the map to a track. It records the track centre in cityCenter first, even when it then
     * returns early. It does nothing while the user is touching or has interacted, or while the
     * whole track already fits the visible area. Otherwise it starts the step loop of
     * startZoomAnimation, or, when no zoom change is needed, re-centres at once.
     */
    @Override
    protected void drawRoute(MapGeoPosition departure, MapGeoPosition[] track) {
        if (isTouchedAndTracking()) {
            return;
        }

        cityCenter = GeoUtils.getCenter(track);

        if (mapView != null && departure != null && !userInteractedFlag) {
            LatLng northPoint = GeoUtils.getExtremePoint(track, GeoUtils.Direction.NORTH);
            LatLng southPoint = GeoUtils.getExtremePoint(track, GeoUtils.Direction.SOUTH);
            LatLng eastPoint = GeoUtils.getExtremePoint(track, GeoUtils.Direction.EAST);
            LatLng westPoint = GeoUtils.getExtremePoint(track, GeoUtils.Direction.WEST);

            if (northPoint != null && southPoint != null && eastPoint != null && westPoint != null) {
                if (isRouteInsideScreen(track)) {
                    return;
                }

                // The result is -1 (zoom in), 1 (zoom out) or 0 (fits). It is stored in both
                // savedZoom and targetZoom before the loop reads savedZoom.
                int zoomDirection = calculateZoomForBounds(northPoint, southPoint, eastPoint, westPoint);
                savedZoom = zoomDirection;
                targetZoom = zoomDirection;

                if (zoomDirection != 0) {
                    startZoomAnimation(northPoint, southPoint, eastPoint, westPoint);
                } else {
                    // Centring uses applyMapCenter, so the track appears in the middle of the area
                    // above bottomPadding and not behind it.
                    if (cityCenter != null) {
                        MapGeoPosition cityPosition = new MapGeoPosition(cityCenter.latitude, cityCenter.longitude);
                        applyMapCenter(cityPosition);

                        GeoPoint geoPoint = new GeoPoint(cityPosition.getLatitude(), cityPosition.getLongitude());

                        mapView.getController().setCenter(geoPoint);
                    }

                    AppLogger.getInstance().debugTagged(OsmMapView.class, "MAP_ZOOM", "zoom ok");
                    needCheckAllPointsVisible = false;
                }
            }
        }
    }

    @Override
    protected boolean isMapInitialized() {
        return mapView != null;
    }

    /**
     * Checks whether every track point with coordinates lies inside the map area above
     * bottomPadding. The area is measured from the full display size given by DisplayUtils, not
     * from this view's size. It returns false for a null or empty track, when any corner cannot be
     * projected, and on any error.
     */
    private boolean isRouteInsideScreen(MapGeoPosition[] track) {
        if (needCheckAllPointsVisible) {
            return false;
        }

        if (mapView != null && track != null && track.length > 0) {
            Point topLeft = new Point(0, 0);
            Point topRight = new Point(DisplayUtils.getScreenWidth(), 0);
            Point bottomLeft = new Point(0, DisplayUtils.getScreenHeight() - bottomPadding);
            Point bottomRight = new Point(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight() - bottomPadding);

            IGeoPoint topLeftPoint = mapView.getProjection().fromPixels(topLeft.x, topLeft.y);
            IGeoPoint topRightPoint = mapView.getProjection().fromPixels(topRight.x, topRight.y);
            IGeoPoint bottomLeftPoint = mapView.getProjection().fromPixels(bottomLeft.x, bottomLeft.y);
            IGeoPoint bottomRightPoint = mapView.getProjection().fromPixels(bottomRight.x, bottomRight.y);

            if (topLeftPoint != null && topRightPoint != null && bottomLeftPoint != null && bottomRightPoint != null) {
                ArrayList<GeoPoint> listScreenPoints = new ArrayList<>();
                listScreenPoints.add(new GeoPoint(topLeftPoint));
                listScreenPoints.add(new GeoPoint(topRightPoint));
                listScreenPoints.add(new GeoPoint(bottomLeftPoint));
                listScreenPoints.add(new GeoPoint(bottomRightPoint));

                // Points without coordinates are skipped, so a track made only of such points
                // counts as inside.
                try {
                    BoundingBox boundingBox = BoundingBox.fromGeoPoints(listScreenPoints);
                    for (MapGeoPosition current : track) {
                        if (current != null && current.withCoordinates()) {
                            boolean isInside = boundingBox.contains(current.getLatitude(), current.getLongitude());
                            if (!isInside) {
                                return false;
                            }
                        }
                    }
                    return true;
                } catch (Throwable th) {
                    AppLogger.getInstance().logException(th);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Geo point under the current touch midpoint, or null when there is no map or no touch.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        Point middlePoint = getTouchEventMiddlePoint();

        if (mapView != null && middlePoint != null) {
            Projection mapProjection = mapView.getProjection();
            IGeoPoint geoPoint = mapProjection.fromPixels(middlePoint.x, middlePoint.y);

            if (geoPoint != null) {
                LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                return latLng;
            }
        }

        return null;
    }

    /**
     * Removes each track polyline whose descriptor no longer matches the active order or screen.
     * The matching draw method skips drawing while its descriptor is set, so it can only draw the
     * new track after this runs. The reference track is the active order's track, or the
     * controller's track when no order is active.
     */
    private void updateRouteOverlays() {
        if (mapView != null) {
            OrderController orderController = OrderController.getInstance();
            CreatedOrder activeOrder = orderController.getActiveOrder();
            MapGeoPosition[] trackFromOrder;
            if (activeOrder != null) {
                trackFromOrder = activeOrder.getTrack();
            } else {
                trackFromOrder = orderController.getTrack();
            }

            boolean addressesChanged = activeOrder != null && activeOrder.isAddressesChanged();

            // Because && binds tighter than ||, the first group removes the main track only when a
            // line and descriptor exist and the track is missing, differs, has changed addresses
            // or crew mode is off. Each later condition (special crew types, an existing route to
            // the source address, or the pre-screen and order-edit screens) triggers removal on
            // its own.
            if (mainTrackLine != null && mainTrack != null
                    && (trackFromOrder == null
                        || trackFromOrder.length == 0
                        || !orderController.isSameTrack(mainTrack.getRoutePositions(), trackFromOrder)
                        || addressesChanged
                        || isMapNotInCrewMode())
                    || CrewTypeManager.getInstance().isJaldaTo()
                    || CrewTypeManager.getInstance().isRentalTransport()
                    || CrewTypeManager.getInstance().isDeliveryTransport()
                    || activeOrder != null
                        && activeOrder.getRouteToSourceAddress() != null
                        && activeOrder.getRouteToSourceAddress().length > 0
                    || markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS
                    || markersDisplayingType == MapScreenContext.ORDER_EDIT) {

                // The staged segments are removed as well, because they belong to the same main
                // track.
                stopListenerUpdates();
                clearPendingOverlays();
                mapView.getOverlays().remove(mainTrackLine);
                mainTrack = null;
                mainTrackLine = null;
            }

            MapGeoPosition[] secondaryPositions;
            if (activeOrder != null) {
                secondaryPositions = activeOrder.getRouteToReleasePoint(false);
            } else {
                secondaryPositions = null;
            }

            boolean releasePointChanged = activeOrder != null && activeOrder.isReleasePointChanged();

            // The secondary track follows the active order's route to its release point. It is
            // dropped when that route is empty, when the release point changed, or when the route
            // differs from the one drawn.
            if (secondaryTrack != null && secondaryTrackLine != null) {
                if (secondaryPositions == null
                        || secondaryPositions.length == 0
                        || releasePointChanged
                        || !orderController.isSameTrack(secondaryTrack.getRoutePositions(), secondaryPositions)) {

                    mapView.getOverlays().remove(secondaryTrackLine);
                    secondaryTrack = null;
                    secondaryTrackLine = null;
                }
            }

            MapGeoPosition[] routeToSource;
            if (activeOrder != null) {
                routeToSource = activeOrder.getRouteToSourceAddress();
            } else {
                routeToSource = null;
            }

            // The order track follows the route to the source address. It is also dropped
            // unchanged on the order-edit and chat screens.
            if (orderTrack != null && orderTrackLine != null) {
                if (routeToSource == null || routeToSource.length == 0 || !orderController.isSameTrack(orderTrack.getRoutePositions(), routeToSource)) {
                    mapView.getOverlays().remove(orderTrackLine);
                    orderTrack = null;
                    orderTrackLine = null;
                } else if (markersDisplayingType == MapScreenContext.ORDER_EDIT || markersDisplayingType == MapScreenContext.CHAT) {
                    mapView.getOverlays().remove(orderTrackLine);
                    orderTrack = null;
                    orderTrackLine = null;
                }
            }

            boolean shouldClearTrack;

            // With an active order, the animated route stays only while route display is enabled
            // and the route to the source address is non-empty and unchanged. In every other case
            // with an active order it is cleared. Without an active order, it is cleared only when
            // a route is shown and the controller's track is empty or differs.
            if (activeOrder != null) {
                if (OrderController.getInstance().isRouteDisplayEnabled() && activeOrder.getRouteToSourceAddress() != null && activeOrder.getRouteToSourceAddress().length != 0) {
                    shouldClearTrack = routeTrack != null && !orderController.isSameTrack(routeTrack.getRoutePositions(), activeOrder.getRouteToSourceAddress());
                } else {
                    shouldClearTrack = true;
                }
            } else {
                shouldClearTrack = routeTrack != null && (trackFromOrder == null || trackFromOrder.length == 0 || !orderController.isSameTrack(routeTrack.getRoutePositions(), trackFromOrder));
            }

            // Clearing stops the loop, removes its segments and its background line, and nulls
            // routeTrack, so a later -107 descriptor can start a new animation.
            if (shouldClearTrack) {
                clearAnimationOverlays();
                stopUpdateCoordinatesRoutine();
                removeAnimTrack();
                routeTrack = null;
            }

            // The bus-route line is removed when the repository has no coordinates, when the
            // screen is not the stops and buses screen, or when the selected route id differs from
            // the id recorded in selectedIndex when the line was drawn.
            if (trackOverlay != null && trackOverlayLine != null) {
                Route currentRoute = RouteRepository.getInstance().getSelectedRoute();

                long routeId = 0L;
                if (currentRoute != null) {
                    routeId = currentRoute.getId();
                }

                if (trackOverlay != null) {
                    if (!RouteRepository.getInstance().hasCoordinates() || markersDisplayingType != MapScreenContext.STOPS_BUSES_ADDRESSES || routeId != selectedIndex) {
                        clearTrackPolyline();
                    }
                }
            }

            // A combined track for an order that is part of a combination stays only on the
            // ordered-crew-and-departure screen, and only while it matches the order's combined
            // route.
            if (combinedTrack != null && combinedTrackLine != null && activeOrder != null && activeOrder.isPartOfCombined()) {
                if (markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                        || !orderController.isSameTrack(combinedTrack.getRoutePositions(), activeOrder.getRouteToCombinedComboTrack())) {
                    clearCombinedTrack();
                }
            } else if (combinedTrack != null && combinedTrackLine != null && activeOrder != null) {
                if ((activeOrder.isCanBeCombined() && !activeOrder.isPartOfCombined())
                        || markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS) {
                    clearCombinedTrack();
                }
            }

            // The suggested track stays only on the ordered-crew-and-arrival screen, and only
            // while it matches the route to the destination.
            if (suggestedTrack != null && suggestedTrackLine != null && activeOrder != null) {
                if (markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                        || !orderController.isSameTrack(suggestedTrack.getRoutePositions(), activeOrder.getRouteToDestAddress())) {
                    clearSuggestedTrack();
                }
            } else if (suggestedTrack != null && suggestedTrackLine != null && activeOrder != null
                    && markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                clearSuggestedTrack();
            }
        }
    }

    /**
     * Cancels the slow zoom-out loop of setTargetZoom. The fields are nulled only when both
     * handler and runnable exist. cameraLocked is not changed here.
     */
    @Override
    public void clearPendingTrack() {
        Handler zoomHandler = this.zoomHandler;
        if (zoomHandler != null) {
            Runnable zoomRunnable = this.zoomRunnable;
            if (zoomRunnable != null) {
                zoomHandler.removeCallbacks(zoomRunnable);
                this.zoomHandler = null;
                this.zoomRunnable = null;
            }
        }
    }

    @Override
    public void setUserInteracted(boolean interacted) {
        userInteractedFlag = interacted;
    }

    /**
     * Zoom values outside the configured range are ignored rather than clamped. For example, with
     * a range of 4 to 18, setZoom(19) leaves the zoom unchanged.
     */
    @Override
    public void setZoom(float zoom) {
        float minZoom = MapSettings.getInstance().getMinZoom();
        float maxZoom = MapSettings.getInstance().getMaxZoom();
        if (mapView != null && zoom <= maxZoom && zoom >= minZoom) {
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Runs on each tick of the staged main track after its 1 s delay. It records the descriptor as
     * routeTrack, and balances the track first if it has no points yet.
     */
    private void setTrackAfterDelay(RouteMarkerDescriptor routeMarker, Long tick) {
        routeTrack = routeMarker;

        MapGeoPosition[] routePositions = getTrackPoints(routeMarker);

        if (routePositions == null || routePositions.length == 0) {
            setBalancedTrack(routeMarker);
        }
    }

    /**
     * Does nothing before the map exists. The tile cache clear frees tile memory, and the listener
     * removal stops scroll geocoding after teardown.
     */
    @Override
    public void release() {
        if (mapView != null) {
            mapView.removeMapListener(mapEventsListener);
            mapView.getTileProvider().clearTileCache();

            if (mainTrackLine != null && mapView.getOverlayManager() != null) {
                mapView.getOverlayManager().remove(mainTrackLine);
            }
        }
    }

    /**
     * Bus-type maps show every marker opaque. In crew-route mode the assigned crew becomes
     * semi-transparent while the active order is in progress. Other markers are semi-transparent
     * unless they are the assigned crew or highlighted, with 0.5 used for the Google provider and
     * 0.65 otherwise.
     */
    protected float getMarkerOpacity(MapMarkerDescriptor markerDescriptor) {
        if (!isNotBusType()) {
            return 1.0F;
        }

        if (isCrewRouteMode() && isAssignedCrewMarker(markerDescriptor)) {
            if (OrderController.getInstance().isActiveOrderInProgress()) {
                return mapType == MapSettings.MapProvider.GOOGLE ? 0.5F : 0.65F;
            } else {
                return 1.0F;
            }
        }

        boolean transparent = !isAssignedCrewId(markerDescriptor.getMarkerType().intValue())
                && !markerDescriptor.isHighlighted();

        return transparent ? (mapType == MapSettings.MapProvider.GOOGLE ? 0.5F : 0.65F) : 1.0F;
    }

    /**
     * Clears markers and every track, and stops animations before release unregisters the listener
     * and clears tiles. super.onDestroy runs last, so the base class still has its state while
     * this cleanup runs.
     */
    @Override
    public void onDestroy() {
        setCameraEnabled(true);
        clearAnimationOverlays();
        clearTrackPolyline();
        stopUpdateCoordinatesRoutine();
        stopListenerUpdates();
        clearOverlaysAndTrack();
        release();

        super.onDestroy();
    }

    /**
     * Animates to the point at the default zoom over 750 ms. The pin offset is computed at that
     * default zoom because it is the zoom the camera ends at. readyForUpdate stays false for those
     * 750 ms, so moveCamera calls made during the animation are ignored until enableUpdates runs.
     */
    @Override
    public void setPinPosition(MapGeoPosition position) {
        if (position != null) {
            readyForUpdate = false;
            mapView.getController().stopAnimation(false);

            double zoomLevel = (float) MapSettings.getInstance().getDefaultZoom();

            MapGeoPosition adjustedPosition = offsetPositionForZoom(position, zoomLevel, false);
            GeoPoint geoPoint = new GeoPoint(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());

            mapView.getController().animateTo(geoPoint, zoomLevel, 750L);

            // The callback runs on the looper of the thread that created the Handler, which is the
            // UI thread for view calls.
            new Handler().postDelayed(this::enableUpdates, 750L);
        }
    }

    private void enableUpdates() {
        readyForUpdate = true;
    }

    /**
     * Animates the camera to cityCenter, shifted by applyMapCenter. The caller must make sure
     * cityCenter is non-null.
     */
    private void centerOnCityPosition() {
        if (mapView != null) {
            MapGeoPosition cityPosition = new MapGeoPosition(cityCenter.latitude, cityCenter.longitude);
            applyMapCenter(cityPosition);

            GeoPoint geoPoint = new GeoPoint(cityPosition.getLatitude(), cityPosition.getLongitude());

            mapView.getController().animateTo(geoPoint);
        }
    }

    /**
     * Called on each frame of the pulse. The diameter grows by 2 px per frame from the starting
     * 10, so its size depends on the number of frames rather than on the animated fraction; after
     * 60 frames it is 130 px. Only the colour follows the animator.
     */
    private void updateAnimatedIcon(IndexedOverlay marker, ValueAnimator animation) {
        int intValue = (Integer) animation.getAnimatedValue();
        marker.setIndex(marker.getIndex() + 2);
        marker.setIcon(createRoundMarker(intValue, marker.getIndex()));
        marker.setAlpha(0.75F);

        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * The touch point is moved up by the map_road_event_offset dimension and clamped at the top
     * edge. For example, y = 50 with an offset of 80 px projects y = 0.
     */
    @Override
    public MapGeoPosition getPositionFromScreen(double screenX, double screenY) {
        if (mapView != null) {
            double offsetY = screenY - (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);

            if (mapView != null) {
                Projection projection = mapView.getProjection();
                IGeoPoint geoPoint = projection.fromPixels((int) screenX, (int) Math.max(offsetY, 0.0));
                return new MapGeoPosition(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }

        return null;
    }

    /**
     * Uses the standard OpenStreetMap Mapnik tiles. In dark theme the tile colours are inverted
     * with a colour filter, so the map matches the theme without a second tile source.
     */
    protected void setupTileSource(MapView mapView) {
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        if (SystemUtils.isDarkThemeActive()) {
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
        }

        configureTileProvider();
    }

    /**
     * Turns off DPI scaling of tiles, empties the memory tile cache along with its protected-tile
     * computers, stops the cache from growing its capacity on its own, and marks memory as
     * stressed.
     */
    protected void configureTileProvider() {
        if (mapView != null) {
            mapView.setTilesScaledToDpi(false);
            mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();
            mapView.getTileProvider().clearTileCache();
            mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);
            mapView.getTileProvider().getTileCache().setStressedMemory(true);
        }
    }

    /**
     * -1 marks that no pinch is running, so the next pinch update records a fresh starting
     * distance and anchor.
     */
    private void resetZoomState() {
        initialZoom = -1.0F;
        animationCenter = null;
    }

    /**
     * One tick of double-tap zoom, each raising the zoom by 0.02. It stops when the map is gone,
     * when the zoom reaches 1.125 times baseZoom, or when it is within 0.02 of target, and then
     * sets readyForUpdate back to true. For example, from zoom 12 with a target of 18, the cap of
     * 13.5 is reached after about 75 ticks, around 475 ms.
     */
    private void onZoomStep(float target, LatLng point, boolean isMarker, Long tick) {
        if (mapView == null || mapView.getZoomLevelDouble() >= baseZoom * 1.125 || mapView.getZoomLevelDouble() + 0.02F >= target) {
            if (mapView != null) {
                zoomDisposable.dispose();
                readyForUpdate = true;
            }

            return;
        }

        double stepZoom = (float) mapView.getZoomLevelDouble() + 0.01F;
        MapGeoPosition markerPosition = new MapGeoPosition();
        markerPosition.setLatitude(point.latitude);
        markerPosition.setLongitude(point.longitude);

        // The centre is computed at a zoom close to the new one, so the tapped point stays under
        // the pin, or under the touch midpoint when no pin anchor was found.
        MapGeoPosition centered = isMarker
                ? offsetPositionFromTouch(markerPosition, (float) stepZoom - 0.0027F)
                : offsetPositionForZoom(markerPosition, stepZoom - 0.0027F, false);

        GeoPoint geoPoint = new GeoPoint(centered.getLatitude(), centered.getLongitude());
        double nextZoom = mapView.getZoomLevelDouble() + 0.02F;

        mapView.getController().setCenter(geoPoint);
        mapView.getController().setZoom((float) Math.min(nextZoom, target));
    }

    /**
     * Jumps straight to the maximum zoom, without animation.
     */
    @Override
    public void resetView() {
        if (mapView != null) {
            float zoomLevel = MapSettings.getInstance().getMaxZoom();
            mapView.getController().setZoom(zoomLevel);
        }
    }

    /**
     * Sets the zoom range (4 to 21 unless MapSettings defines limits) and then the default zoom.
     * The range is set first, so the map clamps the default zoom to it.
     */
    protected void applyZoomLimits() {
        if (mapView != null) {
            mapView.setMinZoomLevel(getMinZoomLevel());
            mapView.setMaxZoomLevel(getMaxZoomLevel());
            mapView.getController().setZoom(MapSettings.getInstance().getDefaultZoom());
        }
    }

    /**
     * One round of the zoom-to-route loop: re-centres on the padded city centre and applies
     * pendingZoom at once, without animation, so the next calculateZoomForBounds sees the new
     * projection.
     */
    private void startAnimatedZoom() {
        if (mapView != null) {
            MapGeoPosition cityPosition = new MapGeoPosition(cityCenter.latitude, cityCenter.longitude);
            applyMapCenter(cityPosition);

            GeoPoint geoPoint = new GeoPoint(cityPosition.getLatitude(), cityPosition.getLongitude());

            mapView.getController().setCenter(geoPoint);
            mapView.getController().setZoom(pendingZoom);

            AppLogger.getInstance().debugTagged(OsmMapView.class, "MAP_ZOOM", buildZoomLogMessage(pendingZoom));
        }
    }

    /**
     * Chooses the log text from savedZoom: -1 logs "zoom in", 1 logs "zoom out", and anything else
     * "zoom ok", with the centre printed to six decimals.
     */
    private String buildZoomLogMessage(double zoom) {
        int zoomDirection = savedZoom;
        if (zoomDirection == -1) {
            return String.format(Locale.ENGLISH, "zoom in %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    zoom, cityCenter.latitude, cityCenter.longitude);
        }
        if (zoomDirection == 1) {
            return String.format(Locale.ENGLISH, "zoom out %1$.2f center lat. %2$.6f center lon. %3$.6f",
                    zoom, cityCenter.latitude, cityCenter.longitude);
        }
        return "zoom ok";
    }

    /**
     * Tints the round_marker drawable and draws it as a square bitmap of diameter pixels. It
     * returns null when the drawable or the tint cannot be made.
     */
    private Drawable createRoundMarker(int fillColor, int diameter) {
        Drawable base = ContextCompat.getDrawable(getContext(), R.drawable.round_marker);
        if (base != null) {
            Drawable tinted = BitmapUtils.applyTint(base, fillColor);
            if (tinted != null) {
                Bitmap bitmap = BitmapUtils.drawableToBitmap(tinted, diameter, diameter);
                return new BitmapDrawable(getResources(), bitmap);
            }
        }
        return null;
    }

    // Slowly zooms out around the position while the ripple animation is shown.
    private void setTargetZoom(MapGeoPosition position) {
        // Every 2 s it animates to the position at pendingZoom over 250 ms. While the zoom is
        // above 13 and the ripple shows a single address, it lowers pendingZoom by 0.01 and
        // reposts. Otherwise it stops and unlocks the camera. For example, going from 16 to 13
        // takes 300 rounds, about 10 minutes.
        zoomHandler = new Handler();
        zoomRunnable = new Runnable() {
            @Override
            public void run() {
                // With no map, or in crew mode, the run ends without reposting and without
                // touching cameraLocked.
                if (mapView != null && isMapNotInCrewMode()) {
                    GeoPoint geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());

                    mapView.getController().animateTo(geoPoint, pendingZoom, 250L);

                    if (pendingZoom > 13.0 && isRippleWithSingleAddress()) {
                        pendingZoom -= 0.01F;
                        if (zoomHandler != null) {
                            zoomHandler.postDelayed(this, 2000L);
                        }
                    } else {
                        if (zoomHandler != null) {
                            zoomHandler.removeCallbacks(this);
                            cameraLocked = false;
                        }
                    }
                }
            }
        };

        zoomHandler.postDelayed(zoomRunnable, 2000L);
    }

    /**
     * At zooms above 13 in non-crew mode, it locks the camera and starts the slow zoom-out loop
     * around the position. At 13 or below, it makes a plain animated move. Above 13 in crew mode
     * it does nothing.
     */
    @Override
    public void moveToAddressPosition(MapGeoPosition position, boolean useDefaultZoom) {
        if (mapView != null) {
            pendingZoom = useDefaultZoom
                    ? (double) MapSettings.getInstance().getDefaultZoom()
                    : (float) mapView.getZoomLevelDouble();

            if (pendingZoom > 13.0) {
                if (isMapNotInCrewMode()) {
                    cameraLocked = true;
                    setTargetZoom(position);
                }
            } else {
                moveCamera(position, true);
            }
        }
    }

    /**
     * Ignored while readyForUpdate is false (during setPinPosition or double-tap zoom), without a
     * map, or for positions without coordinates.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean animate) {
        if (!readyForUpdate || mapView == null) {
            return;
        }

        if (position == null || !position.withCoordinates()) {
            return;
        }

        // On the create-order screen, the move is animated only while the map is visible.
        // Otherwise the camera jumps.
        if (displayType == BaseMapView.DisplayType.CREATE_ORDER) {
            animate &= mapVisible;
        }

        MapGeoPosition adjustedPosition;
        GeoPoint geoPoint;

        // The pin offset is applied when correction is on, except on the ripple screen and the
        // departure-with-crews screen, where the position itself is centred.
        if (shouldUseCoordinatesCorrection && markersDisplayingType != MapScreenContext.RIPPLE_ANIMATION && markersDisplayingType != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {
            adjustedPosition = offsetPositionForZoom(position, mapView.getZoomLevelDouble(), false);
            geoPoint = new GeoPoint(adjustedPosition.getLatitude(), adjustedPosition.getLongitude());
        } else {
            geoPoint = new GeoPoint(position.getLatitude(), position.getLongitude());
        }

        IMapController controller = mapView.getController();

        if (animate) {
            controller.animateTo(geoPoint);
        } else {
            controller.setCenter(geoPoint);
        }
    }

    /**
     * Removes all marker overlays and their descriptor entries when clearMarkers is true. It also
     * removes the main, secondary, order, bus-route, combined and suggested tracks, and stops the
     * alternative-track animation with its segments.
     */
    @Override
    public void setCameraEnabled(boolean clearMarkers) {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();

            if (clearMarkers) {
                for (Marker marker : markerDescriptors.keySet()) {
                    if (overlays != null && marker != null) {
                        overlays.remove(marker);
                    }
                }

                markerDescriptors.clear();
            }

            if (overlays != null) {
                if (mainTrackLine != null) {
                    overlays.remove(mainTrackLine);
                    mainTrackLine = null;
                }

                if (secondaryTrackLine != null) {
                    overlays.remove(secondaryTrackLine);
                    secondaryTrackLine = null;
                }

                if (orderTrackLine != null) {
                    overlays.remove(orderTrackLine);
                    orderTrackLine = null;
                }
            }

            mainTrack = null;
            secondaryTrack = null;
            orderTrack = null;

            clearAnimationOverlays();
            stopUpdateCoordinatesRoutine();
            clearTrackPolyline();
            clearCombinedTrack();
            clearSuggestedTrack();
            mapView.invalidate();
            AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS", "All markers removed");
        }
    }

    /**
     * Kept empty in this map view, with no periodic updates to start or stop.
     */
    @Override
    public void startUpdates() {
    }

    @Override
    public void stopUpdates() {
    }

    /**
     * Also stops a running double-tap zoom before the base class cancels its own callbacks.
     */
    @Override
    public void cancelScheduledCallbackAfterStop() {
        if (zoomDisposable != null && !zoomDisposable.isDisposed()) {
            zoomDisposable.dispose();
        }
        super.cancelScheduledCallbackAfterStop();
    }

    /**
     * Measures the ground distance between two points 190 px to either side of the screen centre
     * on the top row, 380 px in all, using Location.distanceBetween. For example, at about 4.78 m
     * per pixel that is roughly 1816 m. It returns 0 without a map.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            Point leftPoint = new Point((DisplayUtils.getScreenWidth() / 2) - 190, 0);
            Point rightPoint = new Point((DisplayUtils.getScreenWidth() / 2) + 190, 0);
            Projection projection = mapView.getProjection();
            IGeoPoint leftGeoPoint = projection.fromPixels(leftPoint.x, leftPoint.y);
            IGeoPoint rightGeoPoint = projection.fromPixels(rightPoint.x, rightPoint.y);

            float[] distanceResults = new float[1];
            Location.distanceBetween(leftGeoPoint.getLatitude(), leftGeoPoint.getLongitude(), rightGeoPoint.getLatitude(), rightGeoPoint.getLongitude(), distanceResults);

            return distanceResults[0];
        }

        return 0.0F;
    }

    /**
     * The map view is built 500 ms later on the current thread's looper. The base onMapReady and
     * the ready listener are called from initViews, not here.
     */
    @Override
    public void onMapReady() {
        new Handler().postDelayed(this::initViews, 500L);
    }

    /**
     * Order matters here. The placeholder overlays must exist before anything inserts at fixed
     * indices, the zoom limits are applied after the tile source, and the ready listener is told
     * last so the map it receives is fully set up.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);

        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        addMapOverlays();
        moveToInitialPosition();
        setupTileSource(mapView);
        applyZoomLimits();

        registerMapListener();
        createPinchDetector();
        createGestureDetector();
        onMapViewCreated();

        super.onMapReady();

        BaseMapView.MapReadyListener mapListener = this.mapListener;
        if (mapListener != null) {
            mapListener.onMapViewReady();
        }
    }

    /**
     * Jumps, without animation, to the position the base class was given before the map existed,
     * if any.
     */
    private void moveToInitialPosition() {
        if (mapInitialPosition != null && mapView != null) {
            GeoPoint geoPoint = new GeoPoint(mapInitialPosition.getLatitude(), mapInitialPosition.getLongitude());
            mapView.getController().setCenter(geoPoint);
        }
    }

    /**
     * Later inserts use these slots: masks go to index 0, most tracks to 1, the secondary track to
     * 3, the pulse marker and bus-route line to 4, and point markers to 5. Each insert shifts the
     * items after it, so the indices give relative drawing order, lowest first.
     */
    private void addMapOverlays() {
        if (mapView != null) {
            List overlays = mapView.getOverlayManager();
            if (overlays != null) {
                Context context = getContext();
                // Six empty folder overlays fill indices 0 to 5. The fixed insert indices used for masks, tracks
                // and markers elsewhere rely on the list already holding at least this many items.
                overlays.add(0, new FolderOverlay());
                overlays.add(1, new FolderOverlay());
                overlays.add(2, new FolderOverlay());
                overlays.add(3, new FolderOverlay());
                overlays.add(4, new FolderOverlay());
                overlays.add(5, new FolderOverlay());
            }
        }
    }

    /**
     * On each scroll, it takes the point under the pin (or the plain centre without correction).
     * When geocoding is allowed and that point is far enough from the order address, it stamps the
     * time and emits the point on positionSubject. Both callbacks return false and do not consume
     * the event.
     */
    protected void registerMapListener() {
        org.osmdroid.events.MapListener listener = mapEventsListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if (mapView != null) {
                    MapGeoPosition position = new MapGeoPosition();
                    position.setLatitude(mapView.getMapCenter().getLatitude());
                    position.setLongitude(mapView.getMapCenter().getLongitude());
                    if (shouldUseCoordinatesCorrection) {
                        position = offsetPositionForZoom(position, mapView.getZoomLevelDouble(), true);
                    }
                    if (isGeocodingAllowed() && position != null) {
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        if (AddressSearchManager.getInstance().isFarFromOrderAddress(latLng)) {
                            geocodeStartTime = System.currentTimeMillis();
                            position.setGeocodeStartTime(geocodeStartTime);
                            positionSubject.onNext(position);
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        };
        if (mapView != null) {
            mapView.addMapListener(listener);
        }
    }

    /**
     * target is a zoom change, not a level. It allows the step only if the current zoom plus
     * target stays within the settings' limits, or within the map's own limits when there are no
     * settings limits. For example, 17.95 + 0.08 = 18.03 fails against a maximum of 18, so that
     * pinch step is dropped.
     */
    private boolean isZoomAllowed(float target) {
        if (mapView != null) {
            if (MapSettings.getInstance().hasZoomLimits()) {
                float minZoom = MapSettings.getInstance().getMinZoom();
                float maxZoom = MapSettings.getInstance().getMaxZoom();
                float nextZoom = (float) mapView.getZoomLevelDouble() + target;

                if (nextZoom >= minZoom && nextZoom <= maxZoom) {
                    return true;
                } else {
                    return false;
                }
            } else {
                float minZoom = (float) mapView.getMinZoomLevel();
                float maxZoom = (float) mapView.getMaxZoomLevel();
                float nextZoom = (float) mapView.getZoomLevelDouble() + target;

                if (nextZoom >= minZoom && nextZoom <= maxZoom) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to 21 when MapSettings defines no zoom limits.
     */
    private double getMaxZoomLevel() {
        double maxZoomLevel = 21.0;

        if (MapSettings.getInstance().hasZoomLimits()) {
            maxZoomLevel = MapSettings.getInstance().getMaxZoom();
        }

        return maxZoomLevel;
    }

    /**
     * Falls back to 4 when MapSettings defines no zoom limits.
     */
    private double getMinZoomLevel() {
        double minZoomLevel = 4.0;

        if (MapSettings.getInstance().hasZoomLimits()) {
            minZoomLevel = MapSettings.getInstance().getMinZoom();
        }

        return minZoomLevel;
    }

    /**
     * Geo point under the last touch seen by dispatchTouchEvent, or null when there is none or no
     * map.
     */
    private LatLng getClickPoint() {
        MotionEvent touchEvent = this.currentMotionEvent;
        LatLng latLng = null;
        if (touchEvent != null) {
            Point point = new Point();
            point.x = (int) this.currentMotionEvent.getX();
            point.y = (int) this.currentMotionEvent.getY();
            if (mapView != null) {
                IGeoPoint geoPoint = mapView.getProjection().fromPixels(point.x, point.y);
                if (geoPoint != null) {
                    latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                }
            }
        }
        return latLng;
    }

    /**
     * Pinch zoom handled by hand: each update turns the change in finger distance into a zoom
     * change and re-centres around a geo point fixed at the start of the gesture. When the gesture
     * ends, the state is reset and the pre-screen crews are notified.
     */
    private void createPinchDetector() {
        pinchDetector = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {
            @Override
            public void onGestureEnd() {
                resetZoomState();
                notifyPreScreenCrews();
            }

            @Override
            public void onGestureUpdate(PinchGestureDetector.PinchState ev) {
                if (mapView == null) {
                    return;
                }

                try {
                    // Updates arriving less than 20 ms after the last handled one are dropped,
                    // which limits camera moves to about 50 per second.
                    if (ev.getEventTime() - lastCameraMoveTime < 20L) {
                        return;
                    }

                    // The first update of a gesture records the finger distance and the map's zoom
                    // as the starting values.
                    if (initialZoom == -1.0F) {
                        initialZoom = ev.getDistance();
                        currentZoom = (float) mapView.getZoomLevelDouble();
                    }

                    lastCameraMoveTime = ev.getEventTime();

                    LatLng touchPoint = getCenterLatLng(true);
                    LatLng viewportCenter = getMapCurrentPoint();
                    // initialZoom is reset to the latest distance at the end of each update, so
                    // each delta is relative to the previous step. For example, 200 px to 220 px
                    // adds about 0.083.
                    float deltaZoom = logBasePi(ev.getDistance(), initialZoom);

                    currentZoom += deltaZoom;

                    // When the base class gives a pin-anchored centre, the zoom keeps that point
                    // under the pin. Otherwise the viewport point under the touch midpoint is kept
                    // under the fingers.
                    if (touchPoint != null) {
                        if (animationCenter == null) {
                            animationCenter = touchPoint;
                        }

                        if (animationCenter != null) {
                            MapGeoPosition cameraPosition = new MapGeoPosition();
                            cameraPosition.setLatitude(animationCenter.latitude);
                            cameraPosition.setLongitude(animationCenter.longitude);

                            cameraPosition = offsetPositionForZoom(cameraPosition, currentZoom - 0.0027F, false);
                            GeoPoint geoPoint = new GeoPoint(cameraPosition.getLatitude(), cameraPosition.getLongitude());

                            // Steps smaller than 0.01 in either direction, or steps that would
                            // leave the zoom range, move nothing, although currentZoom has already
                            // been updated.
                            if (mapView != null && isZoomAllowed(deltaZoom) && (deltaZoom > 0.01F || deltaZoom < -0.01F)) {
                                mapView.getController().setCenter(geoPoint);
                                mapView.getController().setZoom(currentZoom);
                            }
                        }
                    } else {
                        if (mapView != null) {
                            if (animationCenter == null && viewportCenter != null) {
                                animationCenter = viewportCenter;
                            }

                            if (animationCenter != null) {
                                MapGeoPosition cameraPosition = new MapGeoPosition();
                                cameraPosition.setLatitude(animationCenter.latitude);
                                cameraPosition.setLongitude(animationCenter.longitude);

                                cameraPosition = offsetPositionFromTouch(cameraPosition, currentZoom - 0.0027F);
                                GeoPoint geoPoint = new GeoPoint(cameraPosition.getLatitude(), cameraPosition.getLongitude());

                                if (isZoomAllowed(deltaZoom) && (deltaZoom > 0.01F || deltaZoom < -0.01F)) {
                                    mapView.getController().setCenter(geoPoint);
                                    mapView.getController().setZoom(currentZoom);
                                }
                            }
                        }
                    }

                    needsRedraw = false;
                    // The current distance becomes the baseline for the next update's delta.
                    initialZoom = ev.getDistance();
                } catch (Throwable th) {
                    AppLogger.getInstance().logException(th);
                }
            }
        });
    }

    /**
     * Double tap zooms in smoothly toward the maximum zoom. It uses the pin-anchored centre when
     * available, otherwise the tapped point with touch-based centring. readyForUpdate stays false
     * until onZoomStep finishes, which blocks moveCamera. Android calls onDoubleTapEvent for the
     * down, move and up events of the second tap, and each call restarts scheduleZoomStep, so the
     * last one wins.
     */
    private void createGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                LatLng touchPoint = getCenterLatLng(false);
                LatLng geoPoint = getClickPoint();

                int maxZoom = MapSettings.getInstance().getMaxZoom();

                readyForUpdate = false;
                scheduleZoomStep(touchPoint != null ? touchPoint : geoPoint, maxZoom, touchPoint == null);

                needsRedraw = false;
                return true;
            }
        });
    }

    /**
     * The result serves as the simplified flag for marker icons. It is true for crew markers
     * (positive type) on the ripple screen when the active order's track has more than one point
     * and the whole-number zoom is below 14. For example, 13.9 truncates to 13 and gives true,
     * while 14.0 gives false. It is also true for types -100, -101 and -103 on the order-history
     * detail screen.
     */
    protected boolean isRippleWithZoom(MapMarkerDescriptor markerDescriptor) {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

        if (markerDescriptor != null && mapView != null) {
            boolean rippleConditions = false;

            if (markerDescriptor.getMarkerType().intValue() > 0
                    && activeOrder != null
                    && activeOrder.getTrack() != null
                    && activeOrder.getTrack().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION) {
                    if (mapView != null) {
                        int currentMapZoom = (int) mapView.getZoomLevelDouble();

                        if (currentMapZoom < 14.0F) {
                            rippleConditions = true;
                        }
                    }
                }
            } else if (markerDescriptor.getMarkerType().intValue() == -100
                    || markerDescriptor.getMarkerType().intValue() == -103
                    || markerDescriptor.getMarkerType().intValue() == -101) {
                if (markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL) {
                    rippleConditions = true;
                }
            }

            return rippleConditions;
        }

        return false;
    }

    /**
     * Starts the 6 s pulse: the diameter starts at 10 and the colour fades from accent to
     * transparent accent with an accelerating curve. On end or cancel the marker is taken out of
     * addressMarkers and the map. Android calls onAnimationEnd after onAnimationCancel, so a
     * cancelled pulse runs the removal twice, and the second pass finds nothing to remove.
     */
    public void animateOverlay(final IndexedOverlay marker) {
        Drawable markerIcon = marker.getIcon();
        marker.setIndex(10);

        if (markerIcon != null) {
            ValueAnimator colorAnimator = new ValueAnimator();
            colorAnimator.setInterpolator(new AccelerateInterpolator());

            colorAnimator.setIntValues(accentColor, accentTransparentColor);
            colorAnimator.setEvaluator(colorEvaluator);

            colorAnimator.addUpdateListener(animation -> updateAnimatedIcon(marker, animation));

            colorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    addressMarkers.remove(marker);

                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(marker);
                    }

                    invalidate();
                    super.onAnimationCancel(animator);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    addressMarkers.remove(marker);

                    if (mapView != null && mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(marker);
                    }

                    invalidate();
                    super.onAnimationEnd(animator);
                }
            });

            long animationDuration = 6000L;
            colorAnimator.setDuration(animationDuration);
            colorAnimator.start();
        }
    }

    /**
     * Removes every pulse marker from the map. The list is emptied even when there is no map, so
     * no stale markers remain.
     */
    @Override
    protected void resetRoute() {
        if (mapView != null && !addressMarkers.isEmpty()) {
            for (Marker marker : addressMarkers) {
                if (marker != null) {
                    if (mapView.getOverlayManager() != null) {
                        mapView.getOverlayManager().remove(marker);
                    }
                }
            }
        }

        addressMarkers.clear();
    }

    /**
     * Adds one pulse at the active order's departure address and starts animateOverlay. An address
     * without coordinates is first given the city centre through setAddressToCityCenter. The
     * departure is stored in lastDeparturePosition, and the pulse goes to overlay index 4, above
     * the tracks.
     */
    @Override
    public void startRippleAnimation() {
        if (mapView != null) {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

            if (activeOrder != null) {
                AddressAfterCreating departureAddress = activeOrder.getDepartureAddress();

                if (departureAddress != null) {
                    if (!departureAddress.withCoordinates()) {
                        departureAddress = new AddressAfterCreating(departureAddress);
                        setAddressToCityCenter(departureAddress);
                    }

                    if (departureAddress != null && departureAddress.withCoordinates()) {
                        lastDeparturePosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                        GeoPoint geoPoint = new GeoPoint(departureAddress.getLatitude(), departureAddress.getLongitude());

                        if (cachedScreenWidth == 0) {
                            cachedScreenWidth = (int) getScreenWidthInMeters();
                        }

                        IndexedOverlay marker = createIndexedOverlay(createRoundMarker(accentColor, 10), geoPoint);
                        addressMarkers.add(marker);

                        if (mapView.getOverlayManager() != null) {
                            mapView.getOverlayManager().add(4, marker);
                        }

                        mapView.invalidate();

                        if (marker != null) {
                            animateOverlay(marker);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pulse overlays are flat, centred on their point and have no info window. Without a map it
     * returns null.
     */
    private IndexedOverlay createIndexedOverlay(Drawable icon, GeoPoint geoPoint) {
        if (mapView != null) {
            IndexedOverlay overlay = new IndexedOverlay(mapView);
            overlay.setInfoWindow(null);
            overlay.setFlat(true);
            overlay.setIcon(icon);
            overlay.setPosition(geoPoint);
            overlay.setAnchor(0.5F, 0.5F);
            return overlay;
        }
        return null;
    }

    // Steps the zoom until the route bounds fit the screen.
    public void startZoomAnimation(LatLng north, LatLng south, LatLng east, LatLng west) {
        // The camera stays locked until finishZoom runs. Each round moves pendingZoom by 0.1 in
        // the needed direction, applies it and measures again, and the next round is posted after
        // 2 ms. For example, from zoom 12 with savedZoom -1 it tries 12.1, 12.2 and so on until
        // the route fits or the maximum is reached.
        cameraLocked = true;

        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isMapInteractionAllowed() && !userInteractedFlag && mapView != null) {
                    pendingZoom = mapView.getZoomLevelDouble();

                    double maxZoomLevel = getMaxZoomLevel();
                    double minZoomLevel = getMinZoomLevel();

                    // savedZoom is measured again each round, so one round may zoom in and a later
                    // one out if the fit changes.
                    if (savedZoom == -1 && pendingZoom < maxZoomLevel) {
                        pendingZoom += 0.1F;
                    } else if (savedZoom == 1 && pendingZoom > minZoomLevel) {
                        pendingZoom -= 0.1F;
                    }

                    if (cityCenter != null) {
                        startAnimatedZoom();

                        // At a zoom limit the loop ends even if the route still does not fit.
                        if (pendingZoom >= maxZoomLevel || pendingZoom <= minZoomLevel) {
                            finishZoom(handler, this, true);
                        } else {
                            // A result of 0 from calculateZoomForBounds means the bounds fit, so
                            // the loop ends there.
                            savedZoom = calculateZoomForBounds(north, south, east, west);
                            if (savedZoom == 0) {
                                finishZoom(handler, this, true);
                            } else {
                                handler.postDelayed(this, 2L);
                            }
                        }
                    } else {
                        // Without a city centre the loop ends at once and restoreCenter is not
                        // run.
                        finishZoom(handler, this, false);
                    }
                    return;
                }

                // Reached when interaction is not allowed or the user has touched the map. The
                // loop ends and the camera animates to the padded city centre.
                if (mapView != null) {
                    finishZoom(handler, this, true);
                    centerOnCityPosition();
                }
            }
        });
    }

    @Override
    public void moveToAddressPositionFinished() {
    }

    /**
     * Ends the zoom loop. The callers return without reposting the runnable, so the loop stops. It
     * then unlocks the camera, re-centres on the history screen and logs. If the zoom moved across
     * 14, it redraws marker icons with skipCameraMove set.
     */
    private void finishZoom(Handler handler, Runnable runnable, boolean isCityRestoration) {
        handler.removeCallbacksAndMessages(runnable);
        cameraLocked = false;
        needCheckAllPointsVisible = false;

        if (isCityRestoration && cityCenter != null && markersDisplayingType == MapScreenContext.ORDERS_HISTORY) {
            restoreCenter();
        }

        AppLogger.getInstance().debugTagged(OsmMapView.class, "MAP_ZOOM", "zoom ok");

        if (crossedZoomThreshold()) {
            skipCameraMove = true;
            refreshMarkersByState();
        }
    }

    /**
     * Also refreshes currentZoom as a side effect. It is true when animationFraction and the
     * current zoom lie on opposite sides of 14; for example 13.5 and 14.2 give true. A value
     * exactly at 14 on either side gives false.
     */
    private boolean crossedZoomThreshold() {
        currentZoom = (float) mapView.getZoomLevelDouble();
        float threshold = 14.0F;
        return (animationFraction < threshold && currentZoom > threshold) || (animationFraction > threshold && currentZoom < threshold);
    }

    /**
     * Moves to the raw city centre only when the camera is not already near it. Coordinate
     * correction is turned off around the call so moveCamera does not add the pin offset, then set
     * back. moveCamera still does nothing while readyForUpdate is false.
     */
    private void restoreCenter() {
        if (mapView != null) {
            MapGeoPosition currentMapPos = new MapGeoPosition();
            MapGeoPosition targetCoordinates = new MapGeoPosition(cityCenter.latitude, cityCenter.longitude);

            currentMapPos.setLatitude(mapView.getMapCenter().getLatitude());
            currentMapPos.setLongitude(mapView.getMapCenter().getLongitude());

            if (!currentMapPos.approximatelyEquals(targetCoordinates)) {
                boolean originalCoordinatesCorrection = shouldUseCoordinatesCorrection;
                shouldUseCoordinatesCorrection = false;
                moveCamera(targetCoordinates, true);
                shouldUseCoordinatesCorrection = originalCoordinatesCorrection;
            }
        }
    }

    /**
     * Waits on the io scheduler and runs animateMarker on the main thread, where overlays can be
     * changed. The disposable goes into activeDisposables so that pending starts can be cancelled
     * with the rest.
     */
    private void scheduleMarkerAnimation(final Marker overlay, long delayMs) {

        Completable completable = Completable.timer(delayMs, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        AppLogger logger = AppLogger.getInstance();
        Disposable timerDisposable = completable.subscribe(() -> animateMarkerDelayed(overlay), throwable -> logger.logException(throwable));

        activeDisposables.add(timerDisposable);
    }

    private void animateMarkerDelayed(final Marker overlay) {
        animateMarker(overlay);
    }

    /**
     * Chooses the start point of the marker's next move. Special markers (negative type) are
     * snapped to their descriptor position first. A queue of one point or none means there is
     * nothing to interpolate, so crew markers are snapped and null is returned. An interrupted
     * move resumes from currentKeyPoint. Otherwise the head of the queue is taken out.
     */
    private KeyPoint nextKeyPoint(Marker overlay) {
        if (overlay == null) {
            return null;
        }

        MapMarkerDescriptor markerDescriptor = markerDescriptors.get(overlay);

        if (markerDescriptor == null) {
            return null;
        }

        if (markerDescriptor.getMarkerType() == null) {
            return null;
        }

        if (markerDescriptor.getMarkerType().intValue() < 0) {
            moveMarkerTo(overlay, markerDescriptor.getPosition());
        }

        Queue<KeyPoint> points = markerDescriptor.getKeyPointQueue();

        if (points.size() <= 1) {
            if (markerDescriptor.getMarkerType().intValue() > 0) {
                moveMarkerTo(overlay, markerDescriptor.getPosition());

                if (markerDescriptor.getMarkerType().intValue() == 1) {
                    AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", String.format("static0 %s", markerDescriptor.getPosition().toString()));
                }
            }
            return null;
        }

        KeyPoint currentPoint = markerDescriptor.getCurrentKeyPoint();

        if (currentPoint != null && currentPoint.withCoordinates()) {
            return currentPoint;
        }

        return points.poll();
    }

    /**
     * Animates one move from the start key point to the next queued point. It rotates the icon
     * along the way, then chains the next move from the end listener.
     */
    private void animateMarker(final Marker overlay) {

        KeyPoint prevPoint = nextKeyPoint(overlay);

        if (prevPoint == null) {
            return;
        }

        MapMarkerDescriptor markerDescriptor = markerDescriptors.get(overlay);

        if (markerDescriptor == null) {
            return;
        }

        Queue<KeyPoint> points = markerDescriptor.getKeyPointQueue();

        if (points.isEmpty()) {
            return;
        }

        final KeyPoint nextPoint = points.peek();

        if (nextPoint == null || !nextPoint.withCoordinates()) {
            return;
        }

        // A rotation of -1 from getValidRotation means none is known, so the compass bearing
        // between the two points is used instead.
        float validRotation = prevPoint.getValidRotation(nextPoint);
        float nextRotation = validRotation == -1.0F
                ? new GeoUtils().bearing(prevPoint.getLatLng(), nextPoint.getLatLng())
                : validRotation;

        Bitmap finalBitmap = createMarkerBitmap(MapMarkerFactory.getDefaultIconId(), nextRotation, markerDescriptor);

        // The selected crew gets a selection bitmap drawn centred over its rotated icon.
        if (isSelectedCrewMarker(markerDescriptor)) {
            Bitmap selectionBitmap = getSelectionBitmap();

            if (selectionBitmap != null) {
                finalBitmap = BitmapUtils.overlayCentered(finalBitmap, selectionBitmap);
            }
        }

        overlay.setIcon(new BitmapDrawable(getResources(), finalBitmap));

        // When both points are the same there is nothing to animate: the marker is snapped and the
        // duplicate point dropped, and no further move is scheduled from here.
        if (prevPoint.sameCoordinates(nextPoint)) {
            moveMarkerTo(overlay, markerDescriptor.getPosition());
            points.poll();
            return;
        }

        long duration;

        // A non-zero actualDuration is the time left over from a move that ended early, so a
        // resumed move takes only the remaining time.
        if (prevPoint.getActualDuration() != 0L) {
            duration = prevPoint.getActualDuration();
        } else {
            duration = prevPoint.getDuration();
        }

        final ValueAnimator markerAnimator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), prevPoint.getLatLng(), nextPoint.getLatLng());

        if (prevPoint.sameCoordinates(nextPoint)) {
            moveMarkerTo(overlay, prevPoint.getLatLng());

            if (markerDescriptor.getMarkerType().intValue() == 1) {
                AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", prevPoint.getLatLng().toString(), duration));
            }

            points.poll();

            scheduleMarkerAnimation(overlay, duration);
            return;
        }

        if (markerDescriptor.getMarkerType().intValue() == 1) {
            AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s in %3$d ms %4$d point in queue", prevPoint.getLatLng().toString(), nextPoint.getLatLng().toString(), duration, points.size()));
        }

        // A linear interpolator gives constant speed between key points. The animator is kept in
        // animators so the base class can cancel it.
        markerAnimator.setDuration(duration);
        markerAnimator.setInterpolator(LINEAR_INTERPOLATOR);
        markerAnimator.addUpdateListener(createMarkerUpdateListener(overlay, prevPoint, markerDescriptor));
        markerAnimator.addListener(createMarkerAnimatorListener(overlay, prevPoint, nextPoint, duration, markerAnimator, markerDescriptor, points));

        animators.add(markerAnimator);
        markerAnimator.start();
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(final Marker overlay, final KeyPoint prevPoint, final MapMarkerDescriptor descriptor) {
        return animation -> onMarkerAnimationUpdate(prevPoint, descriptor, overlay, animation);
    }

    /**
     * onAnimationStart records the wall-clock start and clears any leftover duration.
     * onAnimationEnd compares the elapsed time with the planned duration to tell an early stop
     * from a full run.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(final Marker overlay, final KeyPoint prevPoint, final KeyPoint nextPoint, final long duration, final ValueAnimator markerAnimator, final MapMarkerDescriptor descriptor, final Queue<KeyPoint> points) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (descriptor.getMarkerType().intValue() == 1) {
                    AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", "animation start");
                }

                prevPoint.setStartTimestamp(System.currentTimeMillis());
                prevPoint.setActualDuration(0L);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                long elapsed = System.currentTimeMillis() - prevPoint.getStartTimestamp();
                // Ending early means the move was cut short. The remaining time is stored, and
                // prevPoint (its LatLng already moved by the update listener) becomes the current
                // point, so the next animateMarker resumes from there. For example, stopping at
                // 1200 ms of 3000 leaves 1800 ms.
                if (elapsed < duration) {
                    if (descriptor.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    prevPoint.setActualDuration(Math.max(duration - elapsed, 0L));

                    descriptor.setCurrentKeyPoint(prevPoint);
                } else {
                    if (descriptor.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    // After a full move, the current point is cleared so nextKeyPoint takes the
                    // next point from the queue and the chain goes on. With an empty queue, the
                    // marker rests at nextPoint.
                    if (!points.isEmpty()) {
                        descriptor.setCurrentKeyPoint(null);
                        animateMarker(overlay);
                    } else {
                        descriptor.setCurrentKeyPoint(nextPoint);
                    }
                }

                animators.remove(markerAnimator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //do nothing
            }
        };
    }

    /**
     * Handles the main track (type -104) outside the history screens. It removes the track when it
     * is empty or the crew type is special. Otherwise, when no staging is running and no animated
     * route is shown, it splits the track into segments and adds them one by one.
     */
    private void updateTrack(RouteMarkerDescriptor markerDescriptor) {
        if (markerDescriptor == null || markerDescriptor.getRoutePositions() == null || (markerDescriptor.getRoutePositions() != null && markerDescriptor.getRoutePositions().length == 0)) {
            stopListenerUpdates();
            clearOverlaysAndTrack();
            mapView.getOverlays().remove(mainTrackLine);
            mainTrack = null;
            mainTrackLine = null;
            return;
        }

        if (CrewTypeManager.getInstance().isJaldaTo() || CrewTypeManager.getInstance().isRentalTransport() || CrewTypeManager.getInstance().isDeliveryTransport()) {
            stopListenerUpdates();
            clearOverlaysAndTrack();
            mapView.getOverlays().remove(mainTrackLine);
            mainTrack = null;
            mainTrackLine = null;
            return;
        }

        if (showTrack && mapView != null && routeTrack == null) {
            if (markerDescriptor.getBalancedPositions() == null) {
                setBalancedOrderTrack(markerDescriptor);
            }

            MapGeoPosition[] points = getOrderTrackPoints(markerDescriptor);

            // shouldReverseTrack may flip the array in place before it is split.
            if (shouldReverseTrack(points)) {
                ArrayUtils.reverseArray(points);
            }

            if (points != null && points.length > 1) {
                final int pointsCount = points.length;
                int segmentStep = 1;

                // Long tracks are grouped so that at most about 100 segments are added. For
                // example, 250 points give a step of 2, with segments starting at 0, 2, 4 and so
                // on.
                if (pointsCount > 100) {
                    segmentStep = Math.max(1, pointsCount / 100);
                }

                // The array has pointsCount × segmentStep slots, and only indices that are
                // multiples of the step are filled; the other slots stay null and add nothing when
                // their tick comes.
                int totalSegments = pointsCount * segmentStep;

                final Polyline[] polylineSegments = new Polyline[totalSegments];

                for (int i = 0; i < pointsCount; i += segmentStep) {
                    // Each segment shares its last point with the next one so the drawn pieces
                    // join up. copyOfRange pads with nulls past the end of the array, and the null
                    // check below skips them.
                    MapGeoPosition[] subSegment = Arrays.copyOfRange(points, i, i + segmentStep + 1);

                    if (subSegment.length > 0) {
                        List<GeoPoint> geoPoints = new ArrayList<>(subSegment.length);

                        for (MapGeoPosition position : subSegment) {
                            if (position != null && position.withCoordinates()) {
                                geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                            }
                        }

                        Polyline polyline = new Polyline();
                        polyline.setPoints(geoPoints);
                        polyline.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                        polyline.getOutlinePaint().setColor(markerDescriptor.getRouteColorForType(getContext()));
                        polyline.setInfoWindow(null);
                        polylineSegments[i] = polyline;
                    }
                }

                if (totalSegments > 0) {
                    showTrack = false;

                    long delay = getTrackAnimationPeriod(points.length, true);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // Ticks run from 1 to pointsCount and showPendingSegment adds slot pointsCount
                    // - tick, so segments appear from the end of the track back to its start.
                    // delay shifts each tick by 1 s, so one second after the first segment appears
                    // the subscriber draws the full main track and removes the staged segments
                    // shown so far. Later ticks find mainTrack set, but their segments are still
                    // cleared 1 s after they appear.
                    Flowable<Long> polylineFlow = Flowable.interval(delay, unit)
                            .take(pointsCount)
                            .map(tick -> tick + 1L)
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> showPendingSegment(pointsCount, polylineSegments, tick))
                            .takeUntil(tick -> tick >= pointsCount)
                            .delay(1000L, unit)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> setTrackAfterDelay(markerDescriptor, tick));

                    AppLogger logger = AppLogger.getInstance();
                    listenerSubscription = polylineFlow.subscribe(
                            tick -> showTrackAfterDelay(markerDescriptor, tick),
                            throwable -> logger.logException(throwable)
                    );
                }
            }
        }
    }

    /**
     * Finds the first descriptor whose type equals the marker id. A change between free and busy
     * makes the marker stale. A point marker stays valid only if its position still matches the
     * new one after rounding both to 5 decimals, about a metre. Positions with a latitude or
     * longitude of 0 or below skip these checks and count as valid, and no matching descriptor
     * counts as invalid.
     */
    private boolean isMarkerStillValid(List<MapMarkerDescriptor> descriptors, int markerId, Marker overlay, MapMarkerDescriptor current) {
        if (descriptors != null && overlay != null && overlay.getPosition() != null && current != null) {
            LatLng overlayPosition = new LatLng(NumberUtils.roundTo(overlay.getPosition().getLatitude(), 5), NumberUtils.roundTo(overlay.getPosition().getLongitude(), 5));
            for (MapMarkerDescriptor descriptor : descriptors) {
                if (descriptor != null && descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(markerId)) {
                    if (descriptor.getPosition() != null && descriptor.getPosition().latitude > 0.0 && descriptor.getPosition().longitude > 0.0) {
                        if (descriptor.isFree() && !current.isFree() || !descriptor.isFree() && current.isFree()) {
                            return false;
                        }
                        if (descriptor.isPointMarker()) {
                            return new LatLng(NumberUtils.roundTo(descriptor.getPosition().latitude, 5), NumberUtils.roundTo(descriptor.getPosition().longitude, 5)).equals(overlayPosition);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Collects markers that no longer match the new descriptor list and removes them from the map.
    private void removeOutdatedMarkers(List descriptors) {
        List<Marker> outdatedMarkers = new ArrayList<>();
        StringBuilder removedIds = new StringBuilder();
        if (descriptors != null) {
            if (mapView != null && mapView.getOverlays() != null) {
                // The unmodifiable wrapper only guards against writes during the scan. Markers are
                // collected first and removed in a second pass.
                for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
                    if (overlay instanceof Marker) {
                        Marker marker = (Marker) overlay;
                        // Markers without an id are not created by createMarkerOverlay and are
                        // left alone. Ids that are not numbers are logged and also left on the
                        // map.
                        if (TextUtils.isEmpty(marker.getId())) {
                            continue;
                        }
                        try {
                            int markerId = Integer.parseInt(marker.getId());
                            // Crew markers (positive ids) stay while still valid and while their
                            // simplified state matches markersSimplified. A change in either
                            // removes them, so they are created again with the right icon.
                            if (markerId <= 0 || isMarkerStillValid(descriptors, markerId, marker, markerDescriptors.get(marker))) {
                                if (markerId > 0) {
                                    boolean simplified = isRippleWithZoom(markerDescriptors.get(marker));
                                    if (markersSimplified == simplified) {
                                        continue;
                                    }
                                } else {
                                    // Id 0 is kept. Negative ids go on to the type rules below,
                                    // where break ends in removal and continue keeps the marker.
                                    if (markerId >= 0) {
                                        continue;
                                    }
                                    MapMarkerDescriptor current = markerDescriptors.get(marker);
                                    MapMarkerDescriptor actual = findMarkerById(markerId, descriptors);
                                    // Type -110 is kept on the departure and ordered-crew screens
                                    // only while it is the same marker. On every other screen it
                                    // is removed.
                                    if (markerId != -110) {
                                        if (markerId != -108) {
                                            if (markerId != -105) {
                                                switch (markerId) {
                                                    // Type -103 is removed outside the crew and
                                                    // ordered-crew screens. On those screens it is
                                                    // removed when it changed, or when its simplified
                                                    // state no longer matches.
                                                    case -103: {
                                                        MapScreenContext screenContext = markersDisplayingType;
                                                        if (screenContext != MapScreenContext.MAIN_SCREEN_CREWS
                                                                && screenContext != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                                && screenContext != MapScreenContext.RIPPLE_ANIMATION
                                                                && screenContext != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                                && screenContext != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                            break;
                                                        }
                                                        if (!isSameMarker(current, actual)) {
                                                            outdatedMarkers.add(marker);
                                                        }
                                                        boolean simplified = isRippleWithZoom(current);
                                                        if (markersSimplified != simplified) {
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    // Type -102 stays while the new list still has it
                                                    // and its position is unchanged.
                                                    case -102:
                                                        if (!containsMarkerWithSameId(descriptors, current) || current != null && actual != null
                                                                && !GeoUtils.isSameLatLng(actual.getPosition(), current.getPosition())) {
                                                            break;
                                                        }
                                                        continue;
                                                    // On the main crews screen, type -101 is kept only
                                                    // while unchanged. The second test groups as
                                                    // PRE_SCREEN_CREWS || (none of the four listed
                                                    // screens), so type -101 is removed on the
                                                    // pre-screen and on any screen outside that list.
                                                    case -101: {
                                                        MapScreenContext screenContext = markersDisplayingType;
                                                        if (screenContext == MapScreenContext.MAIN_SCREEN_CREWS) {
                                                            if (!isSameMarker(current, actual)) {
                                                                break;
                                                            }
                                                            continue;
                                                        }
                                                        if (screenContext == MapScreenContext.PRE_SCREEN_CREWS
                                                                || screenContext != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                                && screenContext != MapScreenContext.RIPPLE_ANIMATION
                                                                && screenContext != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                                && screenContext != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                            break;
                                                        }
                                                        if (!isSameMarker(current, actual)) {
                                                            outdatedMarkers.add(marker);
                                                        }
                                                        boolean simplified = isRippleWithZoom(current);
                                                        if (markersSimplified != simplified) {
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    // Type -100 is marked outdated when its layout
                                                    // changed, and removed when it is no longer the same
                                                    // marker. On the main crews screen it also needs an
                                                    // equal tag, and outside the four departure and
                                                    // ordered screens it is kept.
                                                    case -100: {
                                                        if (actual != null && current != null && current.getLayoutId() != actual.getLayoutId()) {
                                                            outdatedMarkers.add(marker);
                                                        }
                                                        if (!isSameMarker(current, actual)) {
                                                            break;
                                                        }
                                                        MapScreenContext screenContext = markersDisplayingType;
                                                        if (screenContext == MapScreenContext.MAIN_SCREEN_CREWS) {
                                                            Integer actualStatus = getMarkerTag(actual);
                                                            Integer currentStatus = getMarkerTag(current);
                                                            if (actualStatus != null && currentStatus != null
                                                                    && actualStatus.equals(currentStatus)) {
                                                                continue;
                                                            }
                                                            break;
                                                        }
                                                        if (screenContext != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                                && screenContext != MapScreenContext.RIPPLE_ANIMATION
                                                                && screenContext != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                                && screenContext != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                                            continue;
                                                        }
                                                        if (!isSameMarker(current, actual)) {
                                                            outdatedMarkers.add(marker);
                                                        }
                                                        boolean simplified = isRippleWithZoom(current);
                                                        if (markersSimplified != simplified) {
                                                            break;
                                                        }
                                                        continue;
                                                    }
                                                    // Any other negative type is kept as it is.
                                                    default:
                                                        continue;
                                                }
                                            } else if (VelvaDexRepository.getInstance().isUpdating()) {
                                                VelvaDexRepository.getInstance().setUpdating(false);
                                            } else if (current == null || isDateInRange(current.getStartTime(), current.getEndTime())) {
                                                continue;
                                            }
                                        } else if (markersDisplayingType == MapScreenContext.STOPS_BUSES_ADDRESSES && containsMarkerWithSameId(descriptors, current)) {
                                            continue;
                                        }
                                    } else {
                                        MapScreenContext screenContext = markersDisplayingType;
                                        if ((screenContext == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                                || screenContext == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                                || screenContext == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) && isSameMarker(current, actual)) {
                                            continue;
                                        }
                                    }
                                }
                            }
                            outdatedMarkers.add(marker);
                        } catch (NumberFormatException nfe) {
                            AppLogger.getInstance().logException(nfe);
                        }
                    }
                }
            }
            // The descriptor entry is removed together with the overlay, so markerDescriptors only
            // maps markers that are on the map.
            Iterator<Marker> iterator = outdatedMarkers.iterator();
            while (iterator.hasNext()) {
                Marker marker = iterator.next();
                if (mapView.getOverlays() != null) {
                    mapView.getOverlays().remove(marker);
                    markerDescriptors.remove(marker);
                    removedIds.append(marker.getId());
                    removedIds.append(",");
                }
            }
            AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS", String.format(Locale.US, "Markers removed (%1$d): %2$s",
                    outdatedMarkers.size(), OverlayIdUtils.trimTrailingComma(removedIds.toString())));
        }
    }

    /**
     * A null list or clearAll removes everything first. Then outdated markers and stale tracks are
     * removed, the descriptors are sorted with the key point comparator, existing point markers
     * are updated and animated, new ones are created, and route descriptors are drawn.
     */
    @Override
    protected void showMarkers(List list, boolean clearAll) {
        AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS", "--------------");
        if (list == null || clearAll) {
            setCameraEnabled(true);
        }
        if (mapView != null && list != null) {
            StringBuilder addedIds = new StringBuilder();
            StringBuilder updatedIds = new StringBuilder();
            removeOutdatedMarkers(list);
            updateRouteOverlays();
            Collections.sort(list, MapMarkerFactory.createKeyPointComparator());
            int addedCount = 0;
            Calendar lastCalendar = null;
            int updatedCount = 0;
            for (MapMarkerDescriptor descriptor : (List<MapMarkerDescriptor>) list) {
                if (descriptor != null && descriptor.isPointMarker()) {
                    Marker overlay = findOverlayForDescriptor(descriptor);
                    // Existing crew markers get their opacity updated on each refresh, because
                    // assignment and highlighting can change.
                    if (overlay != null && descriptor.getMarkerType().intValue() > 0) {
                        overlay.setAlpha(getMarkerOpacity(descriptor));
                    }
                    if (overlay == null) {
                        Marker newOverlay = createMarkerOverlay(descriptor);
                        // A new Marker starts at (0, 0). Special markers (negative type) that have
                        // no animation to place them are put at their current key point, or at
                        // their position when there is no such point.
                        if (newOverlay != null && descriptor.getMarkerType().intValue() < 0 && newOverlay.getPosition() != null
                                && newOverlay.getPosition().getLatitude() == 0.0 && newOverlay.getPosition().getLongitude() == 0.0
                                && descriptor.getPosition() != null) {
                            GeoPoint geoPoint = new GeoPoint(descriptor.getPosition().latitude, descriptor.getPosition().longitude);
                            if (descriptor.getCurrentKeyPoint() != null && descriptor.getCurrentKeyPoint().getLatLng() != null) {
                                geoPoint = new GeoPoint(descriptor.getCurrentKeyPoint().getLatLng().latitude, descriptor.getCurrentKeyPoint().getLatLng().longitude);
                            }
                            newOverlay.setPosition(geoPoint);
                        }
                        if (newOverlay != null) {
                            List overlayManager = mapView.getOverlayManager();
                            if (overlayManager != null) {
                                // Index 5 puts markers above the placeholders and tracks, so they
                                // are drawn on top.
                                overlayManager.add(5, newOverlay);
                            }
                            markerDescriptors.put(newOverlay, descriptor);
                            if (descriptor.getMarkerType().intValue() > 0) {
                                newOverlay.setAlpha(getMarkerOpacity(descriptor));
                            }
                            // Later markers start animating with the delay between their first key points.
                            if (lastCalendar == null) {
                                // The first new marker starts at once, and its first key point's
                                // time becomes the reference. If it has no key point, the next
                                // marker also starts at once.
                                scheduleMarkerAnimation(newOverlay, 0L);
                                if (descriptor.getMarkerType().intValue() == 1) {
                                    AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 0");
                                }
                                KeyPoint point = (KeyPoint) descriptor.getKeyPointQueue().peek();
                                if (point != null) {
                                    lastCalendar = point.getTimeInCalendarFormat();
                                }
                            } else {
                                KeyPoint point = (KeyPoint) descriptor.getKeyPointQueue().peek();
                                if (point != null) {
                                    Calendar pointTime = point.getTimeInCalendarFormat();
                                    // The delay is relative to the previous new marker, and each
                                    // timer counts from now. For example, first key points at t,
                                    // t+3 s and t+5 s give delays of 0, 3000 and 2000 ms. A marker
                                    // earlier than the previous one gets 0. A new marker without a
                                    // first key point gets no animation.
                                    long delay = pointTime.getTimeInMillis() - lastCalendar.getTimeInMillis();
                                    if (descriptor.getMarkerType().intValue() == 1) {
                                        AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 1");
                                    }
                                    scheduleMarkerAnimation(newOverlay, Math.max(delay, 0L));
                                    lastCalendar = pointTime;
                                }
                            }
                            addedIds.append(newOverlay.getId());
                            addedIds.append(",");
                            addedCount++;
                        }
                        continue;
                    }
                    // The existing descriptor object is kept, so its in-progress key point is not
                    // lost, while its queue and state come from the new descriptor.
                    copyMarkerState(overlay, descriptor);
                    if (descriptor.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS_ANIM", "launchAnimation 2");
                    }
                    animateMarker(overlay);
                    updatedIds.append(overlay.getId());
                    updatedIds.append(",");
                    updatedCount++;
                    continue;
                }
                if (descriptor != null && !descriptor.isPointMarker() && descriptor instanceof RouteMarkerDescriptor) {
                    drawRouteDescriptor((RouteMarkerDescriptor) descriptor);
                }
            }
            Locale locale = Locale.US;
            AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS", String.format(locale, "Markers added (%1$d): %2$s",
                    addedCount, OverlayIdUtils.trimTrailingComma(addedIds.toString())));
            AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS", String.format(locale, "Markers updated (%1$d): %2$s",
                    updatedCount, OverlayIdUtils.trimTrailingComma(updatedIds.toString())));
            if (mapView.getOverlays() != null) {
                AppLogger.getInstance().debugTagged(OsmMapView.class, "MARKERS", String.format(locale, "Overlay list size %1$d elements",
                        mapView.getOverlays().size()));
            }
            String overlayIds = OverlayIdUtils.describeOverlays(mapView);
            AppLogger logger = AppLogger.getInstance();
            logger.debugTagged(OsmMapView.class, "MARKERS", String.format(locale, "Markers in overlay list (%1$d): %2$s",
                    OverlayIdUtils.getCount(), overlayIds));
        }
    }

    /**
     * Draws the full main track once (drawMainTrack skips it when mainTrack is already set) and
     * removes the staged segments it replaces.
     */
    private void showTrackAfterDelay(RouteMarkerDescriptor markerDescriptor, Long tick) {
        showTrack = true;
        drawMainTrack(markerDescriptor);

        clearPendingOverlays();
    }

    /**
     * Tick t adds slot pointsCount - t at overlay index 1. For example, with 10 points, tick 1
     * adds slot 9 and tick 10 adds slot 0. Null slots add nothing.
     */
    private void showPendingSegment(int pointsCount, Polyline[] polylineSegments, Long tick) {
        Polyline segment = polylineSegments[pointsCount - tick.intValue()];

        if (segment != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, segment);
            mapView.invalidate();
            pendingOverlays.add(segment);
        }
    }

    /**
     * Same mapping as showPendingSegment, but the segments go to animationOverlays so the
     * alternative-track loop can clear them on its own.
     */
    private void showAnimatedSegment(int pointsCount, Polyline[] polylineSegments, Long tick) {
        Polyline segment = polylineSegments[pointsCount - tick.intValue()];

        if (segment != null && mapView.getOverlayManager() != null) {
            mapView.getOverlayManager().add(1, segment);
            mapView.invalidate();
            animationOverlays.add(segment);
        }
    }

    /**
     * Handles type -107. Combined and suggested tracks are cleared first. An alternative route
     * restarts its background line and looping animation only when none is running (showMarkers
     * true). Any other route is drawn as the order track.
     */
    private void handleTrackUpdate(RouteMarkerDescriptor markerDescriptor) {
        clearCombinedTrack();
        clearSuggestedTrack();

        if (markerDescriptor.isAlternative()) {
            if (showMarkers) {
                clearAnimationOverlays();
                clearTrackPolyline();
                stopUpdateCoordinatesRoutine();

                setBalancedTrack(markerDescriptor);
                createAnimTrack(markerDescriptor);
                drawTrackAnimated(markerDescriptor);
            }
        } else {
            drawOrderTrack(markerDescriptor);
        }
    }

    /**
     * Sends each route descriptor type to its drawing method. Type -104 is drawn in full on the
     * history screens and is staged by updateTrack elsewhere. Unknown types are ignored.
     */
    public void drawRouteDescriptor(RouteMarkerDescriptor routeMarker) {
        if (routeMarker != null) {
            switch (routeMarker.getMarkerType()) {
                case -113:
                    drawSuggestedTrack(routeMarker);
                    break;
                case -112:
                    drawAccentSuggestedTrack(routeMarker);
                    break;
                case -111:
                    drawCombinedTrack(routeMarker);
                    break;
                case -109:
                    drawTrackPolyline(routeMarker);
                    break;
                case -107:
                    handleTrackUpdate(routeMarker);
                    break;
                case -106:
                    drawSecondaryTrack(routeMarker);
                    break;
                case -104: {
                    MapScreenContext screenContext = markersDisplayingType;
                    if (screenContext != MapScreenContext.SPECIAL_TRANSPORT_HISTORY && screenContext != MapScreenContext.ORDERS_HISTORY
                            && screenContext != MapScreenContext.ORDERS_HISTORY_DETAIL) {
                        updateTrack(routeMarker);
                        break;
                    }
                    drawMainTrack(routeMarker);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws the route to the source address once, at index 1. While orderTrack is set, further
     * calls do nothing, so updateRouteOverlays must clear it before a new route can be shown.
     */
    private void drawOrderTrack(final RouteMarkerDescriptor markerDescriptor) {
        if (mapView != null && orderTrack == null) {
            MapGeoPosition[] waypoints = markerDescriptor.getRoutePositions();

            if (waypoints != null && waypoints.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(waypoints.length);

                for (MapGeoPosition point : waypoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                orderTrackLine = new Polyline();
                orderTrackLine.setPoints(geoPoints);
                orderTrackLine.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                orderTrackLine.getOutlinePaint().setColor(markerDescriptor.getRouteColorForType(getContext()));
                orderTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(1, orderTrackLine);

                orderTrack = markerDescriptor;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Draws the whole alternative route once in the background colour at index 1. The animated
     * segments are inserted at index 1 later, which places them above this line.
     */
    private void createAnimTrack(final RouteMarkerDescriptor markerDescriptor) {
        if (animTrackLine == null && markerDescriptor != null && mapView != null) {
            if (markerDescriptor.getBalancedPositions() == null) {
                setBalancedTrack(markerDescriptor);
            }

            MapGeoPosition[] waypoints = getTrackPoints(markerDescriptor);

            if (waypoints != null && waypoints.length > 0) {
                ArrayList<GeoPoint> geoPoints = new ArrayList<>(waypoints.length);

                for (MapGeoPosition point : waypoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                animTrackLine = new Polyline();
                animTrackLine.setPoints(geoPoints);
                animTrackLine.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                animTrackLine.getOutlinePaint().setColor(getAnimTrackBackgroundColor());
                animTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(1, animTrackLine);
            }

            if (mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Works like updateTrack, but the subscription goes into pendingSubscription and showMarkers
     * stays false while the animation runs. The filter lets only the final tick through, so 1 s
     * after the last segment refreshTrackAfterDelay clears the segments and starts the animation
     * again. It keeps repeating until stopUpdateCoordinatesRoutine disposes it.
     */
    private void drawTrackAnimated(final RouteMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null) {
            if (markerDescriptor.getBalancedPositions() == null) {
                setBalancedTrack(markerDescriptor);
            }

            MapGeoPosition[] geoPositions = getTrackPoints(markerDescriptor);

            if (geoPositions != null && geoPositions.length > 0 && mapView != null) {
                showMarkers = false;

                final int positionsCount = geoPositions.length;
                int segment = 1;

                if (positionsCount > 100) {
                    segment = Math.max(1, positionsCount / 100);
                }

                int animCount = positionsCount * segment;
                final Polyline[] overlays = new Polyline[animCount];

                for (int i = 0; i < positionsCount; i += segment) {
                    MapGeoPosition[] subSegment = Arrays.copyOfRange(geoPositions, i, i + segment + 1);

                    if (subSegment.length > 0) {
                        ArrayList<GeoPoint> geoPoints = new ArrayList<>(subSegment.length);

                        for (MapGeoPosition position : subSegment) {
                            if (position != null && position.withCoordinates()) {
                                geoPoints.add(new GeoPoint(position.getLatitude(), position.getLongitude()));
                            }
                        }

                        Polyline polyline = new Polyline();
                        polyline.setPoints(geoPoints);
                        polyline.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                        polyline.getOutlinePaint().setColor(markerDescriptor.getRouteColorForType(getContext()));
                        polyline.setInfoWindow(null);
                        overlays[i] = polyline;
                    }
                }

                if (animCount > 0) {
                    long delay = getTrackAnimationPeriod(geoPositions.length, false);
                    TimeUnit unit = TimeUnit.MILLISECONDS;

                    Flowable<Long> animationFlow = Flowable.interval(delay, unit)
                            .take(positionsCount)
                            .map(tick -> tick + 1L)
                            .onBackpressureDrop()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> showAnimatedSegment(positionsCount, overlays, tick))
                            .takeUntil(tick -> tick >= positionsCount)
                            .delay(1000L, unit)
                            .observeOn(AndroidSchedulers.mainThread())
                            .filter(tick -> tick >= positionsCount)
                            .doOnNext(tick -> refreshTrackAfterDelay(markerDescriptor, tick));

                    AppLogger logger = AppLogger.getInstance();
                    pendingSubscription = animationFlow.subscribe(tick -> { }, throwable -> logger.logException(throwable));
                }
            }
        }
    }

    /**
     * Called at the end of each animation loop. It marks the route as shown, removes the old
     * segments, balances the track if it has no points, and starts the next loop.
     */
    private void refreshTrackAfterDelay(RouteMarkerDescriptor markerDescriptor, Long tick) {
        routeTrack = markerDescriptor;

        clearAnimationOverlays();

        MapGeoPosition[] routePositions = getTrackPoints(markerDescriptor);

        if (routePositions == null || routePositions.length == 0) {
            setBalancedTrack(markerDescriptor);
        }

        drawTrackAnimated(markerDescriptor);
    }

    /**
     * The list is emptied even when there is no map, so no removed segment stays referenced.
     */
    private void clearPendingOverlays() {
        if (!pendingOverlays.isEmpty() && mapView != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                for (Polyline polyline : pendingOverlays) {
                    if (polyline != null) {
                        listOverlays.remove(polyline);
                    }
                }
            }

            mapView.invalidate();
        }

        pendingOverlays.clear();
    }

    private void clearAnimationOverlays() {
        if (!animationOverlays.isEmpty() && mapView != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                for (Polyline polyline : animationOverlays) {
                    if (polyline != null) {
                        listOverlays.remove(polyline);
                    }
                }
            }

            mapView.invalidate();
        }

        animationOverlays.clear();
    }

    /**
     * Same as clearPendingOverlays, and also forgets routeTrack, so updateTrack may stage a track
     * again.
     */
    private void clearOverlaysAndTrack() {
        if (!pendingOverlays.isEmpty() && mapView != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                for (Polyline polyline : pendingOverlays) {
                    if (polyline != null) {
                        listOverlays.remove(polyline);
                    }
                }
            }

            mapView.invalidate();
        }

        pendingOverlays.clear();
        routeTrack = null;
    }

    /**
     * animTrackLine is nulled only when the overlay list exists, so the line and the field stay
     * consistent.
     */
    private void removeAnimTrack() {
        if (mapView != null && animTrackLine != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                listOverlays.remove(animTrackLine);
                animTrackLine = null;
            }
        }
    }

    /**
     * Draws the main track once, at index 1, and only while map interaction is allowed. mainTrack
     * then stays set until a clearing path resets it.
     */
    private void drawMainTrack(final RouteMarkerDescriptor routeMarker) {
        if (mapView != null && mainTrack == null && isMapInteractionAllowed()) {
            MapGeoPosition[] trackPoints = routeMarker.getRoutePositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                mainTrackLine = new Polyline();
                mainTrackLine.setPoints(geoPoints);
                mainTrackLine.getOutlinePaint().setStrokeWidth(routeMarker.getRouteStandardWidth());
                mainTrackLine.getOutlinePaint().setColor(routeMarker.getRouteColorForType(getContext()));
                mainTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(1, mainTrackLine);

                mainTrack = routeMarker;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Uses index 3, above the tracks at index 1. Errors while building the line are logged, and in
     * that case secondaryTrack stays null so a later call tries again.
     */
    private void drawSecondaryTrack(final RouteMarkerDescriptor markerDescriptor) {
        if (mapView != null && secondaryTrack == null) {
            try {
                MapGeoPosition[] trackPoints = markerDescriptor.getRoutePositions();

                if (trackPoints != null && trackPoints.length > 0 && mapView != null) {
                    List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                    for (MapGeoPosition point : trackPoints) {
                        if (point != null) {
                            geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                    }

                    secondaryTrackLine = new Polyline();
                    secondaryTrackLine.setPoints(geoPoints);
                    secondaryTrackLine.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                    secondaryTrackLine.getOutlinePaint().setColor(markerDescriptor.getRouteColorForType(getContext()));
                    secondaryTrackLine.setInfoWindow(null);

                    mapView.getOverlayManager().add(3, secondaryTrackLine);

                    secondaryTrack = markerDescriptor;
                }

                if (mapView != null && mapView.getOverlayManager() != null) {
                    mapView.invalidate();
                }
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }
        }
    }

    /**
     * trackOverlay is reset whenever a map exists, even if the overlay list is missing.
     */
    private void clearTrackPolyline() {
        if (mapView != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                if (trackOverlayLine != null) {
                    listOverlays.remove(trackOverlayLine);
                    trackOverlayLine = null;
                }
            }

            trackOverlay = null;
        }
    }

    /**
     * Draws the bus route at index 4 in its own route colour rather than the type colour. It
     * records the selected route's id (0 if none) so updateRouteOverlays can remove the line when
     * the selection changes.
     */
    private void drawTrackPolyline(final RouteMarkerDescriptor routeMarker) {
        if (mapView != null && trackOverlay == null) {
            MapGeoPosition[] trackPoints = routeMarker.getRoutePositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                trackOverlayLine = new Polyline();
                trackOverlayLine.setPoints(geoPoints);
                trackOverlayLine.getOutlinePaint().setStrokeWidth(routeMarker.getRouteStandardWidth());
                trackOverlayLine.getOutlinePaint().setColor(routeMarker.getRouteColor());
                trackOverlayLine.setInfoWindow(null);

                mapView.getOverlayManager().add(4, trackOverlayLine);

                trackOverlay = routeMarker;
                Route selectedRoute = RouteRepository.getInstance().getSelectedRoute();
                selectedIndex = selectedRoute != null ? selectedRoute.getId() : 0L;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Resets combinedTrack as well, so drawCombinedTrack can draw again.
     */
    private void clearCombinedTrack() {
        if (mapView != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                if (combinedTrackLine != null) {
                    listOverlays.remove(combinedTrackLine);
                    combinedTrackLine = null;
                }
            }

            combinedTrack = null;
        }
    }

    /**
     * Draws the combined order track once at index 1. It stays until clearCombinedTrack resets
     * combinedTrack.
     */
    private void drawCombinedTrack(final RouteMarkerDescriptor routeMarker) {
        if (mapView != null && combinedTrack == null) {
            MapGeoPosition[] trackPoints = routeMarker.getRoutePositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                combinedTrackLine = new Polyline();
                combinedTrackLine.setPoints(geoPoints);
                combinedTrackLine.getOutlinePaint().setStrokeWidth(routeMarker.getRouteStandardWidth());
                combinedTrackLine.getOutlinePaint().setColor(routeMarker.getRouteColorForType(getContext()));
                combinedTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(1, combinedTrackLine);

                combinedTrack = routeMarker;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Type -112 draws the suggested track in the accent colour. It shares suggestedTrack with type
     * -113, so whichever of the two arrives first is the one shown until cleared.
     */
    private void drawAccentSuggestedTrack(final RouteMarkerDescriptor markerDescriptor) {
        if (mapView != null && suggestedTrack == null) {
            MapGeoPosition[] trackPoints = markerDescriptor.getRoutePositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                suggestedTrackLine = new Polyline();
                suggestedTrackLine.setPoints(geoPoints);
                suggestedTrackLine.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                suggestedTrackLine.getOutlinePaint().setColor(markerDescriptor.getAccentColor(getContext()));
                suggestedTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(1, suggestedTrackLine);

                suggestedTrack = markerDescriptor;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Type -113 draws the suggested track in its type colour, in the same slot as the accent
     * variant.
     */
    private void drawSuggestedTrack(final RouteMarkerDescriptor markerDescriptor) {
        if (mapView != null && suggestedTrack == null) {
            MapGeoPosition[] trackPoints = markerDescriptor.getRoutePositions();

            if (trackPoints != null && trackPoints.length > 0 && mapView != null) {
                List<GeoPoint> geoPoints = new ArrayList<>(trackPoints.length);

                for (MapGeoPosition point : trackPoints) {
                    if (point != null) {
                        geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                    }
                }

                suggestedTrackLine = new Polyline();
                suggestedTrackLine.setPoints(geoPoints);
                suggestedTrackLine.getOutlinePaint().setStrokeWidth(markerDescriptor.getRouteStandardWidth());
                suggestedTrackLine.getOutlinePaint().setColor(markerDescriptor.getRouteColorForType(getContext()));
                suggestedTrackLine.setInfoWindow(null);

                mapView.getOverlayManager().add(1, suggestedTrackLine);

                suggestedTrack = markerDescriptor;
            }

            if (mapView != null && mapView.getOverlayManager() != null) {
                mapView.invalidate();
            }
        }
    }

    /**
     * Resets suggestedTrack as well, so either suggested variant can be drawn next.
     */
    private void clearSuggestedTrack() {
        if (mapView != null) {
            List listOverlays = mapView.getOverlayManager();

            if (listOverlays != null) {
                if (suggestedTrackLine != null) {
                    listOverlays.remove(suggestedTrackLine);
                    suggestedTrackLine = null;
                }
            }

            suggestedTrack = null;
        }
    }

    /**
     * Emits the descriptor the marker was created with, which is also its entry in
     * markerDescriptors, but only if the marker is displayed. It always returns true, so
     * osmdroid's default click handling does not run.
     */
    private boolean onMarkerClick(Marker marker, MapMarkerDescriptor tag, Marker clicked, MapView map) {
        if (marker.isDisplayed()) {
            markerSubject.onNext(tag);
        }

        return true;
    }

    /**
     * Returns false without changing anything when any argument is missing or there is no map. It
     * does not redraw, so callers invalidate the map themselves.
     */
    private boolean setMarkerPosition(Marker overlay, GeoPoint geoPoint) {
        if (overlay != null && geoPoint != null && mapView != null) {
            overlay.setPosition(geoPoint);
            return true;
        }
        return false;
    }

    /**
     * Nothing happens when the marker has no entry or the new descriptor is the same object.
     */
    private void copyMarkerState(Marker overlayMarker, MapMarkerDescriptor tag) {
        MapMarkerDescriptor existing = markerDescriptors.get(overlayMarker);

        if (existing != null && existing != tag) {
            existing.setKeyPointQueue(tag.getKeyPointQueue());
            existing.setState(tag.getState());
        }
    }

    /**
     * Finds the overlay already showing this descriptor. Crew markers (positive id) match by type.
     * Special descriptors match negative markers of the same type. Type -102 markers match by
     * position. Any other negative marker matches a non-special descriptor whose position equals
     * its own, whatever the type.
     */
    private Marker findOverlayForDescriptor(MapMarkerDescriptor descriptor) {
        if (descriptor == null || mapView == null || mapView.getOverlays() == null) {
            return null;
        }

        for (Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {

            if (overlay instanceof Marker) {
                Marker candidate = (Marker) overlay;
                if (TextUtils.isEmpty(candidate.getId())) {
                    continue;
                }
                try {
                    int candidateId = Integer.parseInt(candidate.getId());

                    MapMarkerDescriptor candidateTag = markerDescriptors.get(candidate);

                    if (candidateId > 0) {
                        if (descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(candidateId)) {
                            return candidate;
                        }

                    } else if (candidateId < 0) {
                        if (isSpecialMarker(descriptor)) {
                            if (descriptor.getMarkerType() != null && descriptor.getMarkerType().equals(candidateId)) {
                                return candidate;
                            }
                            continue;
                        }

                        if (candidateId == -102) {
                            if (candidateTag != null
                                    && GeoUtils.isSameLatLng(descriptor.getPosition(), candidateTag.getPosition())) {
                                return candidate;
                            }
                            continue;
                        }

                        LatLng descPos = descriptor.getPosition();
                        if (candidateTag != null && GeoUtils.isSameLatLng(descPos, candidateTag.getPosition())) {
                            return candidate;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    AppLogger.getInstance().logException(nfe);
                }
            }
        }

        return null;
    }

    /**
     * Builds a translucent rectangle with no outline from the box and records it in maskOverlays
     * here. It returns null without a map or on an error.
     */
    private Polygon createMaskOverlay(BoundingBox boundingBox) {
        if (mapView != null) {
            try {
                List maskArea = Polygon.pointsAsRect(boundingBox);

                List<GeoPoint> geoPoints = new ArrayList<>();

                for (IGeoPoint point : (List<IGeoPoint>) maskArea) {
                    geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }

                Polygon maskOverlay = new Polygon(mapView);
                maskOverlay.setPoints(geoPoints);
                maskOverlay.getFillPaint().setColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
                maskOverlay.getOutlinePaint().setStrokeWidth(0.0F);
                maskOverlay.setInfoWindow(null);

                maskOverlays.add(maskOverlay);

                return maskOverlay;
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
                return null;
            }
        }

        return null;
    }

    /**
     * Projects the route's four extreme points to pixels and compares their spread with the room
     * left after padding. The room is height − bottomPadding − 2×LONG_MAP_PADDING and width −
     * 2×STANDARD_MAP_PADDING, and a second pair of sizes is height − bottomPadding −
     * LONG_MAP_PADDING − 100 and width − STANDARD_MAP_PADDING. computeZoomDirection turns these
     * into -1, 0 or 1. It returns 0 when a point or the map is missing.
     */
    private int calculateZoomForBounds(LatLng north, LatLng south, LatLng east, LatLng west) {
        if (north != null && south != null && east != null && west != null && mapView != null) {
            GeoPoint mapGeoPointNorth = new GeoPoint(north.latitude, north.longitude);
            GeoPoint mapGeoPointSouth = new GeoPoint(south.latitude, south.longitude);
            GeoPoint mapGeoPointEast = new GeoPoint(east.latitude, east.longitude);
            GeoPoint mapGeoPointWest = new GeoPoint(west.latitude, west.longitude);

            Point screenNorth = new Point();
            Point screenSouth = new Point();
            Point screenWest = new Point();
            Point screenEast = new Point();

            Projection projection = mapView.getProjection();

            projection.toPixels(mapGeoPointNorth, screenNorth);
            projection.toPixels(mapGeoPointSouth, screenSouth);
            projection.toPixels(mapGeoPointWest, screenWest);
            projection.toPixels(mapGeoPointEast, screenEast);

            double heightPx = Math.max(getHeight() - (bottomPadding + (2 * LONG_MAP_PADDING)), 0.0);
            double widthPx = Math.max(getWidth() - (2 * STANDARD_MAP_PADDING), 0.0);
            double bottomPaddingTemp = Math.max(getHeight() - (bottomPadding + LONG_MAP_PADDING + 100), 0.0);
            double widthTemp = Math.max(getWidth() - STANDARD_MAP_PADDING, 0);
            // Screen y grows downward, so south minus north is the route's height in pixels. It is
            // clamped at 0 if the projection reverses them.
            double latitudinalDistance = Math.max(screenSouth.y - screenNorth.y, 0.0);
            double longitudinalDistance = Math.max(screenEast.x - screenWest.x, 0.0);

            return computeZoomDirection(bottomPaddingTemp, heightPx, widthTemp, widthPx, latitudinalDistance, longitudinalDistance);
        }

        return 0;
    }

    /**
     * The marker's id is its type as text, which removeOutdatedMarkers and
     * findOverlayForDescriptor parse back into a number. Highlighted markers hang from the bottom
     * centre, ordinary ones are centred, and other special markers are anchored at three quarters
     * of their height. It returns null without a map or repository, or on an error.
     */
    private Marker createMarkerOverlay(final MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor != null) {
            try {
                if (mapView != null && mapView.getRepository() != null) {
                    final Marker overlay = new Marker(mapView);
                    overlay.setInfoWindow(null);
                    overlay.setFlat(true);

                    if (markerDescriptor.getMarkerType() != null) {
                        overlay.setId(markerDescriptor.getMarkerType().toString());
                        overlay.setOnMarkerClickListener((marker, map) -> onMarkerClick(overlay, markerDescriptor, marker, map));
                    }

                    final Drawable markerIcon = createMarkerIcon(markerDescriptor);
                    overlay.setIcon(markerIcon);

                    if (isHighlightMarker(markerDescriptor)) {
                        overlay.setAnchor(0.5F, 1.0F);
                    } else if (!isSpecialMarker(markerDescriptor)) {
                        overlay.setAnchor(0.5F, 0.5F);
                    } else {
                        overlay.setAnchor(0.5F, 0.75F);
                    }

                    return overlay;
                }
            } catch (Throwable th) {
                AppLogger.getInstance().logException(th);
            }
        }

        return null;
    }

    /**
     * The marker icons are drawn again for the current zoom and state (crew icons change at zoom
     * 14 on the ripple screen).
     */
    private void refreshMarkersByState() {
        // createMarkerIcon also updates markersSimplified for crew markers, so after this loop the
        // flag matches the icons just drawn.
        for (java.util.Map.Entry<Marker, MapMarkerDescriptor> entry : markerDescriptors.entrySet()) {
            Drawable icon = createMarkerIcon(entry.getValue());
            if (icon != null) {
                entry.getKey().setIcon(icon);
            }
        }
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    /**
     * The marker drawn from its layout view; null for markers without a layout.
     */
    private Drawable createMarkerDrawable(MapMarkerDescriptor markerDescriptor, boolean highlighted) {
        com.zenrenix.taxophone.view.view.CustomMarkerView markerView = createMarkerView(markerDescriptor, highlighted);
        return markerView == null ? null : new BitmapDrawable(getResources(), BitmapUtils.viewToBitmap(markerView));
    }

    /**
     * The map view exists: what the order state says is drawn on it.
     */
    private void onMapViewCreated() {
        // Stops any camera animation left from setup and clears cameraLocked.
        updateMapState();
    }

    /**
     * Draws the marker's layout view as a bitmap. The simplified flag picks the simplified layout,
     * and only crew markers (positive type) record it in markersSimplified, which
     * removeOutdatedMarkers compares against.
     */
    private Drawable createMarkerIcon(MapMarkerDescriptor markerDescriptor) {
        boolean simplified = isRippleWithZoom(markerDescriptor);
        if (markerDescriptor != null && markerDescriptor.getMarkerType() != null && markerDescriptor.getMarkerType().intValue() > 0) {
            markersSimplified = simplified;
        }
        Bitmap bitmap = BitmapUtils.toBitmap(createMarkerDrawable(markerDescriptor, simplified));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * The user agent identifies the app to the tile servers, and the tile cache goes to the
     * directory from getOsmCacheDir when there is one.
     */
    private void initOsmConfig() {
        Configuration.getInstance().setUserAgentValue("com.example.mapclient");
        // Both animation speeds are set to 500 ms before any map view exists.
        Configuration.getInstance().setAnimationSpeedDefault(500);
        Configuration.getInstance().setAnimationSpeedShort(500);

        File osmCacheDirectory = getOsmCacheDir();
        if (osmCacheDirectory != null) {
            Configuration.getInstance().setOsmdroidTileCache(osmCacheDirectory);
        }
    }

    /**
     * On Android 10 and later it uses an "osmdroid" folder in the app's cache directory, creating
     * it if needed, and returns null if that fails, so the caller keeps the default. On older
     * versions it returns the path already configured.
     */
    private File getOsmCacheDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File directory;

            directory = new File(getContext().getCacheDir(), "osmdroid");
            boolean isDirectoryCreated = directory.exists();
            if (!isDirectoryCreated) {
                boolean isDirectoryMade = directory.mkdir();
                if (!isDirectoryMade) {
                    directory = null;
                }
            }

            return directory;
        } else {
            return Configuration.getInstance().getOsmdroidTileCache();
        }
    }

    /**
     * Logging helpers. count is a single static value shared by every map view, set by
     * describeOverlays, so getCount must be read after describeOverlays, as showMarkers does.
     */
    private abstract static class OverlayIdUtils {
        private static int count;

        static int getCount() {
            return count;
        }

        /**
         * Generates a string of overlay identifiers for logging/debugging.
         *
         * Example: "1,2,3,NO ID,NO ID"
         */
        static String describeOverlays(MapView mapView) {
            return collectOverlayIds(mapView);
        }

        /**
         * Removes the trailing comma that results from building a comma-separated list.
         */
        static String trimTrailingComma(String str) {
            return dropLastChar(str);
        }

        /**
         * Lists the ids of marker overlays in drawing order, with "NO ID" for markers without one.
         * Other overlays are skipped, and only markers with an id are counted.
         */
        private static String collectOverlayIds(MapView mapView) {
            count = 0;
            if (mapView == null) {
                return "";
            }

            StringBuilder parts = new StringBuilder();

            if (mapView.getOverlayManager() != null) {
                for (Overlay entry : Collections.unmodifiableList(mapView.getOverlayManager())) {
                    if (entry instanceof Marker) {
                        Marker marker = (Marker) entry;
                        String iconTextOrPosition;

                        if (TextUtils.isEmpty(marker.getId())) {
                            iconTextOrPosition = "NO ID";
                        } else {
                            count++;
                            iconTextOrPosition = marker.getId();
                        }

                        parts.append(iconTextOrPosition).append(",");
                    }
                }

                return dropLastChar(parts.toString());
            }

            return "";
        }

        /**
         * Drops the last character whatever it is. "1,2," becomes "1,2", and an empty or null
         * string gives "".
         */
        private static String dropLastChar(String str) {
            if (TextUtils.isEmpty(str)) {
                return "";
            }

            return str.substring(0, str.length() - 1);
        }
    }
}
