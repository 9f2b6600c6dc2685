/*
 * Builds MapMarkerDescriptor lists for the map: crews, order addresses, bus stops, geo positions,
 * road events and routes. Each builder sets the layout, position and marker type (the crew id for
 * crews, fixed negative values for stops and road events), then attaches icon views made by the
 * private helpers in the icon views region. Crew icon ids come from a chain: a default from the
 * selected, ordered or assigned crew type, replaced by the type matching the crew's own group when
 * the current client's group filter allows it. createScreenMarkers is the entry point that reads
 * the singleton repositories for a MapScreenContext and combines the builders.
 */
package addressmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import address.model.LocationPoint;
import address.model.MapMarkerDescriptor;
import address.model.MapScreenContext;
import address.model.RouteMarkerDescriptor;
import app.client.ClientInfoRepository;
import app.crews.SettingsStore;
import crewtypes.CrewTypeManager;
import app.map.MapSettings;
import app.order.OrderController;
import app.orders.OrdersHistoryManager;
import app.routes.RouteRepository;
import app.util3.ArrayUtils;
import app.util3.GeoUtils;
import settings2.JaldaToRepository;
import ui.map.markers.BusMarkerView;
import velvadex.VelvaDexRepository;

@SuppressWarnings("WeakerAccess")
public abstract class MapMarkerFactory {

    /**
     * Public access to the selected crew type's icon id, which falls back to 1 (see
     * getDefaultCrewIconId).
     */
    public static int  getDefaultIconId() {
        return getDefaultCrewIconId();
    }

    /**
     * Creates markers for available crew
     * @param availableCrewList List of available crew
     * @param context Context
     *
     * @return ArrayList of MapMarkerDescriptor
     */
    public static ArrayList createAvailableCrewMarkers(final List availableCrewList,  final Context context) {

        // Every element must be a non-null CrewInfo, because the raw list is cast and iterated
        // with no null check.
        ArrayList arrayList = new ArrayList();

        for (final CrewInfo crewInfo : (List<CrewInfo>) availableCrewList) {

            MapMarkerDescriptor crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewItem.setMarkerType(crewInfo.getId());
            crewItem.setState(crewInfo.getState());
            crewItem.setCrewTypeId(crewInfo.getCrewGroupId());
            // The starting default is the icon of the active order's assigned crew type;
            // resolveCrewIconId may replace it with this crew's own group icon, and the result
            // then passes through the descriptor's resolveCrewIcon.
            int defaultIconId = resolveCrewIconId(getAssignedCrewIconId(), crewInfo);
            int iconId = crewItem.resolveCrewIcon(defaultIconId);
            // Availability markers are never highlighted and get a random rotation.
            addMarkerIcons(crewItem, iconId, false, BitmapUtils.randomAngle(), context);

            arrayList.add(crewItem);
        }

        return arrayList;
    }

    /**
     * Creates markers for available crew with highlighting one selected crew
     * @param availableCrewList List of available crew
     * @param selectedCrew selected crew
     * @param context Context
     *
     * @return ArrayList of MapMarkerDescriptor
     */
    public static ArrayList createHighlightedCrewMarkers(final List<CrewInfo> availableCrewList,
                                                         final CrewInfo selectedCrew,
                                                         final Context context){
        // Unlike createAvailableCrewMarkers, this builder sets no crew state on the markers.
        ArrayList arrayList = new ArrayList();

        // Iterates a snapshot copy, so changes to the caller's list while the markers are built do
        // not reach this loop; null entries are skipped.
        List<CrewInfo> crewInfoList = new CopyOnWriteArrayList<>(availableCrewList);
        for (CrewInfo crewInfo : crewInfoList) {
            if (crewInfo == null){
                continue;
            }

            MapMarkerDescriptor crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewItem.setMarkerType(crewInfo.getId());
            crewItem.setCrewTypeId(crewInfo.getCrewGroupId());
            boolean highlighted = false;
            // A crew is highlighted by id equality with the selected crew, so a null selection
            // highlights no marker.
            if (selectedCrew != null && crewInfo.getId() == selectedCrew.getId()){
                highlighted = true;
            }
            int defaultIconId = resolveCrewIconId(getAssignedCrewIconId(), crewInfo);
            int iconId = crewItem.resolveCrewIcon(defaultIconId);
            addMarkerIcons(crewItem, iconId, highlighted, BitmapUtils.randomAngle(), context);

            arrayList.add(crewItem);
        }
        return arrayList;
    }

