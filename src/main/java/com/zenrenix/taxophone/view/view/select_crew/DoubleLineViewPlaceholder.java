/*
 * Shows a two-line loading placeholder. The constructor inflates a fixed layout, looks up both
 * line views and starts a color pulse on each line's gradient background, so the pulse runs from
 * construction with no further call. Attaching adds nothing.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.widget.OverScrollContainer;

public class DoubleLineViewPlaceholder extends OverScrollContainer {

    private TextView firstLine;
    private TextView secondLine;

    public DoubleLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onAttached() {

    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder, this, true);
        // The lines can only be found after the inflate has added them to this container, and the
        // pulse step needs both of them, so these three steps must stay in this order.
        findLines();
        applyPlaceholderColors();
    }

    private void findLines() {
        firstLine = findViewById(R.id.ph_line_0);
        secondLine = findViewById(R.id.ph_line_1);
    }

    private void applyPlaceholderColors() {
        ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(firstLine),
                R.color.placeholder_color);
        ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(secondLine),
                R.color.placeholder_color);
    }

}
