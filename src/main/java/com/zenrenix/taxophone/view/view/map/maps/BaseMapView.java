/*
 * Holds the state and shared logic behind every provider map view. The screen configures it
 * through the setters, and the provider subclass implements the abstract camera, marker and route
 * methods and publishes camera stops and marker taps into the two subjects. onMapReady starts the
 * single geocoding pipeline if geocoding was switched on beforehand; it reports each stop to the
 * listener, looks addresses up off the main thread and writes the newest answer into the order or
 * the favourite editor. onDestroy, release and detaching from the window tear the pipeline and
 * pending timers down, while the static and protected helpers compare markers, read touch state,
 * build marker bitmaps and re-space tracks.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import com.zenrenix.taxophone.R;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.CustomMarkerView;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import address.model.AddressFocus;
import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.RouteMarkerDescriptor;
import addressmap.MapMarkerFactory;
import app.favorite.AddressSelectionListener;
import app.garlavex.GarlaVexManager;
import app.log.AppLogger;
import app.map.MapSettings;
import app.order.OrderController;
import app.search2.AddressSearchManager;
import app.util3.GeoUtils;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Common part of the map views (Google, OSM, Yandex, 2GIS): how the screen configures the map,
 * the listener that hears about map events, and the geocoding of the map centre. Each provider
 * view publishes the centre it stops at on positionSubject and a tapped marker on
 * markerSubject; this class turns them into listener calls and, when geocoding is on, into the
 * address of the order point chosen by addressTypeToSelectByMoving.
 */
public abstract class BaseMapView extends FrameLayout {

    // Padding kept around markers when the camera fits them: the standard one for history
    // screens, the long one elsewhere (pixels, from the dimension resources).
    protected final int STANDARD_MAP_PADDING = (int) getResources().getDimension(R.dimen.standard_map_padding);
    /**
     * Field initialisers run after super(context), so getResources() is usable here; the float
     * dimension is truncated to whole pixels.
     */
    protected final int LONG_MAP_PADDING = (int) getResources().getDimension(R.dimen.long_map_padding);

    /**
     * The map screen kinds that change how the centre and the pin are handled.
     */
    public enum DisplayType {
        CREATE_ORDER,
        FAVORITE_ADDRESS
    }

    /**
     * Told once the provider's map object exists; empty by default.
     */
    public interface MapReadyListener {
        default void onMapViewReady() {
        }
    }

    public interface MapListener extends MapReadyListener {
        void onGeocodingRequested();

        void onSelectionChanged();

        void onStateReset();

        void onSelectionCompleted();

        void onMarkerSelected(MapMarkerDescriptor marker);

        void onMapPositionChanged(MapGeoPosition position);

        void onPreScreenCrewsShown();

        void onCityChanged(CityInfo cityInfo);

        void onAddressGeocoded();
    }

    /**
     * Interpolator of the marker move animations: constant speed between key points.
     */
    protected static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    // Total time over which a track is revealed segment by segment (order track / moving track).
    private static final long ORDER_TRACK_ANIMATION_MS = 1500L;
    /**
     * Both totals are split evenly over the track's points by getTrackAnimationPeriod.
     */
    private static final long MOVING_TRACK_ANIMATION_MS = 3000L;
    // Number of points a track is re-spaced into for its animation.
    private static final int BALANCED_TRACK_POINTS = 100;

    /**
     * Cleared, not disposed, in onDestroy and release, so the same container can still take new
     * subscriptions afterwards.
     */
    protected final CompositeDisposable activeDisposables = new CompositeDisposable();
    // Marker move animations still running; cancelled when the markers are rebuilt.
    protected final List<Animator> animators = new CopyOnWriteArrayList<>();
    protected final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    // Accent colour and its fully transparent form (pulse of the address markers); the ripple
    // around the departure fades from the half transparent accent to nothing.
    protected final int accentColor;
    protected final int accentTransparentColor;
    protected final int rippleStartColor;
    protected final int rippleEndColor;
    /**
     * A PublishSubject replays nothing: centres published before subscribeToAddressUpdates
     * subscribes are lost to the listener and the geocoder.
     */
    protected final PublishSubject<MapGeoPosition> positionSubject = PublishSubject.create();
    /**
     * Only taps published after setListener has subscribed reach a listener, and only the current
     * listener hears them.
     */
    protected final PublishSubject<MapMarkerDescriptor> markerSubject = PublishSubject.create();