    /**
     * Creates marker for crew
     * @param crewInfo Crew info
     * @param context Context
     *
     * @return Marker descriptor
     */
    public static MapMarkerDescriptor createCrewMarker(final CrewInfo crewInfo,
                                                        final Context context) {

        // A null crew gives a null marker, so callers must check the result.
        MapMarkerDescriptor crewItem = null;

        if (crewInfo != null) {
            crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            // The marker type is the crew id, or the car id cast to int when the id is 0.
            crewItem.setMarkerType(crewInfo.getId() != 0 ? crewInfo.getId() : (int)crewInfo.getCarId());
            crewItem.setCrewTypeId(crewInfo.getCrewGroupId());

            // 8 is default crew map icon id.
            final int defaultCrewMapIconId = 8;
            int iconId = resolveCrewIconId(defaultCrewMapIconId, crewInfo);
            // A direction of -1 is treated as absent and gives a random angle; any other value
            // rotates the icon to the crew's own direction.
            final float angle = crewInfo.getDirection() != -1 ? crewInfo.getDirection() : BitmapUtils.randomAngle();
            addMarkerIcons(crewItem, iconId, false, angle, context);
            // The key points stay on the marker, and createKeyPointComparator reads the head of
            // this queue.
            crewItem.setKeyPointQueue(crewInfo.getCrewKeyPoints());
        }

        return crewItem;
    }

    /**
     * Like createCrewMarker, except that the icon comes from the active order's crew type rather
     * than the crew's own group, the angle is always random, and the selected flag adds the
     * highlight circle; a null crew gives null.
     */
    public static MapMarkerDescriptor createSelectedCrewMarker(final CrewInfo crewInfo,
                                                                final boolean selected,
                                                                final Context context){
        MapMarkerDescriptor crewItem = null;
        if (crewInfo != null) {

            crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewItem.setMarkerType(crewInfo.getId());
            crewItem.setCrewTypeId(crewInfo.getCrewGroupId());
            int iconId = getOrderCrewIconId();
            addMarkerIcons(crewItem, iconId, selected, BitmapUtils.randomAngle(), context);
            crewItem.setKeyPointQueue(crewInfo.getCrewKeyPoints());
        }
        return crewItem;
    }

    /**
     * Creates markers for address and crew
     * @param crewList List of crews
     * @param slots List of addresses
     * @param selectedCrewInfo selected crew info
     * @param previewRoute states if route is showed
     * @param context Context
     *
     * @return ArrayList of MapMarkerDescriptor
     */
    public static ArrayList createCrewAndAddressMarkers(final List crewList,
                                                        final List<AddressSlot> slots,
                                                        final CrewInfo selectedCrewInfo,
                                                        final boolean previewRoute,
                                                        final Context context) {

        // The controller is read once; its route-duration state decides the arrival slot's label
        // below.
        OrderController orderManager = OrderController.getInstance();
        ArrayList arrayList = new ArrayList();

        if (crewList != null) {
            for (final CrewInfo crewDto : (List<CrewInfo>) crewList) {

                MapMarkerDescriptor crewItem = new MapMarkerDescriptor();
                crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
                crewItem.setPosition(new LatLng(crewDto.getLatitude(), crewDto.getLongitude()));
                crewItem.setKeyPointQueue(crewDto.getCrewKeyPoints());
                crewItem.setMarkerType(crewDto.getId());
                crewItem.setState(crewDto.getState());
                crewItem.setCrewTypeId(crewDto.getCrewGroupId());
                boolean highlighted = defineIfMarkerHighlighted(selectedCrewInfo, crewDto);

                // Here the default is the selected crew type's icon, while the availability
                // builders start from the assigned crew's icon.
                int defaultIconId = resolveCrewIconId(getDefaultCrewIconId(), crewDto);
                int iconId = crewItem.resolveCrewIcon(defaultIconId);
                addMarkerIcons(crewItem, iconId, highlighted, BitmapUtils.randomAngle(), context);

                arrayList.add(crewItem);
            }
        }
        if (slots != null) {
            for (AddressSlot slot : slots) {
                // A slot without an address, or with an address lacking coordinates, produces no
                // marker.
                if (slot == null || slot.address == null || !slot.address.withCoordinates()) {
                    continue;
                }

                // Only the arrival slot (index 1) gets the duration flag and minutes, and only
                // when the controller allows showing the route duration; every other slot gets
                // false and 0 minutes.
                MapMarkerDescriptor addressItem = new MapMarkerDescriptor(slot.address,
                        slot.index,
                        previewRoute,
                        slot.index == 1 && orderManager.canShowRouteDuration(),
                        slot.index == 1 && orderManager.canShowRouteDuration() ? orderManager.getDurationMinutes() : 0,
                        context);


                // Only the departure slot (index 0) can be dragged, and only when the map settings
                // are ready.
                if (slot.index == 0)
                    addressItem.setDraggable(MapSettings.getInstance().areSettingsReady(true));

                arrayList.add(addressItem);
            }
        }

        return arrayList;
    }

