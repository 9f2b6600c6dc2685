/*
 * Finds which city a point or address falls in and where the map should be centred, using no state
 * of its own. findCityAt scans a caller-supplied list and prefers selected cities.
 * findCityForAddress walks the cities of every service known to GarlaVexManager, and it falls back
 * to a new CityInfo that carries only a name. getCityCenter uses the selected city's circle
 * centre, or the stored map position when the city has none.
 */
package app.city;

import android.location.Location;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.geo.GeoUtils;

import app.map.MapSettings;

import app.garlavex.GarlaVexManager;

import java.util.List;

/**
 * Вспомогательные методы для работы с городами (без состояния).
 */
public abstract class CityUtils {

    /**
     * Runs two passes so a selected city wins over an unselected one that also contains the point.
     * Example: if the point is inside unselected A and selected B, the result is B. Returns null
     * for a null or empty list, or when no city contains the point.
     */
    public static CityInfo findCityAt(double latitude, double longitude, List cities) {
        if (cities == null || cities.isEmpty()) {
            return null;
        }
        // Сначала ищем среди выбранных городов, затем среди всех
        for (Object obj : cities) {
            // The list is raw, so each non-null element must be a CityInfo or this cast throws
            // ClassCastException.
            CityInfo cityInfo = (CityInfo) obj;
            if (cityInfo != null && cityInfo.isSelected()
                    && GeoUtils.isInsideCity(latitude, longitude, cityInfo.getPolygon(), cityInfo.getCityCircle())) {
                return cityInfo;
            }
        }
        // The second pass ignores selection and returns the first containing city in list order.
        for (Object obj : cities) {
            CityInfo cityInfo = (CityInfo) obj;
            if (cityInfo != null
                    && GeoUtils.isInsideCity(latitude, longitude, cityInfo.getPolygon(), cityInfo.getCityCircle())) {
                return cityInfo;
            }
        }
        return null;
    }

    public static CityInfo findCityForAddress(
            AddressBeforeCreating addr,
            boolean selectedVtmOnly
    ) {
        if (addr == null) {
            return null;
        }
        // Returned when no service city matches, so the result is null only for a null address;
        // the name comes from the address city, or from its subtitle when the city is null.
        CityInfo fallbackCity = new CityInfo();
        fallbackCity.setName(addr.getCity() != null ? addr.getCity() : addr.getSubtitle());

        Location loc = new Location("");
        loc.setLatitude(addr.getLatitude());
        loc.setLongitude(addr.getLongitude());

        // Returns the first match in service order, then city order.
        for (VtmInfo vtm : (List<VtmInfo>) GarlaVexManager.getInstance().getVtms()) {
            if (vtm == null) continue;
            // With the flag set, only selected services are searched, and the test is the
            // service-area check rather than the plain city-area check.
            if (selectedVtmOnly) {
                if (!vtm.isSelected() || vtm.getCities() == null) continue;
                for (CityInfo city : vtm.getCities()) {
                    if (city != null && GeoUtils.isWithinServiceArea(loc, city, true)) {
                        return city;
                    }
                }
            } else {
                if (vtm.getCities() == null) continue;
                for (CityInfo city : vtm.getCities()) {
                    if (city != null && GeoUtils.isInsideCityArea(loc, city, true)) {
                        return city;
                    }
                }
            }
        }
        return fallbackCity;
    }

    /**
     * Falls back unless the selected city has a circle with a non-null location and centerExists()
     * is true.
     */
    public static MapGeoPosition getCityCenter() {
        CityInfo city = GarlaVexManager.getInstance().findSelectedCityOfVtm();
        if (city != null && city.getCityCircle() != null
                && city.getCityCircle().getLocation() != null
                && city.getCityCircle().centerExists()) {
            return new MapGeoPosition(city.getCityCircle().getLocation());
        }
        return MapSettings.getInstance().getPosition();
    }
}
