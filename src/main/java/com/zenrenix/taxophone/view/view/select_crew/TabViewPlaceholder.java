/*
 * Shows three placeholder tabs whose gradient backgrounds pulse in the placeholder color. The
 * pulse starts as soon as the view is built from XML, and attaching changes nothing.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.widget.OverScrollContainer;

public class TabViewPlaceholder extends OverScrollContainer {

    private TextView tab00View;
    private TextView tab01View;
    private TextView tab02View;

    public TabViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflation and lookup must come before the pulses, which read each tab's background.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab_view_placeholder, this, true);
        findViews();
        applyPlaceholderColors();
    }

    private void findViews() {
        tab00View = findViewById(R.id.tab00);
        tab01View = findViewById(R.id.tab01);
        tab02View = findViewById(R.id.tab02);
    }

    private void applyPlaceholderColors() {
        ViewAnimationUtils.startColorPulse(getContext(), ViewAnimationUtils.getGradientBackground(tab00View),
            R.color.placeholder_color);
        ViewAnimationUtils.startColorPulse(getContext(), ViewAnimationUtils.getGradientBackground(tab01View),
            R.color.placeholder_color);
        ViewAnimationUtils.startColorPulse(getContext(), ViewAnimationUtils.getGradientBackground(tab02View),
            R.color.placeholder_color);
    }

    @Override
    protected void onAttached() {
        // Nothing
    }

}
