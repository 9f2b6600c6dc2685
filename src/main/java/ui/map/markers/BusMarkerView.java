/*
 * Map marker view for a crew: an icon picked from the crew type and rotated by the stored angle,
 * plus a label showing a route number or route name. The setters only store values, and nothing on
 * screen changes until updateView runs. When the crew has a route id, updateView reads the route
 * name from the RouteRepository singleton.
 */
package ui.map.markers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.routes.RouteRepository;
import app.widget.OverScrollContainer;

public class BusMarkerView extends OverScrollContainer {

    private ImageView icon;
    private TextView numberLabel;
    private float angle;
    private CrewType crewType;
    private CrewInfo crewInfo;

    public BusMarkerView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Returns null for null or empty input and cuts anything longer than six characters to six
     * plus an ellipsis, e.g. "1234567" becomes "123456..." while "12A" stays unchanged.
     */
    private String shortenRouteNumber(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        if (value.length() > 6) {
            return value.substring(0, 6) + "...";
        } else {
            return value;
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bus_marker_view, this, true);

        icon = findViewById(R.id.bus_marker_icon);
        numberLabel = findViewById(R.id.bus_marker_number);
    }

    @Override
    public void updateView() {
        // Without a crew type a fixed icon id is used instead.
        int drawableId = crewType != null ? crewType.getCrewMapIconId() : 12;

        icon.setImageBitmap(BitmapUtils.rotateBitmapOrRandom(CrewType.getMarkerImage(drawableId), angle));

        int visibility = GONE;

        // With no route id the label shows the crew's route number; with a route id it shows the
        // name of the route found by that id, and stays hidden when no named route is found.
        if (crewInfo != null) {
            if (crewInfo.getRouteId() == null) {
                if (crewInfo.getRouteNumber() == null || crewInfo.getRouteNumber().isEmpty()) {
                    // Returns before the final visibility call, so the label keeps the text and
                    // visibility left by an earlier update.
                    return;
                }

                String format = shortenRouteNumber(crewInfo.getRouteNumber());

                numberLabel.setText(format);

                visibility = VISIBLE;
            } else {
                RouteRepository routeRepository = RouteRepository.getInstance();

                Route route = routeRepository.getRouteById(crewInfo.getRouteId().intValue());

                // The name is trimmed before shortening, so "  A7  " is shown as "A7", and a name
                // of only spaces counts as missing.
                if (route != null && route.getName() != null && !route.getName().trim().isEmpty()) {
                    numberLabel.setText(shortenRouteNumber(route.getName().trim()));

                    visibility = VISIBLE;
                }
            }
        }

        // Reached on every path except the early return; the label stays GONE unless text was set
        // above.
        numberLabel.setVisibility(visibility);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setCrewInfo(CrewInfo info) {
        this.crewInfo = info;
    }

    public void setCrewType(CrewType type) {
        this.crewType = type;
    }
}
