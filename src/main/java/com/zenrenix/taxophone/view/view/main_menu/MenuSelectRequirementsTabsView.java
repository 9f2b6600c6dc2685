/*
 * Builds a tabbed menu with at most two pages: a requirements list, added when
 * RequirementsRepository reports that an update is needed, and a pre-order page, added when the
 * current order is a delivery. createViews and addTabs check the same two conditions in the same
 * order, so a tab's index matches its page's index in views. Selecting a tab stores tabPosition,
 * logs analytics, marks only the matching page active and places that page in the requirements
 * container. Callbacks from the pages are passed on to the MenuListener owner, mostly as close
 * requests. When the order is not a delivery, the tab strip absorbs all touches, so the tabs
 * cannot be changed.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;

import crewtypes.CrewTypeManager;

import app.order.OrderController;

import requirements.RequirementsRepository;

public class MenuSelectRequirementsTabsView extends BaseMenuItemView implements MenuSelectRequirementsListView.MenuSelectRequirementsListener, MenuSelectPreOrderView.MenuSelectPreOrderListener {

    private TabLayout tabLayout;
    private MenuListener listener;
    /**
     * Pages in tab order: index 0 holds the requirements list when one was created, otherwise the
     * pre-order page.
     */
    private final List<BaseMenuItemView> views = new ArrayList<>();
    /**
     * Starts at 0 and is updated only in onTabSelected; setActive and showViewAtPosition both read
     * it.
     */
    private int tabPosition;

    public interface MenuListener {

        void onScrollStateChanged(boolean active, boolean show);

        void onRequestClose();

        void onDismissed();

        void onClosed();

        void setMainContainerDraggingState(boolean active);
    }

    public MenuSelectRequirementsTabsView(Context context) {
        super(context);

        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

        tabLayout = findViewById(R.id.requirements_tabs);

        // The order matters: the pages must exist before showViewAtPosition runs, and the tabs
        // must be added before setupTabs reads their child views and selects one.
        createViews();
        addTabs();
        setupTabs();
        showViewAtPosition(tabPosition);

    }

    private void createViews() {
        views.clear();

        boolean needReqests = RequirementsRepository.getInstance().needsUpdate();
        // The index only moves forward after the requirements page is added. For example, if no
        // update is needed and the order is a delivery, views becomes [pre-order] and that page
        // sits at index 0.
        int index = 0;
        if(needReqests) {
            final MenuSelectRequirementsListView menuSelectRequirementsView = new MenuSelectRequirementsListView(getContext());
            menuSelectRequirementsView.setListener(this);
            views.add(index++, menuSelectRequirementsView);
        }

        if(OrderController.getInstance().isDelivery()) {
            final MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(getContext());
            menuSelectPreOrderView.setListener(this);
            views.add(index, menuSelectPreOrderView);
        }
    }

    private void addTabs() {
        // The first tab created here gets the requirements title; the variable is reused for the
        // pre-order tab below.
        TabLayout.Tab preOrderTab = tabLayout.newTab();
        boolean needRequests = RequirementsRepository.getInstance().needsUpdate();
        if(needRequests) {
            preOrderTab.setText(R.string.requirements_views_list_title);
            tabLayout.addTab(preOrderTab);
        }

        if (OrderController.getInstance().isDelivery()) {
            preOrderTab = tabLayout.newTab();
            preOrderTab.setText(R.string.requirements_views_pre_order_time);
            tabLayout.addTab(preOrderTab);
        }
    }

    private void setupTabs() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // save current tab
                tabPosition = tab.getPosition();


                // The branch depends only on the index, not on the page type: position 1 runs the
                // pre-order path and position 0 the requirements path, whatever page sits there.
                if (tabPosition == 1) {
                    hideKeyboard(tabLayout);

                    sendPreOrderOpenEvent();
                    showDriverMenu();
                    notifyListener();
                } else if (tabPosition == 0){
                    sendRequirementsOpenEvent();
                    hideDriverMenu();
                }

                // This has to follow the tabPosition update, because setActive activates only the
                // page at tabPosition.
                setActive(true);

                // show current view
                showViewAtPosition(tabPosition);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The tab views live in the strip returned by getChildAt(0). With weights 1 and 1.5, the
        // second tab gets 1.5 / 2.5 = 60% of the width. If a tab is missing, getChildAt returns
        // null and setViewWeight skips it.
        if (OrderController.getInstance().isDelivery()) {
            if(OrderController.getInstance().isFlightNumberEnabled()) {
                final ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);

                final View firstTab = viewGroup.getChildAt(0);
                setViewWeight(firstTab, 1f);

                final View secondTab = viewGroup.getChildAt(1);
                setViewWeight(secondTab, 1.5f);
            }

            selectCurrentTab();
        } else {
            // A touch listener that returns true absorbs every touch, and removing the ripple
            // takes away the press feedback, so the single tab looks and acts static.
            tabLayout.setOnTouchListener((v, event) -> consumeTouch(v, event));
            tabLayout.setTabRippleColor(null);
        }
    }

    /**
     * Ignores both arguments and always reports the event as handled.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        // consume touch events so tabs can't be switched when pre-order is disabled
        return true;
    }

    private void showDriverMenu() {
        // On the pre-order path this only logs an error event through the tracker.
        AnalyticsTracker.getInstance().logErrorEvent();
    }

    private void hideDriverMenu() {
        // On the requirements path this only flushes the tracker's pending events.
        AnalyticsTracker.getInstance().flushPendingEvents();
    }

    private void selectCurrentTab() {
        // getTabAt returns null for an index out of range, so an unknown position selects nothing.
        final TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        if (tab != null) {
            tab.select();
        }
    }

    private void sendPreOrderOpenEvent() {
        // The bundle is empty, so the event is logged with no parameters.
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEventWithBundle("on_pre_order_open", bundle);
    }

    private void sendRequirementsOpenEvent() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        final List<?> reqs = RequirementsRepository.getInstance().getRequirementsFor(crewType, true, true);
        Bundle bundle = new Bundle();
        // The value is "true" only when a non-empty list comes back; both null and empty give
        // "false".
        bundle.putString("requirements_selected", (reqs == null || reqs.isEmpty()) ? "false" : "true");
        AnalyticsTracker.getInstance().logEventWithBundle("on_requirements_open", bundle);
    }

    private void notifyListener() {
        if (listener != null) {
            // Tells the owner that the pre-order tab opened, with both flags false.
            listener.onScrollStateChanged(false, false);
        }
    }

    private void setViewWeight(View view, float weight) {
        if (view != null) {
            // The cast assumes the tab's parent is a LinearLayout. requestLayout makes it measure
            // again with the new weight.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.weight = weight;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Refreshes only the first pre-order page found by calling its onAttached. Nothing happens
     * when no such page exists.
     */
    public void updatePreOrderView() {
        if(views == null || views.isEmpty()) {
            return;
        }

        for(BaseMenuItemView view : views) {
            if(view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).onAttached();
                return;
            }
        }
    }
    @Override
    protected void onAttached() {
    }

    @Override
    public void setActive(boolean active) {
        // For example, with tabPosition 1 and active true, views[0] becomes inactive and views[1]
        // active. Passing false deactivates every page.
        int size = views.size();
        for (int i = 0; i < size; i++) {
            final BaseMenuItemView view = views.get(i);
            if (view != null) {
                view.setActive(active && (i == tabPosition));
            }
        }
    }

    @Override
    public void reset() {
        if (views == null || views.isEmpty()) {
            return;
        }

        for (BaseMenuItemView view : views) {
            if (view != null) {
                view.reset();
            }
        }
    }

    @Override
    public void onRequirementsUpdated() {
        if (listener != null) {
            listener.onRequestClose();
        }
    }

    public void onDismissed() {
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onPhoneOptionSelected() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    public void setMainContainerDraggingState(boolean active) {
        if (listener != null) {
            listener.setMainContainerDraggingState(active);
        }
    }

    @Override
    public void onScrollChanged(boolean success, boolean hide) {
        if (listener != null) {
            listener.onScrollStateChanged(success, hide);
        }
    }

    public void onMenuClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    public void selectRequirementsTab() {
        final TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            tab.select();
        }
    }

    public void selectPreOrderTab() {
        // The pre-order tab sits at 1 only when the requirements tab comes before it.
        int index = RequirementsRepository.getInstance().needsUpdate() ? 1 : 0;

        final TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }

        // No page may exist at index, for example when the order is not a delivery and no pages
        // were created.
        if (index < views.size() && views.get(index) instanceof MenuSelectPreOrderView) {
            ((MenuSelectPreOrderView) views.get(index)).onTabSelected();
        }
    }

    public int getTabSelectedPosition() {
        return tabPosition;
    }

    private void showViewAtPosition(int position) {
        // Out-of-range positions are ignored, which includes any position when views is empty.
        if (position < 0 || position >= views.size()) {
            return;
        }

        // Position 1 shows views[1] and any other valid position shows views[0]. Each branch
        // returns early when isViewInContainer reports that the page is already there, so the same
        // page is not placed twice.
        if (position == 1) {
            if (isViewInContainer(R.id.requirements_container, views.get(1))) {
                return;
            }

            showInContainer(R.id.requirements_container, views.get(1));
        }
        else {
            if (isViewInContainer(R.id.requirements_container, views.get(0))) {
                return;
            }

            showInContainer(R.id.requirements_container, views.get(0));
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    // The changed notes and pre-order time show in the bottom panel, which the owner refreshes.
    @Override
    public void onNotesOptionSelected() {
        if (listener != null) {
            listener.onRequestClose();
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (listener != null) {
            listener.onRequestClose();
        }
    }
}
