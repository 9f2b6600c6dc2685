/*
 * Runs the map screen on a MapKit MapView behind the BaseMapView contract. It owns the camera, a
 * stack of map-object layers, the placemarks for crews and addresses, animated and static route
 * lines, and a ripple circle around the departure point. Marker updates go through showMarkers:
 * refreshMarkers prunes stale placemarks, syncWithOrder drops stale routes, and then placemarks
 * are added or updated and their key-point animations chained, while route descriptors go to
 * applyTrackType. Camera work runs as chains of short animated moves whose finish callbacks
 * schedule the next step, guarded by cameraLocked and readyForUpdate. onMapReady must run first,
 * since it creates the view, listener map and layers; onDestroy tears them down and nulls mapView,
 * after which most methods return early.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.CustomMarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import addressmap.MapMarkerFactory;
import crewtypes.CrewTypeManager;
import app.log.AppLogger;
import app.map.MapSettings;
import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.RouteMarkerDescriptor;
import app.order.OrderController;
import velvadex.VelvaDexRepository;
import app.routes.RouteRepository;
import app.search2.AddressSearchManager;
import app.crews.SettingsStore;
import app.util3.ArrayUtils;
import app.util3.DisplayUtils;
import app.util3.GeoUtils;
import app.util3.NumberUtils;
import app.util3.SystemUtils;

/**
 * Every MapKit object this view creates is held in a field. The Rx chains below switch to the
 * Android main thread before they touch any map object.
 */
public class YandexMapView extends BaseMapView {

    // Camera, animation and gesture state of this map view.
    private float mapZoom;
    // Zoom that fits the route bounds; 0 when it could not be measured.
    private int savedZoom;
    private int targetZoom;
    // Id of the bus route whose transport track is drawn.
    private long routeDuration;
    // Camera zoom when the route fit started (see crossesZoomThreshold).
    private float animationFraction;
    /**
     * False while drawRouteLine's growth animation runs. applyTrack ignores alternative routes
     * until cancelReleaseTask, clearTrackLayer or clearMarkerLayer sets it back to true.
     */
    private boolean routeAnimationFinished = true;
    /**
     * Checked by applyOrderTrack before it starts a new order-track animation. cancelRouteTask and
     * showTrack set it to true.
     */
    private boolean orderTrackAnimationFinished = true;
    /**
     * Once true, drawRoute skips its camera fit when every route point is already on screen. It is
     * set when a fit loop ends or when the route bounds cannot be measured.
     */
    private boolean needCheckAllPointsVisible;
    /**
     * Set at the first finger-up and in disableScroll. While true, ACTION_DOWN no longer posts the
     * delayed scroll enable, and every move refreshes the gesture focus point.
     */
    private boolean needsRedraw;
    /**
     * Result of shouldCenterMarker for the marker showMarkers handled last. refreshMarkers
     * compares it with a fresh result to decide whether a placemark must be rebuilt.
     */
    private boolean needsCenterUpdate;
    /**
     * Set when the delayed enableScroll runs or a gesture ends. It lets ACTION_MOVE refresh the
     * gesture focus point.
     */
    private boolean isEnableScrollFlag;
    /**
     * Cleared by finished camera moves, double taps and gesture focus updates.
     */
    private boolean cameraAutoFitEnabled;
    /**
     * Descriptor of the transport route drawn by drawCompletedRoute. While it is non-null, no
     * other transport route is drawn until clearTransportRoute runs.
     */
    private RouteMarkerDescriptor transportTrack;
    /**
     * Centre of the route being fitted. onFitBoundsStep captures it and each onZoomStep reuses it.
     */
    private LatLng centerLatLng;
    /**
     * Handler and task for the delayed enableScroll posted on ACTION_DOWN. disableScroll removes
     * the task if a second finger lands first.
     */
    private Handler mainHandler;
    private Runnable pendingRunnable;
    private GestureDetector gestureDetector;
    /**
     * Interval subscription that steps the zoom in setPinPosition. It is disposed before a new one
     * starts and when the target zoom is reached.
     */
    private Disposable flowSubscription;
    /**
     * Resolved from the view context at construction. It is the start colour of each ripple
     * circle.
     */
    private final int accentColor = ContextCompat.getColor(getContext(), R.color.accent);

    /**
     * Short smooth move used for each step of the fit-to-route loop on crew, history and ripple
     * screens.
     */
    private static final Animation smoothAnimation = new Animation(Animation.Type.SMOOTH, 0.0005f);

    /**
     * Longer smooth move used for fit steps on every other screen.
     */
    private static final Animation slowSmoothAnimation = new Animation(Animation.Type.SMOOTH, 0.0075f);

    private final LinearInterpolator interpolator = new LinearInterpolator();

    /**
     * Linear animation for each zoom-out step of moveCameraTo.
     */
    private final Animation zoomAnimation = new Animation(Animation.Type.LINEAR, 2.0f);

    /**
     * Ripple circles currently on circleLayer. A copy-on-write list lets clearCircleLayer and the
     * animator callbacks remove entries while it is being iterated.
     */
    private final CopyOnWriteArrayList circles = new CopyOnWriteArrayList();

    /**
     * Target of the last programmatic move from moveToCurrentPoint or moveCameraTo. updateMapState
     * jumps back to it.
     */
    private Point lastPoint;

    /**
     * Maps each placemark to the descriptor it shows; this is the only record of that link. It is
     * seeded from SettingsStore's saved markers and read by refreshMarkers, findMarkerFor and the
     * animation chain.
     */
    private HashMap markerMap = new HashMap<>(SettingsStore.getInstance().getSavedMarkers());

    /**
     * Cached centre of the departure ripple. It is set on the first startRippleAnimation and reset
     * by clearCircleLayer.
     */
    private Point departurePoint;

    /**
     * Cached ripple geometry with radius 0, reused as the start shape of every new circle until
     * clearCircleLayer resets it.
     */
    private Circle departureCircle;

    /**
     * Animated departure route segments added by drawRouteSegment; cleared by clearRouteLayer.
     */
    private MapObjectCollection departureRouteLayer;

    /**
     * Static release route from drawReleaseTrack.
     */
    private MapObjectCollection releaseRouteLayer;

    /**
     * Static order track from drawOrderTrack.
     */
    private MapObjectCollection orderRouteLayer;

    /**
     * Animated order-track segments from drawPolylineSegment; cleared by clearMarkerLayer and
     * clearTrackLayer.
     */
    private MapObjectCollection animatedRouteLayer;

    /**
     * Transport route from drawCompletedRoute.
     */
    private MapObjectCollection routeTransportLayer;

    /**
     * Full background line under the animated departure route, drawn once by drawTrackLine.
     */
    private MapObjectCollection departureRouteBackLayer;

    /**
     * Route drawn by drawSourceLine.
     */
    private MapObjectCollection sourceRouteLayer;

    /**
     * Shared by drawDestinationRoute and drawSourceRoute; cleared by clearSourceRoute.
     */
    private MapObjectCollection cmpRouteReleaseLayer;

    /**
     * Filled by drawReleaseRoute; cleared by clearReleaseRoute.
     */
    private MapObjectCollection cmpRouteSourceLayer;

    /**
     * Holds only the dimming polygon from updateRouteBounds.
     */
    private MapObjectCollection glassLayer;

    /**
     * Ripple circles added by startRippleAnimation.
     */
    private MapObjectCollection circleLayer;

    /**
     * Holds every placemark; clearAllMarkers empties it.
     */
    private MapObjectCollection markersLayer;

    /**
     * Dimming polygon that covers nearly the whole globe. It is null while bounds dimming is off.
     */
    private PolygonMapObject boundsPolygon;

    /**
     * Null before onMapReady and after onDestroy; most methods return early while it is null.
     */
    private MapView mapView;

    /**
     * Maps each tap listener to its descriptor. It keeps strong references to the listeners, since
     * MapKit holds tap listeners weakly, and it lets refreshMarkers find a placemark's listener by
     * marker type.
     */
    private HashMap tapListeners;

    /**
     * True once drawTrackLine has drawn the background line. It is reset when
     * departureRouteBackLayer is cleared.
     */
    private boolean routeDrawn;

    /**
     * Kept in a field so the lambda stays referenced while it is registered and can be removed in
     * releaseMap.
     */
    private CameraListener cameraListener;

    public YandexMapView(Context context) {
        super(context);
    }

    /**
     * Converts the last dispatched touch to map coordinates. Returns null when there is no touch,
     * map or window, or when the point falls off the map.
     */
    private LatLng getClickPoint() {
        LatLng latLng = null;

        if (currentMotionEvent != null) {
            android.graphics.Point screenPoint = new android.graphics.Point();
            screenPoint.x = (int) currentMotionEvent.getX();
            screenPoint.y = (int) currentMotionEvent.getY();

            if (mapView != null) {
                MapWindow mapWindow = mapView.getMapWindow();

                if (mapWindow != null) {
                    Point geoPoint = mapWindow.screenToWorld(new ScreenPoint(screenPoint.x, screenPoint.y));
                    if (geoPoint != null) {
                        latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
                    }
                }
            }
        }

        return latLng;
    }

    /**
     * Picks the per-step animation for camera fit moves. Crew, history and ripple screens, and the
     * case with no screen context, get smoothAnimation; every other context gets the longer
     * slowSmoothAnimation.
     */
    private Animation getCurrentAnimation() {
        if (markersDisplayingType != null) {
            switch (markersDisplayingType) {
                case MAIN_SCREEN_CREWS:
                case PRE_SCREEN_CREWS:
                case ORDERS_HISTORY:
                case ORDERS_HISTORY_DETAIL:
                case RIPPLE_ANIMATION:
                    return smoothAnimation;
                default:
                    return slowSmoothAnimation;
            }
        }
        return smoothAnimation;
    }

    /**
     * Margin term that calcZoomForBounds subtracts for topPadding. The history detail screen uses
     * a quarter of LONG_MAP_PADDING, which leaves a larger topPadding there.
     */
    private int getFactor() {
        if (markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL) {
            return LONG_MAP_PADDING / 4;
        }
        return LONG_MAP_PADDING;
    }

