/*
 * Static map marker for a bus stop: its layout is inflated once in the constructor, and updateView
 * has nothing to refresh because the view holds no state.
 */
package ui.map.markers;

import android.content.Context;
import android.view.LayoutInflater;

import com.zenrenix.taxophone.R;

import app.widget.OverScrollContainer;

public class BusStopMarkerView extends OverScrollContainer {

    public BusStopMarkerView(Context context) {
        super(context);

        initView();
    }

    @Override
    protected void updateView() {

    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bus_stop_marker_image_view, this, true);
    }
}
