/*
 * Shows a ViewPager of plain text pages, one per TransportItem of the bundle held by
 * JaldaToRepository, and reports the chosen item to a JaldaToMenuView.Listener. refresh() reloads
 * the shared items list, notifies the adapter and tells the listener whether anything can be
 * picked; commitSelection() reads the pager's current page; handleBackPress() asks the listener to
 * go back to the transport list. The items list is read directly by the inner adapter, so each
 * change to it must be followed by notifyDataSetChanged before the pager lays out again.
 * setListener should be called before refresh, since a refresh without a listener reports no
 * state.
 */
package app.jaldato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import address.model.OrderStep;

import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;

import java.util.ArrayList;
import java.util.List;

import settings2.JaldaToRepository;

/**
 * Special-transport type picker of the main menu: one page per transport item of the current
 * bundle, with the menu's tab strip as page indicator. Built only in code.
 */
@SuppressLint("ViewConstructor")
public class JaldaToTypeView extends OverScrollContainer {

    private final ViewPager pager;
    /**
     * Shared with ItemsAdapter, which reads its size and entries directly; ViewPager throws if the
     * count changes without a notifyDataSetChanged call.
     */
    private final List<TransportItem> items = new ArrayList<>();
    private final ItemsAdapter adapter = new ItemsAdapter();
    /**
     * Null until setListener; every use checks it, so calls before then do nothing.
     */
    private JaldaToMenuView.Listener listener;

    public JaldaToTypeView(Context context) {
        super(context);
        pager = new ViewPager(context);
        // ViewPager keeps its state under its id, so it needs one.
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(JaldaToMenuView.Listener listener) {
        this.listener = listener;
    }

    /**
     * The tab strip gets one tab per page, titled with the item's crew type.
     */
    public void setIndicator(TabLayout tabLayout) {
        // A null strip leaves the pager without an indicator. Tab text comes from getPageTitle,
        // which is the same text the page shows.
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(pager);
        }
    }

    /**
     * Pages are the transport items of the stored bundle; none without a bundle. The menu's button
     * is enabled only while there is an item to pick.
     */
    public void refresh() {
        // Cleared first so a missing bundle empties the pager rather than keeping the old items;
        // for example, 3 old items and no bundle give 0 pages and a false state.
        items.clear();
        CarsForOrderBundle bundle = JaldaToRepository.getInstance().getCarsBundle();
        // A null bundle and a null item list are both treated as no items.
        if (bundle != null && bundle.getTransportItems() != null) {
            items.addAll(bundle.getTransportItems());
        }
        // Must follow the change to items; with getItemPosition returning POSITION_NONE, every
        // page is destroyed and rebuilt.
        adapter.notifyDataSetChanged();
        if (listener != null) {
            // True only with at least one item; for example, 2 items give true and 0 give false.
            listener.onStateChanged(!items.isEmpty());
        }
    }

    /**
     * Reports the item of the current page as the picked one.
     */
    public void commitSelection() {
        // With no items the pager still reports page 0, so the bounds check below is what keeps an
        // empty list from reporting a pick.
        int position = pager.getCurrentItem();
        if (listener != null && position >= 0 && position < items.size()) {
            listener.onTransportItemSelected(items.get(position));
        }
    }

    /**
     * Back returns to the bundle's transport list while attached and with a listener; otherwise the
     * caller handles it.
     */
    public boolean handleBackPress() {
        // Back is consumed only when both hold; otherwise false leaves it to the caller.
        if (listener != null && isAttached()) {
            listener.selectDisplayingType(OrderStep.SELECTING_SPECIAL_TRANSPORT);
            return true;
        }
        return false;
    }

    private static String titleOf(TransportItem item) {
        // A null crew type gives an empty title, used for the tab and the page alike.
        return item.crewType != null ? item.crewType.getName() : "";
    }

    private final class ItemsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleOf(items.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page is a centered TextView built in code; there is no layout to inflate.
            TextView page = new TextView(container.getContext());
            page.setGravity(Gravity.CENTER);
            page.setTextAppearance(android.R.style.TextAppearance_Medium);
            page.setText(titleOf(items.get(position)));
            // The returned object is the page view itself, which is why isViewFromObject compares
            // identity and destroyItem casts it back.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Pages are rebuilt on every refresh, so a changed item list never shows stale pages.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // This costs re-creating even unchanged pages on every notify, which stays cheap
            // because pages are single text views.
            return POSITION_NONE;
        }
    }
}
