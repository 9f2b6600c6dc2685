/*
 * Shows a loading placeholder whose number of lines can change. The constructor inflates the
 * layout, finds both lines and starts a color pulse on each. After that, hideLines removes both
 * lines, and setDoubleLineMode always shows the second line and shows the first only on request.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.widget.OverScrollContainer;

public class MultiLineViewPlaceholder extends OverScrollContainer {

    private TextView firstLine;
    private TextView secondLine;

    public MultiLineViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    @Override
    protected void onAttached() {

    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_state_double_line_view_placeholder2, this, true);
        findLines();
        // The inflate must come first, and the pulse needs both lines to have been found.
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

    public void hideLines() {
        // GONE rather than INVISIBLE, so the hidden lines take no space in the layout.
        firstLine.setVisibility(View.GONE);
        secondLine.setVisibility(View.GONE);
    }

    public void setDoubleLineMode(boolean doubleLineVisible) {
        if (doubleLineVisible) {
            firstLine.setVisibility(VISIBLE);
        } else {
            firstLine.setVisibility(GONE);
        }
        // The second line is made visible in both modes, which also undoes an earlier hideLines.
        // Passing true gives two lines and false gives one.
        secondLine.setVisibility(VISIBLE);
    }
}
