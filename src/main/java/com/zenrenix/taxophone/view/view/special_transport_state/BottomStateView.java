/*
 * Draws pulsing placeholder bars in place of the special transport bottom panel buttons while it
 * loads. setDisplayType picks the bars: cancel and driver call for ORDER, and the single button
 * for every other type. Each attach stops the running pulses and starts a pulse on all three bars,
 * hidden ones included.
 */
package com.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.bundles_history.views.JaldaToBottomView2;

/**
 * Loading placeholder of the special transport screen's bottom panel: the buttons the panel
 * will show in its display type (cancel and driver call for an order, one button for the history
 * and the attributes), as pulsing bars.
 */
public class BottomStateView extends PulsingStateView {

    private final View cancelButton;
    private final View driverCallButton;
    private final View singleButton;

    public BottomStateView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_special_transport_bottom_view, this, true);
        cancelButton = findViewById(R.id.ph_cancel_button);
        driverCallButton = findViewById(R.id.ph_driver_call_button);
        singleButton = findViewById(R.id.ph_single_button);
    }

    public void setDisplayType(JaldaToBottomView2.DisplayType displayType) {
        // Any type other than ORDER, including null, shows the single button only.
        boolean order = displayType == JaldaToBottomView2.DisplayType.ORDER;
        cancelButton.setVisibility(order ? View.VISIBLE : View.GONE);
        driverCallButton.setVisibility(order ? View.VISIBLE : View.GONE);
        singleButton.setVisibility(order ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onAttached() {
        // Stopped first, then started again on every attach, so the pulses restart on each new
        // attach.
        stopPulses();
        startPulse(cancelButton);
        startPulse(driverCallButton);
        startPulse(singleButton);
    }
}