    protected MapListener mapListener;
    protected DisplayType displayType;
    protected MapScreenContext markersDisplayingType;
    protected MapSettings.MapProvider mapType;
    protected MapGeoPosition mapInitialPosition;
    protected AddressFocus addressTypeToSelectByMoving;
    protected boolean mapInitialized;
    /**
     * Starts true; isMapInteractionAllowed refuses code-driven camera moves while it is false.
     */
    protected boolean mapVisible = true;
    protected boolean userInteracted;
    protected boolean shouldUseCoordinatesCorrection;
    protected boolean shouldUseGeocoding;
    /**
     * Read for every centre by isGeocodingAllowed, so switching it takes effect on the next camera
     * stop without resubscribing.
     */
    protected boolean canGeocodeFromMapPosition = true;
    protected boolean canGeocodeFromCurrentPosition = true;
    protected boolean cameraLocked;
    protected boolean readyForUpdate = true;
    protected int bottomPadding;
    /**
     * Compared in onAddressesFound against the start time carried by each geocoded position; zero
     * until markGeocodeStartTime is first called, so no answer is dropped before then.
     */
    protected long geocodeStartTime;
    // Fixed pin top margin set by the favourite address editor; 0 = middle of the visible map.
    protected int pinTopMargin;
    // While set, the geocoded centre goes to it instead of the order (favourite address editor).
    protected AddressSelectionListener favoriteEditListener;
    protected MotionEvent currentMotionEvent;
    protected GestureDetector gestureDetector;
    // Zoom before the last camera move, and the zoom it reached: marker icons change at zoom 14.
    protected float animationFraction;
    protected float mapZoom;
    protected float previousZoom;
    // Set while a code-driven zoom runs, so the refresh it causes does not move the camera again.
    protected boolean skipCameraMove;
    protected boolean isAnimating;
    protected boolean needsRedraw;
    protected boolean cameraAnimationEnabled = true;
    protected MapGeoPosition lastDeparturePosition;

    protected RouteMarkerDescriptor mainTrack;
    protected RouteMarkerDescriptor orderTrack;
    protected RouteMarkerDescriptor routeTrack;
    protected RouteMarkerDescriptor secondaryTrack;
    protected RouteMarkerDescriptor suggestedTrack;
    protected RouteMarkerDescriptor combinedTrack;

    /**
     * This and listenerSubscription are disposed and nulled together by cancelTimerSubscription.
     */
    protected Disposable pendingSubscription;
    protected Disposable listenerSubscription;
    /**
     * Owned by subscribeToAddressUpdates and released only through clearSearch, which keeps at
     * most one pipeline alive.
     */
    private Disposable geocodingSubscription;
    private Disposable markerSubscription;

    public BaseMapView(Context context) {
        super(context);
        // The accent is resolved once per view; the transparent variants keep its RGB so an
        // ArgbEvaluator fade changes only the alpha.
        accentColor = ContextCompat.getColor(context, R.color.accent);
        accentTransparentColor = ColorUtils.setAlphaComponent(accentColor, 0);
        // Alpha 0x80 is 128 of 255, so the ripple starts at roughly half opacity and fades to the
        // fully transparent accent.
        rippleStartColor = ColorUtils.setAlphaComponent(accentColor, 0x80);
        rippleEndColor = accentTransparentColor;
    }

    /**
     * The provider's map is set up: the map centre is geocoded from now on when the screen asked
     * for it.
     */
    public void onMapReady() {
        // Only the flag value at this moment counts: calling setShouldUseGeocoding(true) later
        // does not start the pipeline by itself.
        if (shouldUseGeocoding) {
            subscribeToAddressUpdates();
        }
    }

    public abstract void updateMapState();

    public void onDestroy() {
        // Tears down the same things as release, plus the running marker animations, which release
        // leaves alone.
        cancelTimerSubscription();
        clearSearch();
        activeDisposables.clear();
        for (Animator animator : animators) {
            animator.cancel();
        }
        // Cleared after cancelling so cancelled animators are not held or cancelled twice on a
        // later teardown.
        animators.clear();
    }

    public abstract void stopUpdates();

    public abstract void resetView();

    public abstract void clearPendingTrack();

    public abstract void setCameraEnabled(boolean enabled);

    public abstract void setZoom(float zoom);

    public abstract float getCurrentZoom();

    public abstract MapGeoPosition getCurrentPosition();

    public abstract void setPinPosition(MapGeoPosition position);

    public abstract void moveCamera(MapGeoPosition position, boolean animate);

