/*
 * Map info bubble with a fixed title string and a subtitle showing a duration; setDurationMinutes
 * only stores the value, and updateView formats it.
 */
package ui.map.markers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.widget.OverScrollContainer;

public class InfoMarkerView extends OverScrollContainer {
    private TextView titleLabel;
    private TextView subtitleLabel;
    private int durationMinutes;

    public InfoMarkerView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_info_marker_view, this, true);

        titleLabel = findViewById(R.id.info_marker_title);
        subtitleLabel = findViewById(R.id.info_marker_subtitle);
        // An alpha of 00 makes the background fully transparent, so only the inflated layout's own
        // content shows.
        setBackgroundColor(Color.parseColor("#00000000"));
    }

    @Override
    public void updateView() {
        titleLabel.setText(R.string.available_crews_status_on_the_way);

        // Integer division splits the duration, e.g. 135 minutes gives 2 hours and 15 minutes in
        // the hours format. Anything under 60, including 0 and negatives, uses the minutes-only
        // format.
        int hours = durationMinutes / 60;

        if (hours > 0) {
            int minutes = durationMinutes - 60 * hours;

            String timeFormat = getContext().getString(R.string.time_hours_minutes_abbr);

            // Every period is stripped from the text after formatting.
            subtitleLabel.setText(String.format(timeFormat, hours, minutes).replace(".", ""));
        } else {
            String timeFormat = getContext().getString(R.string.time_minutes_abbr);

            subtitleLabel.setText(String.format(timeFormat, durationMinutes).replace(".", ""));
        }
    }

    public void setDurationMinutes(int duration) {
        durationMinutes = duration;
    }
}
