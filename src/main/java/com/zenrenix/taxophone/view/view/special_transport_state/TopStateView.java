/*
 * Inflates the crew info placeholder layout into itself and, on every attach, pulses its status,
 * crew and car bars.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;

/**
 * Loading placeholder shown in the top panel of the special transport screen until the bundle's
 * orders are loaded: pulsing bars where the status and the crew card will be.
 */
public class TopStateView extends PulsingStateView {

    public TopStateView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_special_transport_crew_info_placeholder_view, this, true);
    }

    @Override
    protected void onAttached() {
        // Pulses left from an earlier attach are cancelled first, so attaching again never leaves
        // two animators running on one bar.
        stopPulses();
        startPulse(findViewById(R.id.ph_status_line));
        startPulse(findViewById(R.id.ph_crew_line));
        startPulse(findViewById(R.id.ph_car_line));
    }
}