    public abstract void moveToAddressPosition(MapGeoPosition position, boolean useDefaultZoom);

    public abstract MapGeoPosition getPositionFromScreen(double x, double y);

    protected abstract LatLng getMapCurrentPoint();

    protected abstract void applyMapCenter(MapGeoPosition position);

    protected abstract void drawRoute(MapGeoPosition departure, MapGeoPosition[] track);

    protected abstract void drawRouteList(MapGeoPosition departure, List<MapGeoPosition> positions);

    protected abstract void updateRouteBounds(boolean animate);

    protected abstract void showMarkers(List<MapMarkerDescriptor> markers, boolean clearMarkers);

    protected MapGeoPosition getPinPosition() {
        // Default pin position is the camera centre; providers whose pin sits off the centre
        // override this, and getCenterLatLng(true) reads it.
        return getCurrentPosition();
    }

    /**
     * Starts the ripple around the departure while crews are searched; providers that draw it
     * override this.
     */
    public void startRippleAnimation() {
    }

    public void clearMarkers() {
    }

    public void startUpdates() {
    }

    /**
     * True when the provider's camera can be centred by the code now.
     */
    protected boolean isAutoCenterEnabled() {
        return false;
    }

    protected void resetRoute() {
        // Default resetting only drops the pending track; providers extend it to remove drawn
        // route objects.
        clearPendingTrack();
    }

    /**
     * Drops the timers of a route animation that was scheduled but has not run yet.
     */
    public void cancelScheduledCallbackAfterStop() {
        cancelTimerSubscription();
    }

    public void cancelTimerSubscription() {
        // Nulling after dispose makes repeated calls harmless, as onDestroy, release and
        // cancelScheduledCallbackAfterStop all end up here.
        if (pendingSubscription != null) {
            pendingSubscription.dispose();
            pendingSubscription = null;
        }
        if (listenerSubscription != null) {
            listenerSubscription.dispose();
            listenerSubscription = null;
        }
    }

    /**
     * Hands the map its markers, then fits the camera again to what the map shows, for example
     * once the view has its size.
     */
    public void refreshMap() {
        refreshMarkers();
        // false: the fit jumps instead of animating.
        updateRouteBounds(false);
    }

    /**
     * Hands the map the markers of its markersDisplayingType, built from the data the app holds
     * for that screen; the screens call it when that data (the crews) changed. The crew search
     * starts a ripple around the departure with each of them.
     */
    public void refreshMarkers() {
        // false is passed as clearMarkers, so the provider merges the new list into the drawn
        // markers instead of wiping them first.
        showMarkers(MapMarkerFactory.createScreenMarkers(markersDisplayingType, getContext()), false);
        // The ripple is restarted on every refresh in this mode, not only on the first one.
        if (markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION) {
            startRippleAnimation();
        }
    }

    public void onPause() {
        // Pause and resume only forward to the provider's update switches; the geocoding pipeline
        // keeps running across them.
        stopUpdates();
    }

    public void onResume() {
        startUpdates();
    }

    /**
     * The screen went to the background; providers that run a map engine stop it here.
     */
    public void onStop() {
    }

    /**
     * Removes the ripple circles; providers that draw them override this.
     */
    protected void clearCircleLayer() {
    }

    /**
     * The camera reached the address moveToAddressPosition went to.
     */
    public void moveToAddressPositionFinished() {
    }

    /**
     * Stops everything this view started; the owner drops its listener next.
     */
    public void release() {
        cancelTimerSubscription();
        clearSearch();
        activeDisposables.clear();
    }

