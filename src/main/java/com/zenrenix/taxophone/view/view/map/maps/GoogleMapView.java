/*
 * Shows the order map through the Google Maps SDK: it hosts a SupportMapFragment and, once the map
 * arrives asynchronously, draws crew and address markers, moves them along queued key points,
 * draws order routes as static or segment-by-segment animated polylines, and pulses ripple circles
 * at the departure address. markerItems pairs each map Marker with its descriptor, and each route
 * polyline field has a track descriptor partner; drawing needs both empty, and clearing nulls
 * both. The shared cameraLocked and readyForUpdate flags gate camera moves, and custom pinch and
 * hold gestures replace the built-in zoom. Almost every method does nothing while googleMap is
 * null.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.CustomMarkerView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.crews.SettingsStore;

import crewtypes.CrewTypeManager;


import app.search2.AddressSearchManager;

import app.widget.HoldGestureDetector;
import app.widget.PinchGestureDetector;

import addressmap.MapMarkerFactory;

import app.log.AppLogger;

import app.map.MapSettings;

import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.RouteMarkerDescriptor;

import app.order.OrderController;

import app.promotion.PromotionRepository;

import velvadex.VelvaDexRepository;

import app.routes.RouteRepository;

import app.util3.ArrayUtils;
import app.util3.DisplayUtils;
import app.util3.GeoUtils;
import app.util3.NumberUtils;
import app.util3.SystemUtils;

/**
 * Fields such as cameraLocked, readyForUpdate, markersDisplayingType, bottomPadding, mainTrack and
 * the subjects that publish positions and marker clicks are not declared here, so they come from
 * the base class chain; this class reads and writes them as shared state.
 */
public class GoogleMapView extends BaseMapView {

    // Gesture and redraw state of this map view.
    private boolean needsRefresh;
    private boolean needsRedraw;
    private boolean needsCenterUpdate;
    /**
     * Gate for starting the animated order track: drawOrderTrack clears it when an animation
     * starts, and cancelOrderRouteTimer and onOrderTrackDrawn set it again. It starts false, so no
     * order track animates until cancelOrderRouteTimer has run once.
     */
    private boolean showTrack;
    /**
     * drawRouteToSource restarts the looping animation only while this is true; cancelRouteTimer
     * sets it and drawAnimTrack clears it. It starts false, so the first loop also needs
     * cancelRouteTimer to have run.
     */
    private boolean routeSubscriptionCancelled;
    /**
     * Descriptor of the drawn stops route, paired with sourceAddressTrackPolyline; busRouteId
     * holds the selected route id when it was drawn, 0 when none was selected, and
     * updateOrderRoutes drops the line once the selected id no longer matches.
     */
    private RouteMarkerDescriptor trackOverlay;
    private long busRouteId;
    /**
     * 5 ms ticker that steps the hold zoom; disposed when its limit is reached or a new hold
     * starts.
     */
    private Disposable holdZoomSubscription;
    /**
     * Handler and runnable of the pending 100 ms scroll unlock, kept so lockScrollGestures can
     * cancel it when a second finger lands.
     */
    private Handler touchDelayHandler;
    private Runnable touchDelayRunnable;
    // Finger distance at the start of a pinch / hold zoom; -1 while none is running.
    private float initialZoom = -1.0f;
    private float holdInitialZoom = -1.0f;
    // Number of pointers down on the map.
    private int selectedIndex;
    // Event time of the last zoom step, for throttling.
    private long lastUpdateTime;
    // Second-touch-and-hold zoom gesture (see initPinchZoomListener).
    private final HoldGestureDetector overlayManager = new HoldGestureDetector();
    // Integer zoom of the last ripple refresh: markers are redrawn when it drops to 14 or below.
    private int pendingRouteCount;
    /**
     * Ticker of setPinPosition; replaced on each call and disposed when the target zoom is reached
     * or in onDestroy.
     */
    private Disposable zoomGestureTimer;
    /**
     * Departure point of the most recent ripple, the city center when the order's address had no
     * coordinates.
     */
    private MapGeoPosition rippleCenter;
    // Set once the camera fitted the route: from then on a route already in view is not fitted
    // again.
    boolean visibleBoundsCheckEnabled;
    // Set by a camera move that crossed zoom 14: the next refresh rebuilds every marker icon.
    boolean forceMarkersRefresh;

    static {
        // Loads the native library behind getCopyrights and getWatermark when the class is first
        // initialised; if it cannot be loaded, the class cannot be initialised at all.
        System.loadLibrary("native-lib");
    }

    /**
     * Segment polylines of the looping route-to-source animation, emptied between rounds by
     * onAnimTrackDrawn.
     */
    private final List<Polyline> animPolylines = new ArrayList<>();
    /**
     * Segment polylines of the one-shot order track animation; onOrderTrackDrawn removes them from
     * the map but leaves them in this list, and drawOrderTrack only starts while the list is
     * empty.
     */
    private final List<Polyline> routePolylines = new ArrayList<>();

    /**
     * The only record of the markers this view added: keys are map markers, values the descriptors
     * they were built from. Lookups by type or position scan all keys, so their cost grows with
     * the marker count, and HashMap iteration order decides which entry wins when several fit.
     */
    private final HashMap<Marker, MapMarkerDescriptor> markerItems = new HashMap<>(SettingsStore.getInstance().getMarkerCapacity());

    private PinchGestureDetector zoomGestureDetector;
    /**
     * Each of these six polylines has a descriptor partner: source address route with orderTrack,
     * main with mainTrack, destination with suggestedTrack, release point with secondaryTrack,
     * source track with trackOverlay, combined source with combinedTrack.
     */
    private Polyline sourceAddressRoutePolyline;
    private Polyline mainRoutePolyline;
    private Polyline destinationRoutePolyline;
    private Polyline releasePointRoutePolyline;
    private Polyline sourceAddressTrackPolyline;
    private Polyline combinedSourcePolyline;

    /**
     * Ripple circles still on the map. Copy-on-write iteration walks a snapshot, so an animator
     * callback removing a circle cannot disturb the loop in resetRoute.
     */
    private final CopyOnWriteArrayList accuracyCircles = new CopyOnWriteArrayList();
    /**
     * Assigned in setupGoogleMap and set back to null in clearGoogleMap.
     */
    protected GoogleMap googleMap;
    /**
     * Camera zoom when a hold zoom began; animateZoomStep stops at 1.125 times this value.
     */
    private float zoomAtAnimationStart;
    /**
     * Dimming layer; updateRouteBounds keeps at most one on the map.
     */
    private Polygon semiTransparentPolygon;
    /**
     * Full route-to-source line drawn by drawAnimTrackBackground at z-index 3, above the z-index 2
     * segments.
     */
    private Polyline animTrackPolyline;

    public GoogleMapView(Context context) {
        super(context);
    }

    /**
     * Returns the position shifted so that it lines up with the pin drawn near the top of the view
     * instead of with the camera target. The latitude gap between the camera target and the map
     * point under (width / 2, pin top margin) is read from the current projection; forward mode
     * subtracts it, back mode adds it, and longitude is kept. Example: target 55.750, point under
     * the pin 55.755, gap 0.005: forward maps an address at 55.760 to camera target 55.755, back
     * maps target 55.750 to 55.755. Without a map the input is returned.
     */
    protected MapGeoPosition shiftPositionForPin(MapGeoPosition mGeoPosition, double zoom, boolean isBack) {
        if (googleMap == null) return mGeoPosition;
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        int w = getWidth();
        Point point = new Point(w / 2, pinViewTopMarginPx);
        LatLng middleMapPoint = googleMap.getProjection().fromScreenLocation(point);
        LatLng currentMapPoint = googleMap.getCameraPosition().target;
        // The absolute value leaves the direction to isBack alone; since the gap comes from the
        // projection at call time, a result only holds for the zoom shown when it is computed.
        double latitude = Math.abs(middleMapPoint.latitude - currentMapPoint.latitude);
        double dif = isBack ? -latitude : latitude;

        MapGeoPosition correctedPosition = new MapGeoPosition();
        correctedPosition.setLongitude(mGeoPosition.getLongitude());
        correctedPosition.setLatitude(mGeoPosition.getLatitude() - dif);

        return correctedPosition;
    }

    /**
     * Measures in metres the ground distance covered by 380 screen pixels, 190 on each side of the
     * screen's horizontal center along the top row; startRippleAnimation uses it as the ripple's
     * final radius. Without a map it returns 0, giving a ripple that never grows.
     */
    private float getScreenWidthInMeters() {

        if (googleMap == null) return 0;

        Point pointFrom = new Point(DisplayUtils.getScreenWidth() / 2 - 190, 0);
        Point pointTo = new Point(DisplayUtils.getScreenWidth() / 2 + 190, 0);

        LatLng mMapPointFrom = googleMap.getProjection().fromScreenLocation(pointFrom);
        LatLng mMapPointTo = googleMap.getProjection().fromScreenLocation(pointTo);

        float[] results = new float[1];

        Location.distanceBetween(mMapPointFrom.latitude, mMapPointFrom.longitude, mMapPointTo.latitude, mMapPointTo.longitude, results);
        return results[0];
    }

    private native String getCopyrights();

    private native String getWatermark();

    /**
     * Hides the child views whose tags equal the strings returned by the two native methods; a tag
     * with no matching view is skipped. It runs right after the map is set up.
     */
    private void hideMapWatermarks() {
        View watermarkView = findViewWithTag(getWatermark());
        if (watermarkView != null) {
            watermarkView.setVisibility(View.GONE);
        }
        View copyrightsView = findViewWithTag(getCopyrights());
        if (copyrightsView != null) {
            copyrightsView.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a screen point to a map position after moving it up by the road event offset
     * dimension, truncated to whole pixels, and clamping y at 0. Example: y 300 with an offset of
     * 48 px gives 252, and y 30 gives 0, the top row. x is truncated to int as well. Returns null
     * without a map.
     */
    @Override
    public MapGeoPosition getPositionFromScreen(double mapX, double mapY) {

        mapY -= (int) getContext().getResources().getDimension(R.dimen.map_road_event_offset);
        if (googleMap != null) {
            Point point = new Point((int) mapX, (int) Math.max(mapY, 0));
            LatLng coordinate = googleMap.getProjection().fromScreenLocation(point);
            return new MapGeoPosition(coordinate.latitude, coordinate.longitude);
        }
        return null;

    }


    @Override
    protected void applyMapCenter(MapGeoPosition mCenter) {
    }

    /**
     * True once the map has been attached.
     */
    @Override
    protected boolean isAutoCenterEnabled() {
        return googleMap != null;
    }


    /**
     * Removes every ripple circle from the map and empties the list; their running animations are
     * left alone.
     */
    @Override
    protected void resetRoute() {

        if (!accuracyCircles.isEmpty()) {

            for (Object circle : accuracyCircles) {
                if (circle != null) {
                    ((Circle) circle).remove();
                }
            }
        }
        accuracyCircles.clear();

    }

    /**
     * Starts one ripple at the active order's departure address: a zero-radius circle grows to the
     * width from getScreenWidthInMeters over 7 s while its fill moves between the ripple colours
     * over 5.5 s. The end of the colour animation removes the circle, so it vanishes about 1.5 s
     * before the radius reaches full size. Each call adds another circle, so repeated calls
     * overlap. Nothing happens without a map, an active order or a usable address.
     */
    @Override
    public void startRippleAnimation() {

        if (googleMap != null) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                AddressAfterCreating departureAddress = order.getDepartureAddress();
                // An address without coordinates is copied before setAddressToCityCenter fills it,
                // so the order keeps its own address object; the second check skips the ripple if
                // even the copy has no coordinates.
                if (departureAddress != null && !departureAddress.withCoordinates()) {
                    departureAddress = new AddressAfterCreating(departureAddress);
                    setAddressToCityCenter(departureAddress);
                }
                if (departureAddress != null && departureAddress.withCoordinates()) {
                    rippleCenter = new MapGeoPosition(departureAddress.getLatitude(), departureAddress.getLongitude());
                    LatLng latLng = new LatLng(departureAddress.getLatitude(), departureAddress.getLongitude());
                    float screenWidthInMeters = getScreenWidthInMeters();
                    CircleOptions circleOptions = createRippleCircleOptions(latLng);
                    Circle circle = googleMap.addCircle(circleOptions);
                    accuracyCircles.add(circle);
                    animateCircleRadius(circle, screenWidthInMeters, 0.0);
                    animateCircleColor(circle);
                }
            }
        }
    }

