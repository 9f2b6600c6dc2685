/*
 * Shows the timetable for the stop selected in RouteRepository. It has a horizontal list of the
 * routes that serve that stop, the first and last stop names of the selected route with a button
 * to switch direction, and a list of times grouped by day. Construction inflates the layout and
 * wires both lists. Each attach resets the direction to forward, then rebuilds the title, the
 * direction row, the route list and the timetable from the repository's selected stop and route.
 * Picking a route or toggling the direction rebuilds the timetable through buildScheduleItems, and
 * the timetable's scroll limits go to an optional ScrollListener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.DayType;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.provider.routes_provider.models.RoutePoint;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.provider.routes_provider.models.Trip;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.chat.RouteListAdapter;
import app.chat.StopDetailAdapter;

import app.log.AppLogger;

import app.widget.OverScrollContainer;

import app.routes.RouteRepository;

import app.util3.ArrayUtils;
import app.util3.DisplayUtils;
import app.util3.StringUtils;

public class StopDetailView extends OverScrollContainer {

    private TextView stopTitle;
    private RecyclerView routesRecycler;
    private ImageView firstStopIcon;
    private TextView firstStopName;
    private ImageView lastStopIcon;
    private TextView lastStopName;
    private ImageView changeDirectionView;
    private RecyclerView stopsRecycler;

    private RouteListAdapter routesAdapter;
    private StopDetailAdapter stopsAdapter;

    /**
     * Routes shown in the top list, as returned by getFilteredRoutes. buildScheduleItems returns
     * null while this is null or empty, and selectRoute indexes into it by adapter position.
     */
    private List<Route> routes;
    /**
     * Unset until onAttached. It is reset to FORWARD on every attach and every route pick, and
     * only toggleDirection flips it.
     */
    private StopListFragment.Direction direction;
    /**
     * Used both to join times and to split them again in removeDuplicateTimes and formatTimes, so
     * the two must stay the same string; a time text that itself contained ", " would be split
     * apart.
     */
    private final String separator = ", ";

    // region init
    public StopDetailView(final Context context) {
        super(context);
        initLayout();
    }

    @Override
    protected void onAttached() {
        // Order matters: updateRoutesAdapter fills routes before updateStopsAdapter runs, because
        // buildScheduleItems yields null while routes is still null.
        direction = StopListFragment.Direction.FORWARD;
        updateTitle();
        updateDirectionViews();
        updateRoutesAdapter();
        updateStopsAdapter();
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Screen width minus one stop icon and a small margin on each side; e.g. 1080 px with a 48 px
     * icon and 16 px margins gives 1080 - 48 - 32 = 1000 px.
     */
    private int getTitleMaxWidth() {
        return DisplayUtils.getScreenWidth()
                - (int) getContext().getResources().getDimension(R.dimen.stop_icon_detail_size)
                - (int) getContext().getResources().getDimension(R.dimen.small_margin) * 2;
    }
    // endregion

    // region state
    private void updateTitle() {
        final Stop stop = RouteRepository.getInstance().getSelectedStop();
        if (stop != null) {
            stopTitle.setText(stop.getName());
        } else {
            // Clears the name of a previous stop when none is selected now.
            stopTitle.setText(null);
        }
    }

    private void updateDirectionViews() {
        // With no selected route this returns without touching the views, so they keep what the
        // last route set.
        final Route route = RouteRepository.getInstance().getSelectedRoute();
        if (route != null) {
            // The switch button only gets an icon, a background and a click handler when the route
            // has stops both ways; for a one-way route all three are cleared below, so a tap does
            // nothing.
            final boolean newBothDirections = hasBothDirections(route);
            if (newBothDirections) {
                changeDirectionView.setVisibility(VISIBLE);
            } else {
                changeDirectionView.setVisibility(GONE);
            }
            firstStopIcon.setVisibility(VISIBLE);
            firstStopName.setVisibility(VISIBLE);
            lastStopIcon.setVisibility(VISIBLE);
            lastStopName.setVisibility(VISIBLE);
            changeDirectionView.setVisibility(VISIBLE);

            firstStopIcon.setImageDrawable(
                    BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_start_icon_flag)
            );
            lastStopIcon.setImageDrawable(
                    BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_end_icon_flag)
            );

            if (newBothDirections) {
                changeDirectionView.setImageDrawable(
                        BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_two_arrows));
                changeDirectionView.setBackgroundResource(R.drawable.stops_change_dir_background);
            } else {
                changeDirectionView.setImageDrawable(null);
                changeDirectionView.setBackground(null);
            }
            // Names are filled for the current direction, which every caller except
            // toggleDirection has just reset to FORWARD.
            updateStopNames();
            changeDirectionView.setOnClickListener(newBothDirections ? this::toggleDirection : null);
        }
    }

    private void updateRoutesAdapter() {
        routes = getFilteredRoutes();
        routesAdapter.setRoutes(routes);
        routesAdapter.notifyDataSetChanged();
    }

    private void updateStopsAdapter() {
        // The rebuilt list is null when no stop or route is selected, and the adapter receives it
        // as is.
        stopsAdapter.setStopTimes(buildScheduleItems());
        stopsAdapter.notifyDataSetChanged();
    }
    // endregion

    private List<StopDetailAdapter.StopTime> sortItems(final List<StopDetailAdapter.StopTime> items) {
        // Sorts in place by day number and returns the same list; Collections.sort is stable, so
        // entries with equal day numbers keep the order in which buildScheduleItems first added
        // them.
        Collections.sort(items, getDateComparator());
        return items;
    }

    private Comparator<StopDetailAdapter.StopTime> getDateComparator() {
        return (final StopDetailAdapter.StopTime o1, final StopDetailAdapter.StopTime o2) -> {
            return compareItems(o1, o2);
        };
    }

    /**
     * A null on either side compares as equal, so null entries stay where the stable sort finds
     * them.
     */
    private static int compareItems(final StopDetailAdapter.StopTime item1, final StopDetailAdapter.StopTime item2) {
        if (item1 != null && item2 != null) {
            return Integer.compare(item1.getDayNumber(), item2.getDayNumber());
        }
        return 0;
    }

    private Comparator<Date> getTimeComparator() {
        return (final Date date1, final Date date2) -> {
            return compareDates(date1, date2);
        };
    }

    /**
     * Same null rule as compareItems; both dates come from parsing HH:mm, so they share one base
     * date and compareTo orders them by clock time, e.g. 07:30 before 08:00.
     */
    private static int compareDates(final Date date1, final Date date2) {
        if (date1 != null && date2 != null) {
            return date1.compareTo(date2);
        }
        return 0;
    }

    /**
     * Receives the adapter position of a tapped route; positions outside routes are ignored.
     */
    private void selectRoute(final int position) {
        if (routes == null) {
            return;
        }
        if (position < 0 || position >= routes.size()) {
            return;
        }

        // Stops are cleared before the new route is stored. The list is then redrawn, the
        // direction goes back to forward, and the timetable and direction row are rebuilt for the
        // new route.
        RouteRepository.getInstance().clearStops();
        RouteRepository.getInstance().setSelectedRoute(routes.get(position));
        routesAdapter.notifyDataSetChanged();
        direction = StopListFragment.Direction.FORWARD;

        refreshStops();
        updateDirectionViews();
    }

    private void toggleDirection(final View view) {
        // Only set as the click handler when the route runs both ways. The names and timetable are
        // rebuilt before the arrow animation starts.
        if (direction == StopListFragment.Direction.FORWARD) {
            direction = StopListFragment.Direction.BACKWARD;
        } else {
            direction = StopListFragment.Direction.FORWARD;
        }
        updateStopNames();
        refreshStops();
        updateStopsAdapter();
        animateDirectionArrow();
    }

    private boolean hasBothDirections(final Route route) {
        // True only when both the forward and the backward stop arrays are non-empty.
        return !ArrayUtils.isArrayEmpty(route.getDirectWayStops()) && !ArrayUtils.isArrayEmpty(route.getBackWayStops());
    }

    private void updateStopNames() {
        // In FORWARD the labels come from the first and last direct-way stops; in any other
        // direction they come from the back way. If the chosen array is empty, the labels keep
        // their previous text.
        final Route route = RouteRepository.getInstance().getSelectedRoute();
        if (route != null && direction == StopListFragment.Direction.FORWARD) {
            if (!ArrayUtils.isArrayEmpty(route.getDirectWayStops())) {
                firstStopName.setText(route.getDirectWayStops()[0].getName());
                lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
            }
        } else if (route != null && !ArrayUtils.isArrayEmpty(route.getBackWayStops())) {
            firstStopName.setText(route.getBackWayStops()[0].getName());
            lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
        }
    }

    private void animateDirectionArrow() {
        // Turns the arrow half a turn about its centre in 100 ms at constant speed; fill-after is
        // not set, so the view is drawn in its own orientation again once the animation ends.
        final Animation rotateAnimation = new RotateAnimation(
                0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(100);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        changeDirectionView.startAnimation(rotateAnimation);
    }

    private void refreshStops() {
        stopsAdapter.setStopTimes(buildScheduleItems());
        stopsAdapter.notifyDataSetChanged();
    }

    private List<StopDetailAdapter.StopTime> buildScheduleItems() {
        // Returns null when no stop or route is selected or routes is null or empty. Otherwise
        // only the entry of routes with the selected route's id contributes. Each trip adds the
        // selected stop's times, taken from its forward or back points by direction, to one entry
        // per day number and one per day-type name.
        List<StopDetailAdapter.StopTime> items = null;

        final Stop selectedStop = RouteRepository.getInstance().getSelectedStop();
        final Route selectedRoute = RouteRepository.getInstance().getSelectedRoute();
        if (selectedRoute != null && selectedStop != null && routes != null && !routes.isEmpty()) {
            items = new ArrayList<>();
            for (final Route route: routes) {
                if (route.getId() != selectedRoute.getId()) {
                    continue;
                }
                final Trip[] trips = route.getTrips();
                if (trips == null || trips.length <= 0) {
                    continue;
                }
                for (final Trip trip: trips) {
                    final int[] days = trip.getDaysOfWeek();
                    final DayType[] dayTypes = trip.getWorkDayTypes();

                    final RoutePoint[] points;
                    if (direction == StopListFragment.Direction.FORWARD) {
                        points = trip.getDirectWay();
                    } else {
                        points = trip.getBackWay();
                    }

                    // Example: trip A on days 1 and 2 stopping at 08:00, then trip B on day 1 at
                    // 07:30, gives day 1 "08:00, 07:30" and day 2 "08:00"; the steps after the
                    // loop turn day 1 into "07:30, 08:00".
                    if (days != null && days.length > 0) {
                        for (final int day: days) {
                            StopDetailAdapter.StopTime item = StopDetailAdapter.StopTime.ofDay(day, "");
                            // An entry already in the list for this day is reused, so later trips
                            // append to it instead of adding a second row.
                            if (items.contains(item)) {
                                item = items.get(indexOfItem(items, item));
                            }
                            if (item == null) {
                                continue;
                            }
                            // The stop's times depend only on the trip and the direction, so every
                            // day of one trip gets the same string.
                            final List<String> times = collectStopTimes(points, selectedStop);
                            final String timeString;
                            if (!times.isEmpty()) {
                                timeString = StringUtils.join(times, separator);
                            } else {
                                timeString = "";
                            }
                            // A day with no time at this stop gets no entry.
                            if (!timeString.isEmpty()) {
                                if (!items.contains(item)) {
                                    item.setTime(timeString);
                                    items.add(item);
                                } else {
                                    final int idx = indexOfItem(items, item);
                                    // Appends after the existing times; repeats are allowed here
                                    // and removed later by removeDuplicateTimes.
                                    item.setTime(item.getTime() + separator + timeString);
                                    items.set(idx, item);
                                }
                            }
                        }
                    }
                    if (dayTypes != null && dayTypes.length > 0) {
                        for (final DayType type: dayTypes) {
                            if (type == null) {
                                continue;
                            }
                            // Day types are keyed by their name and merged exactly as day numbers
                            // are; null types are skipped.
                            StopDetailAdapter.StopTime item = StopDetailAdapter.StopTime.of(type.getName(), "");
                            if (items.contains(item)) {
                                item = items.get(indexOfItem(items, item));
                            }
                            if (item == null) {
                                continue;
                            }
                            final List<String> times = collectStopTimes(points, selectedStop);
                            final String timeString;
                            if (!times.isEmpty()) {
                                timeString = StringUtils.join(times, separator);
                            } else {
                                timeString = "";
                            }
                            if (!timeString.isEmpty()) {
                                if (!items.contains(item)) {
                                    item.setTime(timeString);
                                    items.add(item);
                                } else {
                                    final int idx = indexOfItem(items, item);
                                    item.setTime(item.getTime() + separator + timeString);
                                    items.set(idx, item);
                                }
                            }
                        }
                    }
                }
            }
            // Repeats are dropped first on the raw strings, then formatTimes parses and sorts the
            // times inside each entry, and finally the entries are ordered by day number.
            items = removeDuplicateTimes(items);
            items = formatTimes(items);
            items = sortItems(items);
        }

        return items;
    }

    private List<Route> getFilteredRoutes() {
        final List<Route> trips = RouteRepository.getInstance().getTrips();
        return filterRoutesByStop(trips);
    }

    /**
     * With no selected stop, or a null or empty list, the input is returned unchanged. Otherwise
     * null routes are dropped, and a route is kept if the stop is among its forward or back stops
     * or appears in any trip's points.
     */
    private List<Route> filterRoutesByStop(final List<Route> trips) {
        final Stop selectedStop = RouteRepository.getInstance().getSelectedStop();
        if (selectedStop == null || ArrayUtils.isListEmpty(trips)) {
            return trips;
        }
        final List<Route> result = new ArrayList<>();
        for (final Route route: trips) {
            if (route == null) {
                continue;
            }
            if (ArrayUtils.containsElement(route.getDirectWayStops(), selectedStop)
                    || ArrayUtils.containsElement(route.getBackWayStops(), selectedStop)
                    || tripsContainStop(route.getTrips(), selectedStop)) {
                result.add(route);
            }
        }
        return result;
    }

    /**
     * Finds the first entry whose day text matches, ignoring case. It returns 0, not -1, when
     * nothing matches, so callers only use it after contains has found the item.
     */
    private int indexOfItem(
            final List<StopDetailAdapter.StopTime> items, final StopDetailAdapter.StopTime item
    ) {
        if (items != null && !items.isEmpty() && item != null) {
            final int count = items.size();
            for (int i = 0; i < count; ++i) {
                final StopDetailAdapter.StopTime stop = items.get(i);
                if (stop.getDay().equalsIgnoreCase(item.getDay())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Matches points to the stop by id, while tripsContainStop uses equals; stop must be non-null.
     * Times are kept in point order, including repeats, and null or empty times are skipped.
     */
    private List<String> collectStopTimes(final RoutePoint[] points, final Stop stop) {
        final List<String> result = new ArrayList<>();
        if (points != null && points.length > 0) {
            for (final RoutePoint point: points) {
                if (point == null || point.getStop() == null) {
                    continue;
                }
                if (point.getStop().getId() == stop.getId()) {
                    final String time = point.getTime();
                    if (time != null && !time.isEmpty()) {
                        result.add(time);
                    }
                }
            }
        }
        return result;
    }

    // region view init

    private void initLayout() {
        // Inflated straight into this container, so findViews can look the children up on this
        // view; both lists can only be set up after that.
        LayoutInflater.from(getContext())
                .inflate(
                        R.layout.layout_stop_detail_view,
                        this,
                        true
                );
        findViews();
        setupRoutesRecycler();
        setupStopsRecycler();
        attachScrollListener();
    }

    private void findViews() {
        stopTitle = findViewById(R.id.stop_detail_title);
        routesRecycler = findViewById(R.id.routes_recycler);
        firstStopIcon = findViewById(R.id.first_stop_icon);
        firstStopName = findViewById(R.id.first_stop_name);
        lastStopIcon = findViewById(R.id.last_stop_icon);
        lastStopName = findViewById(R.id.last_stop_name);
        changeDirectionView = findViewById(R.id.stops_change_dir);
        stopsRecycler = findViewById(R.id.stops_recycler);

        stopTitle.setMaxWidth(getTitleMaxWidth());
    }

    private void setupRoutesRecycler() {
        routesAdapter = new RouteListAdapter();
        // A tap on a route hands its adapter position to selectRoute.
        routesAdapter.setItemClickListener(this::selectRoute);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        routesRecycler.setLayoutManager(layoutManager);
        routesRecycler.setAdapter(routesAdapter);
    }

    private void setupStopsRecycler() {
        stopsAdapter = new StopDetailAdapter();
        stopsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        stopsRecycler.setAdapter(stopsAdapter);
        // routes is still null here, so buildScheduleItems returns null before it reads direction,
        // which stays unset until onAttached.
        stopsAdapter.setStopTimes(buildScheduleItems());
        stopsAdapter.notifyDataSetChanged();
    }

    private void attachScrollListener() {
        stopsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) tells whether content remains below, and -1 whether
                // content remains above.
                boolean scrollEnabled = recyclerView.canScrollVertically(1);
                boolean scrollUpAvailable = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // a list that cannot scroll at all is reported as scrollable downwards
                    listener.onScrollStateChanged2(
                            scrollEnabled || scrollUpAvailable ? scrollEnabled : true, scrollUpAvailable);
                }
            }
        });
    }

    /**
     * Each entry's times are parsed as HH:mm, sorted by clock time and written back zero-padded,
     * e.g. "8:05, 07:30" becomes "07:30, 08:05". Parts that fail to parse are logged and dropped.
     * Entries change in place and go into a new list without nulls.
     */
    private List<StopDetailAdapter.StopTime> formatTimes(
            final List<StopDetailAdapter.StopTime> times
    ) {
        if (times == null || times.isEmpty()) {
            return times;
        }
        final List<StopDetailAdapter.StopTime> items = new ArrayList<>();
        // Locale.US keeps the pattern's digits the same whatever the device locale.
        final DateFormat inFormat = new SimpleDateFormat("HH:mm", Locale.US);
        for (final StopDetailAdapter.StopTime item: times) {
            if (item == null) {
                continue;
            }
            final String[] times_parts = item.getTime().split(separator);
            final List<Date> dates = new ArrayList<>();
            for (final String time_part: times_parts) {
                try {
                    final Date date = inFormat.parse(time_part);
                    dates.add(date);
                } catch (final Exception e) {
                    AppLogger.getInstance().logException(e);
                }
            }
            Collections.sort(dates, getTimeComparator());
            final List<String> formattedTimeStrings = new ArrayList<>();
            for (final Date date: dates) {
                if (date != null) {
                    try {
                        final String formatted = inFormat.format(date);
                        if (!formatted.isEmpty()) {
                            formattedTimeStrings.add(formatted);
                        }
                    } catch (final Exception e) {
                        AppLogger.getInstance().logException(e);
                    }
                }
            }
            final String timeAsIs = StringUtils.join(formattedTimeStrings, separator);
            item.setTime(timeAsIs);
            items.add(item);
        }
        return items;
    }

    /**
     * Keeps the first occurrence of each time in its original order, e.g. "08:00, 07:30, 08:00"
     * becomes "08:00, 07:30". The match is exact text, so "8:00" and "08:00" both survive this
     * step.
     */
    private List<StopDetailAdapter.StopTime> removeDuplicateTimes(
            final List<StopDetailAdapter.StopTime> times
    ) {
        if (times == null || times.isEmpty()) {
            return times;
        }
        final List<StopDetailAdapter.StopTime> items = new ArrayList<>();
        for (final StopDetailAdapter.StopTime item: times) {
            if (item == null) {
                continue;
            }
            final String[] times_parts = item.getTime().split(separator);
            final List<String> times_list = new ArrayList<>();
            for (final String time_part: times_parts) {
                if (!times_list.contains(time_part)) {
                    times_list.add(time_part);
                }
            }
            final String timeAsIs = StringUtils.join(times_list, separator);
            item.setTime(timeAsIs);
            items.add(item);
        }
        return items;
    }
    // endregion

    private ScrollListener listener;

    /**
     * Receives whether the timetable can still scroll down (enabled) and up (recyclerUp).
     */
    public interface ScrollListener {
        void onScrollStateChanged2(boolean enabled, boolean recyclerUp);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (listener != null) {
            // On detach both flags are sent as true, replacing whatever limits the scroll listener
            // last reported.
            listener.onScrollStateChanged2(true, true);
        }
        super.onDetachedFromWindow();
    }

    public void setListener(final ScrollListener listener) {
        this.listener = listener;
    }

    private boolean tripsContainStop(final Trip[] trips, final Stop stop) {
        // True as soon as any trip has the stop, compared with equals, in its direct way or its
        // back way. False for a null stop or no trips.
        if (ArrayUtils.isArrayEmpty(trips) || stop == null) {
            return false;
        }
        for (final Trip trip: trips) {
            if (trip == null) {
                continue;
            }
            final RoutePoint[] direct = trip.getDirectWay();
            if (!ArrayUtils.isArrayEmpty(direct)) {
                for (final RoutePoint point: direct) {
                    if (point == null || point.getStop() == null) {
                        continue;
                    }
                    // A point with a null stop is skipped here, as in collectStopTimes.
                    if (point.getStop().equals(stop)) {
                        return true;
                    }
                }
            }
            final RoutePoint[] back = trip.getBackWay();
            if (!ArrayUtils.isArrayEmpty(back)) {
                for (final RoutePoint point: back) {
                    if (point == null || point.getStop() == null) {
                        continue;
                    }
                    if (point.getStop().equals(stop)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Back is consumed while the view is shown; the menu then returns to the previous screen.
    public boolean handleBackPress() {
        return isAttached();
    }
}
