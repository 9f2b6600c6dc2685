/*
 * Skeleton for the selected-crew state: the constructor inflates its placeholder layout into this
 * container, and onAttached does nothing because there is no data to bind.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;

public class CrewSelectedViewPlaceholder extends OverScrollContainer {

    public CrewSelectedViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onAttached() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_crew_selected_view_placeholder, this, true);
    }
}
