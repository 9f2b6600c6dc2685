/*
 * Skeleton for the crew pager: the constructor inflates its placeholder layout into this container
 * once, and onAttached has nothing to refresh.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;

public class CrewsPagerPlaceholder extends OverScrollContainer {

    public CrewsPagerPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onAttached() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_crew_pager_placeholder, this, true);
    }
}
