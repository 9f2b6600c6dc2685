/*
 * Static helpers that keep a client-side crew list in step with fresh server lists and choose
 * which crews to show. mergeCrewLists matches old and new crews by equals and hands each pair to
 * mergeCrewInfo, which fills blank fields and extends the crew's queue of timed key points.
 * updateKeyPointDurations and CrewTrackUtils then retime that track using duration and delay
 * values from SettingsStore. The filtering methods combine crew type, state, route and distance
 * rules read from the SettingsStore, CrewTypeManager, ClientInfoRepository and RouteRepository
 * singletons. They compute distances through GeoUtils, sort by distance or rating, and cap the
 * result at the configured maximum crew count.
 */
package com.zenrenix.taxophone.provider.crews_provider.internal;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewTrackUtils;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.special_transport_provider.internal.CrewTypeLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.log.AppLogger;

import app.client.ClientInfoRepository;

import app.crews.SettingsStore;

import app.routes.RouteRepository;

import app.order.OrderController;

import app.util3.GeoUtils;
import app.util3.StringUtils;

import crewtypes.CrewTypeManager;

/**
 * Holds only static methods and is declared abstract, so it is used without creating instances.
 */
public abstract class CrewListUtils {

    /**
     * Updates crewInfo, the object already held, from info, the fresh copy. A field is copied only
     * when it is empty or zero on crewInfo and set on info, so a zero rating or seat count from
     * the server never clears a known value.
     */
    private static void mergeCrewInfo(CrewInfo crewInfo, CrewInfo info) {
        if (TextUtils.isEmpty(crewInfo.getCarMark()) && !TextUtils.isEmpty(info.getCarMark())) {
            crewInfo.setCarMark(info.getCarMark());
        }
        if (TextUtils.isEmpty(crewInfo.getCarModel()) && !TextUtils.isEmpty(info.getCarModel())) {
            crewInfo.setCarModel(info.getCarModel());
        }
        if (TextUtils.isEmpty(crewInfo.getCarColor()) && !TextUtils.isEmpty(info.getCarColor())) {
            crewInfo.setCarColor(info.getCarColor());
        }
        if (TextUtils.isEmpty(crewInfo.getCarNumber()) && !TextUtils.isEmpty(info.getCarNumber())) {
            crewInfo.setCarNumber(info.getCarNumber());
        }
        if (TextUtils.isEmpty(crewInfo.getDriverName()) && !TextUtils.isEmpty(info.getDriverName())) {
            crewInfo.setDriverName(info.getDriverName());
        }
        if (crewInfo.getRating() == 0.0d && info.getRating() != 0.0d) {
            crewInfo.setRating(info.getRating());
        }
        if (crewInfo.getPassengersPlaces() == 0 && info.getPassengersPlaces() != 0) {
            crewInfo.setPassengersPlaces(info.getPassengersPlaces());
        }
        Queue<KeyPoint> crewKeyPoints = crewInfo.getCrewKeyPoints();
        Queue<KeyPoint> newKeyPoints = info.getCrewKeyPoints();
        // When the two objects carry different ids and info has points, its track replaces the old
        // one outright. Position, state and durations are then left as they were.
        if (crewInfo.getId() != info.getId() && !newKeyPoints.isEmpty()) {
            crewInfo.setCrewKeyPoints(newKeyPoints);
            return;
        }
        // With no incoming points, the position is copied only when the crew has no track of its
        // own either; otherwise nothing more changes.
        if (newKeyPoints.isEmpty()) {
            if (crewKeyPoints.isEmpty()) {
                crewInfo.setLatitude(info.getLatitude());
                crewInfo.setLongitude(info.getLongitude());
                return;
            }
            return;
        }
        // A crew with no track yet takes every incoming point, in the incoming order.
        if (crewKeyPoints.isEmpty()) {
            for (KeyPoint keyPoint : newKeyPoints) {
                crewKeyPoints.offer(keyPoint);
            }
        } else {
            // only points newer than the last known one are appended
            LinkedList linkedList = (LinkedList) crewKeyPoints;
            // The cast requires the queue to be a LinkedList. getLast is read on every pass, so
            // each appended point raises the bar for the next one. For example, with the last
            // point at t=5 and incoming points at t=3, 7 and 6, only t=7 is appended, because t=6
            // is then older than the new last point.
            for (KeyPoint newKeyPoint : newKeyPoints) {
                if (!crewKeyPoints.contains(newKeyPoint) && newKeyPoint.getTimeInCalendarFormat().compareTo(((KeyPoint) linkedList.getLast()).getTimeInCalendarFormat()) > 0) {
                    crewKeyPoints.offer(newKeyPoint);
                }
            }
        }
        // Reached only when points were merged. The position and state come from info, and the
        // whole queue is retimed before rescaling, so rescaling sees fresh durations.
        crewInfo.setLatitude(info.getLatitude());
        crewInfo.setLongitude(info.getLongitude());
        crewInfo.setState(info.getState());
        updateKeyPointDurations(crewKeyPoints);
        CrewTrackUtils.rescaleKeyPointDurations(crewKeyPoints, SettingsStore.getInstance().getCrewTrackDuration(), SettingsStore.getInstance().getCrewTrackDelay());
    }