    /**
     * Creates list of crew markers with icons turned along the first key points
     * @param crewList List of crews
     * @param context Context
     *
     * @return ArrayList of MapMarkerDescriptor
     */
    public static ArrayList createCrewMarkersWithRoute(final List crewList, final Context context) {
        // A null or empty list returns an empty list, never null.
        ArrayList arrayList = new ArrayList();

        if (crewList == null || crewList.isEmpty()) {
            return arrayList;
        }

        for (final CrewInfo crewDto : (List<CrewInfo>) crewList) {

            MapMarkerDescriptor crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewDto.getLatitude(), crewDto.getLongitude()));
            crewItem.setKeyPointQueue(crewDto.getCrewKeyPoints());
            crewItem.setMarkerType(crewDto.getId());
            crewItem.setState(crewDto.getState());
            crewItem.setCrewTypeId(crewDto.getCrewGroupId());

            // The icon turns toward the crew's second key point; with too few points or missing
            // coordinates it gets a random angle.
            float angle = getFirstTwoKeyPointsDistance(crewDto.getCrewKeyPoints());
            addCrewBitmapIcon(crewItem, crewDto, angle, context);

            arrayList.add(crewItem);
        }

        return arrayList;
    }

    /**
     * Draws the crew's whole marker as one bitmap through createCrewBitmap, using the crew type
     * looked up by group id, and sets it as the marker's only icon view. An unknown group id gives
     * a null crew type, which is passed on as it is.
     */
    private static void addCrewBitmapIcon(final MapMarkerDescriptor crewItem,
                                          final CrewInfo crewInfo,
                                          final float angle,
                                          final Context context) {

        List views = new ArrayList();

        final CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(crewInfo.getCrewGroupId());
        final Bitmap bitmap = createCrewBitmap(crewInfo, crewType, angle, context);

        ImageView item = new ImageView(context);
        item.setLayoutParams(createCrewLayoutParams());
        item.setAdjustViewBounds(true);
        item.setScaleType(ImageView.ScaleType.CENTER);
        item.setImageBitmap(bitmap);
        views.add(item);

        crewItem.setIconViews(views);
    }

    /**
     * Orders markers by the time of the head of each key point queue, earliest first; peek leaves
     * the queues unchanged.
     */
    public static Comparator<MapMarkerDescriptor> createKeyPointComparator(){
        return (markerDescriptor1, markerDescriptor2) -> {
            return compareKeyPointsByTime(markerDescriptor1, markerDescriptor2);
        };
    }

    /**
     * For sorting Crews in ascending time order
     */
    private static int compareKeyPointsByTime(MapMarkerDescriptor markerDescriptor1,
                                              MapMarkerDescriptor markerDescriptor2) {

        // Both markers must have a non-null key point queue; only the head element is compared.
        KeyPoint keyPoint1 = (KeyPoint)markerDescriptor1
                .getKeyPointQueue()
                .peek();
        KeyPoint keyPoint2 = (KeyPoint)markerDescriptor2
                .getKeyPointQueue()
                .peek();

        // A marker with an empty queue takes the current time, so it sorts after markers whose
        // next key point is in the past and before those in the future.
        Date date1 = keyPoint1 != null ? keyPoint1.getTimeInDateFormat() : new Date();
        Date date2 = keyPoint2 != null ? keyPoint2.getTimeInDateFormat() : new Date();

        return date1.compareTo(date2);
    }

    /**
     * Count bearing between 2 first key points of crew.
     * @return number for rotate crew icon. If parameter are incorrect, return random angle for crew icon.
     */
    private static float getFirstTwoKeyPointsDistance(Queue crewKeyPoints){
        // A null queue or one with fewer than two points gives a random angle.
        if(crewKeyPoints == null || crewKeyPoints.size() < 2){
            return BitmapUtils.randomAngle();
        }
        // Copying the queue into a list reads its first two elements in iteration order without
        // removing them.
        List<KeyPoint> keyPoints = new ArrayList<>(crewKeyPoints);
        KeyPoint availableCrewKeyPoint = keyPoints.get(0);
        KeyPoint nextCrewKeyPoint = keyPoints.get(1);

        if (availableCrewKeyPoint == null || !availableCrewKeyPoint.withCoordinates() ||
                nextCrewKeyPoint == null || !nextCrewKeyPoint.withCoordinates()){
            return BitmapUtils.randomAngle();
        }

        // The rotation is the bearing from the first key point to the second, computed by
        // GeoUtils.bearing.
        return new GeoUtils().bearing(availableCrewKeyPoint.getLatLng(), nextCrewKeyPoint.getLatLng());
    }

    /**
     * Same markers as createCrewMarkersWithRoute, but clickable, and each crew's route number is
     * filled in from RouteRepository before its bitmap is drawn.
     */
    public static ArrayList createCrewMarkersWithRouteNumber(final List crewList, final Context context) {
        ArrayList arrayList = new ArrayList();

        if (crewList == null || crewList.isEmpty()) {
            return arrayList;
        }

        for (final CrewInfo crewDto : (List<CrewInfo>) crewList) {

            MapMarkerDescriptor crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewDto.getLatitude(), crewDto.getLongitude()));
            crewItem.setKeyPointQueue(crewDto.getCrewKeyPoints());
            crewItem.setMarkerType(crewDto.getId());
            crewItem.setState(crewDto.getState());
            crewItem.setCrewTypeId(crewDto.getCrewGroupId());
            crewItem.setClickable(true);

            // The trimmed route name is written onto the CrewInfo itself, so the caller's object
            // changes; a crew whose route is unknown or unnamed keeps its previous route number.
            if (crewDto.getRouteId() != null) {
                final Route route = RouteRepository.getInstance().getRouteById(crewDto.getRouteId());
                if (route != null && route.getName() != null && !route.getName().isEmpty()) {
                    crewDto.setRouteNumber(route.getName().trim());
                }
            }

            float angle = getFirstTwoKeyPointsDistance(crewDto.getCrewKeyPoints());
            addCrewBitmapIcon(crewItem, crewDto, angle, context);

            arrayList.add(crewItem);
        }

        return arrayList;
    }

    /**
     * Renders the crew's marker offscreen: the view is configured, updated with updateView and
     * converted by BitmapUtils.viewToBitmap without ever being attached in this method.
     */
    public static Bitmap createCrewBitmap(final CrewInfo crewInfo, final CrewType crewType, final float angle, final Context context) {

        BusMarkerView view = new BusMarkerView(context);
        view.setAngle(angle);
        view.setCrewInfo(crewInfo);
        view.setCrewType(crewType);
        view.updateView();

        return BitmapUtils.viewToBitmap(view);
    }

    /**
     * Creates markers for stops
     * @param context Context
     * @param crewList List of stops
     * @param highlighted highlighted status
     *
     * @return ArrayList of MapMarkerDescriptor
     */
    public static ArrayList createStopMarkers(final Context context,
                                              final List<Stop>  crewList,
                                              final boolean highlighted) {

        // The list parameter holds stops, despite its name; a null or empty list returns an empty
        // list, and stops without coordinates are skipped.
        ArrayList markers = new ArrayList();
        if (crewList == null || crewList.size() == 0) {
            return markers;
        }

        for (Stop stop : crewList) {
            if (stop == null || !stop.withCoordinates()) {
                continue;
            }
            MapMarkerDescriptor marker = createLocationPointMarker(stop, highlighted, context);
            markers.add(marker);
        }
        return markers;
    }

    /**
     * Stop markers are LocationPoint descriptors keyed by stop id, all sharing marker type -108; a
     * highlighted stop gets the counter icon and any other stop the simple icon, as chosen in
     * addPinIcon.
     */
    private static LocationPoint createLocationPointMarker(final Stop point,
                                                           final boolean highlighted,
                                                           final Context context) {
        LocationPoint marker = new LocationPoint(point.getLatitude(),
                point.getLongitude(),
                highlighted,
                point.getId());
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        marker.setMarkerType(-108);
        addPinIcon(context, marker, highlighted);

        return marker;
    }

    public static ArrayList createGeoPositionMarkers(final Context context,
                                                     final List<MapGeoPosition>  geoPositions) {

        ArrayList markers = new ArrayList();
        // Each geo position becomes a marker through the descriptor's own constructor; the
        // elements are not null-checked.
        if (ArrayUtils.isListEmpty(geoPositions)) {
            return markers;
        }

        for (MapGeoPosition geoPosition : geoPositions) {
            markers.add(new MapMarkerDescriptor(context, geoPosition));
        }
        return markers;
    }

    /**
     * Creates markers for road events
     * @param roadEventList List of road event
     * @param context Context
     *
     * @return ArrayList of MapMarkerDescriptor
     */
    public static ArrayList createRoadEventMarkers(final List<RoadEvent> roadEventList,  final Context context) {

        // A null or empty list returns an empty list; null events are skipped.
        ArrayList arrayList = new ArrayList();

        if (roadEventList == null || roadEventList.isEmpty()) {
            return arrayList;
        }

        for (final RoadEvent roadEvent : roadEventList) {
            if (roadEvent == null) {
                continue;
            }

            MapMarkerDescriptor roadEventItem = new MapMarkerDescriptor();
            // The road event id is stored as the marker's timestamp, with its start and finish
            // times beside it.
            roadEventItem.setTimestamp(roadEvent.getId());
            roadEventItem.setStartTime(roadEvent.getStartTime());
            roadEventItem.setEndTime(roadEvent.getFinishTime());
            roadEventItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            MapGeoPosition position = roadEvent.getPosition();

            // Without coordinates the position setter is skipped, yet the marker is still added to
            // the list.
            if (position != null && position.withCoordinates()) {
                roadEventItem.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
			}

            // All road event markers share marker type -105.
            roadEventItem.setMarkerType(-105);

            addRoadEventIcon(roadEventItem, roadEvent, context);

            arrayList.add(roadEventItem);
        }

        return arrayList;
    }

    /**
     * Performs no checks; the points, color and cityWidth go straight to the RouteMarkerDescriptor
     * constructor.
     */
    public static MapMarkerDescriptor createRouteMarker(MapGeoPosition[] routePoints, String color, int cityWidth) {
        return new RouteMarkerDescriptor(routePoints, color, cityWidth);
    }

    /**
     * The icon id is the map icon of the crew type whose id equals the crew's group. The loop has
     * no break, so the last matching type wins; with no match the group id itself is used as the
     * icon id. Example: group 3 with no type 3 in the list gives icon 3.
     */
    public static MapMarkerDescriptor createTypedCrewMarker(final CrewInfo crewInfo, final Context context) {

        MapMarkerDescriptor crewItem = null;

        if (crewInfo != null) {
            crewItem = new MapMarkerDescriptor();
            crewItem.setLayoutId(R.layout.layout_available_crew_marker_view);
            crewItem.setPosition(new LatLng(crewInfo.getLatitude(), crewInfo.getLongitude()));
            crewItem.setMarkerType(crewInfo.getId());
            crewItem.setCrewTypeId(crewInfo.getCrewGroupId());

            int iconId = crewInfo.getCrewGroupId();
            final ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
            if (listCrewTypes != null) {
                List<CrewType> list = listCrewTypes.getCrewTypes();
                if (list != null && !list.isEmpty()) {
                    for (CrewType type : list) {
                        if (type.getCrewTypeId() == crewInfo.getCrewGroupId()) {
                            iconId = type.getCrewMapIconId();
                        }
                    }
                }
            }

            addMarkerIcons(crewItem, iconId, false, BitmapUtils.randomAngle(), context);
            crewItem.setKeyPointQueue(crewInfo.getCrewKeyPoints());
        }

        return crewItem;
    }

    /**
     * Builds a marker for any non-null slot without checking its address or coordinates, and
     * always passes the controller's current duration minutes.
     */
    public static MapMarkerDescriptor createAddressMarker(AddressSlot slot, final Context context) {
        MapMarkerDescriptor marker = null;

        if (slot != null) {
            marker = new MapMarkerDescriptor(slot.address,
                    slot.index,
                    false,
                    false,
                    OrderController.getInstance().getDurationMinutes(),
                    context);
        }
        return marker;
    }

    public static MapMarkerDescriptor createGeocodedAddressMarker(AddressSlot slot, Context context) {
        MapMarkerDescriptor marker = null;

        // Returns null when the slot, its address or the address's coordinates are missing;
        // addAddressMarkers relies on this to skip such slots.
        if (slot == null ||
                slot.address == null ||
                !slot.address.withCoordinates()) {
            return null;
        }

        marker = new MapMarkerDescriptor(slot.address,
                slot.index,
                false,
                false,
                OrderController.getInstance().getDurationMinutes(),
                context);

        return marker;
    }

    /**
     * The markers of a map screen, built from the data the app holds for it: the crews around the
     * order being made (the selected one highlighted) with its departure, the created order's
     * crews or auction drivers with its addresses, the ordered crew with the pickup or the
     * destinations, the edited order's addresses, the selected history order's addresses and
     * route, the special transport order's place, crew and the road events, the stops and buses.
     * A screen without such data (chat, driver location, work address) gets none.
     */
    public static List<MapMarkerDescriptor> createScreenMarkers(final MapScreenContext screen, final Context context) {
        // A null screen gives an empty list; every case appends to this one list, and screens not
        // listed fall to default and add nothing.
        List<MapMarkerDescriptor> markers = new ArrayList<>();
        if (screen == null) {
            return markers;
        }
        OrderController orderController = OrderController.getInstance();
        // The active order is read once and shared by the cases that need it; it may be null, and
        // those cases then add nothing.
        CreatedOrder order = orderController.getActiveOrder();
        switch (screen) {
            case PRE_SCREEN_CREWS:
                markers.addAll(createAvailableCrewMarkers(SettingsStore.getInstance().selectCrewsAndResetKeyPoints(), context));
                break;
            case MAIN_SCREEN_CREWS:
                markers.addAll(createHighlightedCrewMarkers(SettingsStore.getInstance().selectCrewsAndResetKeyPoints(),
                        orderController.getSelectedCrew(), context));
                break;
            case DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS:
                AddressBeforeCreating departure = orderController.getDepartureAddress();
                // The departure is wrapped as slot 0, so it becomes draggable once the map
                // settings are ready; without a departure only the crews are shown.
                markers.addAll(createCrewAndAddressMarkers(SettingsStore.getInstance().selectCrewsAndResetKeyPoints(),
                        departure != null ? Collections.singletonList(new AddressSlot(departure, 0)) : null,
                        orderController.getSelectedCrew(), orderController.isRouteDisplayEnabled(), context));
                break;
            case RIPPLE_ANIMATION:
            case AUCTION:
                if (order != null) {
                    // The auction screen shows the order's auction drivers and the ripple
                    // animation shows the current crews; both add the order's addresses as slots.
                    markers.addAll(createCrewAndAddressMarkers(screen == MapScreenContext.AUCTION
                                    ? order.getAuctionDrivers() : SettingsStore.getInstance().getCurrentCrews(),
                            toSlots(order.getAddresses()), orderController.getSelectedCrew(),
                            orderController.isRouteDisplayEnabled(), context));
                }
                break;
            case ORDERED_CREW_AND_DEPARTURE_ADDRESS:
            case ORDERED_CREW_AND_ARRIVAL_ADDRESS:
                if (order != null) {
                    // The assigned crew is drawn with the order's crew type icon and no highlight;
                    // a null crew is left out.
                    MapMarkerDescriptor crew = createSelectedCrewMarker(order.getAssignedCrew(), false, context);
                    if (crew != null) {
                        markers.add(crew);
                    }
                    boolean pickup = screen == MapScreenContext.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
                    List<AddressSlot> slots = toSlots(order.getAddresses());
                    // Pickup takes the first slot and arrival all the rest. Example: three slots
                    // give [0] and [1, 2]; zero slots give two empty lists, so subList never goes
                    // out of range.
                    int split = Math.min(1, slots.size());
                    addAddressMarkers(markers, pickup ? slots.subList(0, split) : slots.subList(split, slots.size()), context);
                    // The combined order's extra points for the same side are added as plain geo
                    // position markers.
                    markers.addAll(createGeoPositionMarkers(context, pickup
                            ? order.getCombinedOrderSourceAddressesPoints() : order.getCombinedOrderDestAddressesPoints()));
                }
                break;
            case ORDER_EDIT:
                UpdatedOrder editedOrder = orderController.getUpdatedOrder();
                if (editedOrder != null) {
                    addAddressMarkers(markers, toSlots(editedOrder.getAddresses()), context);
                }
                break;
            case ORDERS_HISTORY:
            case ORDERS_HISTORY_DETAIL:
                OrdersHistoryItem historyOrder = OrdersHistoryManager.getInstance().getSelectedItem();
                if (historyOrder != null) {
                    addAddressMarkers(markers, toSlots(historyOrder.getAddresses()), context);
                    List<MapGeoPosition> track = historyOrder.getOrderTrack();
                    if (track != null && !track.isEmpty()) {
                        MapGeoPosition[] points = track.toArray(new MapGeoPosition[0]);
                        // -104 is the order track; a history order's track is the route it drove.
                        RouteMarkerDescriptor route = (RouteMarkerDescriptor) createRouteMarker(points, null, -104);
                        route.setRoutePositions(points);
                        markers.add(route);
                    }
                }
                break;
            case SPECIAL_TRANSPORT_HISTORY:
                // The history screen shows its selected bundle; the status screen the current
                // bundle and the crew of its selected order.
                JaldaToRepository jaldaTo = JaldaToRepository.getInstance();
                RenviLorItem historyBundle = jaldaTo.getHistoryItem();
                OrderBundle bundle = jaldaTo.getOrderBundle();
                // A selected history bundle takes priority over the current bundle for the
                // addresses; with neither, toSlots(null) yields no slots.
                addAddressMarkers(markers, toSlots(historyBundle != null ? historyBundle.getAddresses()
                        : bundle != null ? bundle.getAddresses() : null), context);
                JaldaToOrder transportOrder = jaldaTo.getCurrentOrder();
                // The current order's crew is added only when no history bundle is selected.
                MapMarkerDescriptor transportCrew = historyBundle == null && transportOrder != null
                        ? createCrewMarker(transportOrder.getCrewInfo(), context) : null;
                if (transportCrew != null) {
                    markers.add(transportCrew);
                }
                // Road events are added on this screen in both cases.
                markers.addAll(createRoadEventMarkers(VelvaDexRepository.getInstance().getVelvaDex(), context));
                break;
            case STOPS_BUSES_ADDRESSES:
                // Stops are shown unhighlighted with simple icons, followed by the bus markers
                // carrying route numbers.
                markers.addAll(createStopMarkers(context, RouteRepository.getInstance().getStops(), false));
                markers.addAll(createCrewMarkersWithRouteNumber(SettingsStore.getInstance().selectCrewsAndResetKeyPoints(), context));
                break;
            default:
                break;
        }
        return markers;
    }

    /**
     * The addresses as map slots: the first is the departure (0), the last of two or more the
     * arrival (1), the ones between are stops (2).
     */
    private static List<AddressSlot> toSlots(final List<? extends Address> addresses) {
        // Example: [A, B, C] gives slots 0, 2, 1; [A] gives 0; [A, B] gives 0, 1. A null entry is
        // skipped but still counts for its position, so [A, B, null] gives B slot 2 and no arrival
        // slot. Each address is wrapped in a new AddressBeforeCreating.
        List<AddressSlot> slots = new ArrayList<>();
        if (addresses == null) {
            return slots;
        }
        for (int i = 0; i < addresses.size(); i++) {
            Address address = addresses.get(i);
            if (address != null) {
                slots.add(new AddressSlot(new AddressBeforeCreating(address), i == 0 ? 0 : i == addresses.size() - 1 ? 1 : 2));
            }
        }
        return slots;
    }

    /**
     * Appends, in slot order, a marker for each slot whose address has coordinates; the slot list
     * itself must not be null.
     */
    private static void addAddressMarkers(final List<MapMarkerDescriptor> markers, final List<AddressSlot> slots, final Context context) {
        for (AddressSlot slot : slots) {
            MapMarkerDescriptor marker = createGeocodedAddressMarker(slot, context);
            if (marker != null) {
                markers.add(marker);
            }
        }
    }

    // region Icon views

    private static void addMarkerIcons(MapMarkerDescriptor marker,
                                       int iconId, boolean highlighted, float angle, Context context) {

        // When highlighted, an accent-tinted selection circle is added ahead of the crew icon,
        // then comes the icon from CrewType.getMarkerImage rotated through
        // BitmapUtils.rotateBitmapOrRandom. Both views use the same centered wrap-content params,
        // and the highlight flag is also stored on the marker.
        List views = new ArrayList();

        if (highlighted) {
            ImageView backCircle = new ImageView(context);
            backCircle.setLayoutParams(createCrewLayoutParams());
            backCircle.setAdjustViewBounds(true);
            Drawable backCircleIcon = BitmapUtils.createAccentTintedDrawable(context,  R.drawable.ic_selected_crew_background);
            backCircle.setImageDrawable(backCircleIcon);

            views.add(backCircle);
        }

        Bitmap icon = CrewType.getMarkerImage(iconId);

        ImageView crew = new ImageView(context);
        crew.setLayoutParams(createCrewLayoutParams());
        crew.setAdjustViewBounds(true);
        crew.setScaleType(ImageView.ScaleType.CENTER);
        // The icon is rotated by the given angle.
        crew.setImageBitmap(BitmapUtils.rotateBitmapOrRandom(icon, angle));
        views.add(crew);

        marker.setHighlighted(highlighted);
        marker.setIconViews(views);
    }

    /**
     * A null marker is ignored; otherwise the counter icon (highlighted) or the simple bus stop
     * icon becomes the marker's only icon view.
     */
    private static void addPinIcon(Context context, MapMarkerDescriptor marker, boolean highlighted) {
        if (marker != null) {

            List views = new ArrayList();
            final ImageView item = highlighted
                    ? MarkerIconFactory.createCounterIconView(context)
                    : MarkerIconFactory.createSimpleIconView(context);
            views.add(item);
            marker.setIconViews(views);
        }
    }

    /**
     * Each call returns a new instance, so no two icon views share one params object.
     */
    private static FrameLayout.LayoutParams createCrewLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
    }

    private static void addRoadEventIcon(MapMarkerDescriptor marker, RoadEvent roadEvent, Context context) {

        // A null event, marker or event type leaves the marker's icon views unset.
        if (roadEvent == null || marker == null || roadEvent.getType() == null) {
            return;
        }

        List views = new ArrayList();

        Bitmap roadEventIcon = RoadEventType.getMapIconDrawable(roadEvent.getType().getIconId());
        // When the type's icon id maps to no bitmap, setIconViews is never called for this marker.
        if (roadEventIcon != null) {
            ImageView icon = new ImageView(context);
            icon.setLayoutParams(createCrewLayoutParams());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setAdjustViewBounds(true);
            icon.setImageBitmap(roadEventIcon);
            views.add(icon);

            marker.setIconViews(views);
        }
    }

    // endregion

    // region Icon ids

    private static int getOrderCrewIconId() {
        // Takes the first type in getCrewTypes matching the active order's crew group; without an
        // order, type list or match, the selected-type default is kept. Unlike
        // getAssignedCrewIconId, a zero or negative icon id is accepted.
        int crewIconId = getDefaultCrewIconId();

        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return crewIconId;
        }

        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        final ListCrewTypes listCrewTypes = crewTypeManager.getCrewTypes();
        if (listCrewTypes == null) {
            return crewIconId;
        }

        final List<CrewType> list = listCrewTypes.getCrewTypes();
        if (list == null) {
            return crewIconId;
        }

        for (CrewType type : list) {
            if (type.getCrewTypeId() == order.getCrewGroupId()) {
                crewIconId = type.getCrewMapIconId();
                break;
            }
        }

        return crewIconId;
    }

    private static int getAssignedCrewIconId() {
        // Searches getAllCrewTypes for the assigned crew's group, and a group id of 0 keeps the
        // default. A matching type whose icon id is 0 or less is passed over and the search goes
        // on, so a later type with the same id and a positive icon can still win.
        int crewIconId = getDefaultCrewIconId();

        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return crewIconId;
        }

        final CrewInfo crewInfo = order.getAssignedCrew();
        if (crewInfo == null) {
            return crewIconId;
        }

        final int crewGroupId = crewInfo.getCrewGroupId();
        if (crewGroupId == 0) {
            return crewIconId;
        }

        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        final ListCrewTypes listCrewTypes = crewTypeManager.getAllCrewTypes();
        if (listCrewTypes == null) {
            return crewIconId;
        }

        final List<CrewType> list = listCrewTypes.getCrewTypes();
        if (list == null) {
            return crewIconId;
        }

        for (CrewType type : list) {
            if (type != null && type.getCrewTypeId() == crewGroupId) {
                int iconId = type.getCrewMapIconId();
                if (iconId > 0) {
                    crewIconId = iconId;
                    break;
                }
            }
        }

        return crewIconId;
    }

    /**
     * Uses the icon of the first crew type whose id equals the crew's group. When the current
     * client uses a group filter, that icon applies only if the filter list contains the icon id;
     * otherwise the default stays. Example: default 8, matching icon 5, filter [5, 6] gives 5,
     * while filter [6] gives 8.
     */
    private static int resolveCrewIconId(int defaultIconId, CrewInfo crewInfo) {
        int resultIconId = defaultIconId;

        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        final ClientInfo currentClient = clientInfoRepository.getCurrentClient();
        final List<Integer> crewGroupsFilter = currentClient != null &&
                currentClient.isUseCrewGroupsFilter() ? currentClient.getCrewGroupsFilter() : null;
        if (crewInfo == null) {
            return defaultIconId;
        }

        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        final ListCrewTypes listCrewTypes = crewTypeManager.getAllCrewTypes();
        if (listCrewTypes == null) {
            return defaultIconId;
        }

        final List<CrewType> list = listCrewTypes.getCrewTypes();
        if (list == null || list.isEmpty()) {
            return defaultIconId;
        }

        // Only the first crew type matching the crew group is taken into account
        for (CrewType type : list) {
            if (type == null ||
                    type.getCrewTypeId() != crewInfo.getCrewGroupId()) {
                continue;
            }

            final int iconId = type.getCrewMapIconId();
            if (crewGroupsFilter == null || crewGroupsFilter.contains(iconId)) {
                resultIconId = iconId;
            }
            break;
        }

        return resultIconId;
    }

    /**
     * Falls back to 1 when no crew type is selected, the selection is a FakeCrewType, or its icon
     * id is not positive.
     */
    private static int getDefaultCrewIconId() {
        int defaultCrewMapIconId = 1;

        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        final CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (crewType != null && !(crewType instanceof FakeCrewType)) {
            Integer mapIconId = crewType.getCrewMapIconId();
            if (mapIconId > 0) {
                defaultCrewMapIconId = mapIconId;
            }
        }
        return defaultCrewMapIconId;
    }

    /**
     * A null selection never highlights; crewDto itself must not be null.
     */
    private static boolean defineIfMarkerHighlighted(CrewInfo selectedCrewInfo, CrewInfo crewDto) {
        boolean highlighted = false;
        if (selectedCrewInfo != null && crewDto.getId() == selectedCrewInfo.getId()) {
            highlighted = true;
        }
        return highlighted;
    }

    // endregion
}