    /**
     * Measures the ground distance covered by 380 screen pixels, from 190 px left to 190 px right
     * of the screen centre on the top row, using Location.distanceBetween. startRippleAnimation
     * uses it as the final circle radius, so the ripple has the same on-screen size at any zoom.
     * Returns 0 when the map, the window or either projected point is missing.
     */
    private float getScreenWidthInMeters() {
        if (mapView != null) {
            ScreenPoint leftPoint = new ScreenPoint((float) DisplayUtils.getScreenWidth() / 2 - 190f, 0);
            ScreenPoint rightPoint = new ScreenPoint((float) DisplayUtils.getScreenWidth() / 2 + 190f, 0);

            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return 0f;
            }

            Point leftGeoPoint = mapWindow.screenToWorld(leftPoint);
            Point righGeoPoint = mapWindow.screenToWorld(rightPoint);

            float[] result = new float[1];

            if (leftGeoPoint != null && righGeoPoint != null) {
                Location.distanceBetween(leftGeoPoint.getLatitude(), leftGeoPoint.getLongitude(), righGeoPoint.getLatitude(), righGeoPoint.getLongitude(), result);
                return result[0];
            }
        }
        return 0;
    }

    /**
     * Tunes MapKit's gestures before the MapView sees the touch. With one finger, enableScroll
     * switches to pan-only after 100 ms. A second finger makes disableScroll cancel that and
     * switch to zoom-only, focused on the pin centre. Finger-up or cancel re-enables both gestures
     * and notifies the base class.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Saved for getClickPoint and for the base class's touch middle point.
        currentMotionEvent = motionEvent;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // needsRedraw starts false and is set to true only at finger-up and in
                // disableScroll, so the delayed enable is posted only until the first gesture
                // finishes.
                if (!needsRedraw) {
                    scheduleEnableScroll();
                }
                break;
            // A second finger cancels the pending pan-only switch, so a pinch zooms without
            // panning.
            case MotionEvent.ACTION_POINTER_DOWN:
                disableScroll();
                break;
            case MotionEvent.ACTION_MOVE:
                // Keeps the zoom focus pinned to the centre point while the finger moves.
                if (isEnableScrollFlag || needsRedraw) {
                    updateGestureFocus();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Restores both gestures so the next touch starts from a neutral state.
                if (mapView != null) {
                    mapView.getMap().setScrollGesturesEnabled(true);
                    mapView.getMap().setZoomGesturesEnabled(true);
                }
                notifyPreScreenCrews();
                isEnableScrollFlag = true;
                needsRedraw = true;
                break;
        }

        // Every event is passed in so double taps are detected; the touch still reaches the
        // MapView through super.
        gestureDetector.onTouchEvent(motionEvent);

        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Returns the camera target as a MapGeoPosition. With coordinate correction on, offsetPosition
     * shifts it to the point under the pin. Returns null without a map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {
        if (mapView != null) {
            CameraPosition position = mapView.getMap().getCameraPosition();
            MapGeoPosition mapGeoPosition = new MapGeoPosition();
            if (shouldUseCoordinatesCorrection) {
                mapGeoPosition.setLatitude(position.getTarget().getLatitude());
                mapGeoPosition.setLongitude(position.getTarget().getLongitude());

                return offsetPosition(mapGeoPosition, position.getZoom(), true);
            }
            mapGeoPosition.setLatitude(position.getTarget().getLatitude());
            mapGeoPosition.setLongitude(position.getTarget().getLongitude());
            return mapGeoPosition;
        }
        return null;
    }

    /**
     * Returns -1 when there is no map.
     */
    @Override
    public float getCurrentZoom() {
        if (mapView != null) {
            return mapView.getMap().getCameraPosition().getZoom();
        } else {
            return -1.0f;
        }
    }

    /**
     * Projects the base class's touch middle point to map coordinates. Returns null when either is
     * missing or the point falls off the map.
     */
    @Override
    protected LatLng getMapCurrentPoint() {
        android.graphics.Point middle = getTouchEventMiddlePoint();
        if (mapView != null && middle != null) {

            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return null;
            }

            Point point = mapWindow.screenToWorld(new ScreenPoint(middle.x, middle.y));
            if (point != null) {
                return new LatLng(point.getLatitude(), point.getLongitude());
            }
        }
        return null;
    }

    /**
     * Returns the camera target shifted up to the pin by offsetPosition, or an empty
     * MapGeoPosition without a map.
     */
    @Override
    protected MapGeoPosition getPinPosition() {
        return ((mapView != null) ? offsetPosition(new MapGeoPosition(mapView.getMap().getCameraPosition().getTarget().getLatitude(), mapView.getMap().getCameraPosition().getTarget().getLongitude()), mapView.getMap().getCameraPosition().getZoom(), true) : new MapGeoPosition());
    }

    /**
     * Changes the zoom instantly and keeps target, azimuth and tilt. A zoom outside the map's
     * min..max range is dropped, not clamped: with a range of 0..21, setZoom(23) leaves the camera
     * as it is.
     */
    @Override
    public void setZoom(float zoom) {
        if (mapView != null) {
            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();
            if (zoom > maxZoom || zoom < minZoom) {
                return;
            }
            CameraPosition position = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), zoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());
            mapView.getMap().move(position);
        }
    }

    /**
     * Installs the double-tap handler. It zooms around the pin centre, or around the tap point
     * when there is no pin centre, by doubling the current zoom, so 7 becomes 14. The gesture
     * focus point is moved there first so MapKit's own gestures also pivot on it. cameraLocked
     * holds during the 0.75 s move and auto-fit is turned off. Returning true consumes the event.
     */
    private void initGestures() {

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LatLng center = null;

                if (getCenterLatLng(true) != null) {
                    center = getCenterLatLng(true);
                } else {
                    center = getClickPoint();
                }


                if (center == null || mapView == null) {
                    return true;
                }

                Point targetGeoPoint = new Point(center.latitude, center.longitude);

                ScreenPoint screenPoint = mapView.getMapWindow().worldToScreen(targetGeoPoint);

                mapView.setGestureFocusPoint(screenPoint);
                mapView.setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);

                CameraPosition cameraPosition = new CameraPosition(targetGeoPoint, mapView.getMap().getCameraPosition().getZoom() * 2f, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());

                cameraLocked = true;

                // The camera lock is released when the move ends, whether it finished or not.
                mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), finished -> {
                    cameraLocked = false;
                });

                cameraAutoFitEnabled = false;

                return true;
            }
        });
    }

    /**
     * Stops the MapView before MapKitFactory, the reverse of the start order in onResume.
     */
    @Override
    public void stopUpdates() {
        if (mapView != null) {
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    /**
     * Starts fitting the camera to a route. It is skipped while the user is touching and tracking,
     * or when needCheckAllPointsVisible is set and every point is already visible. Otherwise the
     * camera moves to mapGeoPosition at mapZoom, and onFitBoundsStep takes over when the move
     * ends.
     */
    @Override
    protected void drawRoute(MapGeoPosition mapGeoPosition, MapGeoPosition[] mapGeoPositions) {
        if (isTouchedAndTracking()) {
            return;
        }

        // The extremes are taken before the null checks; every later step of the fit loop reuses
        // them.
        LatLng north = GeoUtils.getExtremePoint(mapGeoPositions, GeoUtils.Direction.NORTH);
        LatLng south = GeoUtils.getExtremePoint(mapGeoPositions, GeoUtils.Direction.SOUTH);
        LatLng east = GeoUtils.getExtremePoint(mapGeoPositions, GeoUtils.Direction.EAST);
        LatLng west = GeoUtils.getExtremePoint(mapGeoPositions, GeoUtils.Direction.WEST);

        if (mapGeoPosition == null || mapView == null || mapView.getMap() == null) {
            return;
        }

        if (isInView(mapGeoPositions)) {
            return;
        }

        Point targetGeoPoint = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());

        CameraPosition cameraPosition = new CameraPosition(targetGeoPoint, mapZoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());

        mapView.getMap().move(cameraPosition, getCurrentAnimation(), finished -> onFitBoundsStep(north, south, east, west, mapGeoPosition, finished));
    }

    /**
     * Auto-centring is always on for this map.
     */
    @Override
    protected boolean isAutoCenterEnabled() {
        return true;
    }

    /**
     * Fits the camera to the bounding box of all points in the list, then zooms out by 0.8 so the
     * route keeps a margin: a box that fits at 14.3 is shown at 13.5. The move animates smoothly
     * over 0.75 s and has no completion callback.
     */
    @Override
    protected void drawRouteList(MapGeoPosition mapGeoPosition, List list) {
        if (mapView == null || isTouchedAndTracking()) {
            return;
        }

        Polyline routeLine = null;

        PolylineBuilder polylineBuilder = new PolylineBuilder();

        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            MapGeoPosition mapGeoPosition2 = (MapGeoPosition) iterator.next();
            Point point = new Point(mapGeoPosition2.getLatitude(), mapGeoPosition2.getLongitude());
            polylineBuilder.append(point);
        }

        routeLine = polylineBuilder.build();

        BoundingBox bounds = BoundingBoxHelper.getBounds(routeLine);

        CameraPosition cameraPosition = mapView.getMap().cameraPosition(bounds);

        CameraPosition correctedCameraPosition = new CameraPosition(cameraPosition.getTarget(), cameraPosition.getZoom() - 0.80f, cameraPosition.getAzimuth(), cameraPosition.getTilt());

        mapView.getMap().move(correctedCameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), null);
    }

    /**
     * Jumps instantly to the default zoom at the current target and resets azimuth and tilt to 0.
     */
    @Override
    public void resetView() {
        if (mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), MapSettings.getInstance().getDefaultZoom(), 0, 0);

            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * Every route layer and cached track is cleared whatever the argument is. clearMarkers == true
     * also removes all markers.
     */
    @Override
    public void setCameraEnabled(boolean clearMarkers) {
        if (clearMarkers) {
            clearAllMarkers();
        }
        // Disposing both route animations also marks them finished, so applyOrderTrack and
        // applyTrack can start new ones afterwards.
        cancelRouteTask();
        clearTrackLayer();
        clearRouteLayer();
        clearTransportRoute();
        cancelReleaseTask();
        clearOrderRoute();
        clearReleaseLayer();
        clearRouteBackLayer();
        clearSourceLayer();
        // Nulls mainTrack, secondaryTrack, orderTrack and routeTrack, so the draw methods guarded
        // by them draw again on the next showMarkers.
        resetTracks();
        clearSourceRoute();
        clearReleaseRoute();
    }

    /**
     * Dims the map by adding one semi-transparent polygon to glassLayer, spanning latitudes -89.3
     * to 89.3 and almost every longitude. Repeated enables keep that single polygon; disabling
     * removes it only while it is still valid.
     */
    @Override
    protected void updateRouteBounds(boolean enabled) {
        if (enabled) {
            if (boundsPolygon == null) {
                List<Point> exteriorList = new ArrayList<Point>();

                exteriorList.add(new Point(-89.3d, 179.9999d));
                exteriorList.add(new Point(89.3d, 179.9999d));
                exteriorList.add(new Point(89.3d, -179.9999d));
                exteriorList.add(new Point(-89.3d, -179.9999d));

                LinearRing exteriorRing = new LinearRing(exteriorList);

                List<LinearRing> interiorRings = new ArrayList<LinearRing>();

                Polygon polygon = new Polygon(exteriorRing, interiorRings);

                boundsPolygon = glassLayer.addPolygon(polygon);

                boundsPolygon.setStrokeWidth(0.0f);
                boundsPolygon.setFillColor(ContextCompat.getColor(getContext(), R.color.yandex_map_semi_transparent_layer));
            }
        } else if (boundsPolygon != null && boundsPolygon.isValid()) {
            glassLayer.remove(boundsPolygon);
            boundsPolygon = null;
        }
    }

    /**
     * One step of the fit-to-route loop. It records the target in lastPoint, animates there at the
     * given zoom while keeping azimuth and tilt, and passes the finish to onZoomStep with the zoom
     * range read before the move.
     */
    public void moveToCurrentPoint(MapGeoPosition mapGeoPosition, LatLng north, LatLng south, LatLng east, LatLng west, float zoom) {
        if (mapView != null) {

            float maxZoom = mapView.getMap().getMaxZoom();
            float minZoom = mapView.getMap().getMinZoom();

            Point targetGeoPoint = new Point(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());

            lastPoint = targetGeoPoint;

            CameraPosition cameraPosition = new CameraPosition(targetGeoPoint, zoom, mapView.getMap().getCameraPosition().getAzimuth(), mapView.getMap().getCameraPosition().getTilt());

            mapView.getMap().move(cameraPosition, getCurrentAnimation(), finished -> onZoomStep(zoom, maxZoom, minZoom, north, south, east, west, finished));
        }
    }

    /**
     * Must run once the MapView exists. It creates tapListeners, which addMarker writes to,
     * registers the camera listener, and creates every layer through initLayers.
     */
    protected void initCameraListener() {
        tapListeners = new HashMap<MapObjectTapListener, MapMarkerDescriptor>();

        cameraListener = (map, cameraPosition, cameraUpdateReason, finished) -> onCameraChanged(map, cameraPosition, cameraUpdateReason, finished);

        if (mapView != null) {
            mapView.getMap().addCameraListener(cameraListener);
        }

        initLayers();
    }

    /**
     * Starts MapKitFactory before the MapView, as MapKit expects, and then resumes the base class.
     */
    @Override
    public void onResume() {
        MapKitFactory.getInstance().onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        super.onResume();
    }

    /**
     * Seeds mapZoom with the optimal zoom so the first drawRoute move uses it. Then it jumps,
     * without animation, to the configured initial point with azimuth and tilt at 0.
     */
    protected void setInitialPosition() {
        if (mapInitialPosition != null && mapView != null) {
            mapZoom = MapSettings.getInstance().getOptimalZoom();

            CameraPosition cameraPosition = new CameraPosition(mapInitialPosition.getPoint(), MapSettings.getInstance().getOptimalZoom(), 0, 0);

            mapView.getMap().move(cameraPosition);
        }
    }

    /**
     * Draws one expanding, fading circle at the active order's departure address. If the address
     * has no coordinates, a new AddressAfterCreating built from it is moved to the city centre.
     * The circle grows from 0 to the radius from getScreenWidthInMeters over 7 s while its colour
     * fades over 5.5 s, and the end of the fade removes it. Each call adds a new circle, so
     * repeated calls overlap.
     */
    @Override
    public void startRippleAnimation() {
        if (mapView != null) {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

            if (createdOrder != null) {
                AddressAfterCreating departureAddress = createdOrder.getDepartureAddress();

                if (departureAddress != null) {
                    if (!departureAddress.withCoordinates()) {
                        departureAddress = new AddressAfterCreating(departureAddress);
                        setAddressToCityCenter(departureAddress);
                    }

                    if (departureAddress.withCoordinates()) {
                        // Stored in the base class as the last departure position.
                        lastDeparturePosition = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());

                        float meters = getScreenWidthInMeters();

                        // The centre is fixed on first use. A later order with another address
                        // keeps the old centre until clearCircleLayer resets it.
                        if (departurePoint == null) {
                            departurePoint = new Point(departureAddress.getLatitude(), departureAddress.getLongitude());
                        }

                        if (departureCircle == null) {
                            departureCircle = new Circle(departurePoint, 0.0f);
                        }

                        // Starts with stroke width 0, filled with the accent colour; the object is
                        // tracked only if MapKit reports it as valid.
                        CircleMapObject departureCircleObj = circleLayer.addCircle(departureCircle, 0, 0f, accentColor);
                        if (departureCircleObj.isValid()) {
                            circles.add(departureCircleObj);
                        }

                        animateRadius(departurePoint, departureCircleObj, meters, 0);
                        animateCircle(departureCircleObj);
                    }
                }
            }
        }
    }

    /**
     * Acts only when the chosen zoom is above 13. It then locks the camera and starts the zoom-out
     * chain in moveCameraTo.
     */
    @Override
    public void moveToAddressPosition(MapGeoPosition addressPosition, boolean optimalZoom) {
        if (mapView != null) {
            float zoom = optimalZoom ? MapSettings.getInstance().getOptimalZoom() : mapView.getMap().getCameraPosition().getZoom();

            if (zoom > 13f) {
                cameraLocked = true;
                moveCameraTo(addressPosition, zoom);
            }
        }
    }

    /**
     * If a programmatic move still holds the lock, jumps straight to lastPoint at zoom 13 with
     * azimuth and tilt 0. The lock is released in every case.
     */
    @Override
    public void updateMapState() {
        if (lastPoint != null && cameraLocked && mapView != null) {
            CameraPosition cameraPosition = new CameraPosition(lastPoint, 13.0f, 0, 0);
            mapView.getMap().move(cameraPosition);
        }
        cameraLocked = false;
    }

    /**
     * Does nothing for this map.
     */
    @Override
    public void clearPendingTrack() {

    }

    /**
     * Converts a screen point to map coordinates after moving it up by the map_road_event_offset
     * dimension, clamped at the top edge: with a 60 px offset, y = 40 is read at y = 0. Returns
     * null without a map, a window or a resolved point.
     */
    @Override
    public MapGeoPosition getPositionFromScreen(double x, double y) {
        y = y - ((int) this.getContext().getResources().getDimension(R.dimen.map_road_event_offset));

        if (mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();

            if (mapWindow == null) {
                return null;
            }

            Point geoPoint = mapWindow.screenToWorld(new ScreenPoint((float) x, (float) Math.max(y, 0)));
            if (geoPoint != null) {
                return new MapGeoPosition(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }
        return null;
    }

    /**
     * Shifts the position south, in place, by the latitude gap between the camera target and a
     * screen point below the centre. Nothing changes without a window or a resolved point.
     */
    @Override
    protected void applyMapCenter(MapGeoPosition position) {
        if (mapView != null) {

            MapWindow mapWindow = mapView.getMapWindow();
            if (mapWindow == null) {
                return;
            }

            int viewHeight = getHeight();
            int mapAndPinBottomMiddleHeight = viewHeight / 2;

            int viewWidth = getWidth();
            int mapAndPinBottomMiddleWidth = viewWidth / 2;

            // With height 2000 and bottomPadding 800: half is 1000, visible is 1200,
            // correctedYOffsetToMap = 1000 + (1000 - 1200) = 800, and correctedYCentralToMap = 800
            // + 600 = 1400. That point lies as far below the centre (400 px) as the middle of the
            // visible area (600) lies above it. With bottomPadding 0 it is the centre itself and
            // the gap is 0.
            int visibleMapHeight = viewHeight - this.bottomPadding;

            int correctedYOffsetToMap = mapAndPinBottomMiddleHeight + (mapAndPinBottomMiddleHeight - visibleMapHeight);
            int correctedYCentralToMap = correctedYOffsetToMap + (visibleMapHeight / 2);


            Point geoPoint = mapWindow.screenToWorld(new ScreenPoint(mapAndPinBottomMiddleWidth, correctedYCentralToMap));
            if (geoPoint != null) {
                Point target = mapView.getMap().getCameraPosition().getTarget();

                // abs makes the shift southward whichever side the point falls on.
                double latDiff = Math.abs(geoPoint.getLatitude() - target.getLatitude());

                position.setLatitude(position.getLatitude() - latDiff);
            }
        }
    }

    /**
     * Tears down in order: circles, route layers and animations, the camera listener and MapView,
     * the zoom flow, then MapKitFactory. setCameraEnabled(true) then clears the markers and every
     * remaining route layer. After that the base class is destroyed and mapView is nulled, which
     * turns most later calls into no-ops.
     */
    @Override
    public void onDestroy() {
        clearCircleLayer();
        clearRouteLayer();
        clearRouteBackLayer();
        cancelReleaseTask();
        clearTransportRoute();
        cancelRouteTask();
        clearTrackLayer();
        releaseMap();

        if (flowSubscription != null) {
            flowSubscription.dispose();
            flowSubscription = null;
        }

        MapKitFactory.getInstance().onStop();

        setCameraEnabled(true);

        resetTracks();
        clearSourceRoute();
        clearReleaseRoute();

        super.onDestroy();

        mapView = null;
    }

    /**
     * Sends a route descriptor to its drawer by marker type and ignores unknown types. Type -104
     * draws the animated order track, except on the transport history screen and the two order
     * history screens, which get the static line.
     */
    public void applyTrackType(RouteMarkerDescriptor routeMarkerDescriptor) {
        if (routeMarkerDescriptor == null) {
            return;
        }
        switch (routeMarkerDescriptor.getMarkerType()) {
            case -113:
                drawDestinationRoute(routeMarkerDescriptor);
                break;
            case -112:
                drawSourceRoute(routeMarkerDescriptor);
                break;
            case -111:
                drawReleaseRoute(routeMarkerDescriptor);
                break;
            case -109:
                drawCompletedRoute(routeMarkerDescriptor);
                break;
            case -107:
                applyTrack(routeMarkerDescriptor);
                break;
            case -106:
                drawReleaseTrack(routeMarkerDescriptor);
                break;
            case -104:
                if (markersDisplayingType != MapScreenContext.SPECIAL_TRANSPORT_HISTORY && markersDisplayingType != MapScreenContext.ORDERS_HISTORY && markersDisplayingType != MapScreenContext.ORDERS_HISTORY_DETAIL) {
                    applyOrderTrack(routeMarkerDescriptor);
                } else {
                    drawOrderTrack(routeMarkerDescriptor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Zooms toward the optimal zoom one interval tick at a time, keeping mapGeoPosition under the
     * pin. readyForUpdate stays false, so moveCamera ignores calls, until stepZoomAnimation
     * reaches the target. Example, from zoom 12 to 16: duration = 100 / 4 = 25 ms, the animation
     * lasts 0.025 s and step = 100 / 25 * 0.25 = 1, so ticks every 25 ms move through 13, 14, 15
     * and 16.
     */
    @Override
    public void setPinPosition(MapGeoPosition mapGeoPosition) {
        if (mapView != null) {
            readyForUpdate = false;
            float optimalZoom = MapSettings.getInstance().getOptimalZoom();
            long duration = calcDuration(mapView.getMap().getCameraPosition().getZoom(), optimalZoom);

            float x = 0.55f;
            // Already at the optimal zoom, the 0.55 s animation is kept, and the first tick at
            // time 0 finds the target reached.
            if (optimalZoom != mapView.getMap().getCameraPosition().getZoom()) {
                x = duration / 1000f;
            }

            Animation animation = new Animation(Animation.Type.SMOOTH, x);

            float step = calcStep(duration);

            // Only one zoom flow may run, so a new pin position replaces the old flow.
            if (flowSubscription != null) {
                flowSubscription.dispose();
            }

            // onBackpressureDrop discards ticks the main thread has not taken yet instead of
            // queueing them.
            flowSubscription = Flowable.interval(0L, duration, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> stepZoomAnimation(mapGeoPosition, optimalZoom, step, animation, tick));
        }
    }

    /**
     * Fades the circle's fill from accentColor to accentTransparentColor over 5.5 s, then removes
     * the circle from circles and from circleLayer.
     */
    public void animateCircle(CircleMapObject circle) {
        ValueAnimator valueAnimator = new ValueAnimator();

        valueAnimator.setIntValues(accentColor, accentTransparentColor);
        valueAnimator.setEvaluator(colorEvaluator);

        valueAnimator.addUpdateListener(animation -> updateCircleColor(circle, animation));

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal runs only while the object reports valid, so one already removed by
                // onAnimationCancel or clearCircleLayer is skipped. Android also calls
                // onAnimationEnd after a cancel, so this runs then too. Errors are logged, not
                // thrown.
                if (circle != null) {
                    try {
                        if (circle.isValid()) {
                            circles.remove(circle);
                        }
                    } catch (Throwable throwable) {
                        AppLogger.getInstance().logException(throwable);
                    }
                }
                if (circle != null) {
                    try {
                        if (circle.isValid()) {
                            circleLayer.remove(circle);
                        }
                    } catch (Throwable throwable) {
                        AppLogger.getInstance().logException(throwable);
                    }
                }
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (circle != null && circle.isValid()) {
                    circles.remove(circle);
                }

                if (circle != null && circle.isValid()) {
                    circleLayer.remove(circle);
                }

                super.onAnimationCancel(animation);
            }
        });

        valueAnimator.setDuration(5500);
        valueAnimator.start();
    }

    /**
     * Grows the circle's radius linearly from the from value to the to value over 7 s. Both values
     * are cut to whole numbers first, so 512.8 becomes 512. updateCircleGeometry ignores updates
     * once the circle reports invalid.
     */
    public void animateRadius(Point point, CircleMapObject circle, double to, double from) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt((int) from, (int) to);
        valueAnimator.setInterpolator(interpolator);

        valueAnimator.addUpdateListener(animation -> updateCircleGeometry(circle, point, animation));

        valueAnimator.setDuration(7000);
        valueAnimator.start();
    }

    private static void updateCircleColor(CircleMapObject circle, ValueAnimator animation) {
        if (circle != null && circle.isValid()) {
            circle.setFillColor((Integer) animation.getAnimatedValue());
        }
    }

    private static void updateCircleGeometry(CircleMapObject circle, Point point, ValueAnimator animation) {
        int radius = (Integer) animation.getAnimatedValue();
        if (circle != null && circle.isValid()) {
            circle.setGeometry(new Circle(point, radius));
        }
    }

    /**
     * Computes the latitude gap between the camera target and the screen point under the pin,
     * centred horizontally at the pin top margin. moveUp == true adds it, turning a camera target into
     * the pin position. moveUp == false subtracts it, turning a pin position into a camera target.
     * Longitude is unchanged. Without a window, or if the point does not resolve, the input is
     * returned as is. The zoom argument is not used.
     */
    protected MapGeoPosition offsetPosition(MapGeoPosition mapGeoPosition, double zoom, boolean moveUp) {

        if (mapView != null) {
            if (mapView.getMapWindow() == null) {
                return mapGeoPosition;
            }

            int pinTopMargin = getPinViewTopMarginPx();
            int viewWidth = DisplayUtils.getScreenWidth();
            int middlePointWidth = viewWidth / 2;
            int middlePointHeight = pinTopMargin;

            ScreenPoint middlePoint = new ScreenPoint(middlePointWidth, middlePointHeight);

            Point newGeopoint = mapView.getMapWindow().screenToWorld(middlePoint);

            if (newGeopoint == null) {
                return mapGeoPosition;
            }
            Point target = mapView.getMap().getCameraPosition().getTarget();
            // Example: if the sample point resolves to 55.760 and the target is 55.752, latDiff is
            // 0.008, so a position at 55.750 becomes 55.758 with moveUp and 55.742 without it.
            double latDiff = Math.abs(newGeopoint.getLatitude() - target.getLatitude());

            MapGeoPosition mapGeoPositionNew = new MapGeoPosition();

            mapGeoPositionNew.setLongitude(mapGeoPosition.getLongitude());
            mapGeoPositionNew.setLatitude(mapGeoPosition.getLatitude() - (moveUp ? -latDiff : latDiff));

            return mapGeoPositionNew;
        }

        return mapGeoPosition;
    }

    /**
     * Centres the camera on the position at the current zoom and resets azimuth and tilt. Calls
     * are dropped, not queued, while readyForUpdate is false; during an animated move it stays
     * false until onMoveFinished. On the create-order screen the move animates only when
     * cameraAnimationEnabled is also set.
     */
    @Override
    public void moveCamera(MapGeoPosition position, boolean calculateOffset) {
        if (readyForUpdate && mapView != null && position != null && position.withCoordinates()) {
            if (displayType == DisplayType.CREATE_ORDER) {
                calculateOffset = calculateOffset & cameraAnimationEnabled;
            }

            readyForUpdate = false;

            Point cameraTarget = null;
            // With correction on, the target is moved down by the pin gap so the position lands
            // under the pin. The ripple screen and the departure-with-crews screen centre on the
            // position itself.
            if (shouldUseCoordinatesCorrection && markersDisplayingType != MapScreenContext.RIPPLE_ANIMATION && markersDisplayingType != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS) {

                MapGeoPosition geoPosition = offsetPosition(position, mapView.getMap().getCameraPosition().getZoom(), false);

                cameraTarget = new Point(geoPosition.getLatitude(), geoPosition.getLongitude());


            } else {
                cameraTarget = new Point(position.getLatitude(), position.getLongitude());
            }

            CameraPosition cameraPosition = new CameraPosition(cameraTarget, mapView.getMap().getCameraPosition().getZoom(), 0.0F, 0.0F);

            if (calculateOffset) {
                mapView.getMap().move(cameraPosition, new Animation(Animation.Type.SMOOTH, 0.75f), (e) -> onMoveFinished(e));
            } else {
                mapView.getMap().move(cameraPosition);
                // An instant move completes at once, so the next call is accepted immediately.
                readyForUpdate = true;
            }
        }
    }

    /**
     * Sets crew placemark opacity. Every marker is opaque when isNotBusType() is false. In crew
     * route mode an assigned crew is dimmed to 0.35 only while the active order is in progress.
     * Any other marker is opaque only for an assigned crew id or a free crew, and 0.35 otherwise.
     */
    protected float markerOpacity(MapMarkerDescriptor markerDescriptor) {
        if (!isNotBusType()) {
            return 1.0f;
        }

        if (isCrewRouteMode() && isAssignedCrewMarker(markerDescriptor)) {
            if (OrderController.getInstance().isActiveOrderInProgress()) {
                return 0.35f;
            }
            return 1.0f;
        }

        return ((isAssignedCrewId(markerDescriptor.getMarkerType().intValue()) || markerDescriptor.isFree()) ? 1.0f : 0.35f);
    }

    /**
     * Decides the centred flag passed to createMarkerView. On the ripple screen, a positive marker
     * type with an active order whose track has at least two points is centred while the truncated
     * zoom is below 14: 13.9 becomes 13 and counts, 14.0 does not. Types -100, -101 and -103 are
     * centred on the history detail screen. Everything else, including null, is not centred.
     */
    protected boolean shouldCenterMarker(MapMarkerDescriptor markerDescriptor) {
        CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

        if (markerDescriptor != null) {
            if (markerDescriptor.getMarkerType().intValue() > 0 && createdOrder != null && createdOrder.getTrack() != null && createdOrder.getTrack().length > 1) {
                if (markersDisplayingType != null && markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION && mapView != null) {
                    return (int) mapView.getMap().getCameraPosition().getZoom() < 14.0f;
                }
            }

            if ((markerDescriptor.getMarkerType().intValue() == -100 || markerDescriptor.getMarkerType().intValue() == -103 || markerDescriptor.getMarkerType().intValue() == -101) && markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL) {
                return true;
            }
        }

        return false;
    }

    /**
     * Brings up the map. The API key is set only while MapSettings reports none, MapKit is
     * initialised, and the layout holding the MapView is inflated. Rotation and tilt are disabled
     * and night mode follows the theme. The listener, layers, initial camera and gestures are then
     * set up in that order, before the listener's state reset and the base class's onMapReady.
     */
    @Override
    public void onMapReady() {

        if (!MapSettings.getInstance().isApiKeySet()) {
            MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));

            MapSettings.getInstance().setApiKeySet(true);
        }

        MapKitFactory.initialize(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);

        mapView = findViewById(R.id.yandex_map_view);

        if (mapView != null) {

            mapView.getMap().setRotateGesturesEnabled(false);
            mapView.getMap().setTiltGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);

            mapView.getMap().setNightModeEnabled(SystemUtils.isDarkThemeActive());

            initCameraListener();
            setInitialPosition();
            initGestures();

            if (mapListener != null) {
                mapListener.onStateReset();
            }
        }

        super.onMapReady();
    }

    /**
     * Same stop order as stopUpdates.
     */
    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        MapKitFactory.getInstance().onStop();
    }

    @Override
    protected void showMarkers(List markers, boolean clearMarkers) {
        // A null list or clearMarkers == true wipes every marker. A null list then returns with nothing
        // drawn.
        if (markers == null || clearMarkers) {
            clearAllMarkers();
        }

        if (mapView == null || markers == null) {
            return;
        }

        // Removes placemarks that no longer match the new list before matching the rest, so
        // findMarkerFor below sees only the survivors.
        refreshMarkers(markers);

        // Clears cached routes that no longer match the active order, so the route descriptors
        // further down can be drawn again.
        syncWithOrder();

        Calendar last = null;

        // Sorted in place, so the caller's list order changes as well.
        Collections.sort(markers, MapMarkerFactory.createKeyPointComparator());

        Iterator it = markers.iterator();
        while (it.hasNext()) {
            MapMarkerDescriptor mapMarkerDescriptor = (MapMarkerDescriptor) it.next();
            if (mapMarkerDescriptor != null && mapMarkerDescriptor.isPointMarker()) {
                LatLng latLng = mapMarkerDescriptor.getPosition();

                Point point = new Point(latLng.latitude, latLng.longitude);

                PlacemarkMapObject placemarkMapObject = findMarkerFor(mapMarkerDescriptor);
                // Existing crew placemarks, those with positive types, get their opacity refreshed
                // on every pass.
                if (placemarkMapObject != null && mapMarkerDescriptor.getMarkerType().intValue() > 0) {

                    placemarkMapObject.setOpacity(markerOpacity(mapMarkerDescriptor));
                }

                // Stored in a field that refreshMarkers reads on the next pass.
                needsCenterUpdate = shouldCenterMarker(mapMarkerDescriptor);

                if (placemarkMapObject == null) {
                    placemarkMapObject = addMarker(mapMarkerDescriptor, point, needsCenterUpdate);
                    if (mapMarkerDescriptor.getMarkerType().intValue() > 0) {
                        placemarkMapObject.setOpacity(markerOpacity(mapMarkerDescriptor));
                    }

                    // The first new marker starts animating at once, and its head key-point time
                    // becomes the base for the later delays.
                    if (last == null) {
                        scheduleMarkerAnimation(placemarkMapObject, 0L);

                        KeyPoint keyPoint = (KeyPoint) mapMarkerDescriptor.getKeyPointQueue().peek();

                        if (keyPoint != null) {
                            last = keyPoint.getTimeInCalendarFormat();
                        }
                    } else {
                        // Example: heads at 10:00:00 and 10:00:03 start the second marker 3000 ms
                        // later, while a head earlier than the base starts at once. A marker
                        // without a head key point is not scheduled and leaves the base unchanged.
                        KeyPoint keyPoint = (KeyPoint) mapMarkerDescriptor.getKeyPointQueue().peek();
                        if (keyPoint != null) {
                            Calendar next = keyPoint.getTimeInCalendarFormat();

                            // keeps the delay between markers equal to the gap between their key point times
                            scheduleMarkerAnimation(placemarkMapObject, Math.max(next.getTimeInMillis() - last.getTimeInMillis(), 0L));

                            last = next;
                        }
                    }
                } else {
                    // With a bonus set, a placemark that is already tracked gets its icon
                    // re-rendered from a new marker view.
                    if (OrderController.getInstance().isBonusSet() && (MapMarkerDescriptor) markerMap.get(placemarkMapObject) != null) {
                        CustomMarkerView markerView = createMarkerView(mapMarkerDescriptor, needsCenterUpdate);
                        if (markerView != null) {
                            ImageProvider markerImg = markerImage(markerView);
                            placemarkMapObject.setIcon(markerImg);
                        }
                    }

                    // Non-zero types merge the new key points into the tracked descriptor and
                    // continue the animation chain. Type 0 placemarks jump straight to the new
                    // point.
                    if (mapMarkerDescriptor.getMarkerType() != 0) {
                        updateMarkerData(placemarkMapObject, mapMarkerDescriptor);
                        runMarkerAnimation(placemarkMapObject);
                    } else {
                        moveMarker(placemarkMapObject, point);
                    }
                }

                if (mapMarkerDescriptor.getMarkerType().intValue() == 1) {
                    //store marker animation chain
                    AppLogger.getInstance().debugTagged(YandexMapView.class, "MARKERS_ANIM", mapMarkerDescriptor.getKeyPointQueue().toString());
                }

            } else if (mapMarkerDescriptor != null && !mapMarkerDescriptor.isPointMarker() && mapMarkerDescriptor instanceof RouteMarkerDescriptor) {
                // Non-point route descriptors are drawn by type instead of being placed as
                // markers.
                applyTrackType((RouteMarkerDescriptor) mapMarkerDescriptor);
            }
        }
    }

    /**
     * Removes every valid ripple circle from the list and the layer. The copy-on-write list
     * iterates over a snapshot, so removing during the loop is allowed. The cached departure point
     * and circle are reset so the next ripple is built at the current address.
     */
    @Override
    protected void clearCircleLayer() {
        Iterator it = circles.iterator();
        while (it.hasNext()) {
            CircleMapObject object = (CircleMapObject) it.next();
            if (object != null && object.isValid()) {
                circles.remove(object);
            }
            if (object != null && object.isValid()) {
                circleLayer.remove(object);
            }
        }

        departureCircle = null;
        departurePoint = null;
    }

    /**
     * True when a placemark still shows the same marker. Both descriptors must be selected or both
     * unselected. For point markers, the placemark and the new position must also agree after
     * rounding to 5 decimals: 55.7512341 and 55.7512349 both give 55.75123. A new position with
     * latitude or longitude at or below 0 never matches. Non-point markers match on selection
     * alone. Any null argument or an invalid placemark gives false.
     */
    private boolean isSameMarker(PlacemarkMapObject placemark, MapMarkerDescriptor descriptorFromList, MapMarkerDescriptor descriptor) {
        if (placemark != null && placemark.isValid() && descriptorFromList != null && descriptor != null) {
            if ((descriptorFromList.isSelected() && !descriptor.isSelected()) || (!descriptorFromList.isSelected() && descriptor.isSelected())) {
                return false;
            }

            if (descriptorFromList.isPointMarker()) {
                LatLng oldPosition = new LatLng(NumberUtils.roundTo(placemark.getGeometry().getLatitude(), 5), (NumberUtils.roundTo(placemark.getGeometry().getLongitude(), 5)));

                if (descriptorFromList.getPosition() != null && descriptorFromList.getPosition().latitude > 0 && descriptorFromList.getPosition().longitude > 0) {
                    LatLng newPosition = new LatLng(NumberUtils.roundTo(descriptorFromList.getPosition().latitude, 5), NumberUtils.roundTo(descriptorFromList.getPosition().longitude, 5));
                    return newPosition.equals(oldPosition);
                }

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Advances a placemark's key-point chain by one leg. pollKeyPoint gives the start and the next
     * queued point is the end. The icon is re-rendered facing the leg's direction, with the
     * selection highlight overlaid for a selected crew. A leg whose start and end are equal is a
     * pause: the end is dropped and the next leg is scheduled after the duration. Otherwise a
     * linear LatLng animator moves the placemark, and its listener starts the next leg when it
     * ends.
     */
    private void runMarkerAnimation(PlacemarkMapObject placemarkMapObject) {
        KeyPoint keyPointStart = pollKeyPoint(placemarkMapObject);
        if (keyPointStart == null) {
            return;
        }
        MapMarkerDescriptor markerDescriptor = (MapMarkerDescriptor) markerMap.get(placemarkMapObject);
        if (markerDescriptor == null) {
            return;
        }
        Queue<KeyPoint> keyPointQueue = markerDescriptor.getKeyPointQueue();

        if (keyPointQueue.isEmpty()) {
            return;
        }

        KeyPoint keyPointEnd = keyPointQueue.peek();
        if (keyPointEnd == null) {
            return;
        }
        if (!keyPointEnd.withCoordinates()) {
            return;
        }

        // -1 means the key point has no usable rotation, so the bearing between the two points is
        // used instead.
        float direction = keyPointStart.getValidRotation(keyPointEnd);

        if (direction == -1) {
            direction = new GeoUtils().bearing(keyPointStart.getLatLng(), keyPointEnd.getLatLng());
        }

        Bitmap markerBitmap = createMarkerBitmap(MapMarkerFactory.getDefaultIconId(), direction, markerDescriptor);

        if (isSelectedCrewMarker(markerDescriptor)) {
            Bitmap highlightBitmap = getSelectionBitmap();
            if (highlightBitmap != null) {
                markerBitmap = BitmapUtils.overlayCentered(markerBitmap, highlightBitmap);
            }
        }

        // A fresh random id gives each rotated icon its own image key, so an earlier bitmap is not
        // reused.
        ImageProvider markerProvider = ImageProvider.fromBitmap(markerBitmap, false, UUID.randomUUID().toString());

        placemarkMapObject.setIcon(markerProvider);

        long duration;

        // A leg resumed after cancellation uses the remaining time saved by the listener: a 4000
        // ms leg canceled after 1500 ms resumes with 2500 ms.
        if (keyPointStart.getActualDuration() != 0) {
            duration = keyPointStart.getActualDuration();
        } else {
            duration = keyPointStart.getDuration();
        }

        ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), keyPointStart.getLatLng(), keyPointEnd.getLatLng());

        // Equal points make no animator run; the created animator is simply dropped.
        if (keyPointStart.sameCoordinates(keyPointEnd)) {
            keyPointQueue.poll();
            scheduleMarkerAnimation(placemarkMapObject, duration);
            if (markerDescriptor.getMarkerType() == 1) {
                AppLogger.getInstance().debugTagged(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s in %2$d ms", keyPointStart.getLatLng().toString(), duration));
            }
        } else {
            if (markerDescriptor.getMarkerType() == 1) {
                AppLogger.getInstance().debugTagged(YandexMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", keyPointStart.getLatLng().toString(), keyPointEnd.getLatLng().toString(), direction, duration, keyPointQueue.size()));
            }
            animator.setDuration(duration);
            animator.setInterpolator(LINEAR_INTERPOLATOR);

            animator.addUpdateListener(createMarkerUpdateListener(placemarkMapObject, keyPointStart, markerDescriptor));
            animator.addListener(createMarkerAnimationListener(placemarkMapObject, keyPointStart, keyPointEnd, duration, animator, markerDescriptor, keyPointQueue));

            // Kept in the base class's animators list until the listener's end callback removes
            // it.
            animators.add(animator);
            animator.start();
        }
    }

    /**
     * Returns the start of the next leg, or null when no leg can run: an invalid or untracked
     * placemark, a null or negative type, or fewer than two queued points. A saved current key
     * point with coordinates, left by a running or interrupted leg, is reused without touching the
     * queue; otherwise the head is polled. Example: a queue A, B, C with no current point returns
     * A and leaves B as the end.
     */
    private KeyPoint pollKeyPoint(PlacemarkMapObject placemarkMapObject) {
        if (placemarkMapObject == null || !placemarkMapObject.isValid()) {
            return null;
        }

        MapMarkerDescriptor markerDescriptor = (MapMarkerDescriptor) markerMap.get(placemarkMapObject);
        if (markerDescriptor == null) {
            return null;
        }

        if (markerDescriptor.getMarkerType() == null ||
                markerDescriptor.getMarkerType().intValue() < 0) {
            return null;
        }

        Queue<KeyPoint> keyPointQueue = markerDescriptor.getKeyPointQueue();
        if (keyPointQueue.size() <= 1) {
            return null;
        }

        KeyPoint keyPoint = markerDescriptor.getCurrentKeyPoint();

        if (keyPoint != null && keyPoint.withCoordinates()) {
            return keyPoint;
        }

        return keyPointQueue.poll();
    }

    /**
     * Zoom-out chain. It moves to the position at zoomLevel with zoomAnimation, and onZoomInStep
     * repeats 0.04 lower while the zoom is above 13, so starting at 14 takes about 25 steps.
     */
    private void moveCameraTo(MapGeoPosition position, float zoomLevel) {
        lastPoint = new Point(position.getLatitude(), position.getLongitude());

        CameraPosition cameraPosition = new CameraPosition(lastPoint, zoomLevel, 0, 0);

        if (mapView != null) {
            mapView.getMap().move(cameraPosition, zoomAnimation, finished -> onZoomInStep(zoomLevel, position, finished));
        }
    }

    /**
     * Only finished moves continue the chain. When the zoom reaches 13 or interaction is not
     * allowed, the camera lock is released.
     */
    private void onZoomInStep(float zoom, MapGeoPosition position, boolean finished) {
        if (finished) {
            if (zoom > 13.0f && isMapInteractionAllowed()) {
                moveCameraTo(position, zoom - 0.04f);
            } else {
                cameraLocked = false;
            }
        }
    }

    /**
     * Creates the named object layers in a fixed order, from glassLayer to circleLayer, and
     * appends a ground sublayer named circleLayer. Without a window it returns and leaves every
     * layer field null.
     */
    private void initLayers() {
        if (mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();

            if (mapWindow == null) {
                return;
            }

            glassLayer = mapWindow.getMap().addMapObjectLayer("glassLayer");
            routeTransportLayer = mapWindow.getMap().addMapObjectLayer("routeTransportLayer");
            cmpRouteSourceLayer = mapWindow.getMap().addMapObjectLayer("cmpRouteSourceLayer");
            cmpRouteReleaseLayer = mapWindow.getMap().addMapObjectLayer("cmpRouteReleaseLayer");
            mapWindow.getMap().getSublayerManager().appendSublayer("circleLayer", SublayerFeatureType.GROUND);
            animatedRouteLayer = mapWindow.getMap().addMapObjectLayer("animatedDrderRouteLayer");
            orderRouteLayer = mapWindow.getMap().addMapObjectLayer("orderRouteLayer");
            sourceRouteLayer = mapWindow.getMap().addMapObjectLayer("sourceRouteLayer");
            releaseRouteLayer = mapWindow.getMap().addMapObjectLayer("releaseRouteLayer");
            departureRouteBackLayer = mapWindow.getMap().addMapObjectLayer("departureRouteBackLayer");
            departureRouteLayer = mapWindow.getMap().addMapObjectLayer("departureRouteLayer");
            markersLayer = mapWindow.getMap().addMapObjectLayer("markersLayer");
            circleLayer = mapWindow.getMap().addMapObjectLayer("circleLayer");
        }
    }

    /**
     * True when every point with coordinates lies inside the bounds of the four screen corners.
     * Returns false until needCheckAllPointsVisible is set, and for empty input, a missing window
     * or a corner that does not resolve. Null points and points without coordinates are skipped,
     * so an array holding only such points counts as in view.
     */
    private boolean isInView(MapGeoPosition[] points) {
        if (!needCheckAllPointsVisible) {
            return false;
        }

        if (mapView == null ||
                points == null || points.length <= 0) {
            return false;
        }

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null) {
            return false;
        }

        ScreenPoint topLeft = new ScreenPoint(0, 0);
        ScreenPoint topRight = new ScreenPoint(DisplayUtils.getScreenWidth(), 0);
        // The bottom corners sit bottomPadding above the screen bottom, so the lowest
        // bottomPadding pixels do not count as visible.
        ScreenPoint bottomLeft = new ScreenPoint(0, DisplayUtils.getScreenHeight() - bottomPadding);
        ScreenPoint bottomRight = new ScreenPoint(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight() - bottomPadding);

        Point topLeftGeo = mapWindow.screenToWorld(topLeft);
        Point topRightGeo = mapWindow.screenToWorld(topRight);
        Point bottomLeftGeo = mapWindow.screenToWorld(bottomLeft);
        Point bottomRightGeo = mapWindow.screenToWorld(bottomRight);

        if (topLeftGeo == null || topRightGeo == null || bottomLeftGeo == null || bottomRightGeo == null) {
            return false;
        }

        LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(topLeftGeo.getLatitude(), topLeftGeo.getLongitude())).include(new LatLng(topRightGeo.getLatitude(), topRightGeo.getLongitude())).include((new LatLng(bottomLeftGeo.getLatitude(), bottomLeftGeo.getLongitude()))).include(new LatLng(bottomRightGeo.getLatitude(), bottomRightGeo.getLongitude())).build();

        for (MapGeoPosition position : points) {
            if (position == null || !position.withCoordinates()) {
                continue;
            }
            if (!bounds.contains(position.getLatLng())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Alternative routes get the animated departure route. The call is ignored while a growth
     * animation runs; otherwise the old segments are cleared, the background line is drawn once
     * and the growth animation starts. Other routes are drawn as a static source line.
     */
    private void applyTrack(RouteMarkerDescriptor routeMarkerDescriptor) {
        if (routeMarkerDescriptor.isAlternative()) {
            if (!routeAnimationFinished) {
                return;
            }
            clearRouteLayer();
            cancelReleaseTask();
            setBalancedTrack(routeMarkerDescriptor);
            drawTrackLine(routeMarkerDescriptor);
            drawRouteLine(routeMarkerDescriptor);
        } else {
            drawSourceLine(routeMarkerDescriptor);
        }
    }

    /**
     * Draws a static line into cmpRouteReleaseLayer and records it as suggestedTrack. A non-null
     * suggestedTrack blocks further drawing until clearSourceRoute.
     */
    private void drawDestinationRoute(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((mapView == null) || (suggestedTrack != null)) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineObj = cmpRouteReleaseLayer.addPolyline(polyline);

            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColorForType(getContext()));

            // Screens at 320 dpi or more use the standard width; lower densities use twice
            // getRouteYandexWidth.
            float width = (DisplayUtils.getScreenDensityDpi() >= 320) ? routeMarkerDescriptor.getRouteStandardWidth() : (routeMarkerDescriptor.getRouteYandexWidth() * 2.0f);

            polylineObj.setStrokeWidth(width);
        }

        suggestedTrack = routeMarkerDescriptor;
    }

    /**
     * Posts enableScroll 100 ms after a first finger lands, on a new Handler each time.
     */
    private void scheduleEnableScroll() {
        mainHandler = new Handler();
        pendingRunnable = () -> enableScroll();
        mainHandler.postDelayed(pendingRunnable, 100);
    }

    /**
     * Second-finger mode: the pending pan-only switch is removed, scrolling is turned off and
     * zooming on.
     */
    private void disableScroll() {
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
        }
        needsRedraw = true;

        if (mapView != null) {
            mapView.getMap().setScrollGesturesEnabled(false);
            mapView.getMap().setZoomGesturesEnabled(true);
        }
    }

    /**
     * Single-finger mode after the delay: panning on, pinch zoom off.
     */
    private void enableScroll() {
        if (mapView != null) {
            isEnableScrollFlag = true;
            mapView.getMap().setScrollGesturesEnabled(true);
            mapView.getMap().setZoomGesturesEnabled(false);
        }

    }

    /**
     * Pins MapKit's gesture focus to the pin centre, or to the touch middle point when there is no
     * pin centre, so zooming pivots there. It also turns auto-fit off.
     */
    private void updateGestureFocus() {
        LatLng center;

        if (getCenterLatLng(true) != null) {
            center = getCenterLatLng(true);
        } else {
            center = getMapCurrentPoint();
        }

        if (center != null && mapView != null) {
            MapWindow mapWindow = mapView.getMapWindow();

            if (mapWindow != null) {
                ScreenPoint screenPoint = mapWindow.worldToScreen(new Point(center.latitude, center.longitude));

                mapView.setGestureFocusPoint(screenPoint);
                mapView.setGestureFocusPointMode(GestureFocusPointMode.AFFECTS_ALL_GESTURES);

                cameraAutoFitEnabled = false;
            }
        }
    }

    /**
     * Renders the marker view to a bitmap for the placemark icon.
     */
    private ImageProvider markerImage(CustomMarkerView markerView) {
        return ImageProvider.fromBitmap(BitmapUtils.viewToBitmap(markerView));
    }

    /**
     * Builds a tap listener that publishes this descriptor.
     */
    private MapObjectTapListener tapListenerFor(MapMarkerDescriptor markerDescriptor) {
        return (placemark, point) -> onMarkerTap(markerDescriptor, placemark, point);
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(PlacemarkMapObject placemarkMapObject, KeyPoint keyPointStart, MapMarkerDescriptor markerDescriptor) {
        return animation -> onMarkerUpdate(keyPointStart, markerDescriptor, placemarkMapObject, animation);
    }

    /**
     * Per-frame update of a moving placemark. The animated position is written into the start key
     * point and saved as the descriptor's current point, so a canceled leg resumes from where the
     * placemark stands. The base class is told about the move before the placemark geometry is
     * set.
     */
    private void onMarkerUpdate(KeyPoint keyPointStart, MapMarkerDescriptor markerDescriptor, PlacemarkMapObject placemarkMapObject, ValueAnimator animation) {
        LatLng animatedLatLng;

        if (animation.getAnimatedValue() instanceof LatLng) {
            animatedLatLng = (LatLng) animation.getAnimatedValue();

            if (animatedLatLng != null) {
                if (keyPointStart != null) {
                    keyPointStart.setLatLng(animatedLatLng);
                }

                if (markerDescriptor != null) {
                    markerDescriptor.setCurrentKeyPoint(keyPointStart);
                }

                onMarkerMoved(animatedLatLng.latitude, animatedLatLng.longitude);

                Point point = new Point(animatedLatLng.latitude, animatedLatLng.longitude);

                moveMarker(placemarkMapObject, point);
            }
        }
    }

    /**
     * Drives the chain between legs. A cancel only sets a flag. Android also calls onAnimationEnd
     * after a cancel, and the flag makes it save the remaining time instead of moving on: a 3000
     * ms leg canceled 1000 ms in saves 2000 ms and keeps the start as current. A normal end runs
     * the next leg while points remain, or parks the descriptor on the end point.
     */
    private Animator.AnimatorListener createMarkerAnimationListener(PlacemarkMapObject placemarkMapObject, KeyPoint keyPointStart, KeyPoint keyPointEnd, long duration, ValueAnimator animator, MapMarkerDescriptor markerDescriptor, Queue<KeyPoint> keyPointQueue) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                markerDescriptor.setAnimationCanceled(false);

                if (markerDescriptor.getMarkerType().intValue() == 1) {
                    AppLogger.getInstance().debugTagged(YandexMapView.class, "MARKERS_ANIM", "animation start");
                }

                // Recorded so a cancel can work out how much of the leg is left; any earlier
                // remainder is cleared.
                keyPointStart.setStartTimestamp(System.currentTimeMillis());
                keyPointStart.setActualDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (markerDescriptor.isAnimationCanceled()) {
                    if (markerDescriptor.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().debugTagged(YandexMapView.class, "MARKERS_ANIM", "animation canceled");
                    }

                    long elapsedTime = System.currentTimeMillis() - keyPointStart.getStartTimestamp();
                    long actualDuration = Math.max(duration - elapsedTime, 0);

                    keyPointStart.setActualDuration(actualDuration);

                    markerDescriptor.setCurrentKeyPoint(keyPointStart);
                } else {
                    if (markerDescriptor.getMarkerType().intValue() == 1) {
                        AppLogger.getInstance().debugTagged(YandexMapView.class, "MARKERS_ANIM", "animation finished");
                    }
                    if (!keyPointQueue.isEmpty()) {
                        markerDescriptor.setCurrentKeyPoint(null);
                        runMarkerAnimation(placemarkMapObject);
                    } else {
                        markerDescriptor.setCurrentKeyPoint(keyPointEnd);
                    }
                }

                if (animator != null) {
                    animators.remove(animator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                markerDescriptor.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    /**
     * Publishes the tapped descriptor and consumes the tap.
     */
    private boolean onMarkerTap(MapMarkerDescriptor markerDescriptor, MapObject mapObject, Point point) {
        markerSubject.onNext(markerDescriptor);
        return true;
    }

    /**
     * Runs the next leg after the delay in ms on the main thread. The timer's disposable goes to
     * activeDisposables and failures are logged.
     */
    private void scheduleMarkerAnimation(PlacemarkMapObject placemarkMapObject, long delay) {
        activeDisposables.add(Completable.timer(delay, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> runMarkerAnimation(placemarkMapObject), (throwable1) -> AppLogger.getInstance().logException(throwable1)));
    }

    /**
     * Ignores null points and placemarks that are no longer valid.
     */
    private void moveMarker(PlacemarkMapObject placemarkMapObject, Point point) {
        if (placemarkMapObject == null || !placemarkMapObject.isValid() || point == null) {
            return;
        }

        placemarkMapObject.setGeometry(point);
    }

    /**
     * Creates a placemark for a descriptor. It is placed at the descriptor's current key point
     * when one exists, so a resumed marker does not jump back. Highlight markers anchor at the
     * bottom centre, special markers three quarters down, and the rest at the centre. Every type
     * except -102 gets a tap listener kept in tapListeners, and the pair is recorded in markerMap.
     */
    private PlacemarkMapObject addMarker(MapMarkerDescriptor mapMarkerDescriptor, Point point, boolean centered) {

        Point currentPoint = point;

        if (mapMarkerDescriptor.getCurrentKeyPoint() != null && mapMarkerDescriptor.getCurrentKeyPoint().getLatLng() != null) {
            currentPoint = new Point(mapMarkerDescriptor.getCurrentKeyPoint().getLatLng().latitude, mapMarkerDescriptor.getCurrentKeyPoint().getLatLng().longitude);
        }

        CustomMarkerView markerView = createMarkerView(mapMarkerDescriptor, centered);

        ImageProvider markerImg = markerImage(markerView);

        PlacemarkMapObject placemarkMapObject = markersLayer.addPlacemark(currentPoint, markerImg);

        if (isHighlightMarker(mapMarkerDescriptor)) {
            placemarkMapObject.setIconStyle((new IconStyle()).setAnchor(new PointF(0.5f, 1.0f)));
        } else if (!isSpecialMarker(mapMarkerDescriptor)) {
            placemarkMapObject.setIconStyle((new IconStyle()).setAnchor(new PointF(0.5f, 0.5f)));
        } else {
            placemarkMapObject.setIconStyle((new IconStyle()).setAnchor(new PointF(0.5f, 0.75f)));
        }

        if (mapMarkerDescriptor.getMarkerType() != null && mapMarkerDescriptor.getMarkerType().intValue() != -102) {
            MapObjectTapListener tapListener = tapListenerFor(mapMarkerDescriptor);
            tapListeners.put(tapListener, mapMarkerDescriptor);
            placemarkMapObject.addTapListener(tapListener);
        }

        putMarker(placemarkMapObject, mapMarkerDescriptor);

        return placemarkMapObject;
    }

    /**
     * Recreates markerMap if it is null before recording the pair.
     */
    private void putMarker(PlacemarkMapObject placemarkMapObject, MapMarkerDescriptor mapMarkerDescriptor) {
        if (placemarkMapObject == null) {
            return;
        }

        if (markerMap == null) {
            markerMap = new HashMap<PlacemarkMapObject, MapMarkerDescriptor>();
        }

        markerMap.put(placemarkMapObject, mapMarkerDescriptor);
    }

    /**
     * Collects placemarks whose descriptors no longer match the new list, then removes them after
     * the loop so markerMap's key set is not changed while it is iterated. Non-negative types go
     * when no new marker has the same id or isSameMarker fails. Negative types follow per-type,
     * per-screen rules. A placemark's tap listener leaves tapListeners when its branch reaches the
     * end of the loop body.
     */
    private void refreshMarkers(List generatedMarkers) {
        List<PlacemarkMapObject> removalList = new ArrayList<PlacemarkMapObject>();

        for (PlacemarkMapObject placemarkMapObject : (Set<PlacemarkMapObject>) markerMap.keySet()) {

            if (placemarkMapObject == null) {
                continue;
            }

            MapMarkerDescriptor existDescriptor = (MapMarkerDescriptor) markerMap.get(placemarkMapObject);

            if (existDescriptor == null || existDescriptor.getMarkerType() == null) {
                continue;
            }

            MapObjectTapListener listenerToDelete = null;

            // For crew placemarks, an id absent from the new list, a moved position or a changed
            // selection means a rebuild.
            if (existDescriptor.getMarkerType().intValue() >= 0 &&
                    (!containsMarkerWithSameId(generatedMarkers, existDescriptor) || !isSameMarker(placemarkMapObject, findMarkerById(existDescriptor.getMarkerType(), generatedMarkers), existDescriptor))) {

                boolean centered = shouldCenterMarker(existDescriptor);

                // A change in the centred flag also drops the listener. The placemark may then be
                // listed twice, which the removal loop handles.
                if (this.needsCenterUpdate != centered) {

                    removalList.add(placemarkMapObject);

                    MapObjectTapListener tapListener = findListenerFor(existDescriptor);

                    if (tapListener != null) {
                        this.tapListeners.remove(tapListener);
                    }
                }

                removalList.add(placemarkMapObject);

                listenerToDelete = findListenerFor(existDescriptor);

                if (listenerToDelete == null) {
                    continue;
                }
            } else if (existDescriptor.getMarkerType().intValue() < 0) {
                MapMarkerDescriptor newMarker = findMarkerById(existDescriptor.getMarkerType(), generatedMarkers);

                switch (existDescriptor.getMarkerType()) {

                    // -110 is kept on the three crew-and-address screens while unchanged, and
                    // removed on any other screen.
                    case -110: {
                        if (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                            if (!isSameMarker(existDescriptor, newMarker)) {
                                removalList.add(placemarkMapObject);
                                listenerToDelete = findListenerFor(existDescriptor);
                                if (listenerToDelete == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            removalList.add(placemarkMapObject);

                            listenerToDelete = findListenerFor(existDescriptor);

                            if (listenerToDelete == null) {
                                continue;
                            }
                        }
                        break;
                    }

                    // -108 is kept only on the stops screen while the new list still has it. Its
                    // tap listener stays in tapListeners.
                    case -108: {
                        if (this.markersDisplayingType == MapScreenContext.STOPS_BUSES_ADDRESSES && containsMarkerWithSameId(generatedMarkers, existDescriptor)) {
                            continue;
                        } else {
                            removalList.add(placemarkMapObject);
                            continue;
                        }
                    }

                    // -105 is removed while VelvaDexRepository reports an update, which this also
                    // resets, or when the time falls outside its start and end.
                    case -105: {
                        if (VelvaDexRepository.getInstance().isUpdating() || !isDateInRange(existDescriptor.getStartTime(), existDescriptor.getEndTime())) {
                            VelvaDexRepository.getInstance().setUpdating(false);
                            removalList.add(placemarkMapObject);
                            continue;
                        } else {
                            continue;
                        }
                    }

                    // -103 is removed outside five screens or when changed, and also when its
                    // centred flag changed.
                    case -103: {
                        if (this.markersDisplayingType != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS && this.markersDisplayingType != MapScreenContext.MAIN_SCREEN_CREWS && this.markersDisplayingType != MapScreenContext.RIPPLE_ANIMATION && this.markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS && this.markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                            removalList.add(placemarkMapObject);

                            listenerToDelete = findListenerFor(existDescriptor);

                            if (listenerToDelete != null) {
                                tapListeners.remove(listenerToDelete);
                            }
                        } else if (!isSameMarker(existDescriptor, newMarker)) {
                            removalList.add(placemarkMapObject);

                            listenerToDelete = findListenerFor(existDescriptor);

                            if (listenerToDelete != null) {
                                tapListeners.remove(listenerToDelete);
                            }
                        }

                        boolean centered = shouldCenterMarker(existDescriptor);

                        if (this.needsCenterUpdate != centered) {

                            removalList.add(placemarkMapObject);

                            listenerToDelete = findListenerFor(existDescriptor);

                            if (listenerToDelete != null) {
                                break;
                            }
                        }
                        continue;
                    }

                    // -102 is removed when the new list lacks it or its position moved.
                    case -102:
                        if (!containsMarkerWithSameId(generatedMarkers, existDescriptor)) {
                            removalList.add(placemarkMapObject);
                            listenerToDelete = findListenerFor(existDescriptor);
                            if (listenerToDelete == null) {
                                continue;
                            }
                        } else if (newMarker != null && !GeoUtils.isSameLatLng(newMarker.getPosition(), existDescriptor.getPosition())) {
                            removalList.add(placemarkMapObject);
                            listenerToDelete = findListenerFor(existDescriptor);
                            if (listenerToDelete == null) {
                                continue;
                            }
                        } else {
                            continue;
                        }
                        break;

                    // -101 depends on the screen. It is kept on the main crews screen while
                    // unchanged and always removed on the pre-screen and on unlisted screens. On
                    // the four address screens it is removed when changed or when its centred flag
                    // changed.
                    case -101:

                        if (markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS) {

                            if (!isSameMarker(existDescriptor, newMarker)) {
                                removalList.add(placemarkMapObject);

                                listenerToDelete = findListenerFor(existDescriptor);

                                if (listenerToDelete == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else if (markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS) {

                            removalList.add(placemarkMapObject);

                            listenerToDelete = findListenerFor(existDescriptor);

                            if (listenerToDelete == null) {
                                continue;
                            }
                        } else if (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                            if (!isSameMarker(existDescriptor, newMarker)) {
                                removalList.add(placemarkMapObject);
                                listenerToDelete = findListenerFor(existDescriptor);
                                if (listenerToDelete != null) {
                                    tapListeners.remove(listenerToDelete);
                                }
                            }

                            boolean centered = shouldCenterMarker(existDescriptor);

                            if (this.needsCenterUpdate != centered) {
                                removalList.add(placemarkMapObject);

                                listenerToDelete = findListenerFor(existDescriptor);

                                if (listenerToDelete == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            removalList.add(placemarkMapObject);

                            listenerToDelete = findListenerFor(existDescriptor);

                            if (listenerToDelete == null) {
                                continue;
                            }
                        }
                        break;

                    // -100 is removed when its state changed or when it changed otherwise. On the
                    // main crews screen it is also removed when its tag differs, and the -101
                    // rules apply on the address and pre-screens. Unlisted screens keep it.
                    case -100: {
                        if (newMarker != null && existDescriptor.getState() != newMarker.getState()) {
                            removalList.add(placemarkMapObject);
                            listenerToDelete = findListenerFor(existDescriptor);
                            if (listenerToDelete == null) {
                                continue;
                            }
                        } else {
                            if (!isSameMarker(existDescriptor, newMarker)) {
                                removalList.add(placemarkMapObject);
                                listenerToDelete = findListenerFor(existDescriptor);
                                if (listenerToDelete == null) {
                                    continue;
                                }
                            } else if (this.markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS) {
                                Integer oldCategory = getMarkerTag(newMarker);
                                Integer newCategory = getMarkerTag(existDescriptor);

                                if (oldCategory != null && newCategory != null && oldCategory.equals(newCategory)) {
                                    continue;
                                }

                                removalList.add(placemarkMapObject);
                                listenerToDelete = findListenerFor(existDescriptor);
                                if (listenerToDelete == null) {
                                    continue;
                                }
                            } else if (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                if (!isSameMarker(existDescriptor, newMarker)) {
                                    removalList.add(placemarkMapObject);
                                    listenerToDelete = findListenerFor(existDescriptor);

                                    if (listenerToDelete != null) {
                                        tapListeners.remove(listenerToDelete);
                                    }
                                }

                                boolean centered = shouldCenterMarker(existDescriptor);

                                if (this.needsCenterUpdate != centered) {
                                    removalList.add(placemarkMapObject);
                                    listenerToDelete = findListenerFor(existDescriptor);

                                    if (listenerToDelete == null) {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            } else if (this.markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS) {
                                removalList.add(placemarkMapObject);
                                listenerToDelete = findListenerFor(existDescriptor);
                                if (listenerToDelete == null) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }
                        break;
                    }

                    // Other negative types are kept.
                    default:
                        continue;
                }

            } else {

                continue;
            }

            // Reached only through break; removing a null key leaves the HashMap unchanged.
            this.tapListeners.remove(listenerToDelete);
        }

        Iterator iterator = removalList.iterator();

        // Both steps check isValid, so a placemark listed twice is skipped once it is no longer
        // valid.
        while (iterator.hasNext()) {
            PlacemarkMapObject markerToDelete = ((PlacemarkMapObject) iterator.next());

            if (markerToDelete != null && markerToDelete.isValid()) {
                markerMap.remove(markerToDelete);
            }

            if (markerToDelete != null && markerToDelete.isValid()) {
                try {
                    markersLayer.remove(markerToDelete);
                } catch (Throwable throwable) {
                    AppLogger.getInstance().logException(throwable);
                }
            }
        }
    }

    /**
     * Returns a listener whose descriptor has the same marker type. With several matches, it
     * returns whichever the HashMap yields first; with none, null.
     */
    private MapObjectTapListener findListenerFor(MapMarkerDescriptor existDescriptor) {
        if (existDescriptor != null) {
            Iterator iterator = this.tapListeners.keySet().iterator();

            while (iterator.hasNext()) {
                MapObjectTapListener tapListener = (MapObjectTapListener) iterator.next();

                if (tapListener == null) {
                    continue;
                }

                MapMarkerDescriptor descriptor = (MapMarkerDescriptor) this.tapListeners.get(tapListener);

                if (descriptor != null && descriptor.getMarkerType() != null &&
                        descriptor.getMarkerType().equals(existDescriptor.getMarkerType())) {
                    return tapListener;
                }
            }
        }

        return null;
    }

    /**
     * Merges new data into the tracked descriptor only when the new one carries a different
     * key-point queue object. Position, queue and crew type are copied so the running chain
     * continues with the new points.
     */
    private void updateMarkerData(PlacemarkMapObject placemarkMapObject, MapMarkerDescriptor mapMarkerDescriptor) {
        MapMarkerDescriptor existMarker = (MapMarkerDescriptor) markerMap.get(placemarkMapObject);

        if (existMarker != null && existMarker.getKeyPointQueue() != mapMarkerDescriptor.getKeyPointQueue()) {
            existMarker.setPosition(mapMarkerDescriptor.getPosition());
            existMarker.setKeyPointQueue(mapMarkerDescriptor.getKeyPointQueue());
            existMarker.setCrewTypeId(mapMarkerDescriptor.getCrewTypeId());
        }
    }

    /**
     * Finds the placemark already showing a point marker. Tracked crews, with non-negative ids,
     * match by id. Tracked negative types match by id when the incoming descriptor is special, and
     * by equal coordinates otherwise. The scan covers every entry and the last match wins. Returns
     * null when nothing matches or the descriptor is not a point marker.
     */
    private PlacemarkMapObject findMarkerFor(MapMarkerDescriptor mapMarkerDescriptor) {
        PlacemarkMapObject listMarker = null;

        if (mapMarkerDescriptor == null || !mapMarkerDescriptor.isPointMarker()) {
            return null;
        }

        Iterator iterator = markerMap.keySet().iterator();

        while (iterator.hasNext()) {
            PlacemarkMapObject markerFromExistingList = (PlacemarkMapObject) iterator.next();
            MapMarkerDescriptor existingMarker = (MapMarkerDescriptor) markerMap.get(markerFromExistingList);

            if (existingMarker == null) {
                continue;
            }

            Integer markerId = existingMarker.getMarkerType();

            if (markerId >= 0) {
                if (mapMarkerDescriptor.getMarkerType() != null && mapMarkerDescriptor.getMarkerType().equals(markerId)) {
                    listMarker = markerFromExistingList;
                    continue;
                }
            } else if (markerId < 0) {
                if (isSpecialMarker(mapMarkerDescriptor)) {
                    if (mapMarkerDescriptor.getMarkerType() != null &&
                            mapMarkerDescriptor.getMarkerType().equals(markerId)) {
                        listMarker = markerFromExistingList;
                    }
                } else if (markerId == -102) {

                    if (GeoUtils.isSameLatLng(mapMarkerDescriptor.getPosition(), existingMarker.getPosition())) {
                        listMarker = markerFromExistingList;
                    }
                } else if (GeoUtils.isSameLatLng(mapMarkerDescriptor.getPosition(), existingMarker.getPosition())) {
                    listMarker = markerFromExistingList;
                }
            }
        }

        return listMarker;
    }

    /**
     * Drops each cached route whose data no longer matches the active order, or the controller's
     * track when there is no order, so the draw methods can draw it again. Each cache field and
     * its layer are cleared together so they stay in step.
     */
    private void syncWithOrder() {
        if (mapView == null) {
            return;
        }

        OrderController orderController = OrderController.getInstance();

        CreatedOrder createdOrder = orderController.getActiveOrder();

        MapGeoPosition[] track = (createdOrder != null) ? createdOrder.getTrack() : orderController.getTrack();

        boolean isOrderTrackChanged = (createdOrder == null || !createdOrder.isAddressesChanged()) ? false : true;

        // The animated order track is cleared when the track is missing or different, the
        // addresses changed, the map left crew mode, crew type settings hide or lock routes, a
        // route to the source address exists, or the screen is the pre-screen or order edit. The
        // crew type checks apply even when mainTrack is null.
        if ((mainTrack != null && (track == null || track.length == 0 || !orderController.isSameTrack(mainTrack.getRoutePositions(), track) || isOrderTrackChanged || isMapNotInCrewMode())) || CrewTypeManager.getInstance().isTrackDisabled() || CrewTypeManager.getInstance().isRouteHidden() || CrewTypeManager.getInstance().isOrderRouteLocked() || (createdOrder != null && createdOrder.getRouteToSourceAddress() != null && createdOrder.getRouteToSourceAddress().length > 0) || markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS || markersDisplayingType == MapScreenContext.ORDER_EDIT) {

            cancelRouteTask();
            clearMarkerLayer();
            clearOrderRoute();

            mainTrack = null;
        }

        MapGeoPosition[] releaseRoute = (createdOrder != null) ? createdOrder.getRouteToReleasePoint(false) : null;

        boolean isReleaseRouteChanged = (createdOrder == null || !createdOrder.isReleasePointChanged()) ? false : true;

        // The release track goes when the release route is missing, empty, changed or flagged as
        // changed.
        if (secondaryTrack != null && (releaseRoute == null || releaseRoute.length == 0 || isReleaseRouteChanged || !orderController.isSameTrack(secondaryTrack.getRoutePositions(), releaseRoute))) {
            clearReleaseLayer();

            secondaryTrack = null;
        }

        MapGeoPosition[] sourceRoute = (createdOrder != null) ? createdOrder.getRouteToSourceAddress() : null;

        // A source line that matches the route is kept except on the order edit and chat screens;
        // any mismatch clears it.
        if (orderTrack != null) {
            if ((sourceRoute == null || sourceRoute.length == 0 || !orderController.isSameTrack(orderTrack.getRoutePositions(), sourceRoute)) == false) {
                if (markersDisplayingType == MapScreenContext.ORDER_EDIT || markersDisplayingType == MapScreenContext.CHAT) {

                    clearSourceLayer();

                    orderTrack = null;
                }
            } else {
                clearSourceLayer();

                orderTrack = null;
            }
        }

        boolean clearAnimatedRoute;

        // With an order, the animated departure route needs route display on and a non-empty route
        // to the source address, and it must match that route. Without an order it must match the
        // track.
        if (createdOrder != null) {
            boolean hasDepartureRoute = orderController.isRouteDisplayEnabled() && createdOrder.getRouteToSourceAddress() != null && createdOrder.getRouteToSourceAddress().length != 0;

            clearAnimatedRoute = !hasDepartureRoute || (routeTrack != null && !orderController.isSameTrack(routeTrack.getRoutePositions(), createdOrder.getRouteToSourceAddress()));
        } else {
            clearAnimatedRoute = routeTrack != null && (track == null || track.length == 0 || !orderController.isSameTrack(routeTrack.getRoutePositions(), track));
        }

        if (clearAnimatedRoute) {
            clearRouteLayer();
            cancelReleaseTask();
            clearRouteBackLayer();

            routeTrack = null;
        }

        // The transport route is dropped when coordinates are gone, the screen is no longer the
        // stops screen, or another route is selected. routeDuration holds the id it was drawn for.
        if (transportTrack != null) {
            Route routeData = RouteRepository.getInstance().getSelectedRoute();
            long duration = (routeData != null) ? routeData.getId() : 0;
            if (transportTrack != null && (!RouteRepository.getInstance().hasCoordinates() || markersDisplayingType != MapScreenContext.STOPS_BUSES_ADDRESSES || duration != routeDuration)) {
                clearTransportRoute();
            }
        }

        // With an order present, combinedTrack is cleared off the ordered-crew-and-departure
        // screen, when a combined order's combo track differs, or when the order can be combined
        // but is not yet.
        if ((combinedTrack != null && createdOrder != null && createdOrder.isPartOfCombined() && (markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS || !orderController.isSameTrack(combinedTrack.getRoutePositions(), createdOrder.getRouteToCombinedComboTrack()))) || (combinedTrack != null && createdOrder != null && (createdOrder.isCanBeCombined() && !createdOrder.isPartOfCombined() || markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS))) {
            clearReleaseRoute();
        }

        // With an order present, suggestedTrack is cleared off the ordered-crew-and-arrival screen
        // or when the destination route differs.
        if ((suggestedTrack != null && createdOrder != null && (markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS || !orderController.isSameTrack(suggestedTrack.getRoutePositions(), createdOrder.getRouteToDestAddress()))) || (suggestedTrack != null && createdOrder != null && markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
            clearSourceRoute();
        }
    }

    /**
     * Draws the static order track into orderRouteLayer, only when mainTrack is null and
     * canDrawOrderTrack allows it. mainTrack is set before drawing, so later calls skip until it
     * is cleared.
     */
    private void drawOrderTrack(RouteMarkerDescriptor routeMarkerDescriptor) {
        if (mapView == null || mainTrack != null || !canDrawOrderTrack()) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0) {
            return;
        }

        if (mapView == null) {
            return;
        }

        mainTrack = routeMarkerDescriptor;

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineObj = orderRouteLayer.addPolyline(polyline);

            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColorForType(getContext()));

            polylineObj.setStrokeWidth(routeMarkerDescriptor.getRouteStandardWidth());
        }
    }

    /**
     * Draws like drawDestinationRoute: into cmpRouteReleaseLayer, guarded by suggestedTrack, with
     * the density-based width.
     */
    private void drawSourceRoute(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((mapView == null) || (suggestedTrack != null)) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineObj = cmpRouteReleaseLayer.addPolyline(polyline);

            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColorForType(getContext()));

            float width = (DisplayUtils.getScreenDensityDpi() >= 320) ? routeMarkerDescriptor.getRouteStandardWidth() : (routeMarkerDescriptor.getRouteYandexWidth() * 2.0f);

            polylineObj.setStrokeWidth(width);
        }

        suggestedTrack = routeMarkerDescriptor;
    }

    /**
     * Draws a static line into cmpRouteSourceLayer, guarded by combinedTrack, with the
     * density-based width.
     */
    private void drawReleaseRoute(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((mapView == null) || (combinedTrack != null)) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineObj = cmpRouteSourceLayer.addPolyline(polyline);

            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColorForType(getContext()));

            float width = (DisplayUtils.getScreenDensityDpi() >= 320) ? routeMarkerDescriptor.getRouteStandardWidth() : (routeMarkerDescriptor.getRouteYandexWidth() * 2.0f);

            polylineObj.setStrokeWidth(width);
        }

        combinedTrack = routeMarkerDescriptor;
    }

    /**
     * Animated order track. It runs when the descriptor has positions and crew type settings
     * neither disable, hide nor lock the track; otherwise any running track is cancelled and
     * cleared. It starts only when no routeTrack is cached, records the descriptor as both
     * routeTrack and mainTrack, and balances the points if needed. Segments then appear one per
     * tick, from the last point back to the first, and a second after each tick showTrack swaps in
     * the static line.
     */
    private void applyOrderTrack(RouteMarkerDescriptor routeTrack) {
        if (!(routeTrack == null || routeTrack.getRoutePositions() == null || (routeTrack.getRoutePositions() != null && routeTrack.getRoutePositions().length == 0) || CrewTypeManager.getInstance().isTrackDisabled()) && !CrewTypeManager.getInstance().isRouteHidden() && (!CrewTypeManager.getInstance().isOrderRouteLocked())) {

            if (orderTrackAnimationFinished && mapView != null && this.routeTrack == null) {
                this.routeTrack = routeTrack;

                mainTrack = routeTrack;

                if (routeTrack.getBalancedPositions() == null) {
                    setBalancedOrderTrack(routeTrack);
                }

                MapGeoPosition[] routePositions = getOrderTrackPoints(routeTrack);

                // When shouldReverseTrack says so, the points are reversed before segmenting,
                // which also reverses the drawing order.
                if (shouldReverseTrack(routePositions)) {
                    ArrayUtils.reverseArray(routePositions);
                }

                if (routePositions != null && routePositions.length > 1) {

                    int routeLength = routePositions.length;

                    // long routes are split into segments of several points each
                    int segmentSize = (routeLength > 100) ? Math.max(1, routePositions.length / 100) : 1;

                    // Example: 250 points give segmentSize 2 and an array of 500. Segments start
                    // at 0, 2, 4 … 248 and hold points i to i + 2, so neighbours share an end
                    // point; the other slots stay null and addPolyline skips them.
                    // Arrays.copyOfRange pads past the end with null, which the inner loop skips,
                    // so the last segment may be shorter.
                    int pathLength = (routeLength * segmentSize);

                    Polyline routeLines[] = new Polyline[pathLength];

                    for (int i = 0; i < routeLength; i = i + segmentSize) {

                        MapGeoPosition[] points = Arrays.copyOfRange(routePositions, i, (i + segmentSize + 1));

                        if (points.length > 0) {
                            List<Point> polylinePoints = new ArrayList(points.length);

                            for (MapGeoPosition position : points) {
                                if (position == null) {
                                    continue;
                                }

                                polylinePoints.add(new Point(position.getLatitude(), position.getLongitude()));
                            }
                            if (!polylinePoints.isEmpty()) {
                                Polyline polyline = new Polyline(polylinePoints);
                                routeLines[i] = polyline;
                            }
                        }
                    }

                    if (pathLength > 0) {
                        clearOrderRoute();

                        routeAnimationFinished = false;

                        long delay = getTrackAnimationPeriod(routePositions.length, true);

                        // Ticks run 1..routeLength, and drawPolylineSegment reads index
                        // routeLength - tick, so 250 points draw slots 249 down to 0. Each tick is
                        // delayed 1000 ms before setTrackForRoute and showTrack run.
                        listenerSubscription = Flowable.interval(delay, TimeUnit.MILLISECONDS).take(routeLength).map(tick -> (tick + 1)).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> drawPolylineSegment(routeLength, routeLines, routeTrack, tick)).takeUntil(tick -> tick >= routeLength).delay(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> setTrackForRoute(routeTrack, tick)).subscribe(tick -> showTrack(routeTrack, tick), t -> AppLogger.getInstance().logException(t));
                    } else {
                        this.routeTrack = null;
                        mainTrack = null;
                    }
                }
            }
        } else {
            cancelRouteTask();
            clearTrackLayer();
            clearOrderRoute();

            mainTrack = null;
            this.routeTrack = null;
        }
    }

    /**
     * Draws a static line into sourceRouteLayer, guarded by orderTrack, with the plain route
     * colour and standard width.
     */
    private void drawSourceLine(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((mapView == null) || (orderTrack != null)) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineObj = sourceRouteLayer.addPolyline(polyline);

            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColor());

            polylineObj.setStrokeWidth(routeMarkerDescriptor.getRouteStandardWidth());
        }

        orderTrack = routeMarkerDescriptor;
    }

    /**
     * Draws the transport route into routeTransportLayer, guarded by transportTrack. It records
     * the selected route's id, or 0, for syncWithOrder.
     */
    private void drawCompletedRoute(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((mapView == null) || (transportTrack != null)) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);

            PolylineMapObject polylineObj = routeTransportLayer.addPolyline(polyline);

            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColor());

            float width = (DisplayUtils.getScreenDensityDpi() >= 320) ? routeMarkerDescriptor.getRouteStandardWidth() : (routeMarkerDescriptor.getRouteYandexWidth() * 2.0f);

            polylineObj.setStrokeWidth(width);
        }

        transportTrack = routeMarkerDescriptor;

        Route selectedRoute = RouteRepository.getInstance().getSelectedRoute();
        routeDuration = selectedRoute != null ? selectedRoute.getId() : 0L;
    }

    /**
     * Removes every tracked placemark, then clears the whole layer, the listener map and
     * markerMap.
     */
    private void clearAllMarkers() {
        Iterator it = markerMap.keySet().iterator();
        while (it.hasNext()) {
            PlacemarkMapObject placemarkMapObject = (PlacemarkMapObject) it.next();
            if (placemarkMapObject != null && placemarkMapObject.isValid()) {
                markersLayer.remove(placemarkMapObject);
            }
        }

        if (markersLayer != null && markersLayer.isValid()) {
            markersLayer.clear();
        }

        if (tapListeners != null) {
            tapListeners.clear();
        }

        if (markerMap != null) {
            markerMap.clear();
        }
    }

    private void clearReleaseLayer() {
        if (releaseRouteLayer != null && releaseRouteLayer.isValid()) {
            releaseRouteLayer.clear();
        }
    }

    private void clearSourceLayer() {
        if (sourceRouteLayer != null && sourceRouteLayer.isValid()) {
            sourceRouteLayer.clear();
        }
    }

    /**
     * Clears the animated order segments and marks the route animation finished.
     */
    private void clearMarkerLayer() {
        if (animatedRouteLayer != null && animatedRouteLayer.isValid()) {
            animatedRouteLayer.clear();
        }

        routeAnimationFinished = true;
    }

    private void clearTransportRoute() {
        transportTrack = null;
        if (routeTransportLayer != null && routeTransportLayer.isValid()) {
            routeTransportLayer.clear();
        }
    }

    /**
     * Forgets the four cached tracks without clearing their layers.
     */
    private void resetTracks() {
        mainTrack = null;
        secondaryTrack = null;
        orderTrack = null;
        routeTrack = null;
    }

    private void clearSourceRoute() {
        suggestedTrack = null;
        if (cmpRouteReleaseLayer != null && cmpRouteReleaseLayer.isValid()) {
            cmpRouteReleaseLayer.clear();
        }
    }

    private void clearReleaseRoute() {
        combinedTrack = null;
        if (cmpRouteSourceLayer != null && cmpRouteSourceLayer.isValid()) {
            cmpRouteSourceLayer.clear();
        }
    }

    private void clearOrderRoute() {
        if (orderRouteLayer != null && orderRouteLayer.isValid()) {
            orderRouteLayer.clear();
        }
    }

    /**
     * Like clearMarkerLayer, but it also forgets routeTrack so applyOrderTrack can start again.
     */
    private void clearTrackLayer() {
        if (animatedRouteLayer != null && animatedRouteLayer.isValid()) {
            animatedRouteLayer.clear();
        }

        routeTrack = null;
        routeAnimationFinished = true;
    }

    /**
     * routeDrawn resets only when the layer is valid, which lets drawTrackLine draw the background
     * line again.
     */
    private void clearRouteBackLayer() {
        if (departureRouteBackLayer != null && departureRouteBackLayer.isValid()) {
            departureRouteBackLayer.clear();
            routeDrawn = false;
        }
    }

    /**
     * Draws the static release route into releaseRouteLayer, guarded by secondaryTrack.
     */
    private void drawReleaseTrack(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((mapView == null) || (secondaryTrack != null)) {
            return;
        }

        MapGeoPosition[] routePositions = routeMarkerDescriptor.getRoutePositions();

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }
        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);
            PolylineMapObject polylineObj = releaseRouteLayer.addPolyline(polyline);
            polylineObj.setStrokeColor(routeMarkerDescriptor.getRouteColorForType(getContext()));
            polylineObj.setStrokeWidth(routeMarkerDescriptor.getRouteStandardWidth());
        }

        secondaryTrack = routeMarkerDescriptor;
    }

    /**
     * Draws the full route once as a background line under the growth animation, with sharp
     * corners and the animation background colour. routeDrawn blocks repeats until the layer is
     * cleared.
     */
    private void drawTrackLine(RouteMarkerDescriptor routeMarkerDescriptor) {
        if ((routeMarkerDescriptor == null) || (mapView == null) || (routeDrawn)) {
            return;
        }

        if (routeMarkerDescriptor.getBalancedPositions() == null) {
            setBalancedTrack(routeMarkerDescriptor);
        }

        MapGeoPosition[] routePositions = getTrackPoints(routeMarkerDescriptor);

        if (routePositions == null || routePositions.length <= 0) {
            return;
        }

        List<Point> points = new ArrayList(routePositions.length);

        for (MapGeoPosition position : routePositions) {
            if (position == null) {
                continue;
            }
            points.add(new Point(position.getLatitude(), position.getLongitude()));
        }

        if (!points.isEmpty()) {
            Polyline polyline = new Polyline(points);
            PolylineMapObject polylineObj = departureRouteBackLayer.addPolyline(polyline);
            polylineObj.setTurnRadius(0);
            polylineObj.setStrokeColor(getAnimTrackBackgroundColor());
            polylineObj.setStrokeWidth(routeMarkerDescriptor.getRouteStandardWidth());

            routeDrawn = true;
        }
    }

    /**
     * Growth animation for the departure route, using the same segment layout as applyOrderTrack.
     * Only the last tick survives takeLast(1); a second later showRoute clears the segments and
     * calls this method again. The animation therefore repeats until cancelReleaseTask disposes
     * pendingSubscription, and routeAnimationFinished stays false meanwhile.
     */
    private void drawRouteLine(RouteMarkerDescriptor routeMarkerDescriptor) {
        if (routeMarkerDescriptor == null) {
            return;
        }

        if (routeMarkerDescriptor.getBalancedPositions() == null) {
            setBalancedTrack(routeMarkerDescriptor);
        }

        MapGeoPosition[] routePositions = getTrackPoints(routeMarkerDescriptor);

        if (routePositions == null || routePositions.length <= 0 || mapView == null) {
            return;
        }

        routeAnimationFinished = false;

        int routeLength = routePositions.length;

        // long routes are split into segments of several points each
        int segmentSize = (routeLength > 100) ? Math.max(1, routePositions.length / 100) : 1;

        int pathLength = (routeLength * segmentSize);

        Polyline routeLines[] = new Polyline[pathLength];

        for (int i = 0; i < routeLength; i = i + segmentSize) {

            MapGeoPosition[] points = Arrays.copyOfRange(routePositions, i, (i + segmentSize + 1));

            if (points.length > 0) {
                List<Point> polylinePoints = new ArrayList(points.length);

                for (MapGeoPosition position : points) {
                    if (position == null) {
                        continue;
                    }

                    polylinePoints.add(new Point(position.getLatitude(), position.getLongitude()));
                }
                if (!polylinePoints.isEmpty()) {
                    Polyline polyline = new Polyline(polylinePoints);
                    routeLines[i] = polyline;
                }
            }
        }

        if (pathLength > 0) {
            long delay = getTrackAnimationPeriod(routePositions.length, false);

            pendingSubscription = Flowable.interval(delay, TimeUnit.MILLISECONDS).take(routeLength).map(tick -> (tick + 1)).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> drawRouteSegment(routeLength, routeLines, routeMarkerDescriptor, tick)).takeUntil(tick -> tick >= routeLength).takeLast(1).delay(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> showRoute(routeMarkerDescriptor, tick)).subscribe(tick -> {
            }, t -> AppLogger.getInstance().logException(t));
        }
    }

    /**
     * Adds one segment to departureRouteLayer; null slots are skipped.
     */
    private void addDepartureLine(Polyline polyline, int routeWidth, int routeColor) {
        if (mapView == null || polyline == null) {
            return;
        }

        PolylineMapObject polylineObj = departureRouteLayer.addPolyline(polyline);

        polylineObj.setStrokeColor(routeColor);

        polylineObj.setStrokeWidth(routeWidth);
    }

    /**
     * Adds one segment to animatedRouteLayer; null slots are skipped.
     */
    private void addPolyline(Polyline polyline, int routeWidth, int routeColor) {
        if (mapView == null || polyline == null) {
            return;
        }

        PolylineMapObject polylineObj = animatedRouteLayer.addPolyline(polyline);

        polylineObj.setStrokeColor(routeColor);

        polylineObj.setStrokeWidth(routeWidth);
    }

    /**
     * Tick 1 draws the last slot and tick totalLength the first, so totalLength 100 reads indexes
     * 99 down to 0.
     */
    private void drawRouteSegment(int totalLength, Polyline[] routeLines, RouteMarkerDescriptor routeMarkerDescriptor, Long id) {
        addDepartureLine(routeLines[totalLength - id.intValue()], routeMarkerDescriptor.getRouteStandardWidth(), routeMarkerDescriptor.getRouteColorForType(getContext()));
    }

    /**
     * Stops the departure growth loop and marks the route animation finished.
     */
    private void cancelReleaseTask() {
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
        routeAnimationFinished = true;
    }

    /**
     * Stops the animated order track and marks it finished.
     */
    private void cancelRouteTask() {
        if (listenerSubscription != null) {
            listenerSubscription.dispose();
            listenerSubscription = null;
        }
        orderTrackAnimationFinished = true;
    }

    /**
     * Unregisters the camera listener and stops the MapView; callers stop MapKitFactory
     * separately.
     */
    private void releaseMap() {
        if (mapView != null) {
            mapView.getMap().removeCameraListener(cameraListener);
            mapView.onStop();
        }
    }

    private void drawPolylineSegment(int totalLength, Polyline[] routeLines, RouteMarkerDescriptor routeMarkerDescriptor, Long id) {
        addPolyline(routeLines[totalLength - id.intValue()], routeMarkerDescriptor.getRouteStandardWidth(), routeMarkerDescriptor.getRouteColorForType(getContext()));
    }

    /**
     * After the first fit move, measures whether the route needs zooming in or out. If it does,
     * the camera is locked, the starting zoom is kept in animationFraction for
     * crossesZoomThreshold, and the zoom loop starts at mapZoom. If it does not, later drawRoute
     * calls may skip when every point is visible. finished is not checked here.
     */
    private void onFitBoundsStep(LatLng north, LatLng south, LatLng east, LatLng west, MapGeoPosition mapGeoPosition, boolean finished) {
        savedZoom = calcZoomForBounds(north, south, east, west);
        targetZoom = savedZoom;
        centerLatLng = mapGeoPosition.getLatLng();
        if (savedZoom != 0 && mapView != null) {
            cameraLocked = true;
            animationFraction = mapView.getMap().getCameraPosition().getZoom();
            moveToCurrentPoint(mapGeoPosition, north, south, east, west, mapZoom);
        } else {
            needCheckAllPointsVisible = true;
        }
    }

    /**
     * Lets moveCamera accept the next position once an animated move ends, whether or not it
     * finished.
     */
    private void onMoveFinished(boolean finished) {
        readyForUpdate = true;
    }

    /**
     * Projects the four extreme points to the screen and compares the route's pixel extent with
     * the room left after padding. Returns 0 without a map, a window or a projected point;
     * otherwise computeZoomDirection decides. onZoomStep treats -1 and 1 as directions and any
     * other value as done.
     */
    private int calcZoomForBounds(LatLng north, LatLng south, LatLng east, LatLng west) {

        if (mapView == null || north == null || south == null || east == null || west == null) {
            return 0;
        }

        MapWindow mapWindow = mapView.getMapWindow();
        if (mapWindow == null) {
            return 0;
        }

        Point topPoint = new Point(north.latitude, north.longitude);
        Point bottomPoint = new Point(south.latitude, south.longitude);
        Point rightPoint = new Point(east.latitude, east.longitude);
        Point leftPoint = new Point(west.latitude, west.longitude);

        ScreenPoint topScreen = mapWindow.worldToScreen(topPoint);
        ScreenPoint bottomScreen = mapWindow.worldToScreen(bottomPoint);
        ScreenPoint leftScreen = mapWindow.worldToScreen(leftPoint);
        ScreenPoint rightScreen = mapWindow.worldToScreen(rightPoint);

        if (topScreen == null || bottomScreen == null || leftScreen == null || rightScreen == null) {
            return 0;
        }

        // This writes the shared bottomPadding field, not a local copy.
        if (markersDisplayingType == MapScreenContext.DRIVER_LOCATION || markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL) {
            bottomPadding = 0;
        }

        // Example: a view 2000 px tall with bottomPadding 800 and LONG_MAP_PADDING 100 gives
        // viewVertical = 2000 - (800 + 200) = 1000. Negative results are clamped to 0.
        double viewVertical = Math.max((getHeight() - (bottomPadding + LONG_MAP_PADDING * 2)), 0);
        double viewHorizontal = Math.max((getWidth() - STANDARD_MAP_PADDING * 2), 0);
        double height = Math.max(bottomScreen.getY() - topScreen.getY(), 0);
        double width = Math.max(rightScreen.getX() - leftScreen.getX(), 0);

        double topPadding = Math.max((getHeight() - (bottomPadding + getFactor() + STANDARD_MAP_PADDING)), 0.0);
        double rightPadding = Math.max(getWidth() - STANDARD_MAP_PADDING, 0.0);

        return computeZoomDirection(topPadding, viewVertical, rightPadding, viewHorizontal, height, width);
    }

    /**
     * The route does not fit yet (a zoom direction was measured) and the camera may still move.
     */
    private boolean shouldShowFullRoute() {
        return savedZoom != 0 && isMapInteractionAllowed();
    }

    /**
     * The placemarks are drawn again for the current zoom and state.
     */
    private void refreshMarkersByState() {
        showMarkers(new ArrayList<MapMarkerDescriptor>(markerMap.values()), true);
    }

    /**
     * Each finished move of the fit loop steps mapZoom by 0.025 in the measured direction,
     * re-centres the route under the visible area, measures again and moves on. The loop ends when
     * the direction is 0, the zoom limit is reached, interaction is not allowed or there is no
     * centre. The lock is then released, mapZoom is read back from the camera, and markers are
     * redrawn if the zoom crossed 14. Example: direction -1 from 12.0 goes 12.025, 12.05 and so
     * on.
     */
    private void onZoomStep(float zoom, float maxZoom, float minZoom, LatLng north, LatLng south, LatLng east, LatLng west, boolean finished) {
        if (!finished) {
            return;
        }

        if (shouldShowFullRoute()) {
            // savedZoom holds the zoom direction: -1 zooms in, 1 zooms out
            float nextZoom;

            // The limits are checked against mapZoom while the step adds to the zoom passed in;
            // inside this loop both hold the same value.
            if (savedZoom == -1 && mapZoom < maxZoom) {
                nextZoom = zoom + 0.025f;
            } else if (savedZoom == 1 && mapZoom > minZoom) {
                nextZoom = zoom - 0.025f;
            } else {
                cameraLocked = false;
                needCheckAllPointsVisible = true;
                return;
            }

            if ((savedZoom == -1 && mapZoom != maxZoom) || (savedZoom == 1 && mapZoom != minZoom)) {
                mapZoom = nextZoom;

                if (centerLatLng != null) {
                    MapGeoPosition center = new MapGeoPosition(centerLatLng.latitude, centerLatLng.longitude);

                    applyMapCenter(center);

                    savedZoom = calcZoomForBounds(north, south, east, west);

                    moveToCurrentPoint(center, north, south, east, west, nextZoom);

                    // On the ripple screen, a drop from above 14 to 14 or below rebuilds the
                    // placemarks mid-loop, because shouldCenterMarker's result depends on that
                    // zoom.
                    if (markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION && mapView != null) {
                        int currentZoom = (int) mapView.getMap().getCameraPosition().getZoom();

                        if (currentZoom <= 14.0f && previousZoom > 14.0f) {
                            skipCameraMove = true;
                            refreshMarkersByState();
                        }

                        previousZoom = currentZoom;
                    }
                    return;
                }

                cameraLocked = false;
                needCheckAllPointsVisible = true;
                return;
            }
        }

        cameraLocked = false;
        needCheckAllPointsVisible = true;

        if (mapView == null) {
            return;
        }

        // mapZoom follows the camera after the loop, so the next drawRoute starts from where this
        // one ended.
        mapZoom = mapView.getMap().getCameraPosition().getZoom();

        if (crossesZoomThreshold()) {
            skipCameraMove = true;
            refreshMarkersByState();
        }
    }

    /**
     * Example: a fit that starts at 13.5 and ends at 14.3 crosses; a value of exactly 14.0 at
     * either end never counts.
     */
    private boolean crossesZoomThreshold() {
        return (animationFraction < 14.0f && mapZoom > 14.0f) ||
                (animationFraction > 14.0f && mapZoom < 14.0f);
    }

    /**
     * Tick period in ms: 100 divided by the zoom gap, with the gap taken as at least 1. A gap of 4
     * gives 25 ms; any gap under 1 gives 100 ms.
     */
    private long calcDuration(float currentZoom, float targetZoom) {
        return (long) Math.max(0.0f, 100.0f / Math.max(1.0f, Math.abs(currentZoom - targetZoom)));
    }

    /**
     * Zoom change per tick, equal to 25 / duration: 25 ms gives 1.0 and 100 ms gives 0.25.
     */
    private float calcStep(long duration) {
        return Math.max(0.0f, 100.0f / duration * 0.25f);
    }

    /**
     * Swaps the animated order track for the static one. mainTrack is cleared so drawOrderTrack
     * draws, the animated segments are removed 250 ms later, and mainTrack is restored.
     */
    private void showTrack(RouteMarkerDescriptor routeMarkerDescriptor, Long id) {
        orderTrackAnimationFinished = true;
        mainTrack = null;
        drawOrderTrack(routeMarkerDescriptor);
        scheduleClearMarkers();
        mainTrack = routeMarkerDescriptor;
    }

    /**
     * One tick of setPinPosition's zoom. The camera target is recomputed from mapGeoPosition on
     * every tick so the pin stays on it while the zoom changes. The zoom moves one step toward the
     * target. The tick that finds the zoom already there disposes the flow and sets
     * readyForUpdate. Example with step 1: 15 becomes 16, and the following tick stops the flow.
     */
    private void stepZoomAnimation(MapGeoPosition mapGeoPosition, float zoedLevel, float zoomStep, Animation animation, Long id) {
        float step = zoomStep;
        boolean markerState = false;

        MapGeoPosition offsetPosition = offsetPosition(mapGeoPosition, mapView.getMap().getCameraPosition().getZoom(), false);
        Point targetGeoPoint = new Point(offsetPosition.getLatitude(), offsetPosition.getLongitude());

        float currentLevel = mapView.getMap().getCameraPosition().getZoom();

        if (currentLevel > zoedLevel) {
            currentLevel = currentLevel - step;
        } else if (currentLevel < zoedLevel) {
            currentLevel = currentLevel + step;
        } else {
            flowSubscription.dispose();

            markerState = true;

            readyForUpdate = markerState;
        }

        // Snaps to the target when within one step, so a step never overshoots it.
        if (Math.abs(zoedLevel - currentLevel) <= step) {
            currentLevel = zoedLevel;
        }

        CameraPosition cameraPosition = new CameraPosition(targetGeoPoint, currentLevel, 0.0f, 0.0f);

        mapView.getMap().move(cameraPosition, animation, null);
    }

    /**
     * Rebalances the track when it has no points to show.
     */
    private void setTrackForRoute(RouteMarkerDescriptor routeMarkerDescriptor, Long id) {
        MapGeoPosition[] points = getTrackPoints(routeMarkerDescriptor);

        if (points == null || points.length == 0) {
            setBalancedTrack(routeMarkerDescriptor);
        }
    }

    /**
     * Removes the animated segments 250 ms after the static order line is drawn.
     */
    private void scheduleClearMarkers() {
        postDelayed(() -> clearMarkerLayer(), 250L);
    }

    /**
     * Ends one growth pass: clears the drawn segments, makes sure balanced points exist, and
     * restarts the growth in drawRouteLine.
     */
    private void showRoute(RouteMarkerDescriptor routeMarkerDescriptor, Long id) {
        routeTrack = routeMarkerDescriptor;

        clearRouteLayer();

        MapGeoPosition[] points = getTrackPoints(routeMarkerDescriptor);

        if (points == null || points.length == 0) {
            setBalancedTrack(routeMarkerDescriptor);
        }

        drawRouteLine(routeMarkerDescriptor);
    }

    /**
     * Removes the animated departure segments only; the background line stays.
     */
    private void clearRouteLayer() {
        if (departureRouteLayer != null && departureRouteLayer.isValid()) {
            departureRouteLayer.clear();
        }
    }

    /**
     * Reacts only to finished camera moves. It turns auto-fit off and, when interaction is
     * allowed, publishes to positionSubject the position under the pin, or the camera target when
     * correction is off. A position is published only when it is far from the order address, and
     * each is stamped with geocodeStartTime.
     */
    private void onCameraChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finished) {
        if (!finished) {
            return;
        }

        cameraAutoFitEnabled = false;

        if (!isMapInteractionAllowed()) {
            return;
        }

        MapGeoPosition mapGeoPosition = new MapGeoPosition();
        mapGeoPosition.setLatitude(cameraPosition.getTarget().getLatitude());
        mapGeoPosition.setLongitude(cameraPosition.getTarget().getLongitude());

        if (shouldUseCoordinatesCorrection) {
            MapGeoPosition offsetedPosition = offsetPosition(mapGeoPosition, cameraPosition.getZoom(), true);

            // The distance check uses the unshifted camera target, not the pin position that gets
            // published.
            LatLng checkPoint = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());

            if (AddressSearchManager.getInstance().isFarFromOrderAddress(checkPoint)) {
                geocodeStartTime = System.currentTimeMillis();
                offsetedPosition.setGeocodeStartTime(geocodeStartTime);
                positionSubject.onNext(offsetedPosition);
            }

        } else {
            LatLng checkPoint = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());

            if (AddressSearchManager.getInstance().isFarFromOrderAddress(checkPoint)) {
                geocodeStartTime = System.currentTimeMillis();
                mapGeoPosition.setGeocodeStartTime(geocodeStartTime);
                positionSubject.onNext(mapGeoPosition);
            }
        }
    }
}
