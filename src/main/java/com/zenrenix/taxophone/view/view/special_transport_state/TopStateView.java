package com.zenrenix.taxophone.view.view.special_transport_state;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

import app.widget.OverScrollContainer;

/**
 * Loading placeholder shown in the top panel of the special transport screen until the bundle's
 * orders are loaded: pulsing bars where the status and the crew card will be.
 */
public class TopStateView extends OverScrollContainer {

    private final List<ValueAnimator> pulses = new ArrayList<>();

    public TopStateView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_special_transport_crew_info_placeholder_view, this, true);
    }

    @Override
    protected void onAttached() {
        stopPulses();
        startPulse(R.id.ph_status_line);
        startPulse(R.id.ph_crew_line);
        startPulse(R.id.ph_car_line);
    }

    private void startPulse(int lineId) {
        ValueAnimator pulse = ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(findViewById(lineId)), R.color.placeholder_color);
        if (pulse != null) {
            pulses.add(pulse);
        }
    }

    private void stopPulses() {
        for (ValueAnimator pulse : pulses) {
            pulse.cancel();
        }
        pulses.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPulses();
        super.onDetachedFromWindow();
    }
}
