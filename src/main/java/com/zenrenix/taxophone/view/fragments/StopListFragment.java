/*
 * Displays the stops of one Route in a list, with a title and a header showing the first and last
 * stop. A reverse button switches between the route's direct and back stop arrays. The header and
 * the reverse button appear only when both arrays are non-empty. Taps on stops are passed on to
 * the listener as adapter positions. Scroll state goes to the listener only while the fragment is
 * resumed: onPause sends a fixed pair and blocks further reports, and onResume reports the actual
 * state again. The view is built in onViewCreated in the order bind, set up adapter, then fill.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import java.util.Arrays;

import app.chat.StopListAdapter;

import app.util3.ArrayUtils;

public class StopListFragment extends BaseFragment {

    /**
     * Chooses which stop array updateStops and updateStopNames read.
     */
    public enum Direction {
        FORWARD,
        BACKWARD;
    }

    public interface StopListListener {
        /**
         * Receives the adapter position of the tapped stop.
         */
        void onStopClick(int pointNum);
        void onScrollChanged(boolean isVisibleFullScreen, boolean isAtTheTop);
        void setNeedToLoadRouteTransport(boolean needLoad);
    }

    private TextView titleView;
    private RecyclerView recyclerView;
    private ImageView firstStopIcon;
    private TextView firstStopName;
    private ImageView lastStopIcon;
    private TextView lastStopName;
    private ImageView reverseButton;
    private StopListAdapter adapter;
    private Route route;
    private Direction direction;
    private StopListListener listener;
    /**
     * The fragment's own flag, set in onResume and cleared in onPause; scroll events arriving
     * while it is false are dropped.
     */
    private boolean isResumed;

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dX, int dY) {
                super.onScrolled(recyclerView, dX, dY);

                boolean canScrollVertically = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null && isResumed) {
                    // a list that cannot scroll either way counts as fully visible
                    listener.onScrollChanged(canScrollVertically || canScrollUp ? canScrollVertically : true, canScrollUp);
                }
            }
        });
    }

    /**
     * Route and listener are stored only in fields. With a null route, as after a no-argument
     * construction, the title, header and stops are left untouched.
     */
    public static StopListFragment newInstance(Route route, StopListListener listener) {
        StopListFragment fragment = new StopListFragment();

        fragment.route = route;
        fragment.listener = listener;

        return fragment;
    }

    public Route getRoute() {
        return route;
    }

    @Keep public StopListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stops_list, container, false);
    }

    @Override
    public void onPause() {
        // Cleared before the fixed (true, true) report, so no later scroll event can overwrite it
        // while paused.
        isResumed = false;
        if (listener != null) {
            listener.onScrollChanged(true, true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before notifyScrollState so the listener gets the real position once the fragment is
        // visible again.
        isResumed = true;
        notifyScrollState();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupAdapter needs recyclerView from bindViews, and initView needs the adapter for
        // updateStops.
        bindViews(view);
        setupAdapter();
        initView();
    }

    private void setupAdapter() {
        adapter = new StopListAdapter(getContext());
        adapter.setItemClickListener(this::onStopSelected);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.view_title);
        recyclerView = view.findViewById(R.id.recycler);
        firstStopIcon = view.findViewById(R.id.first_stop_icon);
        firstStopName = view.findViewById(R.id.first_stop_name);
        lastStopIcon = view.findViewById(R.id.last_stop_icon);
        lastStopName = view.findViewById(R.id.last_stop_name);
        reverseButton = view.findViewById(R.id.stops_change_dir);

        // Listeners are attached once per new view, so a recreated view gets its own.
        setupScrollListener();
        setupOverScroll(recyclerView);
    }

    private void onStopSelected(int i) {
        if (listener != null) {
            listener.onStopClick(i);
        }
    }

    /**
     * The View parameter is unused; it is there so the method fits View.OnClickListener. It is
     * wired only when both stop arrays are non-empty.
     */
    private void toggleDirection(View view) {
        animateReverseButton();

        if (direction == Direction.FORWARD) {
            direction = Direction.BACKWARD;
        } else {
            direction = Direction.FORWARD;
        }

        updateStopNames();
        updateStops();
    }

    private void notifyScrollState() {
        // Same mapping as the scroll callback, but not gated by isResumed, since onResume calls it
        // right after setting the flag.
        boolean canScrollVertically = recyclerView.canScrollVertically(1);
        boolean canScrollUp = recyclerView.canScrollVertically(-1);
        if (listener != null) {
            listener.onScrollChanged(canScrollVertically || canScrollUp ? canScrollVertically : true, canScrollUp);
        }
    }

    private void animateReverseButton() {
        // Turns the button half a turn about its own centre over 100 ms at constant speed. With no
        // fill-after set, the button is drawn unrotated again once the animation ends.
        RotateAnimation rotate = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(100);
        rotate.setInterpolator(new LinearInterpolator());
        reverseButton.startAnimation(rotate);
    }

    private void updateStops() {
        if (route == null) {
            return;
        }
        // If the direct array is empty, the back stops are shown even in FORWARD. If the chosen
        // array is empty, the adapter keeps whatever stops it already had.
        if (direction == Direction.FORWARD && !ArrayUtils.isArrayEmpty(route.getDirectWayStops())) {
            adapter.setStops(Arrays.asList(route.getDirectWayStops()));
        } else if (!ArrayUtils.isArrayEmpty(route.getBackWayStops())) {
            adapter.setStops(Arrays.asList(route.getBackWayStops()));
        }

        adapter.notifyDataSetChanged();
    }

    private void updateStopIcons() {
        if (route != null) {
            // Both arrays must be non-empty before the header is shown and the reverse button
            // becomes clickable, so direction can only change when there are two ways to switch
            // between.
            if (!ArrayUtils.isArrayEmpty(route.getDirectWayStops())
            && !ArrayUtils.isArrayEmpty(route.getBackWayStops())) {
                firstStopIcon.setVisibility(View.VISIBLE);
                firstStopName.setVisibility(View.VISIBLE);
                lastStopIcon.setVisibility(View.VISIBLE);
                lastStopName.setVisibility(View.VISIBLE);
                reverseButton.setVisibility(View.VISIBLE);

                firstStopIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_start_icon_flag));
                lastStopIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_end_icon_flag));
                reverseButton.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_two_arrows));

                updateStopNames();

                reverseButton.setOnClickListener(this::toggleDirection);
            } else {
                firstStopIcon.setVisibility(View.GONE);
                firstStopName.setVisibility(View.GONE);
                lastStopIcon.setVisibility(View.GONE);
                lastStopName.setVisibility(View.GONE);
                reverseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateTitle() {
        if (route != null) {
            // Trimmed so that surrounding spaces in the route name do not show in the title.
            titleView.setText(route.getName().trim());
        }
    }

    /**
     * Does not check route itself; its callers only reach it with a non-null route. Example: a
     * three-stop array shows index 0 as the first name and index 2 (length - 1) as the last.
     */
    private void updateStopNames() {
        if (direction == Direction.FORWARD) {
            if (!ArrayUtils.isArrayEmpty(route.getDirectWayStops())) {
                firstStopName.setText(route.getDirectWayStops()[0].getName());
                lastStopName.setText(route.getDirectWayStops()[route.getDirectWayStops().length - 1].getName());
            }
        } else {
            if (!ArrayUtils.isArrayEmpty(route.getBackWayStops())) {
                firstStopName.setText(route.getBackWayStops()[0].getName());
                lastStopName.setText(route.getBackWayStops()[route.getBackWayStops().length - 1].getName());
            }
        }
    }

    private void initView() {
        // Reset on every new view, so a reversed direction does not survive view recreation.
        direction = Direction.FORWARD;

        updateTitle();
        updateStopIcons();
        updateStops();
    }
}
