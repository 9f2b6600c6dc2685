/*
 * Shows a two-tab switch in which one tab at a time is drawn as selected by swapping background
 * drawables and text colours between the two TextViews. A tap restyles both tabs together, stores
 * index 0 or 1 and passes it to the listener if one is set. Titles and an initial index given
 * through setTabTitles and setSelectedTabIndex are only stored. They appear on screen when
 * onAttached runs, which writes the titles and applies the same styling that a tap would.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import app.widget.OverScrollContainer;

public class CustomTabLayout extends OverScrollContainer {

    /**
     * Receives 0 for the first tab and 1 for the second on every tap, including a tap on the tab
     * that is already selected.
     */
    public interface TabSelectedListener {
        void onTabSelected(int pos);
    }

    private TextView firstTab;
    private TextView secondTab;
    private TabSelectedListener listener;
    private int selectedTabIndex;
    private String firstTitle, secondTitle;

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        // Inflates with attachToRoot true, so the tab views become children of this container and
        // findViews can look them up next.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_tab, this, true);

        findViews();

        bindClickListeners();
    }

    private void findViews() {
        firstTab = findViewById(R.id.tab_title_0);
        secondTab = findViewById(R.id.tab_title_1);
    }

    private void bindClickListeners() {
        firstTab.setOnClickListener(this::onFirstTabClicked);
        secondTab.setOnClickListener(this::onSecondTabClicked);
    }

    private void onFirstTabClicked(View v) {
        // The tapped tab gets the selected drawable and the title colour. The other tab gets an
        // unselected drawable for its side: the end variant here, the start variant in the second
        // handler.
        selectedTabIndex = 0;
        firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
        secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_end);
        firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
        if (listener != null) {
            listener.onTabSelected(selectedTabIndex);
        }
    }

    private void onSecondTabClicked(View v) {
        selectedTabIndex = 1;
        secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
        firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_start);
        firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
        secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        if (listener != null) {
            listener.onTabSelected(selectedTabIndex);
        }
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public void setListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the index; the styling does not change and the listener is not called until
     * onAttached runs or a tab is tapped.
     */
    public void setSelectedTabIndex(int selectedTabIndex) {
        this.selectedTabIndex = selectedTabIndex;
    }

    /**
     * A null array or one shorter than two is ignored and the earlier titles are kept; entries
     * past the second are not used.
     */
    public void setTabTitles(String[] titles) {
        if (titles != null && titles.length > 1) {
            firstTitle = titles[0];
            secondTitle = titles[1];
        }
    }

    @Override
    public void onAttached() {
        firstTab.setText(firstTitle);
        secondTab.setText(secondTitle);
        // Any value other than 0 or 1 matches no case, so the titles are set but both tab styles
        // stay as they were.
        switch (selectedTabIndex) {
            case 0: {
                firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
                secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_end);
                firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
            }
            break;
            case 1: {
                secondTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_selected);
                firstTab.setBackgroundResource(R.drawable.custom_rounded_tab_background_unselected_start);
                firstTab.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));
                secondTab.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            }
            break;
        }
    }
}