    /**
     * Works in place on oldCrews. A null oldCrews is replaced by a local list that the caller
     * never sees, and a null or empty newCrews empties the old list. Otherwise it removes old
     * crews missing from the new list, adds new crews missing from the old one, and merges each
     * matching pair; membership is decided by equals. A crew added in the second pass meets itself
     * in the merge pass, which appends nothing but recomputes its durations.
     */
    public static void mergeCrewLists(List<CrewInfo> oldCrews, List<CrewInfo> newCrews) {
        if (oldCrews == null) {
            oldCrews = new ArrayList<>();
        }
        if (newCrews != null && !newCrews.isEmpty()) {
            // Removals are collected first and applied afterwards, because removing while
            // iterating oldCrews would throw ConcurrentModificationException.
            List<CrewInfo> crewsForRemove = null;
            for (CrewInfo crewInfo : oldCrews) {
                if (!newCrews.contains(crewInfo)) {
                    if (crewsForRemove == null) {
                        crewsForRemove = new ArrayList<>();
                    }
                    crewsForRemove.add(crewInfo);
                }
            }
            if (crewsForRemove != null && !crewsForRemove.isEmpty()) {
                oldCrews.removeAll(crewsForRemove);
                crewsForRemove.clear();
            }
            List<CrewInfo> crewsForAdd = null;
            for (CrewInfo newCrew : newCrews) {
                if (!oldCrews.contains(newCrew)) {
                    if (crewsForAdd == null) {
                        crewsForAdd = new ArrayList<>();
                    }
                    crewsForAdd.add(newCrew);
                }
            }
            if (crewsForAdd != null && !crewsForAdd.isEmpty()) {
                oldCrews.addAll(crewsForAdd);
            }
            for (CrewInfo newCrew : newCrews) {
                if (newCrew != null) {
                    // Every old element equal to the new crew is merged, so duplicates in the old
                    // list are each updated.
                    for (CrewInfo oldCrew : oldCrews) {
                        if (oldCrew != null && newCrew.equals(oldCrew)) {
                            mergeCrewInfo(oldCrew, newCrew);
                        }
                    }
                }
            }
            return;
        }
        oldCrews.clear();
    }

    /**
     * Order-sensitive comparison by id and car number at each index. A null on either list gives
     * false, even when both are null. Car numbers are compared ignoring case, so "ab12" matches
     * "AB12", and a null number on either side counts as a match.
     */
    public static boolean areCrewListsEqual(List<CrewInfo> list1, List<CrewInfo> list2) {
        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.isEmpty() && list2.isEmpty()) {
            return true;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        for (int i = 0; i < list1.size(); i++) {
            CrewInfo crewInfo = list1.get(i);
            CrewInfo crewInfo2 = list2.get(i);
            if (crewInfo.getId() != crewInfo2.getId()) {
                return false;
            }
            // Evaluates to true only when both numbers are non-null and differ ignoring case.
            if ((crewInfo.getCarNumber() == null || crewInfo2.getCarNumber() == null || crewInfo.getCarNumber().equalsIgnoreCase(crewInfo2.getCarNumber())) ? false : true) {
                return false;
            }
        }
        return true;
    }

