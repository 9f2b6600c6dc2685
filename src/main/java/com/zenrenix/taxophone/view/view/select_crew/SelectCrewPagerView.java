/*
 * Hosts the crew list tabs: a ViewPager backed by CrewPagerAdapter2 and a TabLayout bound to it,
 * with one to three pages depending on which tabs SettingsStore enables. It listens to both the
 * list fragments and the pager. It turns page selections into OrderContentView tab indices and
 * passes crew choice, list progress and scroll edges up to one PagerListener. All setup happens in
 * the constructor and needs an AppCompatActivity context; release detaches the page callbacks.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.fragments.CrewListFragment;

import java.util.ArrayList;

import app.chat.CrewPagerAdapter2;
import app.crews.SettingsStore;
import app.widget.OverScrollContainer;

public class SelectCrewPagerView extends OverScrollContainer implements CrewListFragment.CrewListListener, ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private CrewPagerAdapter2 adapter;
    /**
     * Optional. Every forward checks it for null, so events that arrive before setListener are
     * dropped.
     */
    private PagerListener listener;

    public SelectCrewPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onAttached() {
        // Each attach asks the adapter to update its fragments. The null guard makes this a no-op
        // while no adapter exists.
        releaseAdapter();
    }

    /**
     * Returns the adapter's row height in pixels.
     */
    public int getItemHeight() {
        return adapter.getItemHeight();
    }

    private int getTotalPagerPagesCount() {
        // Counts the nearest tab, which is always present, plus each enabled optional tab. Both
        // enabled gives 3, neither gives 1.
        int total = 1;
        if (SettingsStore.getInstance().isMostRatedTabEnabled()) {
            total++;
        }
        if (SettingsStore.getInstance().isFavoriteTabEnabled()) {
            total++;
        }
        return total;
    }

    private void setLongClickListeners() {
        // getTouchables sees only the tab views present now. This works because initLayout calls
        // it after setupAdapter has created the tabs; tabs added later get no handler.
        ArrayList<View> touchables = tabLayout.getTouchables();
        for (View touchable : touchables) {
            touchable.setOnLongClickListener(v -> consumeLongClick(v));
        }
    }

    // Consumes long clicks on the tabs
    private static boolean consumeLongClick(View v) {
        return true;
    }

    private String[] buildTabTitles(int totalTabsCount) {
        String[] titles = new String[totalTabsCount];
        // The favourite title's slot depends on the most-rated setting: TAB_FAVOURITE when
        // most-rated is on, TAB_MOST_RATED when it is off. The array size comes from
        // getTotalPagerPagesCount, so every constant used here must fall within that size.
        titles[OrderContentView.TAB_NEAREST] = getContext().getString(R.string.select_crew_view_tab_nearest);
        if (SettingsStore.getInstance().isMostRatedTabEnabled()) {
            titles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_most_rated);
        }
        if (SettingsStore.getInstance().isFavoriteTabEnabled()) {
            if (SettingsStore.getInstance().isMostRatedTabEnabled()) {
                titles[OrderContentView.TAB_FAVOURITE] = getContext().getString(R.string.select_crew_view_tab_favorite);
            } else {
                titles[OrderContentView.TAB_MOST_RATED] = getContext().getString(R.string.select_crew_view_tab_favorite);
            }
        }
        return titles;
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_pager_view, this, true);
        findViews();
        setupAdapter();
        setLongClickListeners();
        tintRippleColors();
        // The over-scroll effect is shown only on API level 31 and above and turned off below it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void setupAdapter() {
        int totalTabsCount = getTotalPagerPagesCount();
        String[] tabTitles = buildTabTitles(totalTabsCount);
        // The cast requires an AppCompatActivity context. Any other context throws
        // ClassCastException during construction.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        this.adapter = new CrewPagerAdapter2(activity.getSupportFragmentManager(),
                tabTitles,
                this,
                totalTabsCount);
        viewPager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's pages, so the adapter must be set
        // on the pager first.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }

    private void findViews() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.pager);
    }

    private void tintRippleColors() {
        // The tab views sit inside the TabLayout's first child, one per index. A tab is recolored
        // only if its background is a RippleDrawable; other tabs keep their background.
        int tabsCount = tabLayout.getTabCount();
        int imageColor = ContextCompat.getColor(getContext(), R.color.st_transport_indicator_dots_color);
        for (int i = 0; i < tabsCount; i++) {
            View child = tabLayout.getChildAt(0);
            if (child instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) child;
                View tab = parent.getChildAt(i);
                if (tab != null) {
                    if (tab.getBackground() instanceof RippleDrawable) {
                        RippleDrawable drawable = (RippleDrawable) tab.getBackground();
                        drawable.setColor(ColorStateList.valueOf(imageColor));
                    }
                }
            }
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            adapter.updateFragments();
        }
    }

    public void refreshTabs() {
        // Unlike releaseAdapter, there is no null check here; this relies on the adapter built in
        // the constructor.
        adapter.refreshFragments();
    }

    @Override
    public void onScrollPositionChanged(boolean top, boolean bottom) {
        if (listener != null) {
            listener.onScrollStateChanged2(top, bottom);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The adapter decides which fragment type sits at each position, so positions are mapped
        // through it instead of being used as tab indices. A null type sends nothing.
        FragmentType type = adapter.getFragmentType(position);
        if (type != null) {
            if (listener != null) {
                switch (type) {
                    case NEAREST:
                    default:
                        listener.onTabSelected(OrderContentView.TAB_NEAREST);
                        break;
                    case FEATURED:
                        listener.onTabSelected(OrderContentView.TAB_MOST_RATED);
                        break;
                    case FAVORITE:
                        listener.onTabSelected(OrderContentView.TAB_FAVOURITE);
                        break;
                }
            }
        }
    }

    @Override
    public void onCrewChosen() {
        if (listener != null) {
            listener.onRefreshRequested();
        }
    }

    @Override
    public void onListUpdated() {
        if (listener != null) {
            // A list update sends true for the order update progress. The start of loading, below,
            // sends false.
            listener.setOrderUpdateProgressVisible(true);
        }
    }

    @Override
    public void onLoadingStarted() {
        if (listener != null) {
            listener.setOrderUpdateProgressVisible(false);
        }
    }

    public void setListener(PagerListener listener) {
        this.listener = listener;
    }

    public interface PagerListener {

        void setOrderUpdateProgressVisible(boolean enabled);

        void onScrollStateChanged2(boolean top, boolean bottom);

        void onRefreshRequested();

        void onTabSelected(Integer tabIndex);
    }

    @Keep
    public enum FragmentType {
        NEAREST,
        FEATURED,
        FAVORITE
    }

    /**
     * Stops page callbacks when the order screen lets go of this view.
     */
    public void release() {
        // Only the page listeners are removed; the adapter and the tab binding stay in place.
        viewPager.clearOnPageChangeListeners();
    }
}