    public void setListener(MapListener listener) {
        mapListener = listener;
        // Dropping the old subscription first ensures a replaced listener stops receiving taps;
        // passing null just unsubscribes.
        if (markerSubscription != null) {
            markerSubscription.dispose();
            markerSubscription = null;
        }
        if (listener != null) {
            // Errors are logged, and an error ends this subscription, so later taps would need a
            // new setListener call.
            markerSubscription = markerSubject.subscribe(listener::onMarkerSelected, AppLogger.getInstance()::logException);
        }
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setMarkersDisplayingType(MapScreenContext markersDisplayingType) {
        this.markersDisplayingType = markersDisplayingType;
    }

    public void setMapType(MapSettings.MapProvider mapType) {
        this.mapType = mapType;
    }

    public void setMapInitialPosition(MapGeoPosition position) {
        mapInitialPosition = position;
    }

    public void setMapInitialized() {
        mapInitialized = true;
    }

    protected boolean isMapInitialized() {
        return mapInitialized;
    }

    public boolean isMapVisible() {
        return mapVisible;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    public void setUserInteracted(boolean userInteracted) {
        this.userInteracted = userInteracted;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
        this.shouldUseCoordinatesCorrection = shouldUseCoordinatesCorrection;
    }

    public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
        this.shouldUseGeocoding = shouldUseGeocoding;
    }

    public void setCanGeocodeFromMapPosition(boolean canGeocodeFromMapPosition) {
        this.canGeocodeFromMapPosition = canGeocodeFromMapPosition;
    }

    public void setCanGeocodeFromCurrentPosition(boolean canGeocodeFromCurrentPosition) {
        this.canGeocodeFromCurrentPosition = canGeocodeFromCurrentPosition;
    }

    public void setAddressTypeToSelectByMoving(AddressFocus addressTypeToSelectByMoving) {
        this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
    }

    /**
     * The geocoding of a centre counts from this moment; an answer for an older request is
     * dropped.
     */
    public void markGeocodeStartTime() {
        geocodeStartTime = System.currentTimeMillis();
    }

    /**
     * Geocoding runs only when the screen asked for it and may take the map position.
     */
    protected boolean isGeocodingAllowed() {
        // Checked per centre in the pipeline and again in onMapPositionChanged, so both parts see
        // the same answer for each centre.
        return shouldUseGeocoding && canGeocodeFromMapPosition;
    }

    /**
     * Every centre the map stops at (published on positionSubject) is reported to the listener;
     * with geocoding allowed it is also turned into the address of the chosen order point. Only
     * the answer for the latest centre is applied.
     */
    public void subscribeToAddressUpdates() {
        // Disposes any earlier pipeline and cancels searches first, so calling this twice never
        // leaves two pipelines writing addresses.
        clearSearch();
        // doOnNext sits before the filter, so the listener hears every centre even while geocoding
        // is off. switchMapSingle disposes the lookup for an older centre when a newer one
        // arrives, and errors become an empty list so the stream survives and onAddressesFound
        // ignores the empty result.
        geocodingSubscription = positionSubject
                .doOnNext(this::onMapPositionChanged)
                .filter(position -> isGeocodingAllowed())
                .switchMapSingle(position -> ((Single<List>) AddressSearchManager.getInstance()
                        .findAddressesAsync(new GeoPosition(position)))
                        .subscribeOn(Schedulers.io())
                        .map(found -> new GeocodedPosition(position, found))
                        .doOnError(AppLogger.getInstance()::logException)
                        .onErrorReturn(error -> new GeocodedPosition(position, java.util.Collections.emptyList())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddressesFound, AppLogger.getInstance()::logException);
    }

    /**
     * Stops the geocoding of the map centre and the searches still running.
     */
    public void clearSearch() {
        if (geocodingSubscription != null) {
            geocodingSubscription.dispose();
            geocodingSubscription = null;
        }
        // Cancels searches on the shared AddressSearchManager singleton, not only the ones this
        // view started.
        AddressSearchManager.getInstance().cancelAll();
    }

    private void onMapPositionChanged(MapGeoPosition position) {
        if (mapListener != null) {
            mapListener.onMapPositionChanged(position);
            // onGeocodingRequested fires right before the lookup starts, letting the listener show
            // progress for the same centre the pipeline is about to geocode.
            if (isGeocodingAllowed()) {
                mapListener.onGeocodingRequested();
            }
        }
    }

    private void onAddressesFound(GeocodedPosition result) {
        // An answer is dropped if its position's start time is older than the latest
        // markGeocodeStartTime mark, or if nothing was found, which includes failed lookups that
        // were turned into empty lists. For example, with marks at 1000 and then 2000 ms, a result
        // stamped 1000 is ignored.
        if (result.position.getGeocodeStartTime() < geocodeStartTime || result.addresses.isEmpty()) {
            return;
        }
        // Only the first found address is used.
        AddressBeforeCreating address = new AddressBeforeCreating((SuggestedAddress) result.addresses.get(0));
        // The favourite editor takes priority over the order; otherwise a departure focus sets the
        // departure, any other non-null focus writes address slot 1, and a null focus writes
        // nothing.
        if (favoriteEditListener != null) {
            favoriteEditListener.onAddressSelected(address);
        } else if (addressTypeToSelectByMoving == AddressFocus.DEPARTURE) {
            OrderController.getInstance().setDepartureAddress(address);
        } else if (addressTypeToSelectByMoving != null) {
            OrderController.getInstance().setAddress(1, address);
        }
        // The listener is told even when no order point was written because the focus is null.
        if (mapListener != null) {
            mapListener.onAddressGeocoded();
        }
    }

    /**
     * A centre together with the addresses found for it.
     */
    private static final class GeocodedPosition {
        final MapGeoPosition position;
        final List addresses;

        GeocodedPosition(MapGeoPosition position, List addresses) {
            this.position = position;
            this.addresses = addresses;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pipeline before detaching, so no geocoded answer is applied to a view that has
        // left the window.
        clearSearch();
        super.onDetachedFromWindow();
    }

    /* Marker comparison shared by the map views when a new marker list replaces the drawn one. */

    /**
     * The first marker of the list with the given id (marker type), or null.
     */
    protected static MapMarkerDescriptor findMarkerById(Integer markerId, List<MapMarkerDescriptor> markers) {
        // A null id or list yields null, null entries are skipped, and equals compares boxed ids
        // by value.
        if (markerId == null || markers == null) return null;
        for (MapMarkerDescriptor marker : markers) {
            if (marker != null && markerId.equals(marker.getMarkerType())) {
                return marker;
            }
        }
        return null;
    }

    protected static boolean containsMarkerWithSameId(List<MapMarkerDescriptor> markers, MapMarkerDescriptor marker) {
        // True only when the list holds a marker of the same type; a null marker is never
        // contained.
        return marker != null && findMarkerById(marker.getMarkerType(), markers) != null;
    }

    /**
     * Two descriptors of one marker that would draw the same: same id, position, rotation, icon
     * layout and highlight/selection state. A marker that is the same needs no redraw.
     */
    protected static boolean isSameMarker(MapMarkerDescriptor drawn, MapMarkerDescriptor updated) {
        if (drawn == null || updated == null) return false;
        // Objects.equals tolerates null ids and positions; rotation is compared exactly as a
        // float, so a tiny heading change counts as different.
        return java.util.Objects.equals(drawn.getMarkerType(), updated.getMarkerType())
                && java.util.Objects.equals(drawn.getPosition(), updated.getPosition())
                && drawn.getRotation() == updated.getRotation()
                && drawn.getLayoutId() == updated.getLayoutId()
                && drawn.isHighlighted() == updated.isHighlighted()
                && drawn.isSelected() == updated.isSelected();
    }

    /* Touch state shared by the map views (they store the last event in currentMotionEvent). */

    /**
     * True while a finger is on the map (the last event is neither UP nor CANCEL): camera moves
     * made by the code are then skipped so they do not fight the gesture.
     */
    protected boolean isTouchedAndTracking() {
        // Copied to a local so both checks read the same event even if the field is replaced
        // meanwhile.
        MotionEvent event = currentMotionEvent;
        if (event == null) return false;
        int action = event.getActionMasked();
        // DOWN, MOVE and POINTER_DOWN/UP all count as touching; only a final UP or CANCEL ends the
        // touch.
        return action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }

    /**
     * The point between the first two fingers of the current touch (the finger itself for a
     * one-finger touch), in view pixels; null without a touch.
     */
    protected android.graphics.Point getTouchEventMiddlePoint() {
        MotionEvent event = currentMotionEvent;
        // A third or later finger is ignored; coordinates are truncated to int, e.g. fingers at x
        // 100 and 151 give 125.
        if (event == null || event.getPointerCount() == 0) return null;
        if (event.getPointerCount() >= 2) {
            return new android.graphics.Point((int) ((event.getX(0) + event.getX(1)) / 2f),
                    (int) ((event.getY(0) + event.getY(1)) / 2f));
        }
        return new android.graphics.Point((int) event.getX(), (int) event.getY());
    }

    /* Screen modes, marker kinds and track helpers shared by the provider views. */

    /**
     * The ordered crew is on its way to the departure or carries the passenger.
     */
    protected boolean isCrewRouteMode() {
        return markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS
                || markersDisplayingType == MapScreenContext.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
    }

    protected boolean isMapNotInCrewMode() {
        // Negated helper so callers can read as a positive condition.
        return !isCrewRouteMode();
    }

    protected boolean isNotBusType() {
        return markersDisplayingType != MapScreenContext.STOPS_BUSES_ADDRESSES;
    }

    /**
     * True for the id of the crew assigned to the active order (crew markers carry the crew id as
     * their type).
     */
    protected boolean isAssignedCrewId(int crewId) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // False when there is no active order or no crew on it yet.
        return order != null && order.getCrew() != null && order.getCrew().getId() == crewId;
    }

    protected boolean isAssignedCrewMarker(MapMarkerDescriptor marker) {
        // The null check guards the unboxing of the marker type into isAssignedCrewId's int.
        return marker != null && marker.getMarkerType() != null && isAssignedCrewId(marker.getMarkerType());
    }

    protected boolean isHighlightMarker(MapMarkerDescriptor marker) {
        return marker != null && marker.isHighlighted();
    }

    protected boolean isSelectedCrewMarker(MapMarkerDescriptor marker) {
        return marker != null && marker.isSelected();
    }

    /**
     * The departure and arrival pins, one of each on a map: the maps find them by their type (the
     * other negative kinds, stops, road events and combined points, by their position), and their
     * icon points at the place three quarters down.
     */
    protected boolean isSpecialMarker(MapMarkerDescriptor marker) {
        // The boxed type is unboxed for the comparison after the null check.
        return marker != null && marker.getMarkerType() != null && (marker.getMarkerType() == -100 || marker.getMarkerType() == -101);
    }

    /**
     * The icon a crew marker shows (the map icon of its crew type); null without a marker. Two
     * descriptors of one crew with other tags need a new icon.
     */
    protected static Integer getMarkerTag(MapMarkerDescriptor marker) {
        // The factory's default icon id is passed in as the fallback the descriptor may return.
        return marker == null ? null : marker.resolveCrewIcon(MapMarkerFactory.getDefaultIconId());
    }

    /**
     * True while now lies between the start and the end; a missing bound does not limit.
     */
    protected static boolean isDateInRange(Date start, Date end) {
        Date now = new Date();
        // Both bounds are inclusive: a now equal to start or end counts as inside.
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /**
     * The code may move the camera on its own: the map is shown and no finger is on it.
     */
    protected boolean isMapInteractionAllowed() {
        // Also false while the map is hidden, whatever the touch state.
        return mapVisible && !isTouchedAndTracking();
    }

    /**
     * The ripple of the crew search around a departure with no destination: the camera then
     * slowly zooms out.
     */
    protected boolean isRippleWithSingleAddress() {
        MapGeoPosition[] track = OrderController.getInstance().getTrack();
        // A missing track or one with fewer than two points counts as a single address.
        return markersDisplayingType == MapScreenContext.RIPPLE_ANIMATION && (track == null || track.length < 2);
    }

    /**
     * Tells the listener that the crews of the pre-screen are on the map.
     */
    protected void notifyPreScreenCrews() {
        // Does nothing without a listener or outside the pre-screen crews mode.
        if (markersDisplayingType == MapScreenContext.PRE_SCREEN_CREWS && mapListener != null) {
            mapListener.onPreScreenCrewsShown();
        }
    }

    /**
     * A marker's move animation reached this point; the views that follow the crew override it.
     */
    protected void onMarkerMoved(double latitude, double longitude) {
    }

    /**
     * The map point zoom gestures keep still while the screen picks an address by moving the map:
     * the point under the pin (atPin) or the camera centre. Null otherwise: the gesture then zooms
     * around the fingers.
     */
    protected LatLng getCenterLatLng(boolean atPin) {
        // Without a focus the screen is not picking an address by moving, so there is no fixed
        // point.
        if (addressTypeToSelectByMoving == null) return null;
        MapGeoPosition position = atPin ? getPinPosition() : getCurrentPosition();
        // A missing position or one without coordinates gives null, the same as having no focus.
        return position != null && position.withCoordinates() ? position.getLatLng() : null;
    }

    /**
     * Distance from the top of the view to the pin's point: the fixed margin when one is set, else
     * the middle of the map part that the bottom panel leaves visible.
     */
    protected int getPinViewTopMarginPx() {
        // Only a positive margin counts as set, so 0 or a negative value falls back to the
        // computed middle.
        if (pinTopMargin > 0) return pinTopMargin;
        // For example, height 1000 and bottomPadding 400 give 300; a padding larger than the view
        // clamps to 0 instead of going negative.
        return Math.max(getHeight() - bottomPadding, 0) / 2;
    }

    public void setPinTopMargin(int px) {
        // Pass 0 to return to the computed middle of the visible map.
        pinTopMargin = px;
    }

    public void setFavoriteEditListener(AddressSelectionListener listener) {
        favoriteEditListener = listener;
    }

    /**
     * Time between two revealed segments of a track, so that the whole order track shows in 1.5 s
     * and a moving track in 3 s.
     */
    protected long getTrackAnimationPeriod(int pointCount, boolean orderTrack) {
        long total = orderTrack ? ORDER_TRACK_ANIMATION_MS : MOVING_TRACK_ANIMATION_MS;
        // For example, 100 points give 15 ms for the order track and 30 ms for a moving track.
        // Zero points are treated as one, giving the whole 1500 or 3000 ms, and 5000 points would
        // give 0, which is raised to 1 ms.
        return Math.max(1L, total / Math.max(pointCount, 1));
    }

    /**
     * The faint line the animated segments are drawn over.
     */
    protected int getAnimTrackBackgroundColor() {
        // Alpha 0x60 is 96 of 255 over the route colour, fainter than the segments drawn on top.
        return ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_color), 0x60);
    }

    /**
     * The points a moving track is drawn with: the balanced ones once computed.
     */
    protected MapGeoPosition[] getTrackPoints(RouteMarkerDescriptor route) {
        // Falls back to the raw route while balancing has not run; the result is null if neither
        // is set.
        return route.getBalancedPositions() != null ? route.getBalancedPositions() : route.getRoutePositions();
    }

    /**
     * The points of the order track: balanced, else the route, else the waypoints it was asked for.
     */
    protected MapGeoPosition[] getOrderTrackPoints(RouteMarkerDescriptor route) {
        MapGeoPosition[] points = getTrackPoints(route);
        // Waypoints are the last fallback, so an order track can be drawn before a routed path
        // exists.
        return points != null ? points : route.getWaypoints();
    }

    protected void setBalancedTrack(RouteMarkerDescriptor route) {
        // Balancing a null or single-point route stores it unchanged.
        route.setBalancedPositions(balance(route.getRoutePositions()));
    }

    protected void setBalancedOrderTrack(RouteMarkerDescriptor route) {
        MapGeoPosition[] points = route.getRoutePositions();
        // Uses the same fallback order as getOrderTrackPoints, so the balanced order track follows
        // whichever points would otherwise be drawn.
        route.setBalancedPositions(balance(points != null ? points : route.getWaypoints()));
    }

    /**
     * The track re-spaced into BALANCED_TRACK_POINTS points at even distances along it, so each
     * animation step covers the same length; null or single-point tracks stay as they are.
     */
    private static MapGeoPosition[] balance(MapGeoPosition[] points) {
        if (points == null || points.length < 2) return points;
        // along[i] is the cumulative distance in km from the first point to point i; along[0]
        // stays 0.
        double[] along = new double[points.length];
        for (int i = 1; i < points.length; i++) {
            along[i] = along[i - 1] + GeoUtils.distanceKm(points[i - 1].getLatitude(), points[i - 1].getLongitude(),
                    points[i].getLatitude(), points[i].getLongitude());
        }
        double length = along[points.length - 1];
        // A track whose points all coincide has no length to divide, so it is returned as it is.
        if (length <= 0) return points;
        MapGeoPosition[] balanced = new MapGeoPosition[BALANCED_TRACK_POINTS];
        int segment = 1;
        for (int k = 0; k < BALANCED_TRACK_POINTS; k++) {
            // Targets run from 0 to the full length inclusive, so the first and last balanced
            // points equal the track's ends.
            double target = length * k / (BALANCED_TRACK_POINTS - 1);
            while (segment < points.length - 1 && along[segment] < target) segment++;
            double span = along[segment] - along[segment - 1];
            // The fraction is clamped to 0 to 1, and a zero-length segment snaps to its end. For
            // example, with legs of 1 and 3 km, a target of 2 km lands in the second leg at f = (2
            // − 1) / 3 = 1/3.
            double f = span > 0 ? Math.min(1.0, Math.max(0.0, (target - along[segment - 1]) / span)) : 1.0;
            MapGeoPosition a = points[segment - 1];
            MapGeoPosition b = points[segment];
            // Interpolation is linear in latitude and longitude, which is close to the path for
            // the short spans between route points.
            balanced[k] = new MapGeoPosition(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f);
        }
        return balanced;
    }

    /**
     * Tracks are revealed from their last point backwards; a track that starts at the departure
     * is reversed so the reveal starts there.
     */
    protected boolean shouldReverseTrack(MapGeoPosition[] positions) {
        // Tracks without two points, or a departure without coordinates, are never reversed.
        if (positions == null || positions.length < 2) return false;
        AddressBeforeCreating departure = OrderController.getInstance().getDepartureAddress();
        if (departure == null || !departure.withCoordinates()) return false;
        MapGeoPosition first = positions[0];
        MapGeoPosition last = positions[positions.length - 1];
        // Equal distances leave the track as it is; only a strictly closer first point reverses
        // it.
        return GeoUtils.distanceKm(first.getLatitude(), first.getLongitude(), departure.getLatitude(), departure.getLongitude())
                < GeoUtils.distanceKm(last.getLatitude(), last.getLongitude(), departure.getLatitude(), departure.getLongitude());
    }

    /**
     * The icon of a marker turned to its heading; crew markers take their crew type's icon.
     */
    protected Bitmap createMarkerBitmap(int iconId, float rotation, MapMarkerDescriptor marker) {
        int resId = marker != null ? marker.resolveCrewIcon(iconId) : iconId;
        Bitmap icon = BitmapUtils.toBitmap(ContextCompat.getDrawable(getContext(), resId));
        // A zero rotation skips the rotate step and returns the icon bitmap as drawn.
        return rotation != 0f ? BitmapUtils.rotateBitmap(icon, rotation) : icon;
    }

    /**
     * The ring drawn over the selected crew's icon.
     */
    protected Bitmap getSelectionBitmap() {
        int size = (int) getResources().getDimension(R.dimen.pin_min_size);
        // Bitmap.createBitmap rejects a non-positive size, so a zero dimension returns null
        // instead.
        if (size <= 0) return null;
        float stroke = getResources().getDimension(R.dimen.pin_point_round_stroke_width);
        Bitmap ring = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(accentColor);
        // The radius leaves a full stroke width from the edge, so the centred stroke stays inside
        // the bitmap with room to spare.
        new Canvas(ring).drawCircle(size / 2f, size / 2f, size / 2f - stroke, paint);
        return ring;
    }

    /**
     * The view a marker with a layout is drawn from, filled with the descriptor's icon views;
     * null for markers without a layout. A highlighted marker's view is activated.
     */
    protected CustomMarkerView createMarkerView(MapMarkerDescriptor marker, boolean highlighted) {
        // A layout id of 0 means no layout, so such markers are drawn from a bitmap instead.
        if (marker == null || marker.getLayoutId() == 0) return null;
        CustomMarkerView view = new CustomMarkerView(getContext());
        // The order matters: the layout is set, then inflated, and only then filled with the icon
        // views and activated.
        view.setRootViewLayoutResource(marker.getLayoutId());
        view.inflateContent();
        view.setImageViewDrawable(marker.getIconViews());
        view.onAttached();
        view.setActivated(highlighted);
        return view;
    }

    /**
     * The order track may be drawn: routes are shown on this screen and it is not the bus stops map.
     */
    protected boolean canDrawOrderTrack() {
        // The bus stop map check comes first; otherwise the order controller decides.
        return isNotBusType() && OrderController.getInstance().isRouteDisplayEnabled();
    }

    /**
     * Gives an address without coordinates the centre of the selected city.
     */
    protected void setAddressToCityCenter(AddressAfterCreating address) {
        CityInfo city = GarlaVexManager.getInstance().getSelectedCity();
        // Returns without change when there is no address, no selected city or no city centre.
        if (address == null || city == null || city.getCityCircle() == null || !city.getCityCircle().centerExists()) return;
        address.setLatitude(city.getCityCircle().getLatitude());
        address.setLongitude(city.getCityCircle().getLongitude());
    }

    /**
     * Which way the camera must zoom so that a route of the given screen size fits: 1 (wider) when
     * it overflows the loose area, -1 (closer) while it is smaller than the strict area in both
     * directions, 0 in between, so repeated steps settle.
     */
    protected static int computeZoomDirection(double looseHeight, double strictHeight, double looseWidth, double strictWidth,
                                              double routeHeight, double routeWidth) {
        // Either side overflowing wins, so a route too tall but narrow still zooms out. With loose
        // 800 by 600 and strict 600 by 400, a route 700 by 500 gives 0, 900 by 300 gives 1, and
        // 500 by 300 gives −1.
        if (routeHeight > looseHeight || routeWidth > looseWidth) return 1;
        if (routeHeight < strictHeight && routeWidth < strictWidth) return -1;
        return 0;
    }
}