    /**
     * Starts at radius 0 in the start colour with stroke colour 0, so no outline shows; z-index 4
     * puts the ripple above the route polylines, which use 2 and 3.
     */
    private CircleOptions createRippleCircleOptions(LatLng center) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(center);
        circleOptions.radius(0.0);
        circleOptions.fillColor(rippleStartColor);
        circleOptions.strokeColor(0);
        circleOptions.zIndex(4.0F);
        return circleOptions;
    }

    /**
     * Note the argument order: target radius first, start radius second. The float values run over
     * 7 s with the default interpolator, and applyCircleRadius writes each one back to the circle.
     */
    public void animateCircleRadius(Circle circle, double toRadius, double fromRadius) {
        ValueAnimator radiusAnimation = ValueAnimator.ofFloat((float) fromRadius, (float) toRadius);
        radiusAnimation.addUpdateListener(valueAnimator -> applyCircleRadius(circle, valueAnimator));
        radiusAnimation.setDuration(7000L);
        radiusAnimation.start();
    }

    /**
     * Fits the camera around the source point and the destination points. It returns at once when
     * there are no destinations, the camera is locked, the user is touching and tracking, or every
     * destination is already on screen. Otherwise it locks the camera, may widen a very small
     * area, builds bounds, sets the map padding for the screen and animates on a later main-thread
     * turn; if no camera update can be built it releases the lock and enables the visibility check
     * for later calls.
     */
    @Override
    protected void drawRoute(MapGeoPosition sourceMapGeoPoint, MapGeoPosition[] destinationPoints) {

        if (destinationPoints == null || destinationPoints.length == 0 || cameraLocked || isTouchedAndTracking()) {
            return;
        }
        if (areAllPositionsVisible(destinationPoints)) {
            return;
        }

        // Locked before the work below; only the branch without a camera update releases it in
        // this method.
        cameraLocked = true;
        List<MapGeoPosition> positions = new ArrayList<>(Arrays.asList(destinationPoints));

        // Area expansion runs only for the CUSTOM, OSM and DOUBLE_GIS providers and only while it
        // is not disabled; for any other case the empty branch keeps the points as they are.
        MapSettings.MapProvider provider = MapSettings.getInstance().getMapProvider();
        if (MapSettings.getInstance().isAreaExpansionDisabled() || (provider != MapSettings.MapProvider.CUSTOM && provider != MapSettings.MapProvider.OSM && provider != MapSettings.MapProvider.DOUBLE_GIS)) {
        } else {

            // Pads the narrower of the north–south and east–west spans to at least 350 m by adding
            // one point beyond each extreme. Example: north–south 150 m, east–west 400 m: the
            // first is smaller, diff = (350 − 150) / 2 = 100, so points 100 m north of the
            // northmost and 100 m south of the southmost are added, making that span 350 m. A span
            // of 350 m or more, or a missing extreme, which counts as an endless span, adds
            // nothing.
            final int ZOOM_LIMIT_IN_METERS = 350;
            LatLng maxNorthPosition = GeoUtils.getExtremePoint(destinationPoints, GeoUtils.Direction.NORTH);
            LatLng maxSouthPosition = GeoUtils.getExtremePoint(destinationPoints, GeoUtils.Direction.SOUTH);
            LatLng maxEastPosition = GeoUtils.getExtremePoint(destinationPoints, GeoUtils.Direction.EAST);
            LatLng maxWestPosition = GeoUtils.getExtremePoint(destinationPoints, GeoUtils.Direction.WEST);

            double latitudeDelta = (maxNorthPosition != null && maxSouthPosition != null) ? geo.GeoUtils.distanceMeters(maxNorthPosition, maxSouthPosition) : Double.MAX_VALUE;
            double longitudeDelta = (maxEastPosition != null && maxWestPosition != null) ? geo.GeoUtils.distanceMeters(maxEastPosition, maxWestPosition) : Double.MAX_VALUE;

            // Ties go to the east–west branch.
            if (latitudeDelta < longitudeDelta) {

                if (maxNorthPosition != null && maxSouthPosition != null) {

                    double dist = geo.GeoUtils.distanceMeters(maxNorthPosition, maxSouthPosition);

                    if (dist < ZOOM_LIMIT_IN_METERS) {
                        double diff = (ZOOM_LIMIT_IN_METERS - dist) / 2;
                        LatLng geoNorth = geo.GeoUtils.destinationPoint(maxNorthPosition, diff, 0);
                        LatLng geoSouth = geo.GeoUtils.destinationPoint(maxSouthPosition, diff, 180);

                        positions.add(new MapGeoPosition(geoNorth.latitude, geoNorth.longitude));
                        positions.add(new MapGeoPosition(geoSouth.latitude, geoSouth.longitude));
                    }
                }


            } else {

                if (maxEastPosition != null && maxWestPosition != null) {

                    double dist = geo.GeoUtils.distanceMeters(maxEastPosition, maxWestPosition);

                    if (dist < ZOOM_LIMIT_IN_METERS) {
                        double diff = (ZOOM_LIMIT_IN_METERS - dist) / 2;
                        LatLng geoEast = geo.GeoUtils.destinationPoint(maxEastPosition, diff, 90);
                        LatLng geoWest = geo.GeoUtils.destinationPoint(maxWestPosition, diff, 270);

                        positions.add(new MapGeoPosition(geoEast.latitude, geoEast.longitude));
                        positions.add(new MapGeoPosition(geoWest.latitude, geoWest.longitude));
                    }
                }
            }
        }

        // The widened list replaces the parameter, so the bounds below include the added points.
        MapGeoPosition[] destinationPointsExtended = new MapGeoPosition[positions.size()];
        destinationPoints = positions.toArray(destinationPointsExtended);


        // Null destinations are skipped and the source is optional.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (sourceMapGeoPoint != null)
            builder.include(sourceMapGeoPoint.getLatLng());

        for (MapGeoPosition destinationPoint : destinationPoints) {
            if (destinationPoint != null)
                builder.include(destinationPoint.getLatLng());
        }

        LatLngBounds bounds = builder.build();
        if (googleMap != null) {

            updateMapPadding();

            int mapWidth = DisplayUtils.getScreenWidth();
            int mapHeight = DisplayUtils.getScreenHeight();


            CameraUpdate cameraUpdate;
            // The main crews and ripple screens pass 0 as bounds padding and rely on the map
            // padding from updateMapPadding; history screens use STANDARD_MAP_PADDING, and other
            // screens use LONG_MAP_PADDING, but only when the screen size is known.
            if (markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS || markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, 0);
            } else {

                if (markersDisplayingType == MapScreenContext.ORDERS_HISTORY ||
                        markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, STANDARD_MAP_PADDING);
                } else if (mapWidth != 0 && mapHeight != 0) {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, LONG_MAP_PADDING);
                } else {

                    // A zero screen size leaves no camera update, which releases the lock and
                    // enables the visibility check below.
                    cameraUpdate = null;
                }
            }

            if (cameraUpdate != null) {

                if (googleMap != null) {
                    final CameraUpdate cameraUpdateCopy = cameraUpdate;
                    // new Handler() binds to the calling thread's looper, so drawRoute must run on
                    // a looper thread, normally the main one; the posted animation runs after the
                    // current main-thread work, which includes the padding just applied.
                    new Handler().post(() -> animateCameraWithZoomSave(cameraUpdateCopy));
                }
            } else {
                cameraLocked = false;
                visibleBoundsCheckEnabled = true;
            }

        }

    }

    /**
     * Sets the map padding for the current screen; bottom values that include bottomPadding go
     * through limitToViewHeight, which caps them at the view height and gives 0 before layout.
     * Example: main crews screen with a standard padding of 40 and bottomPadding 500 in an 1800-px
     * view gives 40, 40, 40 and a bottom of 540.
     */
    private void updateMapPadding() {

        if (googleMap != null) {

            if (markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS) {
                googleMap.setPadding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, limitToViewHeight(bottomPadding + STANDARD_MAP_PADDING));
            } else if (markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS) {

                googleMap.setPadding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING);

            } else if (markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION) {

                // The ripple screen halves the side padding only when the order's track has at
                // least two points; the bottom of bottomPadding plus three quarters of the
                // standard padding is used either way.
                MapGeoPosition[] routePoints = OrderController.getInstance().getTrack();

                if (routePoints != null && routePoints.length > 1) {

                    googleMap.setPadding(STANDARD_MAP_PADDING / 2, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING / 2, limitToViewHeight(bottomPadding + (int) (STANDARD_MAP_PADDING * 0.75)));
                } else {

                    googleMap.setPadding(STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING, limitToViewHeight(bottomPadding + (int) (STANDARD_MAP_PADDING * 0.75)));
                }

            } else if (markersDisplayingType == MapScreenContext.CHAT || markersDisplayingType == MapScreenContext.DRIVER_LOCATION) {

                googleMap.setPadding(0, STANDARD_MAP_PADDING, 0, STANDARD_MAP_PADDING);
            } else if (markersDisplayingType == MapScreenContext.ORDERS_HISTORY) {

                // Order history reserves 2.25 and 2.5 times the standard padding at top and
                // bottom, each capped at the view height.
                googleMap.setPadding(0, limitToViewHeight((int) (STANDARD_MAP_PADDING * 2.25)), 0, limitToViewHeight(((int) (STANDARD_MAP_PADDING * 2.5))));
            } else if (markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL) {

                googleMap.setPadding(0, 0, 0, 0);
            } else if (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                googleMap.setPadding(STANDARD_MAP_PADDING / 2, STANDARD_MAP_PADDING, STANDARD_MAP_PADDING / 2, bottomPadding);
            } else {

                googleMap.setPadding(0, STANDARD_MAP_PADDING, 0, bottomPadding);
            }
        }
    }

    /**
     * Centers on the address. Above zoom 13 and with the camera free, it locks the camera and,
     * after 750 ms, starts a 2 s animation that repeats at a zoom 0.04 lower each time it
     * finishes, while the zoom stays above 13 and interaction is allowed; from zoom 15 that is
     * about 50 rounds. At zoom 13 or below it uses the regular animated moveCamera and releases
     * the lock.
     */
    @Override
    public void moveToAddressPosition(MapGeoPosition mapGeoPosition, boolean isStartZoom) {

        if (googleMap != null) {

            float currentZoom;
            if (isStartZoom)
                currentZoom = MapSettings.getInstance().getStartZoom();
            else
                currentZoom = googleMap.getCameraPosition().zoom;

            // With isStartZoom the comparison and the animation use the configured start zoom
            // instead of the current one.
            if (currentZoom > 13 && !cameraLocked) {
                cameraLocked = true;
                new Handler().postDelayed(() -> animateCameraDelayed(mapGeoPosition, currentZoom), 750);
            } else {
                moveCamera(mapGeoPosition, true);
                cameraLocked = false;
            }
        }
    }

    /**
     * Jumps straight to the configured maximum zoom without moving the center.
     */
    @Override
    public void resetView() {

        if (googleMap != null) {

            float zoom = MapSettings.getInstance().getMaxZoom();
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    /**
     * stopAnimation makes a running camera animation report onCancel, so flags released in those
     * callbacks are released too; then the camera lock is cleared.
     */
    @Override
    public void updateMapState() {

        if (googleMap != null) {
            googleMap.stopAnimation();
        }

        cameraLocked = false;
    }

    /**
     * Brings the map markers in line with a new list of descriptors. A null list or clearMarkers
     * removes every marker first; then obsolete markers are removed, order routes pruned, the list
     * sorted, and each point descriptor either updates its existing marker or creates a new one
     * whose movement is scheduled. Route descriptors go to dispatchOrderTrack, whose draw methods
     * only draw into an empty slot.
     */
    @Override
    protected void showMarkers(List<MapMarkerDescriptor> markersDescriptors, boolean clearMarkers) {

        if (markersDescriptors == null || clearMarkers) {
            clearAllMarkers();
        }

        if (googleMap != null && markersDescriptors != null) {

            removeObsoleteMarkers(markersDescriptors);
            updateOrderRoutes();

            // Sorts the caller's list in place, so the caller sees the new order; creation and
            // animation scheduling below follow it.
            Collections.sort(markersDescriptors, MapMarkerFactory.createKeyPointComparator());

            KeyPoint point;
            Calendar lastUpdateTime = null;


            for (MapMarkerDescriptor markerDescriptor : markersDescriptors) {

                if (markerDescriptor == null) continue;

                if (markerDescriptor.isPointMarker()) {

                    Marker foundMarker = findMarkerForItem(markerDescriptor);

                    // Only positive types get an alpha; zero and negative types keep what they
                    // have.
                    if (foundMarker != null && markerDescriptor.getMarkerType() > 0) {
                        foundMarker.setAlpha(getMarkerAlpha(markerDescriptor));
                    }

                    // removeObsoleteMarkers compares against this on the next call. It holds the
                    // highlight state of the last marker processed.
                    needsCenterUpdate = isMarkerHighlighted(markerDescriptor);

                    if (foundMarker == null) {

                        MarkerOptions markerOptions = createMarkerOptions(markerDescriptor);

                        Marker marker = googleMap.addMarker(markerOptions);

                        if (marker != null) {

                            if (markerDescriptor.getMarkerType() > 0) {
                                marker.setAlpha(getMarkerAlpha(markerDescriptor));
                            }

                            // Type -108 is drawn above the other negative types, z-index 6 against
                            // 5; non-negative types keep the default.
                            if (markerDescriptor.getMarkerType() == -108) {
                                marker.setZIndex(6.0f);
                            } else if (markerDescriptor.getMarkerType() < 0) {
                                marker.setZIndex(5.0f);
                            }

                            markerItems.put(marker, markerDescriptor);


                            // The anchor sets which point of the icon sits on the position: bottom
                            // center for highlighted markers, three quarters down for special
                            // ones, the center otherwise.
                            if (isHighlightMarker(markerDescriptor))
                                marker.setAnchor(0.5f, 1);
                            else if (isSpecialMarker(markerDescriptor)) {
                                marker.setAnchor(0.5f, 0.75f);
                            } else {
                                marker.setAnchor(0.5f, 0.5f);
                            }

                            // New markers start in sort order, each delayed by the gap between its
                            // first key point time and the previous one's, floored at 0. Example:
                            // first key points at t, t + 1500 ms and t + 1200 ms give delays 0,
                            // 1500 and 0. Each delay counts from now, not from the previous start,
                            // and while no key point time is known yet every new marker starts at
                            // 0.
                            if (lastUpdateTime == null) {

                                scheduleMarkerAnimation(marker, 0);

                                point = (KeyPoint) markerDescriptor.getKeyPointQueue().peek();
                                if (point != null)
                                    lastUpdateTime = point.getTimeInCalendarFormat();

                            } else {


                                point = (KeyPoint) markerDescriptor.getKeyPointQueue().peek();

                                if (point != null) {

                                    Calendar newTimestamp = point.getTimeInCalendarFormat();
                                    long delay = newTimestamp.getTimeInMillis() - lastUpdateTime.getTimeInMillis();
                                    long clamped = Math.max(delay, 0);

                                    scheduleMarkerAnimation(marker, clamped);

                                    lastUpdateTime = newTimestamp;
                                }
                            }
                        }
                    } else {


                        // With a bonus set, the icon of a marker already on the map is rendered
                        // again from the incoming descriptor.
                        if (OrderController.getInstance().isBonusSet()) {

                            MapMarkerDescriptor order = markerItems.get(foundMarker);
                            if (order != null) {
                                CustomMarkerView markerView = createMarkerView(markerDescriptor,
                                        isMarkerHighlighted(markerDescriptor));
                                if (markerView != null)
                                    foundMarker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.viewToBitmap(markerView)));

                            }
                        }


                        // Type 0 markers just jump to the new position; any other type takes over
                        // the new key point queue and takes its next movement step.
                        if (markerDescriptor.getMarkerType() != 0) {
                            updateMarkerItem(foundMarker, markerDescriptor);
                            refreshMarker(foundMarker);
                        } else {

                            setMarkerPosition(foundMarker, markerDescriptor.getPosition());
                        }
                    }


                } else if (markerDescriptor instanceof RouteMarkerDescriptor) {
                    // Route descriptors reach this branch only when they are not point markers.
                    dispatchOrderTrack((RouteMarkerDescriptor) markerDescriptor);
                }


            }
        }
    }

    private static void setCircleFillColor(Circle circle, ValueAnimator valueAnimator) {

        int color = (int) valueAnimator.getAnimatedValue();
        circle.setFillColor(color);
    }

    private static void applyCircleRadius(Circle circle, ValueAnimator valueAnimator) {

        float radius = (float) valueAnimator.getAnimatedValue();
        circle.setRadius((double) radius);
    }


    /**
     * Moves the circle's fill between the two ripple colours over 5.5 s; when the animation ends
     * or is cancelled the circle leaves the list and the map, which is what ends a ripple.
     */
    public void animateCircleColor(Circle finalAccuracyCircle) {

        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(rippleStartColor, rippleEndColor);
        colorAnimation.setEvaluator(colorEvaluator);
        colorAnimation.addUpdateListener((valueAnimator) -> setCircleFillColor(finalAccuracyCircle, valueAnimator));
        // Android calls onAnimationEnd after onAnimationCancel, so a cancelled ripple passes both
        // handlers; removing an element no longer in the list does nothing.
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {

                accuracyCircles.remove(finalAccuracyCircle);
                finalAccuracyCircle.remove();
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (finalAccuracyCircle != null) {
                    accuracyCircles.remove(finalAccuracyCircle);
                    finalAccuracyCircle.remove();
                }
                super.onAnimationEnd(animation);
            }
        });
        colorAnimation.setDuration(5500L);
        colorAnimation.start();
    }


    /**
     * Finds the map marker already standing for a descriptor, or null. A stored non-negative type
     * matches only the same type, so such types act as identifiers with one marker each. A stored
     * negative type matches by type when the incoming descriptor is special; otherwise -102
     * compares the two descriptors' positions and other negative types compare the incoming
     * position with the marker's current map position, which moves during an animation. The first
     * match in map iteration order wins.
     */
    private Marker findMarkerForItem(MapMarkerDescriptor markerItem) {

        if (markerItem == null) {
            return null;
        } else {

            for (Marker key : markerItems.keySet()) {

                MapMarkerDescriptor item = markerItems.get(key);
                if (item != null && item.getMarkerType() != null) {

                    Integer type = item.getMarkerType();

                    if (type >= 0) {

                        if (markerItem.getMarkerType() != null && markerItem.getMarkerType().equals(type)) {
                            return key;
                        }

                    } else if (type < 0) {

                        if (isSpecialMarker(markerItem)) {

                            if (markerItem.getMarkerType() != null && markerItem.getMarkerType().equals(type)) {
                                return key;
                            }
                        } else {
                            // For -102 the stored descriptor's position is used instead of the
                            // marker's, so a marker that has moved on screen can still be matched.
                            if (type == -102) {
                                if (GeoUtils.isSameLatLng(markerItem.getPosition(), item.getPosition())) {
                                    return key;
                                }
                            } else if (GeoUtils.isSameLatLng(markerItem.getPosition(), key.getPosition())) {
                                return key;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whatever the flag, every route polyline and route timer is removed; true also removes every
     * marker. The clear methods null the paired track descriptors, so later draw calls are
     * accepted, and the two cancel methods set showTrack and routeSubscriptionCancelled, which
     * lets both route animations start again.
     */
    @Override
    public void setCameraEnabled(boolean isCameraEnabled) {

        if (isCameraEnabled) {
            clearAllMarkers();
        }

        clearAnimPolylines();
        cancelRouteTimer();
        cancelOrderRouteTimer();
        clearRoutePolylines();
        clearMainRoute();
        clearSourceTrack();
        clearReleasePointRoute();
        clearSourceRoute();
        clearAnimTrack();
        clearCombinedSourceRoute();
        clearDestinationRoute();
    }

    /**
     * true adds the dimming polygon if none is shown, false removes it. Without a map nothing is
     * added and the field stays null, so a later call with true tries again.
     */
    @Override
    protected void updateRouteBounds(boolean isSetActive) {

        if (isSetActive) {
            if (semiTransparentPolygon != null) {
                return;
            }

            PolygonOptions polygonOptions = new PolygonOptions().add(new LatLng(0,90), new LatLng(180,90), new LatLng(180,-90), new LatLng(0, -90), new LatLng(-180,-90), new LatLng(-180, 0), new LatLng(-180,90), new LatLng(0,90)).fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer_google)).strokeWidth(0);
            if (googleMap == null) {
                return;
            }
            semiTransparentPolygon = googleMap.addPolygon(polygonOptions);
        } else {

            if (semiTransparentPolygon == null) {
                return;
            }

            semiTransparentPolygon.remove();
            semiTransparentPolygon = null;
        }
    }


    /**
     * Builds the pinch handler used while two or more fingers are down. The first update of a
     * pinch only stores the finger distance; later updates, at most one per 40 ms, zoom by
     * calculateZoomDelta of the new distance against the stored one and then store the new
     * distance, so each step applies only the change since the last applied step. The focus is the
     * center point, else the touch midpoint, so that point stays in place; without either the zoom
     * is about the screen center. onGestureEnd clears the baseline for the next pinch.
     */
    private void initZoomGesture() {

        zoomGestureDetector = new PinchGestureDetector(new PinchGestureDetector.PinchListener() {
            @Override
            public void onGestureEnd() {
                initialZoom = -1.0f;
                notifyPreScreenCrews();
            }

            @Override
            public void onGestureUpdate(PinchGestureDetector.PinchState pinchGestureEvent) {

                if (initialZoom == -1.0F) {
                    initialZoom = pinchGestureEvent.getDistance();
                    return;
                }

                // Throttled events return before the baseline is updated, so their movement adds
                // up into the next accepted step.
                if (pinchGestureEvent.getEventTime() - lastUpdateTime < 40) return;
                lastUpdateTime = pinchGestureEvent.getEventTime();

                LatLng mapCurrentPoint = null;

                if (getCenterLatLng(true) != null) {
                    mapCurrentPoint = getCenterLatLng(true);
                } else {
                    mapCurrentPoint = getMapCurrentPoint();
                }

                if (mapCurrentPoint != null && googleMap != null) {

                    final Projection projection = googleMap.getProjection();
                    final Point mapCurrentPointOnScreen = projection.toScreenLocation(mapCurrentPoint);
                    // Example: fingers 200 px apart, now 240 px: scale 1.2, delta = ln 1.2 / ln
                    // 1.55 ≈ 0.182 / 0.438 ≈ 0.42 zoom levels; 310 px would give exactly 1 level.
                    float delta = calculateZoomDelta(pinchGestureEvent.getDistance(), initialZoom);

                    // A step that would leave the zoom range is dropped, but the baseline moves
                    // on, so the next step is measured from here.
                    if (!isZoomInRange(delta)) {
                        initialZoom = pinchGestureEvent.getDistance();
                        userInteracted = false;
                        return;
                    }

                    // Steps of 0.01 levels or less are not applied, yet the baseline still moves
                    // on below, so such tiny steps are not carried over.
                    if (delta > 0.01f || delta < -0.01f) {

                        CameraUpdate zoom = CameraUpdateFactory.zoomBy(delta, mapCurrentPointOnScreen);
                        googleMap.moveCamera(zoom);
                    }
                } else if (mapCurrentPoint == null && googleMap != null) {

                    float delta = calculateZoomDelta(pinchGestureEvent.getDistance(), initialZoom);

                    if (!isZoomInRange(delta)) {
                        initialZoom = pinchGestureEvent.getDistance();
                        userInteracted = false;
                        return;
                    }

                    if (delta > 0.01f || delta < -0.01f) {

                        CameraUpdate zoom = CameraUpdateFactory.zoomBy(delta);
                        googleMap.moveCamera(zoom);
                    }
                }

                userInteracted = false;
                initialZoom = pinchGestureEvent.getDistance();
            }
        });
    }

    /**
     * Wires the hold gesture detector. onHoldStarted acts only when the map exists and no camera
     * update is pending: it blocks updates, locks scrolling, sets the bottom padding and starts
     * the ticking zoom-in of startCameraZoomAnimation toward the center point or the touch point.
     * Later moves zoom in 50 ms animated steps measured against the previous finger distance, and
     * onHoldEnded clears that baseline and releases the camera.
     */
    private void initPinchZoomListener() {

        overlayManager.setListener(new HoldGestureDetector.HoldListener() {
            @Override
            public void onHoldEnded() {
                holdInitialZoom = -1.0f;
                onHoldZoomFinished();
            }

            @Override
            public void onHoldStarted() {

                if (googleMap != null && readyForUpdate) {

                    MapSettings settings = MapSettings.getInstance();
                    // The cap is the configured maximum when limits are set, the map's own maximum
                    // otherwise, truncated to an int for the ticker.
                    float maxZoom = settings.hasZoomLimits() ? settings.getMaxZoom() : googleMap.getMaxZoomLevel();
                    LatLng zoomPoint = getCenterLatLng(false);
                    boolean isClickPoint;
                    // A click point is used only when there is no center point; it keeps the
                    // normal bottom padding, while a center point gets the larger padding from
                    // getHoldZoomBottomPadding.
                    if (zoomPoint == null) {
                        zoomPoint = getClickPoint();
                        isClickPoint = true;
                    } else {
                        isClickPoint = false;
                    }

                    if (zoomPoint != null) {
                        readyForUpdate = false;
                        lockScrollGestures();
                        googleMap.setPadding(0, 0, 0,
                                limitToViewHeight(isClickPoint ? bottomPadding : getHoldZoomBottomPadding()));
                        startCameraZoomAnimation(zoomPoint, (int) maxZoom);
                        userInteracted = false;
                    }
                }
            }

            @Override
            public void onHoldMoved(PinchGestureDetector.PinchState holdGestureEvent) {

                // Every move event marks an animation, cancels the base timer subscription and
                // locks the camera, even when it is then throttled.
                isAnimating = true;
                cancelTimerSubscription();
                onHoldZoomStarted();

                // The first move after a hold only records the distance, at the end of this
                // method.
                if (holdInitialZoom != -1.0F) {

                    // 75 ms throttle; as with the pinch, throttled events leave the baseline
                    // untouched, so their movement is applied at the next accepted event.
                    if (holdGestureEvent.getEventTime() - lastUpdateTime < 75) return;
                    lastUpdateTime = holdGestureEvent.getEventTime();

                    LatLng mapCurrentPoint;

                    if (getCenterLatLng(false) != null) {
                        mapCurrentPoint = getCenterLatLng(false);
                    } else {
                        mapCurrentPoint = getMapCurrentPoint();
                    }

                    if (mapCurrentPoint != null) {

                        if (googleMap != null) {

                            Point mapCurrentPointOnScreen = googleMap.getProjection().toScreenLocation(mapCurrentPoint);
                            float delta = calculateZoomDelta(holdGestureEvent.getDistance(), holdInitialZoom);

                            // Each accepted step animates for 50 ms; both callbacks make the
                            // camera ready again and release the lock, so a step replaced by the
                            // next one, which reports onCancel, releases them too.
                            if (isZoomInRange(delta) && (delta > 0.01f || delta < -0.01f)) {
                                readyForUpdate = false;
                                CameraUpdate zoom = CameraUpdateFactory.zoomBy(delta, mapCurrentPointOnScreen);
                                if (googleMap != null) {
                                    googleMap.animateCamera(zoom, 50, new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                            onZoomAnimationDone();
                                            onHoldZoomFinished();
                                        }

                                        @Override
                                        public void onFinish() {
                                            onZoomAnimationDone();
                                            onHoldZoomFinished();
                                        }
                                    });
                                }
                            }
                        }
                    } else if (googleMap != null) {

                        float delta = calculateZoomDelta(holdGestureEvent.getDistance(), holdInitialZoom);

                        if (isZoomInRange(delta) && (delta > 0.01f || delta < -0.01f)) {
                            readyForUpdate = false;
                            CameraUpdate zoom = CameraUpdateFactory.zoomBy(delta);
                            if (googleMap != null) {
                                googleMap.animateCamera(zoom, 50, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onCancel() {
                                        onZoomAnimationDone();
                                        onHoldZoomFinished();
                                    }

                                    @Override
                                    public void onFinish() {
                                        onZoomAnimationDone();
                                        onHoldZoomFinished();
                                    }
                                });
                            }
                        }
                    }
                }

                holdInitialZoom = holdGestureEvent.getDistance();
            }
        });
    }

    /**
     * Bottom padding that puts the padded map center on the pin's row when the view fills the
     * screen below the status bar. Example: screen 2000 px, status bar 60, pin margin 400: 2000 −
     * 60 − 800 = 1140, leaving an 800-px area in a 1940-px view whose center is 400 px from the
     * top.
     */
    private int getHoldZoomBottomPadding() {
        int screenHeight = DisplayUtils.getScreenHeight();
        int pinViewTopMarginPx = getPinViewTopMarginPx();
        return screenHeight - DisplayUtils.getStatusBarHeight(getContext()) - pinViewTopMarginPx * 2;
    }

    /**
     * Checks whether the current zoom plus the delta stays inside the configured limits, or the
     * map's own limits when none are set, ends included. Example: zoom 16.5, maximum 17: a delta
     * of 0.5 passes, 0.6 gives 17.1 and fails. Without a map every delta fails.
     */
    private boolean isZoomInRange(float delta) {

        if (googleMap == null) return false;

        if (MapSettings.getInstance().hasZoomLimits()) {

            float limitZoomMin = MapSettings.getInstance().getMinZoom();
            float limitZoomMax = MapSettings.getInstance().getMaxZoom();
            float newZoom = googleMap.getCameraPosition().zoom + delta;

            return newZoom >= limitZoomMin && newZoom <= limitZoomMax;
        } else {

            float zoomMin = googleMap.getMinZoomLevel();
            float zoomMax = googleMap.getMaxZoomLevel();
            float newZoom = googleMap.getCameraPosition().zoom + delta;

            return newZoom >= zoomMin && newZoom <= zoomMax;
        }
    }


    /**
     * Turns a finger distance ratio into zoom levels with base 1.55: each 1.55-fold spread is one
     * level in, each 1.55-fold squeeze one level out. A current distance of 0 or a baseline of 0
     * yields an infinite or NaN delta, which isZoomInRange rejects, since infinity passes any
     * limit and comparisons with NaN are false.
     */
    private float calculateZoomDelta(float currentZoom, float initialZoom) {
        float scale = currentZoom / initialZoom;
        return (float) (Math.log(scale) / Math.log(1.5499999523162842));
    }

    /**
     * A positive-type marker is highlighted on the ripple screen while the active order has a
     * track of at least two points and the integer part of the zoom is below 14: 13.9 gives 13 and
     * is highlighted, 14.2 is not. Types -100, -101 and -103 are always highlighted on the history
     * detail screen. Everything else, and null, is not.
     */
    protected boolean isMarkerHighlighted(MapMarkerDescriptor markerItem) {

        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (markerItem != null) {

            if (markerItem.getMarkerType() > 0 && order != null && order.getTrack() != null && order.getTrack().length > 1) {

                if (markersDisplayingType != null && markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION && googleMap != null) {
                    float zoom = googleMap.getCameraPosition().zoom;
                    return (int) zoom < 14;
                }
            }

            if ((markerItem.getMarkerType() == -100 || markerItem.getMarkerType() == -103 || markerItem.getMarkerType() == -101) &&
                    markersDisplayingType == MapScreenContext.ORDERS_HISTORY_DETAIL)
                return true;
        }
        return false;
    }


    /**
     * Compares the zoom saved in animationFraction by animateCameraWithZoomSave with mapZoom and
     * reports a strict crossing of 14: 13.5 to 14.5 crosses, while 14 to 15 or 15 to 14 does not,
     * since 14 itself belongs to neither side.
     */
    private boolean isZoomCrossing14() {
        float prevZoom = animationFraction;

        return (prevZoom < 14 && mapZoom > 14) || (prevZoom > 14 && mapZoom < 14);
    }

    /**
     * Static access to the crossing check for code in the same package.
     */
    static boolean shouldRefreshMarkers(GoogleMapView mapView) {
        return mapView.isZoomCrossing14();
    }

    /**
     * Draws the markers again from their descriptors, so icons that depend on the zoom follow it;
     * a forced refresh rebuilds them all.
     */
    void refreshMarkersByState() {
        boolean rebuild = forceMarkersRefresh;
        forceMarkersRefresh = false;
        // values() is a live view that clearAllMarkers would empty, so it is copied first; with
        // rebuild true, showMarkers removes every marker and recreates them from the copies,
        // otherwise the existing markers are updated in place.
        showMarkers(new ArrayList<>(markerItems.values()), rebuild);
    }

    /**
     * A hold zoom started moving: the code leaves the camera alone until its steps end.
     */
    private void onHoldZoomStarted() {
        cameraLocked = true;
    }

    /**
     * Lets camera updates through again after a hold-zoom step.
     */
    private void onZoomAnimationDone() {
        readyForUpdate = true;
    }

    /**
     * Clears the animation flag and the camera lock; runs after each hold-zoom step and when the
     * hold ends.
     */
    private void onHoldZoomFinished() {
        isAnimating = false;
        cameraLocked = false;
    }

    /**
     * Leaves only the map itself: no toolbar, compass, indoor levels or 3D buildings.
     */
    private void applyMapDefaults() {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setIndoorEnabled(false);
        googleMap.setBuildingsEnabled(false);
    }

    /**
     * Fits the camera around a position and a list of route points, with the same 350 m area
     * expansion as drawRoute and padding of 35 % of the smaller screen side: a 1080 × 2000 screen
     * gives 378 px. Unlike drawRoute it ignores the camera lock and the visibility check and
     * animates with the library's default duration. Added points are appended to the caller's
     * list, and the position and every point must be non-null.
     */
    @Override
    protected void drawRouteList(MapGeoPosition mapGeoPosition, List<MapGeoPosition> routePoints) {

        if (routePoints == null || routePoints.isEmpty() || isTouchedAndTracking()) {
            return;
        }

        MapSettings.MapProvider provider = MapSettings.getInstance().getMapProvider();

        // Same provider and setting rule as in drawRoute: any other case leaves the list
        // untouched.
        if (MapSettings.getInstance().isAreaExpansionDisabled() || (provider != MapSettings.MapProvider.CUSTOM && provider != MapSettings.MapProvider.OSM && provider != MapSettings.MapProvider.DOUBLE_GIS)) {
        } else {

            MapGeoPosition[] routePointsArray = new MapGeoPosition[routePoints.size()];
            routePointsArray = routePoints.toArray(routePointsArray);

            final int ZOOM_LIMIT_IN_METERS = 350;
            LatLng maxNorthPosition = GeoUtils.getExtremePoint(routePointsArray, GeoUtils.Direction.NORTH);
            LatLng maxSouthPosition = GeoUtils.getExtremePoint(routePointsArray, GeoUtils.Direction.SOUTH);
            LatLng maxEastPosition = GeoUtils.getExtremePoint(routePointsArray, GeoUtils.Direction.EAST);
            LatLng maxWestPosition = GeoUtils.getExtremePoint(routePointsArray, GeoUtils.Direction.WEST);

            double latitudeDelta = (maxNorthPosition != null && maxSouthPosition != null) ? geo.GeoUtils.distanceMeters(maxNorthPosition, maxSouthPosition) : Double.MAX_VALUE;
            double longitudeDelta = (maxEastPosition != null && maxWestPosition != null) ? geo.GeoUtils.distanceMeters(maxEastPosition, maxWestPosition) : Double.MAX_VALUE;

            if (latitudeDelta < longitudeDelta) {

                if (maxNorthPosition != null && maxSouthPosition != null) {

                    double dist = geo.GeoUtils.distanceMeters(maxNorthPosition, maxSouthPosition);
                    if (dist < ZOOM_LIMIT_IN_METERS) {
                        double diff = (ZOOM_LIMIT_IN_METERS - dist) / 2;
                        LatLng geoNorth = geo.GeoUtils.destinationPoint(maxNorthPosition, diff, 0);
                        LatLng geoSouth = geo.GeoUtils.destinationPoint(maxSouthPosition, diff, 180);

                        routePoints.add(new MapGeoPosition(geoNorth.latitude, geoNorth.longitude));
                        routePoints.add(new MapGeoPosition(geoSouth.latitude, geoSouth.longitude));
                    }
                }


            } else {

                if (maxEastPosition != null && maxWestPosition != null) {

                    double dist = geo.GeoUtils.distanceMeters(maxEastPosition, maxWestPosition);
                    if (dist < ZOOM_LIMIT_IN_METERS) {
                        double diff = (ZOOM_LIMIT_IN_METERS - dist) / 2;
                        LatLng geoEast = geo.GeoUtils.destinationPoint(maxEastPosition, diff, 90);
                        LatLng geoWest = geo.GeoUtils.destinationPoint(maxWestPosition, diff, 270);

                        routePoints.add(new MapGeoPosition(geoEast.latitude, geoEast.longitude));
                        routePoints.add(new MapGeoPosition(geoWest.latitude, geoWest.longitude));
                    }
                }
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(mapGeoPosition.getLatLng());

        for (MapGeoPosition destinationPoint : routePoints) {
            builder.include(destinationPoint.getLatLng());
        }

        LatLngBounds bounds = builder.build();

        int mapWidth = DisplayUtils.getScreenWidth();
        int mapHeight = DisplayUtils.getScreenHeight();

        // A zero screen size means no camera update at all.
        if (mapWidth == 0 || mapHeight == 0)
            return;

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, mapHeight, (int) (Math.min(mapWidth, mapHeight) * 0.35));

        // Same looper rule as in drawRoute: the Handler needs a looper on the calling thread.
        new Handler().post(() -> animateCameraUpdate(cameraUpdate));
    }


    /**
     * Bus types always get full opacity. In crew route mode the assigned crew's marker is dimmed
     * only while the active order is in progress; otherwise a marker that is neither the assigned
     * crew nor free is dimmed. Dimming is 0.5 when mapType is GOOGLE and 0.65 for any other value.
     */
    protected float getMarkerAlpha(MapMarkerDescriptor markerDescriptor) {

        if (!isNotBusType()) {
            return 1.0f;
        }

        if (isCrewRouteMode() && isAssignedCrewMarker(markerDescriptor)) {

            if (OrderController.getInstance().isActiveOrderInProgress()) {
                return mapType == MapSettings.MapProvider.GOOGLE ? 0.50f : 0.65f;
            } else {

                return 1.0f;
            }
        } else {


            if (!isAssignedCrewId(markerDescriptor.getMarkerType())) {

                if (!markerDescriptor.isFree()) {
                    return mapType == MapSettings.MapProvider.GOOGLE ? 0.5f : 0.65f;
                }

            }
        }

        return 1.0f;
    }

    /**
     * Removes the segments from the map when there is one, and empties the list in every case.
     */
    private void clearAnimPolylines() {

        if (!animPolylines.isEmpty() && googleMap != null) {
            for (Polyline polyline : animPolylines) {

                if (polyline != null)
                    polyline.remove();
            }
        }

        animPolylines.clear();
    }

    /**
     * Besides the segments, clears routeTrack, which lets drawOrderTrack start a new animation.
     */
    private void clearRoutePolylines() {

        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {

                if (polyline != null)
                    polyline.remove();
            }
        }

        routePolylines.clear();

        routeTrack = null;
    }

    /**
     * With clearList false the removed polylines stay in the list, so routePolylines is not empty
     * and drawOrderTrack keeps refusing to start until the list is cleared.
     */
    private void clearPolylinesOnMap(boolean clearList) {

        if (googleMap != null && !routePolylines.isEmpty()) {
            for (Polyline polyline : routePolylines) {

                if (polyline != null)
                    polyline.remove();
            }
        }

        if (clearList) {
            routePolylines.clear();
        }
    }

    /**
     * Each clear method below removes one polyline and nulls its track descriptor only when the
     * polyline exists; a second call does nothing.
     */
    private void clearAnimTrack() {

        if (animTrackPolyline != null) {
            animTrackPolyline.remove();
            animTrackPolyline = null;
        }
    }


    /**
     * Also resets busRouteId to 0.
     */
    private void clearSourceTrack() {
        if (sourceAddressTrackPolyline != null) {
            sourceAddressTrackPolyline.remove();
            sourceAddressTrackPolyline = null;
            trackOverlay = null;
            busRouteId = 0L;
        }
    }


    private void clearSourceRoute() {
        if (sourceAddressRoutePolyline != null) {
            sourceAddressRoutePolyline.remove();
            sourceAddressRoutePolyline = null;
            orderTrack = null;
        }
    }

    private void clearMainRoute() {
        if (mainRoutePolyline != null) {
            mainRoutePolyline.remove();
            mainRoutePolyline = null;
            mainTrack = null;
        }
    }


    private void clearReleasePointRoute() {
        if (releasePointRoutePolyline != null) {
            releasePointRoutePolyline.remove();
            releasePointRoutePolyline = null;
            secondaryTrack = null;
        }
    }


    private void clearDestinationRoute() {
        if (destinationRoutePolyline != null) {
            destinationRoutePolyline.remove();
            destinationRoutePolyline = null;
            suggestedTrack = null;
        }
    }

    private void clearCombinedSourceRoute() {

        if (combinedSourcePolyline != null) {
            combinedSourcePolyline.remove();
            combinedSourcePolyline = null;
            combinedTrack = null;
        }
    }


    /**
     * Registers the camera idle, marker click and camera move handlers; without a map nothing is
     * registered.
     */
    protected void setMapListeners() {

        if (googleMap == null) return;

        googleMap.setOnCameraIdleListener(this::onCameraIdle);
        googleMap.setOnMarkerClickListener(this::onMarkerClick);
        googleMap.setOnCameraMoveListener(this::onCameraMove);
    }

    /**
     * On the ripple screen only, redraws the markers when the integer zoom falls from above 14 to
     * 14 or below. Example: 15.3 to 14.8 gives 15 then 14 and refreshes; 14.8 to 13.2 gives 14
     * then 13 and does not. The stored value is only updated on this screen, so the first move
     * after entering it compares with whatever value was left.
     */
    private void onCameraMove() {

        if (googleMap != null && markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION) {
            float zoom = googleMap.getCameraPosition().zoom;
            int iZoom = (int) zoom;

            if (iZoom <= 14 && pendingRouteCount > 14) {
                refreshMarkersByState();
            }

            pendingRouteCount = iZoom;
        }
    }

    /**
     * Looks the clicked marker up by id and publishes its descriptor through markerSubject; a
     * marker without a typed descriptor publishes nothing. Returning true consumes every click, so
     * the map never applies its default of centering on the marker and opening an info window.
     */
    private boolean onMarkerClick(Marker marker) {

        Set<Marker> keys = markerItems.keySet();
        for (Marker key : keys) {
            if (key.getId().equals(marker.getId())) {
                MapMarkerDescriptor item = markerItems.get(key);
                if (item != null && item.getMarkerType() != null) {
                    markerSubject.onNext(item);
                    break;
                }
            }
        }

        // Returned even for markers this view does not track.
        return true;
    }

    /**
     * When the camera settles, publishes a position for geocoding: the pin position when
     * coordinate correction is on, the camera target otherwise. It publishes only while geocoding
     * is allowed and the camera target is far from the order address, and stamps geocodeStartTime
     * on both the field and the published position. Without a map the correction branch publishes
     * nothing.
     */
    private void onCameraIdle() {
        MapGeoPosition centerGeoPosition = new MapGeoPosition();

        if (googleMap != null) {
            centerGeoPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
            centerGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
        }

        userInteracted = false;

        // The distance check uses the uncorrected camera target even when the published position
        // is the corrected one.
        if (shouldUseCoordinatesCorrection) {

            MapGeoPosition correctedPosition = null;
            if (googleMap != null) {
                correctedPosition = shiftPositionForPin(centerGeoPosition, googleMap.getCameraPosition().zoom, true);
            }

            if (isGeocodingAllowed()) {

                LatLng latlng = new LatLng(centerGeoPosition.getLatitude(), centerGeoPosition.getLongitude());
                if (AddressSearchManager.getInstance().isFarFromOrderAddress(latlng)) {
                    geocodeStartTime = System.currentTimeMillis();
                    if (correctedPosition != null) {
                        correctedPosition.setGeocodeStartTime(geocodeStartTime);
                        positionSubject.onNext(correctedPosition);
                    }
                }
            }
        } else {

            if (isGeocodingAllowed()) {
                LatLng latlng = new LatLng(centerGeoPosition.getLatitude(), centerGeoPosition.getLongitude());
                if (AddressSearchManager.getInstance().isFarFromOrderAddress(latlng)) {
                    geocodeStartTime = System.currentTimeMillis();
                    centerGeoPosition.setGeocodeStartTime(geocodeStartTime);
                    positionSubject.onNext(centerGeoPosition);
                }
            }
        }
    }

    /**
     * Values outside the configured or map limits are ignored, not clamped.
     */
    @Override
    public void setZoom(float zoom) {

        if (googleMap != null) {

            MapSettings settings = MapSettings.getInstance();
            float zoomMin = settings.hasZoomLimits() ? settings.getMinZoom() : googleMap.getMinZoomLevel();
            float zoomMax = settings.hasZoomLimits() ? settings.getMaxZoom() : googleMap.getMaxZoomLevel();

            if (zoom <= zoomMax && zoom >= zoomMin) {
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
            }
        }
    }


    /**
     * Applies the configured zoom limits as map preferences, then always jumps to the start zoom,
     * whether or not limits are set.
     */
    protected void applyZoomLimits() {

        if (MapSettings.getInstance().hasZoomLimits()) {
            int zoomMin = MapSettings.getInstance().getMinZoom();
            int zoomMax = MapSettings.getInstance().getMaxZoom();

            if (googleMap != null) {
                googleMap.setMinZoomPreference(zoomMin);
                googleMap.setMaxZoomPreference(zoomMax);
            }
        }

        CameraUpdate startZoom = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getStartZoom());
        if (googleMap != null) {
            googleMap.moveCamera(startZoom);
        }
    }

    /**
     * Moves the camera to a position at the start zoom in ticks. It stops any camera animation,
     * blocks other updates and disposes an earlier ticker, then ticks every 30 ms when the map is
     * already at the start zoom and every 100 ms otherwise; the step per tick is period / 10, so 3
     * or 10 zoom levels.
     */
    @Override
    public void setPinPosition(MapGeoPosition mapGeoPosition) {

        if (googleMap != null) {
            googleMap.stopAnimation();
            readyForUpdate = false;
            float zoom = MapSettings.getInstance().getStartZoom();
            int zoomDurationMilliseconds = zoom == googleMap.getCameraPosition().zoom ? 30 : 100;
            float zoomStep = zoomDurationMilliseconds / 10f;
            if (zoomGestureTimer != null) {
                zoomGestureTimer.dispose();
            }
            // The first tick fires at once, ticks the main thread can't keep up with are dropped,
            // and each runs on the main thread.
            zoomGestureTimer = Flowable.interval(0L, zoomDurationMilliseconds, TimeUnit.MILLISECONDS).onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> animateZoomTowards(mapGeoPosition, zoom, zoomStep, zoomDurationMilliseconds, tick));
        }
    }

    /**
     * One tick: moves the zoom one step toward the target and snaps to the target once within a
     * step, then animates to the pin-corrected position. Example: zoom 12, target 16, step 10:
     * zoom becomes 22, which is within 10 of 16, so 16 is used. A tick that reads exactly the
     * target ends the ticker and allows updates again, and still issues one more animation to the
     * same place.
     */
    private void animateZoomTowards(MapGeoPosition mapGeoPosition, float targetZoom, float zoomStep, int durationMilliseconds, Long tick) {

        MapGeoPosition correctedPosition = shiftPositionForPin(mapGeoPosition, googleMap.getCameraPosition().zoom, false);
        LatLng latLng = new LatLng(correctedPosition.getLatitude(), correctedPosition.getLongitude());
        float zoom = googleMap.getCameraPosition().zoom;
        if (zoom > targetZoom) {
            zoom -= zoomStep;
        } else if (zoom < targetZoom) {
            zoom += zoomStep;
        } else {
            zoomGestureTimer.dispose();
            readyForUpdate = true;
        }
        // snap to the target zoom once it is within one step
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, !(Math.abs(targetZoom - zoom) <= zoomStep) ? zoom : targetZoom);
        // Each call replaces the previous camera animation; CameraFlagCallback receives the
        // outcome.
        googleMap.animateCamera(cameraUpdate, durationMilliseconds, new CameraFlagCallback(this));
    }

    /**
     * Moves the camera to a position unless another update is in progress; calls made while
     * readyForUpdate is false are dropped, not queued, and positions without coordinates are
     * ignored. The bottom-only padding is applied first except on the history detail screen.
     */
    @Override
    public void moveCamera(MapGeoPosition mapGeoPosition, boolean animateMovement) {

        if (readyForUpdate && googleMap != null) {

            if (mapGeoPosition != null && mapGeoPosition.withCoordinates()) {

                // On the create-order screen the move is animated only while the map is visible.
                if (displayType == BaseMapView.DisplayType.CREATE_ORDER) {
                    animateMovement &= this.mapVisible;
                }

                if (this.markersDisplayingType != MapScreenContext.ORDERS_HISTORY_DETAIL) {
                    googleMap.setPadding(0, 0, 0, limitToViewHeight(bottomPadding));
                }

                // Stays blocked until the 500 ms animation finishes or is cancelled, or, for an
                // immediate move, until right after it.
                readyForUpdate = false;

                LatLng latLng;

                // With correction on, the target is shifted so the position lands under the pin,
                // except on the ripple and departure-with-crews screens, where the position itself
                // becomes the center.
                if (shouldUseCoordinatesCorrection && (this.markersDisplayingType != MapScreenContext.RIPPLE_ANIMATION && markersDisplayingType != MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
                    MapGeoPosition correctedPosition = shiftPositionForPin(mapGeoPosition, googleMap.getCameraPosition().zoom, false);
                    latLng = new LatLng(correctedPosition.getLatitude(), correctedPosition.getLongitude());
                } else {
                    latLng = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
                }

                CameraUpdate cameraUpdate;

                cameraUpdate = CameraUpdateFactory.newLatLng(latLng);

                if (animateMovement && googleMap != null) {
                    googleMap.animateCamera(cameraUpdate, 500, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            readyForUpdate = true;
                        }

                        @Override
                        public void onFinish() {
                            readyForUpdate = true;
                        }
                    });
                } else if (!animateMovement && googleMap != null) {
                    googleMap.moveCamera(cameraUpdate);
                    readyForUpdate = true;
                }
            }
        }
    }


    @Override
    public void clearMarkers() {
    }

    /**
     * Removes each tracked marker from the map and forgets them all; markers added by other means
     * are untouched.
     */
    private void clearAllMarkers() {
        for (Marker marker : markerItems.keySet()) {
            marker.remove();
        }
        markerItems.clear();
    }

    @Override
    public void clearPendingTrack() {
    }

    @Override
    public void stopUpdates() {
    }

    /**
     * Tears down ripples, markers, routes and route timers, disposes the pin zoom ticker, then
     * clears the map and drops the reference before the base class cleans up; afterwards every
     * method guarded by a null check on the map does nothing.
     */
    @Override
    public void onDestroy() {
        resetRoute();
        setCameraEnabled(true);

        clearAnimPolylines();
        cancelRouteTimer();
        cancelOrderRouteTimer();
        clearRoutePolylines();
        clearMainRoute();
        clearSourceTrack();
        clearReleasePointRoute();
        clearSourceRoute();
        clearAnimTrack();

        if (zoomGestureTimer != null) {
            zoomGestureTimer.dispose();
        }

        // GoogleMap.clear removes every overlay on the map, including any not held in this class's
        // fields.
        clearGoogleMap();
        super.onDestroy();
    }

    private void clearGoogleMap() {
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
    }

    /**
     * The base timer subscription is cancelled here before the base class does its own cancelling.
     */
    @Override
    public void cancelScheduledCallbackAfterStop() {

        cancelTimerSubscription();

        super.cancelScheduledCallbackAfterStop();
    }

    /**
     * Inflates the map layout into this view and, only when the context is an AppCompatActivity,
     * places a new SupportMapFragment in its container. The base class's onMapReady is not called
     * here but from setupGoogleMap, once the map object exists; with any other context the map is
     * never set up and googleMap stays null.
     */
    @Override
    public void onMapReady() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_map_view_google, this, true);

        if (getContext() != null && getContext() instanceof AppCompatActivity) {

            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            ((AppCompatActivity) getContext())
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.google_map_container, mapFragment)
                    .commit();
            // commit is asynchronous and getMapAsync delivers the map later on the main thread, so
            // nothing can use googleMap right after this returns.
            mapFragment.getMapAsync(this::setupGoogleMap);
        }

    }

    /**
     * Configures the delivered map. The field is assigned first because applyZoomLimits,
     * setMapListeners and moveCamera all check it, and limits and the start zoom are applied
     * before the move to the initial position, which keeps that zoom. Rotation, tilt and built-in
     * zoom gestures are turned off. The base class's onMapReady runs between setting up the pinch
     * handler and the hold listener, and the map listener, if set, gets a state reset last.
     */
    private void setupGoogleMap(GoogleMap googleMap) {

        this.googleMap = googleMap;

        // With a dark theme the night style resource is applied; if it fails to parse, only a
        // debug line is logged and the default style stays.
        if (SystemUtils.isDarkThemeActive()) {
            boolean success = this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getContext(), R.raw.google_map_style_night));

            if (!success) {
                AppLogger.getInstance().debug(AbstractTileMapView.class, "Style parsing failed");
            }
        }

        // The satellite provider setting shows the hybrid map, satellite imagery with labels.
        if (MapSettings.MapProvider.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapProvider())) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        onMapAttached(googleMap);

        applyZoomLimits();

        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(false); // disable google zoom gestures, we have our own zoom handling

        // The toolbar, compass, indoor and building defaults are applied only while promotions are
        // disabled.
        if (!PromotionRepository.getInstance().isEnabled()) {
            applyMapDefaults();
        }

        setMapListeners();

        // The initial move is not animated and, like any moveCamera call, only happens when
        // readyForUpdate allows it.
        moveCamera(this.mapInitialPosition, false);

        hideMapWatermarks();

        initZoomGesture();

        super.onMapReady();

        initPinchZoomListener();

        if (mapListener != null)
            this.mapListener.onStateReset();
    }

    /**
     * Called after style and map type are set and before zoom limits and listeners; empty here,
     * for subclasses to fill.
     */
    protected void onMapAttached(GoogleMap googleMap) {
    }

    /**
     * Routes touches between the custom gestures and the map. ACTION_DOWN schedules the scroll
     * unlock and sets the pointer count to 1; ACTION_POINTER_DOWN locks scrolling and adds one;
     * ACTION_UP or ACTION_CANCEL resets the count and the pinch baseline; ACTION_POINTER_UP resets
     * the baseline and schedules an unlock but keeps the count, so the pinch handler keeps
     * receiving events until the last finger lifts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Kept for getClickPoint and getMapCurrentPoint, which read the latest event.
        currentMotionEvent = ev;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                scheduleTouchDelay();
                this.selectedIndex = 1;
                needsRefresh = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                lockScrollGestures();
                // lockScrollGestures has just cleared needsRefresh, so the count always goes up
                // here.
                if (!needsRefresh) {
                    this.selectedIndex++;
                }
                break;


            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                this.selectedIndex = 0;
                notifyPreScreenCrews();
                needsRefresh = true;
                needsRedraw = true;
                initialZoom = -1.0f;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                initialZoom = -1.0f;
                scheduleTouchDelay();
                break;
            }
        }

        // The base gesture detector sees events only while scrolling is unlocked and no zoom
        // animation runs.
        if (needsRefresh && !isAnimating) {
            if (gestureDetector != null)
                gestureDetector.onTouchEvent(ev);
        }

        // With two or more pointers the hold detector is reset and the pinch handler's result is
        // returned without calling super, so the map fragment never receives these events.
        if (this.selectedIndex > 1 && zoomGestureDetector != null) {
            if (this.overlayManager != null)
                this.overlayManager.reset();
            return zoomGestureDetector.handleTouch(ev);
        } else if (this.selectedIndex < 2) {
            if (this.overlayManager != null)
                this.overlayManager.onTouchEvent(ev);
        }

        // Reached for single-finger events, after the hold detector has seen them, and when there
        // is no pinch handler.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Re-enables scrolling 100 ms after a touch begins or a finger lifts, unless
     * lockScrollGestures cancels it first.
     */
    private void scheduleTouchDelay() {
        touchDelayHandler = new Handler();
        Runnable runnable = touchDelayRunnable = this::unlockScrollGestures;
        touchDelayHandler.postDelayed(runnable, 100L);
    }

    /**
     * Only touches the UI settings when scrolling is actually off; built-in zoom gestures stay
     * disabled either way.
     */
    private void unlockScrollGestures() {
        needsRefresh = true;
        needsRedraw = false;
        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Cancels the pending unlock, so a second finger arriving within 100 ms keeps scrolling off.
     */
    private void lockScrollGestures() {
        needsRefresh = false;
        needsRedraw = true;
        if (touchDelayHandler != null && touchDelayRunnable != null) {
            touchDelayHandler.removeCallbacks(touchDelayRunnable);
            touchDelayHandler = null;
            touchDelayRunnable = null;
        }
        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
        }
    }

    /**
     * Tells whether every destination lies inside the area now on screen. It answers false until
     * visibleBoundsCheckEnabled is set, without a map and for an empty array. The area comes from
     * the screen corners with the bottom edge raised by bottomPadding: on a 1080 × 2000 screen
     * with bottomPadding 600 the bottom corners sit at y 1400. Null positions and ones without
     * coordinates are skipped, so an array of only such entries counts as visible.
     */
    private boolean areAllPositionsVisible(MapGeoPosition[] positions) {

        if (!visibleBoundsCheckEnabled || googleMap == null) {
            return false;
        }

        if (positions != null && positions.length > 0) {

            Point topLeft = new Point(0, 0);
            Point topRight = new Point(DisplayUtils.getScreenWidth(), 0);
            Point bottomLeft = new Point(0, DisplayUtils.getScreenHeight() - bottomPadding);
            Point bottomRight = new Point(DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight() - bottomPadding);

            LatLng topLeftLatLng = googleMap.getProjection().fromScreenLocation(topLeft);
            LatLng topRightLatLng = googleMap.getProjection().fromScreenLocation(topRight);
            LatLng bottomLeftLatLng = googleMap.getProjection().fromScreenLocation(bottomLeft);
            LatLng bottomRightLatLng = googleMap.getProjection().fromScreenLocation(bottomRight);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(topLeftLatLng);
            builder.include(topRightLatLng);
            builder.include(bottomLeftLatLng);
            builder.include(bottomRightLatLng);

            LatLngBounds visibleRegion = builder.build();

            boolean allVisible = true;
            for (MapGeoPosition position : positions) {
                if (position != null && position.withCoordinates()) {
                    LatLng latLng = position.getLatLng();
                    if (!visibleRegion.contains(latLng)) {
                        allVisible = false;
                        break;
                    }
                }
            }

            return allVisible;
        }

        return false;
    }


    /**
     * Animates to the position over 2 s. When it finishes with a zoom above 13 and interaction
     * allowed, it starts again at a zoom 0.04 lower, giving a slow continuous zoom-out; a
     * cancelled animation ends the chain and releases the camera lock.
     */
    private void animateCameraToPosition(MapGeoPosition mapGeoPosition, float zoom) {

        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapGeoPosition.getLatLng(), zoom);

        if (googleMap != null)
            googleMap.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    cameraLocked = false;
                }

                @Override
                public void onFinish() {
                    if (zoom > 13 && isMapInteractionAllowed()) {
                        animateCameraToPosition(mapGeoPosition, zoom - 0.04f);
                    }
                }
            });
    }

    /**
     * Saves the zoom before the 250 ms animation in animationFraction, which isZoomCrossing14
     * later compares with mapZoom; CameraFinishCallback handles the outcome.
     */
    private void animateCameraWithZoomSave(CameraUpdate cameraUpdate) {

        if (googleMap != null) {

            animationFraction = googleMap.getCameraPosition().zoom;
            if (googleMap != null)
                googleMap.animateCamera(cameraUpdate, 250, new CameraFinishCallback(this));
        }
    }


    private void animateCameraUpdate(CameraUpdate cameraUpdate) {
        if (googleMap != null)
            googleMap.animateCamera(cameraUpdate);
    }

    private void animateCameraDelayed(MapGeoPosition mapGeoPosition, float zoom) {
        animateCameraToPosition(mapGeoPosition, zoom);
    }

    /**
     * -1 signals that no map is attached.
     */
    @Override
    public float getCurrentZoom() {

        if (googleMap != null)
            return googleMap.getCameraPosition().zoom;
        else
            return -1;
    }

    /**
     * The position under the pin when correction is on, the camera target otherwise; null without
     * a map.
     */
    @Override
    public MapGeoPosition getCurrentPosition() {

        MapGeoPosition mapGeoPosition = new MapGeoPosition();

        if (googleMap != null) {

            if (shouldUseCoordinatesCorrection) {
                mapGeoPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
                mapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);
                mapGeoPosition = shiftPositionForPin(mapGeoPosition, googleMap.getCameraPosition().zoom, true);
            } else {
                mapGeoPosition.setLatitude(googleMap.getCameraPosition().target.latitude);
                mapGeoPosition.setLongitude(googleMap.getCameraPosition().target.longitude);

            }

            return mapGeoPosition;
        }

        return null;
    }

    /**
     * Projects the middle point of the current touch; null without a map or without a touch point.
     */
    @Override
    protected LatLng getMapCurrentPoint() {

        Point touchEventMiddlePoint = getTouchEventMiddlePoint();
        if (googleMap != null && touchEventMiddlePoint != null) {
            return googleMap.getProjection().fromScreenLocation(touchEventMiddlePoint);
        }
        return null;
    }

    /**
     * Always returns the position under the pin, whether or not correction is on, and the initial
     * position before the map exists.
     */
    @Override
    public MapGeoPosition getPinPosition() {

        if (googleMap == null) return mapInitialPosition;

        MapGeoPosition center = new MapGeoPosition(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);

        MapGeoPosition centerCompensated = shiftPositionForPin(center, googleMap.getCameraPosition().zoom, true);

        return centerCompensated;
    }

    /**
     * Builds the options for a new marker. A descriptor whose current key point has a position
     * starts there, so a marker recreated mid-movement continues from where it was; otherwise it
     * starts at the descriptor's position. The icon is rendered once from a view into a bitmap.
     */
    private MarkerOptions createMarkerOptions(MapMarkerDescriptor markerItem) {

        LatLng coordinatesPosition = markerItem.getPosition();
        LatLng iconPosition = markerItem.getCurrentKeyPoint() != null && markerItem.getCurrentKeyPoint().getLatLng() != null ? markerItem.getCurrentKeyPoint().getLatLng() : coordinatesPosition;

        MarkerOptions markerOptions = new MarkerOptions().position(iconPosition);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.viewToBitmap(createMarkerView(markerItem, isMarkerHighlighted(markerItem)))));

        return markerOptions;
    }

    /**
     * Finds the stored markers that no longer match the incoming list and removes them from the
     * map and from markerItems. A marker whose descriptor has no type is kept. Any other is queued
     * for removal unless containsMarkerWithSameId finds it and, for non-negative types, its
     * position and free state also match. Survivors are then judged by type: positive types stay
     * only while their highlight equals needsCenterUpdate, type 0 always stays, and each negative
     * type has its own rule below, where continue keeps and break removes.
     */
    private void removeObsoleteMarkers(List<MapMarkerDescriptor> markerItems) {

        List<Marker> toRemove = new ArrayList<>();
        Set<Marker> keys = this.markerItems.keySet();

        for (Marker key : keys) {

            if (key == null) continue;

            MapMarkerDescriptor item = this.markerItems.get(key);

            if (item == null || item.getMarkerType() == null) continue;

            // For non-negative types the position check compares the marker's current map position
            // with the first incoming descriptor of the same type.
            if (containsMarkerWithSameId(markerItems, item) && (item.getMarkerType() < 0
                    || containsMarkerWithSameId(markerItems, item) && isSameMarkerPosition(key, findSameItemInList(item, markerItems), item))) {

                // A changed highlight forces removal, so showMarkers recreates the marker with the
                // matching icon.
                if (item.getMarkerType() > 0) {
                    boolean canHighlight = isMarkerHighlighted(item);
                    if (needsCenterUpdate == canHighlight) {
                        continue;
                    }
                } else if (item.getMarkerType() == 0) {
                    continue;
                } else {

                    // The incoming descriptor with the same type, or null.
                    MapMarkerDescriptor sameItemInList = findMarkerById(item.getMarkerType(), markerItems);

                    switch (item.getMarkerType()) {
                        // -110 stays only on the departure-with-crews and the two ordered-crew
                        // screens, and only when unchanged.
                        case -110:
                            if ((markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
                                    && isSameMarker(item, sameItemInList)) {
                                continue;
                            }
                            break;

                        // -108 stays only on the stops screen.
                        case -108:
                            if (markersDisplayingType == MapScreenContext.STOPS_BUSES_ADDRESSES && containsMarkerWithSameId(markerItems, item)) {
                                continue;
                            }
                            break;

                        // -105 stays while the repository is not updating and isDateInRange
                        // accepts its start and end times; otherwise the updating flag is cleared
                        // and the marker goes, so one update causes one round of removals.
                        case -105:
                            if (!VelvaDexRepository.getInstance().isUpdating() && isDateInRange(item.getStartTime(), item.getEndTime())) {
                                continue;
                            }
                            VelvaDexRepository.getInstance().setUpdating(false);
                            break;

                        // On the listed screens a changed -103 is queued at once, and a queued
                        // entry is removed even when the highlight check then continues; an
                        // unchanged one stays only while its highlight equals needsCenterUpdate.
                        // On other screens it goes.
                        case -103:
                            if (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                    || markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS
                                    || markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION
                                    || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                                    || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {

                                if (!isSameMarker(item, sameItemInList)) {
                                    toRemove.add(key);
                                }

                                boolean canHighlight = isMarkerHighlighted(item);
                                if (needsCenterUpdate == canHighlight) {
                                    continue;
                                }
                            }
                            break;

                        // -102 stays when no incoming descriptor has its type or the incoming one
                        // is at the same position.
                        case -102:
                            if (containsMarkerWithSameId(markerItems, item) && (sameItemInList == null
                                    || GeoUtils.isSameLatLng(sameItemInList.getPosition(), item.getPosition()))) {
                                continue;
                            }
                            break;

                        // On the main crews screen -101 stays when unchanged; on the departure,
                        // ripple and ordered-crew screens it follows the -103 rule; on any other
                        // screen it goes.
                        case -101:
                            if (markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS) {

                                if (isSameMarker(item, sameItemInList)) {
                                    continue;
                                }

                            } else if (markersDisplayingType != MapScreenContext.PRE_SCREEN_CREWS &&
                                    (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                            || markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION ||
                                            markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                            markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {

                                if (!isSameMarker(item, sameItemInList)) {
                                    toRemove.add(key);
                                }
                                boolean canHighlight = isMarkerHighlighted(item);

                                if (needsCenterUpdate == canHighlight) {
                                    continue;
                                }
                            }
                            break;

                        // -100 needs the same state, or no counterpart, and an unchanged marker;
                        // on the main crews screen it also needs equal non-null marker tags, and
                        // on the departure, ripple and ordered-crew screens its highlight must
                        // equal needsCenterUpdate. Anything else removes it.
                        case -100:
                            if ((sameItemInList == null || item.getState() == sameItemInList.getState())
                                    && isSameMarker(item, sameItemInList)) {

                                if (markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS) {

                                    Integer receivedMarkerTag = getMarkerTag(sameItemInList);
                                    Integer currentMarkerTag = getMarkerTag(item);

                                    if (receivedMarkerTag != null && currentMarkerTag != null &&
                                            receivedMarkerTag.equals(currentMarkerTag)) {
                                        continue;
                                    }

                                } else if (markersDisplayingType == MapScreenContext.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS
                                        || markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION ||
                                        markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS ||
                                        markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                                    if (!isSameMarker(item, sameItemInList)) {
                                        toRemove.add(key);
                                    }
                                    boolean canHighlight = isMarkerHighlighted(item);

                                    if (needsCenterUpdate == canHighlight) {
                                        continue;
                                    }
                                }
                            }
                            break;

                        // Other negative types that passed the first check stay.
                        default:
                            continue;
                    }
                }
            }

            toRemove.add(key);
        }

        // Removal happens after the loop because changing markerItems while iterating its key set
        // would throw ConcurrentModificationException.
        List<Marker> retList = new ArrayList<>(toRemove);
        for (Marker marker : retList) {
            this.markerItems.remove(marker);
            marker.remove();
        }
    }

    /**
     * First descriptor in the list with an equal type; null for a null or empty list or a null
     * item.
     */
    private MapMarkerDescriptor findSameItemInList(MapMarkerDescriptor item, List<MapMarkerDescriptor> listItems) {

        if (listItems == null || listItems.isEmpty() || item == null) return null;

        for (MapMarkerDescriptor i : listItems) {
            if (i.getMarkerType().equals(item.getMarkerType())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Decides whether a stored marker still matches its incoming counterpart. A change between
     * free and not free is a mismatch. For point markers the marker's current map position and the
     * incoming position, each rounded by NumberUtils.roundTo to 5 decimals, must be equal, and an
     * incoming latitude or longitude of 0 or below counts as a mismatch. Other markers match, and
     * any null argument gives false.
     */
    private boolean isSameMarkerPosition(Marker key, MapMarkerDescriptor sameItemInList, MapMarkerDescriptor item) {

        if (key != null && sameItemInList != null && item != null) {
            if (sameItemInList.isFree() && !item.isFree() || !sameItemInList.isFree() && item.isFree()) {
                return false;
            }

            if (sameItemInList.isPointMarker()) {

                LatLng keyRounded = new LatLng(NumberUtils.roundTo(key.getPosition().latitude, 5),
                        NumberUtils.roundTo(key.getPosition().longitude, 5));

                if (sameItemInList.getPosition() != null && sameItemInList.getPosition().latitude > 0 && sameItemInList.getPosition().longitude > 0) {
                    LatLng itemRounded = new LatLng(NumberUtils.roundTo(sameItemInList.getPosition().latitude, 5),
                            NumberUtils.roundTo(sameItemInList.getPosition().longitude, 5));

                    return itemRounded.equals(keyRounded);

                } else {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * The stored descriptor keeps its identity and takes over the new key point queue and current
     * key point; passing the stored instance itself changes nothing.
     */
    private void updateMarkerItem(Marker key, MapMarkerDescriptor item) {
        MapMarkerDescriptor markerDescriptor = markerItems.get(key);
        if (markerDescriptor != null) {
            if (markerDescriptor != item) {
                markerDescriptor.setKeyPointQueue(item.getKeyPointQueue());
                markerDescriptor.setCurrentKeyPoint(item.getCurrentKeyPoint());
            }
        }
    }

    /**
     * Performs one movement step for a marker and is called again when the step ends, so a queue
     * is worked off point by point. The start is the marker's current key point, or the queue head
     * polled off; the target is the next head, left in the queue. Example with queue A, B, C: A is
     * polled and the marker moves A to B; at the end B is polled and it moves B to C; then only C
     * remains, one point is too few, and the chain stops with C still queued.
     */
    private void refreshMarker(Marker marker) {

        KeyPoint currentPositionPoint = findKeyPointForMarker(marker);
        MapMarkerDescriptor markerItem = markerItems.get(marker);

        // No step is possible for negative types or short queues: positive-type markers on the
        // main and pre crew screens only get their icon redrawn, with the stored rotation or a
        // random angle when it is 0.
        if (currentPositionPoint == null) {

            if (markerItem != null && markerItem.getMarkerType() > 0) {
                if (markersDisplayingType == MapScreenContext.MAIN_SCREEN_CREWS
                        || markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS) {
                    float currentMarkerRotation = markerItem.getRotation() != 0 ? markerItem.getRotation() : BitmapUtils.randomAngle();
                    updateMarkerIcon(marker, currentMarkerRotation);
                }
            }
            return;
        }

        if (markerItem == null) return;

        Queue<KeyPoint> keyPoints = markerItem.getKeyPointQueue();

        if (keyPoints.isEmpty()) {
            return;
        }

        KeyPoint targetPositionPoint = keyPoints.peek();

        if (targetPositionPoint == null || !targetPositionPoint.withCoordinates())
            return;

        // The key point supplies the rotation; -1 means it has none, and the bearing from start to
        // target is used instead.
        float newMarkerRotation = currentPositionPoint.getValidRotation(targetPositionPoint);
        if (newMarkerRotation == -1.0F) {
            newMarkerRotation = new GeoUtils().bearing(currentPositionPoint.getLatLng(), targetPositionPoint.getLatLng());
        }

        if (markerItem.getMarkerType() > 0) {
            updateMarkerIcon(marker, newMarkerRotation);
        }

        // After a cancelled step, actualDuration holds the time that was left, so the resumed step
        // takes only the rest; otherwise the planned duration is used.
        long animationDuration = currentPositionPoint.getActualDuration() != 0L ? currentPositionPoint.getActualDuration() : currentPositionPoint.getDuration();

        ValueAnimator animator = ValueAnimator.ofObject(new GeoUtils.LatLngEvaluator(), currentPositionPoint.getLatLng(), targetPositionPoint.getLatLng());

        // A target at the same coordinates is consumed without animating, and the next step is
        // scheduled after this step's duration, so the marker waits in place for that long.
        if (currentPositionPoint.sameCoordinates(targetPositionPoint)) {
            keyPoints.poll(); // retrieve and remove first element of collection
            scheduleMarkerAnimation(marker, animationDuration);
            if (markerItem.getMarkerType() == 1) {
                AppLogger.getInstance().debugTagged(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "static1 %1$s" +
                        " in %2$d ms", currentPositionPoint.getLatLng().toString(), animationDuration));
            }
            return;
        }

        if (markerItem.getMarkerType() == 1) {
            AppLogger.getInstance().debugTagged(GoogleMapView.class, "MARKERS_ANIM", String.format(Locale.US, "dynamic" +
                            " %1$s -> %2$s rotation %3$.2f in %4$d ms %5$d point in queue", currentPositionPoint.getLatLng().toString(),
                    targetPositionPoint.getLatLng().toString(), newMarkerRotation, animationDuration, keyPoints.size()));
        }

        animator.setDuration(animationDuration);
        animator.setInterpolator(BaseMapView.LINEAR_INTERPOLATOR);
        animator.addUpdateListener(createMarkerUpdateListener(marker, currentPositionPoint, markerItem));
        animator.addListener(createMarkerAnimatorListener(marker, currentPositionPoint, targetPositionPoint, animationDuration, animator, markerItem, keyPoints));

        // Registered in the base class's animators list and removed again in onAnimationEnd.
        animators.add(animator);
        animator.start();
    }

    /**
     * Start point of the next step. Negative or missing types and queues with fewer than two
     * points give null. A current key point with coordinates is reused, which resumes an
     * interrupted step; otherwise the queue head is removed and used.
     */
    private KeyPoint findKeyPointForMarker(Marker marker) {
        if (marker == null) return null;
        MapMarkerDescriptor markerItem = markerItems.get(marker);
        if (markerItem == null) return null;
        if (markerItem.getMarkerType() == null || markerItem.getMarkerType() < 0) return null;
        Queue<KeyPoint> keyPoints = markerItem.getKeyPointQueue();
        if (keyPoints.size() <= 1) return null;
        KeyPoint keyPoint = markerItem.getCurrentKeyPoint();
        if (keyPoint == null || !keyPoint.withCoordinates()) {
            keyPoint = keyPoints.poll();
        }
        return keyPoint;
    }

    private ValueAnimator.AnimatorUpdateListener createMarkerUpdateListener(Marker marker, KeyPoint keyPoint, MapMarkerDescriptor markerItem) {
        return animation -> onMarkerAnimationUpdate(keyPoint, markerItem, marker, animation);
    }

    /**
     * Writes each animated position into the start key point and records it as current, so a
     * cancelled step resumes from the marker's real position; then notifies onMarkerMoved and
     * moves the marker.
     */
    private void onMarkerAnimationUpdate(KeyPoint keyPoint, MapMarkerDescriptor markerItem, Marker marker, ValueAnimator animation) {
        if (animation.getAnimatedValue() instanceof LatLng) {
            LatLng latLng = (LatLng) animation.getAnimatedValue();
            if (latLng != null) {
                if (keyPoint != null) {
                    keyPoint.setLatLng(latLng);
                }
                if (markerItem != null) {
                    markerItem.setCurrentKeyPoint(keyPoint);
                }
                onMarkerMoved(latLng.latitude, latLng.longitude);
                setMarkerPosition(marker, latLng);
            }
        }
    }

    /**
     * Tracks one step's timing. On start it clears the cancelled flag and stamps the start time.
     * On a cancelled end it keeps the remaining time: a 4000 ms step cancelled after 1500 ms keeps
     * 2500 ms, never less than 0. On a normal end it either starts the next step, clearing the
     * current key point so the next start is polled from the queue, or, with an empty queue,
     * leaves the current key point on the target.
     */
    private Animator.AnimatorListener createMarkerAnimatorListener(Marker marker, KeyPoint keyPoint, KeyPoint targetKeyPoint, long animationDuration,
                                                                   ValueAnimator animator, MapMarkerDescriptor markerItem, Queue<KeyPoint> keyPoints) {

        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                markerItem.setAnimationCanceled(false);
                if (markerItem.getMarkerType() == 1) {
                    AppLogger.getInstance().debugTagged(GoogleMapView.class, "MARKERS_ANIM", "animation start");
                }
                keyPoint.setStartTimestamp(System.currentTimeMillis());
                keyPoint.setActualDuration(0L);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (markerItem.isAnimationCanceled()) {
                    long spent = System.currentTimeMillis() - keyPoint.getStartTimestamp();

                    if (markerItem.getMarkerType() == 1) {
                        AppLogger.getInstance().debugTagged(GoogleMapView.class, "MARKERS_ANIM", "animation canceled");
                        AppLogger.getInstance().debugTagged(GoogleMapView.class, "MARKERS_ANIM", "onAnimationEnd " + keyPoint.getLatitude() + "," + keyPoint.getLongitude());
                    }

                    keyPoint.setActualDuration(Math.max(animationDuration - spent, 0L));
                    markerItem.setCurrentKeyPoint(keyPoint);
                } else {

                    if (markerItem.getMarkerType() == 1) {
                        AppLogger.getInstance().debugTagged(GoogleMapView.class, "MARKERS_ANIM", "animation finished");
                    }

                    if (!keyPoints.isEmpty()) {
                        markerItem.setCurrentKeyPoint(null);
                        refreshMarker(marker);
                    } else {
                        markerItem.setCurrentKeyPoint(targetKeyPoint);
                    }
                }

                animators.remove(animator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Android calls onAnimationEnd right after this, and it reads the flag.
                markerItem.setAnimationCanceled(true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private void animateMarkerDelayed(Marker marker) {
        refreshMarker(marker);
    }

    /**
     * Runs refreshMarker after the delay: the timer waits on the io scheduler and the step runs on
     * the main thread, with errors only logged. The subscription goes into the base class's
     * activeDisposables, where it can be disposed.
     */
    private void scheduleMarkerAnimation(Marker marker, long delay) {

        Disposable mkrSub = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> animateMarkerDelayed(marker),
                        AppLogger.getInstance()::logException);

        activeDisposables.add(mkrSub);
    }

    /**
     * Stops the order track animation and allows a new one to start.
     */
    private void cancelOrderRouteTimer() {
        if (listenerSubscription != null) {
            listenerSubscription.dispose();
            listenerSubscription = null;
        }
        showTrack = true;
    }

    /**
     * Stops the looping route-to-source animation and marks it stopped, which lets
     * drawRouteToSource start it again.
     */
    private void cancelRouteTimer() {
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
        routeSubscriptionCancelled = true;
    }

    /**
     * Null-safe setter shared by marker updates and animation frames.
     */
    private void setMarkerPosition(Marker marker, LatLng latLng) {
        if (marker != null && latLng != null) {
            marker.setPosition(latLng);
        }
    }

    /**
     * Redraws the marker with the default icon at the given angle, laying the selection image,
     * when there is one, over a selected positive-type crew marker.
     */
    private void updateMarkerIcon(Marker marker, float rotationAngle) {

        MapMarkerDescriptor markerItem = markerItems.get(marker);
        if (markerItem != null) {

            Bitmap fixedBitmap = createMarkerBitmap(MapMarkerFactory.getDefaultIconId(), rotationAngle, markerItem);
            final boolean isSelectedCrewMarker = isSelectedCrewMarker(markerItem);
            if (isSelectedCrewMarker && markerItem.getMarkerType() > 0) {
                Bitmap selectionBitmap = getSelectionBitmap();
                if (selectionBitmap != null) {
                    fixedBitmap = BitmapUtils.overlayCentered(fixedBitmap, selectionBitmap);
                }
            }
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(fixedBitmap));
        }
    }

    /**
     * Starts the hold zoom: an earlier ticker is disposed, the start zoom is recorded for the
     * 1.125 cap, scrolling is turned off and a 5 ms ticker calls animateZoomStep on the main
     * thread, dropping ticks the main thread can't keep up with.
     */
    private void startCameraZoomAnimation(LatLng localGestureCoordinatesWhereHoldActionStarted, int maxMapZoom) {

        if (holdZoomSubscription != null && !holdZoomSubscription.isDisposed()) {
            holdZoomSubscription.dispose();
        }

        if (googleMap != null) {
            zoomAtAnimationStart = googleMap.getCameraPosition().zoom;

            googleMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        holdZoomSubscription = Flowable.interval(0L, 5L, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> animateZoomStep(localGestureCoordinatesWhereHoldActionStarted, maxMapZoom, tick));
    }

    /**
     * One hold-zoom tick: raises the zoom by 0.02 and recenters with pin correction, until the
     * zoom reaches 1.125 times its start value or would pass the cap. Example: a start of 14 gives
     * a limit of 15.75, about 88 ticks or roughly 440 ms if every tick runs. Then the ticker
     * stops, the bottom padding is restored, the scroll unlock is scheduled and updates are
     * allowed again.
     */
    private void animateZoomStep(LatLng clickPoint, int maxZoom, Long tick) {

        if (clickPoint != null && googleMap != null && googleMap.getCameraPosition().zoom < zoomAtAnimationStart * 1.125f
                && googleMap.getCameraPosition().zoom + 0.02f < maxZoom) {

            float zoom = googleMap.getCameraPosition().zoom + 0.02f;
            // The correction uses the projection before this step, under the padding set in
            // onHoldStarted.
            MapGeoPosition newPosition = shiftPositionForPin(new MapGeoPosition(clickPoint.latitude, clickPoint.longitude), zoom, false);
            double nextZoom = googleMap.getCameraPosition().zoom + 0.02f;
            LatLng correctedPinPosition = new LatLng(newPosition.getLatitude(), newPosition.getLongitude());

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(correctedPinPosition, (float) Math.min(nextZoom, maxZoom));

            googleMap.moveCamera(update);
            return;
        }

        if (googleMap != null) {
            holdZoomSubscription.dispose();

            googleMap.setPadding(0, 0, 0, limitToViewHeight(bottomPadding));
            scheduleTouchDelay();
            readyForUpdate = true;
        }
    }


    /**
     * Caps a padding at the view height; before layout the height is 0, so every capped padding
     * becomes 0.
     */
    private int limitToViewHeight(int bottomPadding) {
        return Math.min(getHeight(), bottomPadding);
    }


    /**
     * Map point under the last dispatched touch, in this view's coordinates; null without an event
     * or a map.
     */
    private LatLng getClickPoint() {

        if (currentMotionEvent != null) {

            Projection projection;

            Point clickPoint = new Point();

            clickPoint.x = (int) currentMotionEvent.getX();
            clickPoint.y = (int) currentMotionEvent.getY();

            if (googleMap != null) {
                projection = googleMap.getProjection();
                return projection.fromScreenLocation(clickPoint);
            }
        }

        return null;
    }

    /**
     * Removes route polylines that no longer match the active order or the screen, so the route
     * descriptors dispatched afterwards in showMarkers can draw fresh ones into the emptied slots.
     * Without an active order the controller's own track is used for comparison.
     */
    private void updateOrderRoutes() {

        if (googleMap != null) {

            OrderController orderController = OrderController.getInstance();
            CreatedOrder currentOrder = orderController.getActiveOrder();
            MapGeoPosition[] displayingTrack = null;

            if (currentOrder != null) {
                displayingTrack = currentOrder.getTrack();
            } else {
                displayingTrack = orderController.getTrack();
            }

            boolean shouldUpdateAddresses = false;

            if (currentOrder != null) {
                shouldUpdateAddresses = currentOrder.isAddressesChanged();
            }

            // The first group clears the main route only when one is drawn and it no longer
            // matches; the other conditions (route disabled, hidden or suppressed, an order with a
            // route to its source address, the pre-crews and edit screens) clear even when nothing
            // is drawn, which also cancels the order track animation and removes its segments.
            if (mainTrack != null && (displayingTrack == null || displayingTrack.length == 0 || !orderController.isSameTrack(mainTrack.getRoutePositions(), displayingTrack) || shouldUpdateAddresses || isMapNotInCrewMode()) ||
                    (CrewTypeManager.getInstance().isRouteDisabled() || CrewTypeManager.getInstance().isRouteHidden()) || CrewTypeManager.getInstance().isRouteSuppressed() ||
                    currentOrder != null && (currentOrder.getRouteToSourceAddress() != null && currentOrder.getRouteToSourceAddress().length > 0) ||
                    markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS || markersDisplayingType == MapScreenContext.ORDER_EDIT) {
                cancelOrderRouteTimer();
                clearPolylinesOnMap(true);
                clearMainRoute();
                mainTrack = null;
            }

            MapGeoPosition[] releaseAddressTrack = null;
            boolean releaseAddressUpdated = false;

            if (currentOrder != null) {

                releaseAddressTrack = currentOrder.getRouteToReleasePoint(false);
                releaseAddressUpdated = currentOrder.isReleasePointChanged();
            }

            // The release point route goes when the order has none, reports a changed release
            // point, or its track differs.
            if (secondaryTrack != null && releasePointRoutePolyline != null &&
                    (releaseAddressTrack == null || releaseAddressTrack.length == 0 || releaseAddressUpdated ||
                            !orderController.isSameTrack(secondaryTrack.getRoutePositions(), releaseAddressTrack))) {

                releasePointRoutePolyline.remove();
                secondaryTrack = null;
                releasePointRoutePolyline = null;
            }

            MapGeoPosition[] sourceAddressPosition = null;
            if (currentOrder != null) {

                sourceAddressPosition = currentOrder.getRouteToSourceAddress();
            }

            // The source address route goes when it is empty or differs, and always on the edit
            // and chat screens.
            if (orderTrack != null && sourceAddressRoutePolyline != null &&
                    (sourceAddressPosition == null || sourceAddressPosition.length == 0 ||
                            !orderController.isSameTrack(orderTrack.getRoutePositions(), sourceAddressPosition) ||
                            markersDisplayingType == MapScreenContext.ORDER_EDIT || markersDisplayingType == MapScreenContext.CHAT)) {

                sourceAddressRoutePolyline.remove();
                orderTrack = null;
                sourceAddressRoutePolyline = null;
            }

            // With an active order the animated route to the source address stays only while route
            // display is enabled, the order has such a route and it matches the animated one, or
            // none is animated yet.
            if (currentOrder != null) {

                // the animated route to the source address stays while it still matches the order
                boolean keepRouteTrack = orderController.isRouteDisplayEnabled() && currentOrder.getRouteToSourceAddress() != null
                        && currentOrder.getRouteToSourceAddress().length != 0
                        && (routeTrack == null || orderController.isSameTrack(routeTrack.getRoutePositions(), currentOrder.getRouteToSourceAddress()));

                if (!keepRouteTrack) {
                    cancelRouteTimer();
                    clearAnimPolylines();

                    if (animTrackPolyline != null) {
                        animTrackPolyline.remove();
                        animTrackPolyline = null;
                    }

                    routeTrack = null;
                }
            } else if (routeTrack != null && (displayingTrack == null || displayingTrack.length == 0 || !orderController.isSameTrack(routeTrack.getRoutePositions(), displayingTrack))) {

                // Without an order it goes when the controller's track is empty or differs.
                cancelRouteTimer();
                clearAnimPolylines();

                if (animTrackPolyline != null) {
                    animTrackPolyline.remove();
                    animTrackPolyline = null;
                }

                routeTrack = null;
            }

            // The stops route goes when the repository lacks coordinates, the screen is not the
            // stops screen, or another route has been selected.
            if (trackOverlay != null && sourceAddressTrackPolyline != null) {
                Route route = RouteRepository.getInstance().getSelectedRoute();
                long routeId = route != null ? route.getId() : 0L;
                if (trackOverlay != null && (!RouteRepository.getInstance().hasCoordinates() || markersDisplayingType != MapScreenContext.STOPS_BUSES_ADDRESSES || routeId != busRouteId)) {
                    clearSourceTrack();
                }
            }

            // With an active order the combined departure route goes on any screen other than the
            // ordered-crew-and-departure screen, when the order is part of a combined order and
            // its track has changed, or when the order can be combined but is not part of one.
            if ((combinedTrack != null && combinedSourcePolyline != null) && (currentOrder != null && currentOrder.isPartOfCombined()) &&
                    (markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS || !orderController.isSameTrack(combinedTrack.getRoutePositions(), currentOrder.getRouteToCombinedComboTrack()))
                    || (combinedTrack != null && combinedSourcePolyline != null) && currentOrder != null && (currentOrder.isCanBeCombined() && !currentOrder.isPartOfCombined() ||
                    markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
                clearCombinedSourceRoute();
            }

            // With an active order the destination route goes on any screen other than the
            // ordered-crew-and-arrival screen, or when its track differs.
            if ((suggestedTrack != null && destinationRoutePolyline != null) && currentOrder != null &&
                    (markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS
                            || !orderController.isSameTrack(suggestedTrack.getRoutePositions(), currentOrder.getRouteToDestAddress())) || (suggestedTrack != null && destinationRoutePolyline != null) && currentOrder != null &&
                    markersDisplayingType != MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS) {
                clearDestinationRoute();
            }
        }
    }

    /**
     * Sends each route descriptor to the drawing method for its type; other types are ignored.
     */
    public void dispatchOrderTrack(RouteMarkerDescriptor routeMarker) {

        if (routeMarker != null) {
            switch (routeMarker.getMarkerType()) {
                case -113:
                    drawDestinationRoute(routeMarker);
                    break;
                case -112:
                    drawCombinedArrivalRoute(routeMarker);
                    break;
                case -111:
                    drawCombinedDepartureRoute(routeMarker);
                    break;
                case -109:
                    drawStopsRoute(routeMarker);
                    break;
                case -107:
                    drawRouteToSource(routeMarker);
                    break;
                case -106:
                    drawReleasePointRoute(routeMarker);
                    break;
                // -104 is animated as the order track except on the history screens, where it is
                // drawn at once as the main route.
                case -104:
                    if (markersDisplayingType != MapScreenContext.SPECIAL_TRANSPORT_HISTORY && markersDisplayingType != MapScreenContext.ORDERS_HISTORY
                            && markersDisplayingType != MapScreenContext.ORDERS_HISTORY_DETAIL) {
                        drawOrderTrack(routeMarker);
                        break;
                    }
                    drawMainRoute(routeMarker);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Animates the order track by adding it in segments, then replaces them with one static line.
     * An empty or missing route, or a route disabled, hidden or suppressed for the crew type,
     * removes every order track line instead. A new animation starts only when no segments are
     * held, no track is set, drawing is allowed and showTrack is set.
     */
    private void drawOrderTrack(RouteMarkerDescriptor routeMarker) {

        if (routeMarker != null && routeMarker.getRoutePositions() != null && (routeMarker.getRoutePositions() == null || routeMarker.getRoutePositions().length != 0)
                && !CrewTypeManager.getInstance().isRouteDisabled() && !CrewTypeManager.getInstance().isRouteHidden()
                && !CrewTypeManager.getInstance().isRouteSuppressed()) {

            if (routePolylines.isEmpty() && routeTrack == null && canDrawOrderTrack() && googleMap != null) {
                // Set before the animation, so a second call finds routeTrack set and does
                // nothing.
                routeTrack = routeMarker;
                if (routeMarker.getBalancedPositions() == null) {
                    setBalancedOrderTrack(routeMarker);
                }
                MapGeoPosition[] positions = getOrderTrackPoints(routeMarker);
                // Reversal, when shouldReverseTrack asks for it, happens in place on the array
                // from getOrderTrackPoints.
                if (shouldReverseTrack(positions)) {
                    ArrayUtils.reverseArray(positions);
                }
                if (showTrack && positions != null && positions.length > 1) {
                    showTrack = false;
                    int length = positions.length;
                    int step;
                    // Up to 100 points each segment advances one point; beyond that length / 100
                    // points, rounded down: 250 points give 2, 1050 give 10.
                    if (length > 100) {
                        step = Math.max(1, length / 100);
                    } else {
                        step = 1;
                    }
                    // The array has length × step slots, but only slots at multiples of step are
                    // filled; the rest stay null.
                    int segmentCount = length * step;
                    PolylineOptions[] segmentOptions = new PolylineOptions[segmentCount];
                    int next;
                    for (int start = 0; start < length; start = next) {
                        next = start + step;
                        // Each segment runs from start to start + step inclusive, sharing its end
                        // with the next; past the end copyOfRange pads with null, and nulls and
                        // points without coordinates are skipped. Example with 5 points: segments
                        // 0–1, 1–2, 2–3, 3–4 and a one-point segment at 4.
                        MapGeoPosition[] segment = Arrays.copyOfRange(positions, start, next + 1);
                        if (segment.length > 0) {
                            PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext()))
                                    .geodesic(true);
                            for (MapGeoPosition position : segment) {
                                if (position != null && position.withCoordinates()) {
                                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                                }
                            }
                            segmentOptions[start] = options;
                        }
                    }
                    if (segmentCount > 0) {
                        // Any static main route is removed before the segments appear.
                        clearMainRoute();
                        long period = getTrackAnimationPeriod(positions.length, true);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        // One tick per point: tick k adds slot length − k, so slots are drawn from
                        // the last toward the first, and addRoutePolyline skips null slots. With
                        // 250 points and step 2, slots 249 down to 0 are read and only the even
                        // ones hold segments. After the last tick and a 1 s pause, routeTrack is
                        // set and onOrderTrackDrawn runs.
                        final int pointCount = length;
                        // draws the track segment by segment, then replaces it with the full route
                        listenerSubscription = Flowable.interval(period, unit).take(pointCount).map(tick -> tick + 1L).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> addRoutePolyline(segmentOptions[pointCount - tick.intValue()]))
                                .takeUntil(tick -> tick >= pointCount).takeLast(1).delay(1000L, unit).observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(tick -> routeTrack = routeMarker)
                                .subscribe(tick -> onOrderTrackDrawn(routeMarker), AppLogger.getInstance()::logException);
                    }
                }
            }
            return;
        }

        cancelOrderRouteTimer();
        clearRoutePolylines();
        clearMainRoute();
        mainTrack = null;
    }

    /**
     * Re-enables showTrack, draws the full route as a static line when its slot is empty and
     * drawing is allowed, and removes the segments from the map while leaving them in the list.
     */
    private void onOrderTrackDrawn(RouteMarkerDescriptor routeMarker) {
        showTrack = true;
        drawMainRoute(routeMarker);
        clearPolylinesOnMap(false);
    }

    /**
     * Segments sit at z-index 2, under the z-index 3 lines.
     */
    private void addRoutePolyline(PolylineOptions options) {
        if (googleMap != null && options != null) {
            Polyline polyline = googleMap.addPolyline(options);
            polyline.setZIndex(2.0F);
            routePolylines.add(polyline);
        }
    }

    /**
     * Same as addRoutePolyline, but collected for the looping animation.
     */
    private void addAnimPolyline(PolylineOptions options) {
        if (googleMap != null && options != null) {
            Polyline polyline = googleMap.addPolyline(options);
            polyline.setZIndex(2.0F);
            animPolylines.add(polyline);
        }
    }

    /**
     * Draws the whole route once in the background colour at z-index 3; nothing is drawn while one
     * exists, and a descriptor without balanced positions is balanced first.
     */
    private void drawAnimTrackBackground(RouteMarkerDescriptor routeMarker) {

        if (animTrackPolyline == null && routeMarker != null && googleMap != null) {
            if (routeMarker.getBalancedPositions() == null) {
                setBalancedTrack(routeMarker);
            }
            MapGeoPosition[] positions = getTrackPoints(routeMarker);
            if (positions != null && positions.length > 0) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(getAnimTrackBackgroundColor())
                        .geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (animTrackPolyline = googleMap.addPolyline(options)).setZIndex(3.0F);
            }
        }
    }

    /**
     * Same segmented drawing as drawOrderTrack, using getTrackPoints and the non-order animation
     * period, but without its guards; onAnimTrackDrawn clears the segments and calls this again,
     * so the track redraws in a loop until cancelRouteTimer disposes pendingSubscription.
     */
    private void drawAnimTrack(RouteMarkerDescriptor routeMarker) {

        if (routeMarker != null) {
            if (routeMarker.getBalancedPositions() == null) {
                setBalancedTrack(routeMarker);
            }
            MapGeoPosition[] positions = getTrackPoints(routeMarker);
            if (positions != null && positions.length > 0 && googleMap != null) {
                // Marks the loop as running, so drawRouteToSource won't start a second one.
                routeSubscriptionCancelled = false;
                int length = positions.length;
                int step;
                if (length > 100) {
                    step = Math.max(1, length / 100);
                } else {
                    step = 1;
                }
                int segmentCount = length * step;
                PolylineOptions[] segmentOptions = new PolylineOptions[segmentCount];
                int next;
                for (int start = 0; start < length; start = next) {
                    next = start + step;
                    MapGeoPosition[] segment = Arrays.copyOfRange(positions, start, next + 1);
                    if (segment.length > 0) {
                        PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext()))
                                .geodesic(true);
                        for (MapGeoPosition position : segment) {
                            if (position != null && position.withCoordinates()) {
                                options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                            }
                        }
                        segmentOptions[start] = options;
                    }
                }
                if (segmentCount > 0) {
                    long period = getTrackAnimationPeriod(positions.length, false);
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    final int pointCount = length;
                    // draws the track segment by segment and restarts once it is complete
                    pendingSubscription = Flowable.interval(period, unit).take(pointCount).map(tick -> tick + 1L).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> addAnimPolyline(segmentOptions[pointCount - tick.intValue()]))
                            .takeUntil(tick -> tick >= pointCount).takeLast(1).delay(1000L, unit).observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(tick -> onAnimTrackDrawn(routeMarker))
                            .subscribe(tick -> {
                            }, AppLogger.getInstance()::logException);
                }
            }
        }
    }

    /**
     * Sets routeTrack, clears the segments and starts the next round, rebalancing first if the
     * descriptor yields no track points.
     */
    private void onAnimTrackDrawn(RouteMarkerDescriptor routeMarker) {
        routeTrack = routeMarker;
        clearAnimPolylines();
        MapGeoPosition[] positions = getTrackPoints(routeMarker);
        if (positions == null || positions.length == 0) {
            setBalancedTrack(routeMarker);
        }
        drawAnimTrack(routeMarker);
    }

    /**
     * Shares destinationRoutePolyline and suggestedTrack with drawDestinationRoute, so only one of
     * the two is shown at a time; drawn only for an active order that is part of a combined order.
     */
    private void drawCombinedArrivalRoute(RouteMarkerDescriptor routeMarker) {

        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.isPartOfCombined() && destinationRoutePolyline == null && suggestedTrack == null) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext())).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (destinationRoutePolyline = googleMap.addPolyline(options)).setZIndex(2.0F);
                suggestedTrack = routeMarker;
            }
        }
    }

    /**
     * Draws the combined departure route once for an active order that is part of a combined
     * order; updateOrderRoutes clears it on other screens.
     */
    private void drawCombinedDepartureRoute(RouteMarkerDescriptor routeMarker) {

        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null && order.isPartOfCombined() && combinedSourcePolyline == null && combinedTrack == null) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext())).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (combinedSourcePolyline = googleMap.addPolyline(options)).setZIndex(2.0F);
                combinedTrack = routeMarker;
            }
        }
    }

    /**
     * Draws the full route as one static line when routes are allowed for the crew type, drawing
     * is allowed, and no main route is drawn yet.
     */
    private void drawMainRoute(RouteMarkerDescriptor routeMarker) {

        if (!CrewTypeManager.getInstance().isRouteDisabled() && !CrewTypeManager.getInstance().isRouteHidden()
                && !CrewTypeManager.getInstance().isRouteSuppressed() && mainRoutePolyline == null && mainTrack == null && canDrawOrderTrack()) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext())).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (mainRoutePolyline = googleMap.addPolyline(options)).setZIndex(2.0F);
                mainTrack = routeMarker;
            }
        }
    }

    /**
     * Draws the destination route once, only while there is an active order.
     */
    private void drawDestinationRoute(RouteMarkerDescriptor routeMarker) {

        if (OrderController.getInstance().getActiveOrder() != null && destinationRoutePolyline == null && suggestedTrack == null) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext())).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (destinationRoutePolyline = googleMap.addPolyline(options)).setZIndex(2.0F);
                suggestedTrack = routeMarker;
            }
        }
    }

    /**
     * Drawn once until cleared, at z-index 3, above the other static routes.
     */
    private void drawReleasePointRoute(RouteMarkerDescriptor routeMarker) {

        if (releasePointRoutePolyline == null && secondaryTrack == null) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext())).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (releasePointRoutePolyline = googleMap.addPolyline(options)).setZIndex(3.0F);
                secondaryTrack = routeMarker;
            }
        }
    }

    /**
     * Draws the stops route once when the repository has coordinates, in the route's own colour
     * rather than the type colour, and records the selected route id that updateOrderRoutes
     * compares later.
     */
    private void drawStopsRoute(RouteMarkerDescriptor routeMarker) {

        if (RouteRepository.getInstance().hasCoordinates() && sourceAddressTrackPolyline == null && trackOverlay == null) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColor()).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (sourceAddressTrackPolyline = googleMap.addPolyline(options)).setZIndex(2.0F);
                trackOverlay = routeMarker;
                Route selectedRoute = RouteRepository.getInstance().getSelectedRoute();
                busRouteId = selectedRoute != null ? selectedRoute.getId() : 0L;
            }
        }
    }

    /**
     * Alternative routes get the looping animation with its background line, restarted only after
     * the previous loop has been cancelled; others are drawn as a static line.
     */
    private void drawRouteToSource(RouteMarkerDescriptor routeMarker) {

        if (routeMarker.isAlternative()) {
            if (routeSubscriptionCancelled) {
                clearAnimPolylines();
                cancelRouteTimer();
                setBalancedTrack(routeMarker);
                drawAnimTrackBackground(routeMarker);
                drawAnimTrack(routeMarker);
            }
        } else {
            drawSourceAddressRoute(routeMarker);
        }
    }

    /**
     * Static route to the source address, drawn once until cleared.
     */
    private void drawSourceAddressRoute(RouteMarkerDescriptor routeMarker) {

        if (sourceAddressRoutePolyline == null && orderTrack == null) {
            MapGeoPosition[] positions = routeMarker.getRoutePositions();
            if (positions != null && positions.length > 0 && googleMap != null) {
                PolylineOptions options = new PolylineOptions().width(routeMarker.getRouteStandardWidth()).color(routeMarker.getRouteColorForType(getContext())).geodesic(true);
                for (MapGeoPosition position : positions) {
                    options.add(new LatLng(position.getLatitude(), position.getLongitude()));
                }
                (sourceAddressRoutePolyline = googleMap.addPolyline(options)).setZIndex(2.0F);
                orderTrack = routeMarker;
            }
        }
    }

}
