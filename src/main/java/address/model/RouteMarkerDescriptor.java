/*
 * Describes a route line on the map: the constructor takes the waypoints, an optional hex color
 * and a type code, and routePositions, routeDuration, the alternative flag and balancedPositions
 * are filled later through setters. It reports itself as not a point marker and equals another
 * route of the same exact class and type. Colors and widths come from app resources, read through
 * the TaxophoneApplication singleton or a given Context.
 */
package address.model;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.log.AppLogger;
import app.util3.SystemUtils;

public class RouteMarkerDescriptor extends MapMarkerDescriptor {

    private final MapGeoPosition[] waypoints;
    private long routeDuration;
    private boolean alternative;
    private MapGeoPosition[] routePositions;
    private MapGeoPosition[] balancedPositions;
    private final String routeColorHex;

    /**
     * The waypoints array reference is stored as given; setting markerType here keeps it non-null,
     * which equals and getRouteColorForType need when they use it.
     */
    public RouteMarkerDescriptor(MapGeoPosition[] waypoints, String routeColorHex, int markerType) {
        this.waypoints = waypoints;
        this.routeColorHex = routeColorHex;

        this.setMarkerType(markerType);
    }

    @Override
    public boolean isPointMarker() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RouteMarkerDescriptor that = (RouteMarkerDescriptor) o;
        // Waypoints, positions and color are ignored, so two routes of the same type are equal; a
        // subclass instance never equals this class because getClass must match exactly.
        return getMarkerType().equals(that.getMarkerType());
    }

    public MapGeoPosition[] getWaypoints() {
        return waypoints;
    }

    public MapGeoPosition[] getRoutePositions() {
        return routePositions;
    }

    public long getRouteDuration() {
        return routeDuration;
    }

    public float getRouteYandexWidth() {
        return TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    public int getRouteColor() {
        // Only strings starting with "#" are parsed, e.g. "#FF0000" gives opaque red; a malformed
        // one such as "#12" makes Color.parseColor throw, which is logged, and like null, empty or
        // unprefixed strings it falls back to the route_color resource.
        if (routeColorHex != null && !routeColorHex.isEmpty() && routeColorHex.startsWith("#")) {
            try {
                return Color.parseColor(routeColorHex);
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return ContextCompat.getColor(TaxophoneApplication.instance(), R.color.route_color);
    }

    public int getRouteColorForType(Context context) {
        int intId = getMarkerType();
        int routeColor;
        // Types -113, -104 and -107 get the same theme-dependent color as the final else, so only
        // -106 gets a different color.
        if (intId == -113
                || intId == -104
                || intId == -107) {
            routeColor = ContextCompat.getColor(
                    context,
                    SystemUtils.isDarkThemeActive() ? R.color.route_color_dark : R.color.route_color
            );
        } else if (intId == -106) {
            routeColor = ContextCompat.getColor(context, R.color.track_to_release_color);
        } else {
            routeColor = ContextCompat.getColor(
                    context,
                    SystemUtils.isDarkThemeActive() ? R.color.route_color_dark : R.color.route_color
            );
        }
        return routeColor;
    }

    public float getRoute2GisWidth() {
        return TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_2gis_width);
    }

    public int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    public int getHighlightColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    public int getRouteStandardWidth() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_standard_width);
    }

    /**
     * Same dimension as getRouteYandexWidth, truncated to whole pixels by the cast, e.g. 5.75
     * becomes 5.
     */
    public int getRouteYandexWidthPixels() {
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.route_yandex_width);
    }

    public boolean isAlternative() {
        return alternative;
    }

    public void setAlternative(boolean alternative) {
        this.alternative = alternative;
    }

    public void setRoutePositions(MapGeoPosition[] routePositions) {
        this.routePositions = routePositions;
    }

    public void setRouteDuration(long routeDuration) {
        this.routeDuration = routeDuration;
    }

    /**
     * The track re-spaced into points at even distances, which the map views animate; null until
     * a map view computed it.
     */
    public MapGeoPosition[] getBalancedPositions() {
        return balancedPositions;
    }

    public void setBalancedPositions(MapGeoPosition[] balancedPositions) {
        this.balancedPositions = balancedPositions;
    }
}
