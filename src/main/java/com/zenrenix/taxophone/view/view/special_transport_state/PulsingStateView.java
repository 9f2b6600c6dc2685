/*
 * Runs background colour pulses on a placeholder's bars and keeps every running animator so they
 * can all be cancelled together. Subclasses start one pulse per bar; stopPulses cancels and
 * forgets them all, and detaching from the window calls it.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

import app.widget.OverScrollContainer;

/**
 * The pulses of the special transport screen's loading placeholders (TopStateView,
 * BottomStateView): bars pulse in the placeholder colour until stopped or detached.
 */
abstract class PulsingStateView extends OverScrollContainer {

    private final List<ValueAnimator> pulses = new ArrayList<>();

    PulsingStateView(Context context) {
        super(context);
    }

    protected void startPulse(View bar) {
        ValueAnimator pulse = ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(bar), R.color.placeholder_color);
        // When startColorPulse returns null nothing is tracked, so stopPulses never has a null
        // entry to cancel.
        if (pulse != null) {
            pulses.add(pulse);
        }
    }

    protected void stopPulses() {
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
