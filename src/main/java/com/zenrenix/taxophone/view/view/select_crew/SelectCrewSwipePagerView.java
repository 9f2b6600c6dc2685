/*
 * Shows available crews as swipeable pages and tracks the selected crew. setItems pushes a list
 * into AvailableCrewPagerAdapter and restores the page of the kept selection. Page swipes update
 * selectedItem and currentPosition and notify one SelectionListener, and setSelectedItem moves the
 * pager to a given crew. The selection is kept here, not in the adapter, and it survives a list
 * reload as long as an equal crew is still in the list.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import io.reactivex.disposables.CompositeDisposable;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.ClickableViewPager;

import java.util.List;

import app.chat.AvailableCrewPagerAdapter;
import app.widget.OverScrollContainer;

public class SelectCrewSwipePagerView extends OverScrollContainer implements ViewPager.OnPageChangeListener {

    public void setOnViewPagerClickListener(ClickableViewPager.OnPagerClickListener listener) {
        pager.setOnViewPagerClickListener(listener);
    }

    public interface SelectionListener {

        void onSelectionChanged();
    }

    private ClickableViewPager pager;

    private AvailableCrewPagerAdapter adapter;
    private List<CrewInfo> crews;
    private SelectionListener listener;
    private CrewInfo selectedItem;
    private int currentPosition;

    /**
     * Kept for callers through the setter and getter; this view does not read it.
     */
    private int originalHeight;

    public SelectCrewSwipePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onAttached() {

    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_swipe_pager_view, this, true);
        setupPager();
        setupAdapter();
    }

    private void setupAdapter() {
        // Needs an AppCompatActivity context. Each adapter gets its own new CompositeDisposable.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        adapter = new AvailableCrewPagerAdapter(activity.getSupportFragmentManager(), new CompositeDisposable());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
    }

    private void setupPager() {
        this.pager = findViewById(R.id.crews_pager);
        // The over-scroll effect is shown only on API level 31 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            this.pager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            this.pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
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
        // Page changes while the view is INVISIBLE or GONE leave the selection, the position and
        // the listener untouched.
        if (getVisibility() == View.VISIBLE) {
            if (crews != null && !crews.isEmpty()) {
                // The position indexes the list directly, so pages are read in the same order as
                // crews.
                selectedItem = crews.get(position);
            }
            if (listener != null) {
                listener.onSelectionChanged();
            }
            this.currentPosition = position;
        }
    }

    public void setItems(List<CrewInfo> crews) {
        this.crews = crews;
        // The first crew becomes the selection only when none is kept, so a reload keeps an
        // earlier choice.
        if (selectedItem == null && crews != null && !crews.isEmpty()) {
            this.selectedItem = crews.get(0);
        }
        if (adapter != null) {
            adapter.resetFragments();
            adapter.setCrews(this.crews);
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (this.crews != null) {
                // The page of the kept selection is shown; without a match, the stored position is
                // clamped to the last page of a shorter list. An empty list gives -1 here.
                int selectedIndex = selectedItem != null ? this.crews.indexOf(selectedItem) : -1;
                // Example: the selection is not in the new list, the stored position is 5 and the
                // new list has 3 crews, so min(5, 2) shows page 2.
                currentPosition = selectedIndex >= 0
                        ? selectedIndex
                        : Math.min(currentPosition, this.crews.size() - 1);
                pager.setCurrentItem(currentPosition);
            }
        }
    }

    public void setSelectedItem(CrewInfo item) {
        this.selectedItem = item;
        setSelectedPosition(item);
    }

    public CrewInfo getSelectedItem() {
        return selectedItem;
    }

    private void setSelectedPosition(CrewInfo item) {
        // Returns without change for a null item or an empty list; otherwise it jumps to the first
        // crew equal to the item. If none matches, the pager and currentPosition stay where they
        // were, but selectedItem already holds the new item.
        if (crews == null || crews.isEmpty() || item == null) {
            return;
        }
        int size = crews.size();
        for (int i = 0; i < size; i++) {
            CrewInfo crewInfo = crews.get(i);
            if (crewInfo != null) {
                if (crewInfo.equals(item)) {
                    pager.setCurrentItem(i);
                    currentPosition = i;
                    break;
                }
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void refreshPages() {
        // There is no null check; this relies on the adapter created in the constructor.
        adapter.refreshFragments();
    }


    /**
     * Drops the crew pages and their subscriptions when the order screen lets go of this view.
     */
    public void release() {
        if (adapter != null) {
            adapter.resetFragments();
        }
    }
}