    /**
     * Crews of a bus type are never visible. With no selection, or a FakeCrewType selected, every
     * other crew is visible. Otherwise the client's group filter applies when enabled, and an
     * absent or empty filter passes every group. Filter mode 0 ignores the selected type; any
     * other mode also requires the crew's group to equal the selected type id.
     */
    private static boolean isVisibleByCrewGroup(CrewInfo crewInfo) {
        int crewGroupId = crewInfo.getCrewGroupId();
        CrewType crewTypeSelected = CrewTypeManager.getInstance().getSelectedCrewType();
        CrewType type = CrewTypeManager.getInstance().getCrewType(crewInfo.getCrewGroupId());
        if (type != null && type.isBusType()) {
            return false;
        }
        if (crewTypeSelected == null || (crewTypeSelected instanceof FakeCrewType)) {
            return true;
        }
        List<Integer> crewGroupFilters = null;
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null && info.isUseCrewGroupsFilter() && info.getCrewGroupsFilter() != null) {
            crewGroupFilters = Collections.unmodifiableList(info.getCrewGroupsFilter());
        }
        int selectedCrewGroupId = CrewTypeManager.getInstance().getSelectedCrewType().getCrewTypeId();
        if (SettingsStore.getInstance().getCrewTypeFilterMode() == 0) {
            return crewGroupFilters == null || crewGroupFilters.isEmpty() || crewGroupFilters.contains(crewGroupId);
        }
        return selectedCrewGroupId == crewGroupId && (crewGroupFilters == null || crewGroupFilters.isEmpty() || crewGroupFilters.contains(crewGroupId));
    }

    /**
     * A crew with an empty state is never available. List type 1 accepts only "free", type 0 also
     * accepts "on_order", and any other type accepts nothing.
     */
    private static boolean isAvailableState(CrewInfo crew) {
        String state = crew.getState();
        if (TextUtils.isEmpty(state)) {
            return false;
        }
        int statesListType = SettingsStore.getInstance().getCrewStatesListType();
        return statesListType == 1 && state.equals("free") || statesListType == 0 && (state.equals("free") || state.equals("on_order"));
    }

    /**
     * The duration is the gap to the next point's time in milliseconds, with a floor of 1000.
     * Points 400 ms apart get 1000; points 3500 ms apart get 3500.
     */
    private static void setKeyPointDuration(KeyPoint point, KeyPoint nextPoint) {
        if (point != null && nextPoint != null) {
            Date date = point.getTimeInDateFormat();
            point.setDuration(Math.max(nextPoint.getTimeInDateFormat().getTime() - date.getTime(), 1000L));
        }
    }

    /**
     * Returns a new list without bus-type crews, and keeps crews whose type is unknown. A null or
     * empty input is returned as the same instance.
     */
    public static List<CrewInfo> excludeBusCrews(List<CrewInfo> crewList) {
        if (crewList != null && !crewList.isEmpty()) {
            List<CrewInfo> result = new ArrayList<>();
            for (CrewInfo crewInfo : crewList) {
                CrewType type = CrewTypeManager.getInstance().getCrewType(crewInfo.getCrewGroupId());
                if (type == null || !type.isBusType()) {
                    result.add(crewInfo);
                }
            }
            return result;
        }
        return crewList;
    }

    /**
     * Keeps crews whose group equals the selected type's id, but only when that type is a bus
     * type, so a non-bus selection yields an empty list. With no selection, the input is returned
     * unchanged.
     */
    public static List<CrewInfo> filterBusCrewsByType(List<CrewInfo> crewList) {
        if (crewList != null && !crewList.isEmpty()) {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type != null) {
                List<CrewInfo> result = new ArrayList<>();
                for (CrewInfo crew : crewList) {
                    if (crew != null && type.isBusType() && crew.getCrewGroupId() == type.getCrewTypeId().intValue()) {
                        result.add(crew);
                    }
                }
                return result;
            }
            return crewList;
        }
        return crewList;
    }

    /**
     * crewList must not be null. Crew types come from CrewTypeLookup here rather than
     * CrewTypeManager. The method drops bus and isJaldaTo types, unavailable states and crews
     * hidden by isVisibleByCrewGroup. It then sets distances, sorts nearest first and truncates;
     * the truncated result is a subList view backed by the new list.
     */
    public static List<CrewInfo> getSortedAvailableCrews(List<CrewInfo> crewList) {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewList) {
            if (crew != null) {
                CrewType crewGroup = CrewTypeLookup.findCrewTypeById(crew.getCrewGroupId());
                if ((crewGroup == null || !crewGroup.isBusType()) && ((crewGroup == null || !crewGroup.isJaldaTo()) && isAvailableState(crew) && isVisibleByCrewGroup(crew))) {
                    result.add(crew);
                }
            }
        }
        GeoUtils.setCrewDistances(result, false, false);
        Collections.sort(result, distanceComparator());
        int csCount = SettingsStore.getInstance().getMaxCrewsCount();
        if (result.size() > csCount) {
            return result.subList(0, csCount);
        }
        return result;
    }

    /**
     * When available is true, no state is checked and only the group must match. When it is false,
     * the state must be "free", and it must not be null. A selectedCrewGroupId of zero or less
     * accepts any group.
     */
    public static List<CrewInfo> getFilteredCrews(List<CrewInfo> crewList, boolean available, boolean ratingSorting, int selectedCrewGroupId) {
        double distance = SettingsStore.getInstance().getMaxCrewDistance();
        int csCount = SettingsStore.getInstance().getMaxCrewsCount();
        List<CrewInfo> crews = new ArrayList<>();
        for (CrewInfo crew : crewList) {
            boolean matchesStateCheck = false;
            if (crew != null) {
                if (available) {
                    if (selectedCrewGroupId > 0) {
                        if (crew.getCrewGroupId() == selectedCrewGroupId) {
                            matchesStateCheck = true;
                        }
                    } else {
                        matchesStateCheck = true;
                    }
                    if (matchesStateCheck) {
                        crews.add(crew);
                    }
                } else if (crew.getState().equals("free") && (selectedCrewGroupId <= 0 || crew.getCrewGroupId() == selectedCrewGroupId)) {
                    crews.add(crew);
                }
            }
        }
        // Both GeoUtils flags are true exactly when a specific group is selected.
        GeoUtils.setCrewDistances(crews, selectedCrewGroupId > 0, selectedCrewGroupId > 0);
        Collections.sort(crews, ratingSorting ? ratingComparator() : distanceComparator());
        // A positive maximum distance filters after sorting, then the count cap applies. With a
        // maximum of 3.0, crews at 1.2, 2.5 and 4.0, and a cap of 2, the result is [1.2, 2.5]; a
        // cap of 1 keeps only 1.2.
        if (distance > 0.0d) {
            List<CrewInfo> result = new ArrayList<>();
            for (CrewInfo crew2 : crews) {
                if (crew2 != null && crew2.getDistance() <= distance) {
                    result.add(crew2);
                }
            }
            if (result.size() > csCount) {
                return result.subList(0, csCount);
            }
            return result;
        }
        if (crews.size() > csCount) {
            return crews.subList(0, csCount);
        }
        return crews;
    }

    /**
     * Crews without a route id are always dropped. With no selected route, every crew that has a
     * route id is kept. A null or empty input is returned as is.
     */
    public static List<CrewInfo> filterByRoute(List<CrewInfo> crewList) {
        if (crewList != null && !crewList.isEmpty()) {
            Route route = RouteRepository.getInstance().getSelectedRoute();
            List<CrewInfo> filteredCrews = new ArrayList<>();
            for (CrewInfo crew : crewList) {
                if (crew != null && crew.getRouteId() != null && (route == null || route.getId() == crew.getRouteId().intValue())) {
                    filteredCrews.add(crew);
                }
            }
            return filteredCrews;
        }
        return crewList;
    }

    /**
     * A rotation of 0 is treated as missing. The middle point inherits point1's rotation when both
     * neighbours agree, for example 90, 0, 90 becomes 90, 90, 90. It also inherits when point1 has
     * a heading and the middle and last points share coordinates with no heading. The last step
     * runs after these, so a stationary last point takes the middle rotation that may have just
     * been filled.
     */
    private static void fixKeyPointRotations(KeyPoint point1, KeyPoint point2, KeyPoint point3) {
        if (point1 == null || point2 == null || point3 == null) {
            return;
        }
        if (point1.getRotation() == point3.getRotation() && point2.getRotation() == 0.0f) {
            point2.setRotation(point1.getRotation());
        }
        if (point1.getRotation() != 0.0f && point2.getRotation() == 0.0f && point3.getRotation() == 0.0f && point2.sameCoordinates(point3)) {
            point2.setRotation(point1.getRotation());
        }
        if (point2.sameCoordinates(point3) && point3.getRotation() == 0.0f) {
            point3.setRotation(point2.getRotation());
        }
    }

    /**
     * The match is found by id, but the index comes from indexOf, which uses equals, so it is the
     * index of the first equal element. Returns null when nothing matches.
     */
    public static Integer indexOfCrew(List<CrewInfo> list, CrewInfo crew) {
        if (list != null && crew != null) {
            for (CrewInfo info : list) {
                if (info.getId() == crew.getId()) {
                    return Integer.valueOf(list.indexOf(info));
                }
            }
        }
        return null;
    }

    /**
     * A selection id is reported only while OrderController has an active order.
     */
    public static String getCurrentSelectionId() {
        if (OrderController.getInstance().hasActiveOrder()) {
            return SettingsStore.getInstance().getSelectionId();
        }
        return null;
    }

    /**
     * Builds a comma-separated id list, skipping null entries; crews with ids 5 and 12 give
     * "5,12". A null or empty list gives null.
     */
    public static String joinCrewIds(List<CrewInfo> crews) {
        if (crews == null || crews.isEmpty()) {
            return null;
        }
        List<String> stringIds = new ArrayList<>();
        for (CrewInfo crew : crews) {
            if (crew != null) {
                stringIds.add(String.valueOf(crew.getId()));
            }
        }
        return StringUtils.join(stringIds, ",");
    }

    /**
     * Ascending by the distance last set on each crew, so distances must be computed before
     * sorting.
     */
    public static Comparator<CrewInfo> distanceComparator() {
        return (lhs, rhs) -> compareByDistance(lhs, rhs);
    }

    /**
     * Highest rating first; see compareByRating.
     */
    private static Comparator<CrewInfo> ratingComparator() {
        return (lhs, rhs) -> compareByRating(lhs, rhs);
    }

    /**
     * A non-positive id returns null without searching.
     */
    public static CrewInfo findCrewById(List<CrewInfo> crews, int crewId) {
        if (crews == null || crews.isEmpty() || crewId <= 0) {
            return null;
        }
        for (CrewInfo crew : crews) {
            if (crew != null && crew.getId() == crewId) {
                return crew;
            }
        }
        return null;
    }

    /**
     * Elements must be non-null. The result is a new list; a null input gives null.
     */
    public static List<CrewInfo> getFavoriteCrews(List<CrewInfo> crewList) {
        if (crewList == null) {
            return null;
        }
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewList) {
            if (crew.isFavorite()) {
                result.add(crew);
            }
        }
        return result;
    }

    /**
     * Keeps crews with a positive rating in a new list, sorted highest first.
     */
    public static List<CrewInfo> getRatedCrews(List<CrewInfo> crewList) {
        if (crewList == null) {
            return null;
        }
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewList) {
            if (crew != null && crew.getRating() > 0.0d) {
                result.add(crew);
            }
        }
        Collections.sort(result, ratingComparator());
        return result;
    }

    /**
     * Sorts a new shallow copy, so the caller's list order is unchanged.
     */
    public static List<CrewInfo> getCopySortedByDistance(List<CrewInfo> list) {
        if (list == null) {
            return null;
        }
        List<CrewInfo> copyOfNearCrews = new ArrayList(list);
        Collections.sort(copyOfNearCrews, distanceComparator());
        return copyOfNearCrews;
    }

    /**
     * Returns the selected type's id as text only in filter mode 1 with a type selected. In mode
     * 0, any other mode, or with no selection, it returns null.
     */
    public static String getCurrentCrewTypeId() {
        int crewTypeFilter = SettingsStore.getInstance().getCrewTypeFilterMode();
        if (crewTypeFilter == 0) {
            return null;
        }
        if (crewTypeFilter == 1) {
            CrewType type = CrewTypeManager.getInstance().getSelectedCrewType();
            if (type != null) {
                return String.valueOf(type.getCrewTypeId());
            }
            return null;
        }
        return null;
    }

    /**
     * Matches by id rather than by equals, unlike List.contains.
     */
    public static boolean containsCrew(List<CrewInfo> list, CrewInfo crewInfo) {
        if (list != null && crewInfo != null) {
            for (CrewInfo crew : list) {
                if (crew.getId() == crewInfo.getId()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static int compareByDistance(CrewInfo lhs, CrewInfo rhs) {
        return Double.compare(lhs.getDistance(), rhs.getDistance());
    }

    /**
     * The rating difference is scaled by 10000 and rounded, so lhs 4.8 against rhs 4.75 gives -500
     * and lhs sorts first. Ratings closer than 0.00005 compare equal. Any exception is logged, and
     * -1 is returned.
     */
    private static int compareByRating(CrewInfo lhs, CrewInfo rhs) {
        try {
            return (int) Math.round((rhs.getRating() - lhs.getRating()) * 10000.0d);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return -1;
        }
    }

    /**
     * Copies the queue into a list for indexed access and sets each point's duration in order. For
     * points at 0, 2000 and 2500 ms, the durations become 2000, 1000 (500 raised to the floor) and
     * 1000 (copied from the previous point). A single point gets 1000. Each interior point also
     * has its rotation fixed from its neighbours; because this runs front to back, a rotation
     * filled at one step can feed the next. An index or null exception ends the pass and leaves
     * later points as they were.
     */
    public static void updateKeyPointDurations(Queue<KeyPoint> keyPoints) {
        if (keyPoints != null) {
            if (!keyPoints.isEmpty()) {
                List<KeyPoint> keyPointList = new ArrayList(keyPoints);
                int keysCount = keyPointList.size();
                int j = 0;
                while (j < keysCount) {
                    KeyPoint nextKeyPoint = null;
                    try {
                        KeyPoint prevKeyPoint = j > 0 ? keyPointList.get(j - 1) : null;
                        KeyPoint currentKeyPoint = keyPointList.get(j);
                        // Advancing j here lets the same index fetch the next point and also moves
                        // the loop forward.
                        j++;
                        if (j < keysCount) {
                            nextKeyPoint = keyPointList.get(j);
                        }
                        // a point lasts until the next one; the last point keeps the previous duration
                        if (nextKeyPoint != null) {
                            setKeyPointDuration(currentKeyPoint, nextKeyPoint);
                        } else if (prevKeyPoint == null || currentKeyPoint == null) {
                            if (currentKeyPoint != null) {
                                currentKeyPoint.setDuration(1000L);
                            }
                        } else {
                            currentKeyPoint.setDuration(Math.max(prevKeyPoint.getDuration(), 1000L));
                        }
                        if (prevKeyPoint != null && nextKeyPoint != null) {
                            fixKeyPointRotations(prevKeyPoint, currentKeyPoint, nextKeyPoint);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        return;
                    } catch (NullPointerException e) {
                        return;
                    }
                }
                return;
            }
        }
    }
}
