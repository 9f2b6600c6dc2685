/*
 * Pages through the repository's routes in a ViewPager fed by RoutePagerAdapter, with an optional
 * TabLayout indicator passed in through setIndicator. Each attach reloads the routes into the
 * pager and, if setCurrentRoute was called, jumps to the page whose route has the same id. A page
 * listener keeps selectedIndex in step with the shown page, and scrollToSelected stores that
 * page's route as the selected route.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.ArrayList;
import java.util.List;

import app.chat.RoutePagerAdapter;

import app.widget.OverScrollContainer;

import app.routes.RouteRepository;

public class StopsMenuView extends OverScrollContainer {
    private StopListFragment.StopListListener listener;

    private ViewPager pager;
    private TabLayout tabLayout;
    private Vibrator vibrator;
    private RoutePagerAdapter pagerAdapter;

    /**
     * Route to show on the next attach; it is matched by id, not by reference.
     */
    private Route currentRoute = null;

    /**
     * Page last selected or jumped to. scrollToSelected ignores it when it lies outside the
     * current route list.
     */
    private int selectedIndex;

    public StopsMenuView(final Context context) {
        super(context);
        initViews();
    }

    // region init

    private void initViews() {
        pager = (ViewPager) LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_stops_view, this, true)
                .findViewById(R.id.pager);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        initPagerAdapter();
        setupPager();

        // Pages may draw into the pager's padding, and the margin from resources separates
        // neighbouring pages.
        pager.setClipToPadding(false);
        final int padding = (int)getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(padding);
        applyOverScrollMode(pager);
    }

    private void initPagerAdapter() {
        // The adapter needs the activity's support fragment manager, so it is created only when
        // the context is an AppCompatActivity; otherwise pagerAdapter stays null.
        if (getContext() instanceof AppCompatActivity) {
            final FragmentActivity activity = (AppCompatActivity) getContext();
            pagerAdapter = new RoutePagerAdapter(activity.getSupportFragmentManager());
        }
    }
    // endregion

    // region state

    private void refreshPages() {
        // A null route list is treated as empty.
        List<Route> routes = RouteRepository.getInstance().getTrips();
        if (routes == null) {
            routes = new ArrayList<>();
        }
        pagerAdapter.setRoutes(routes);
        pagerAdapter.notifyDataSetChanged();

        // Tabs are tied to the pager only when an indicator was set, there is at least one route
        // and the repository reports itself available.
        if (tabLayout != null && routes.size()> 0 && RouteRepository.getInstance().isAvailable()) {
            tabLayout.setupWithViewPager(pager, true);
        }

        pagerAdapter.notifyDataSetChanged();
        updateTabIndicator();
    }

    @Override
    protected void onAttached() {
        refreshPages();

        if (currentRoute == null) {
            return;
        }

        final List<Route> routes = RouteRepository.getInstance().getTrips();
        if (routes == null) {
            return;
        }

        for (int i = 0, count = routes.size(); i < count; ++i) {
            Route selectedRoute = routes.get(i);
            if (selectedRoute == null) {
                continue;
            }
            // If no route matches, selectedIndex and the shown page stay as they were.
            if (selectedRoute.getId() == currentRoute.getId()) {
                selectedIndex = i;
                pager.setCurrentItem(i);
                break;
            }
        }
    }

    protected void setupPager() {
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int pageIndex) {
                selectedIndex = pageIndex;
            }

            @Override
            public void onPageScrolled(final int i, final float v, final int i1) {}

            @Override
            public void onPageScrollStateChanged(final int i) {}
        };
        pager.addOnPageChangeListener(pageListener);

        pager.setAdapter(pagerAdapter);
    }

    protected void updateTabIndicator() {
        if (tabLayout == null) {
            return;
        }
        // Child 0 of the TabLayout is taken to be the strip that holds the tab views.
        final ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);

        final int margin = 12;

        // Every tab except the last gets a 12 px end margin and is disabled; with three tabs the
        // first two change and the third keeps its defaults.
        for (int i = 0; i < tabStrip.getChildCount() - 1; ++i) {
            View tab = tabStrip.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
            layoutParams.setMarginEnd(margin);
            tab.setLayoutParams(layoutParams);
            tab.setEnabled(false);
        }
        tabLayout.requestLayout();
    }
    // endregion

    // region interactions

    public boolean disableRouteLoading() {
        // Always returns true; it only tells the listener not to load route transport.
        if (listener != null) {
            listener.setNeedToLoadRouteTransport(false);
        }
        return true;
    }

    public void scrollToSelected() {
        // Stores the route of the page at selectedIndex as the selected route, then calls
        // clearStops; it does nothing if that index is out of range.
        final List<Route> routes = RouteRepository.getInstance().getTrips();
        if (routes == null) {
            return;
        }

        if (selectedIndex < 0 || selectedIndex >= routes.size()) {
            return;
        }
        final Route route = routes.get(selectedIndex);
        if (route != null) {
            RouteRepository.getInstance().setSelectedRoute(route);
            RouteRepository.getInstance().clearStops();
        }
    }
    // endregion

    public void setIndicator(final TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    public void setListener(final StopListFragment.StopListListener listener) {
        this.listener = listener;
        // The adapter gets the same listener whenever it exists.
        if (pagerAdapter != null) {
            pagerAdapter.setListener(listener);
        }
    }

    public void setCurrentRoute(final Route currentRoute) {
        this.currentRoute = currentRoute;
    }

    // Back is consumed while the view is shown; the menu then returns to the previous screen.
    public boolean handleBackPress() {
        return isAttached();
    }
}
