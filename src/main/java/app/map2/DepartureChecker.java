/*
 * Decides whether an order's departure point may be used. It checks the point against the selected
 * city's circle when that circle is set up, and otherwise against the service area. Missing data
 * counts as allowed.
 */
package app.map2;

import android.location.Location;

import app.geo.GeoUtils;
import app.map.MapSettings;
import app.garlavex.GarlaVexManager;

import app.geo.CircleUtils;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

public class DepartureChecker {
    public boolean isDepartureAllowed(UncreatedOrder order, boolean useCurrentGeo, double serviceRedial) {
        // A missing order, a missing address or coordinates of exactly 0,0 are all treated as
        // allowed rather than rejected.
        if (order == null){
            return true;
        }
        AddressBeforeCreating address = order.getDepartureAddress();
        if (address == null) {
            return true;
        }
        if (address.getLatitude() == 0 && address.getLongitude() == 0){
            return true;
        }
        CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();
        // The city circle is used only if it exists with a center and a positive radius; the
        // coordinates are wrapped in a Location with an empty provider just for this check.
        if (cityInfo != null && cityInfo.getCityCircle() != null && cityInfo.getCityCircle().centerExists() && cityInfo.getCityCircle().getRadius() > 0){
            Location location = new Location("");
            location.setLatitude(address.getLatitude());
            location.setLongitude(address.getLongitude());
            return GeoUtils.isInsideCityCircle(location, cityInfo);
        } else{
            // With useCurrentGeo set, the service-area check runs only when a map position with
            // coordinates exists and serviceRedial is positive; otherwise departure is allowed.
            if (useCurrentGeo) {
                MapGeoPosition currentPosition = MapSettings.getInstance().getPosition();
                if (currentPosition != null && currentPosition.withCoordinates() && serviceRedial > 0) {
                    return CircleUtils.isInServiceArea(address.getLatitude(), address.getLongitude());
                }
                return true;
            }
            return CircleUtils.isInServiceArea(address.getLatitude(), address.getLongitude());
        }
    }
}
