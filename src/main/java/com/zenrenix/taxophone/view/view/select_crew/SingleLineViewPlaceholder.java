/*
 * Shows a one-line loading placeholder. The constructor inflates the layout, finds the line and
 * starts a color pulse on its gradient background, which keeps running with no further calls.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.widget.OverScrollContainer;

public class SingleLineViewPlaceholder extends OverScrollContainer {

    private TextView line;

    public SingleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onAttached() {

    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_single_line_view_placeholder, this, true);
        findLine();
        // The line must be looked up before the pulse starts, and the inflate must come before
        // both.
        applyPlaceholderColor();
    }

    private void findLine() {
        line = findViewById(R.id.ph_line);
    }

    private void applyPlaceholderColor() {
        ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(line),
                R.color.placeholder_color);
    }

}
