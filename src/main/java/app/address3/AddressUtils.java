/*
 * Static helpers that turn a parsed address and the geocoding settings into query parameters: a
 * city filter string, a search centre, a radius and query text. buildFullAddress and isCityInText
 * both depend on getCityNames, which prefers the configured priority cities and otherwise lists
 * the visible cities. extractCityName and getCityIfMatches decide whether the parsed city really
 * appears in the typed text. resolveLocation picks a centre from the current fix, then the parsed
 * city's circle, then the map settings.
 */
package app.address3;

import android.location.Location;
import android.text.TextUtils;

import app.city.LocationState;
import app.map.MapSettings;
import app.garlavex.GarlaVexManager;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import app.util3.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AddressUtils {
    /** Builds the city filter for geocoder searches. */
    static String buildFullAddress(String requestedAddress, HeuristicAddress address) {
        ArrayList allCities = getCityNames();
        // The extracted city name, not the full text, is what the parsed city must appear in. For
        // example, "Main 5 (Springfield)" extracts "Springfield", so a parsed city "Springfield"
        // is kept as requestedCity.
        String requestedCity = getCityIfMatches(address, extractCityName(requestedAddress));
        if (GeocodingSettings.isFilterByCity()) {
            String joined = TextUtils.join(",", allCities);
            // With city filtering on, a requested city not yet in the list is put in front:
            // requested "A" with list "B,C" gives "A,B,C". The check is a substring test on the
            // joined string, so a name contained in another city's name counts as present.
            if (!TextUtils.isEmpty(requestedCity) && !TextUtils.isEmpty(joined)
                    && !joined.contains(requestedCity.trim())) {
                return requestedCity.trim() + "," + joined;
            }
            return joined;
        }
        if (!TextUtils.isEmpty(requestedCity)) {
            return requestedCity;
        }
        // Null when filtering is off and no city is found in the text, so callers send no city
        // filter.
        return null;
    }

    /** Returns the requested city when it is present in the address text. */
    static String getCityIfMatches(HeuristicAddress address, String addressText) {
        if (AddressUtils.isCityInText(address, addressText)) {
            return address.getCity();
        }
        return "";
    }

    static String extractCityName(String addressText) {
        String cityName = "";
        // Text inside parentheses is taken as the city. Splitting "Main 5 (Springfield)" on [()]
        // gives ["Main 5 ", "Springfield"], and element 1 is used untrimmed.
        if (addressText.contains("(")) {
            String[] words = addressText.split("[()]");
            if (words.length > 1) {
                cityName = words[1];
            }
        }
        if (cityName == null || cityName.isEmpty()) {
            // Otherwise each whitespace-separated word is compared, ignoring case, with the
            // visible city names. The first match is returned lowercased; a multi-word city name
            // cannot match a single word, and no match leaves "".
            String[] words = addressText.split("\\s");
            if (!ArrayUtils.isArrayEmpty(words)) {
                List<CityInfo> cities = GarlaVexManager.getInstance().getVisibleCities(true);
                for (String word : words) {
                    if (word != null && !word.isEmpty()) {
                        if (!ArrayUtils.isListEmpty(cities)) {
                            for (CityInfo info : cities) {
                                if (info != null && info.getName() != null && info.getName().trim().equalsIgnoreCase(word.trim())) {
                                    return info.getName().toLowerCase();
                                }
                            }
                        }
                    }
                }
            }
        }
        return cityName;
    }

    // Current location first, then the centre of the parsed city, then the map's default position
    static Location resolveLocation(HeuristicAddress address) {
        Location currentLocation = LocationState.getInstance().getCurrentLocation();
        // A fix with zero latitude or zero longitude is treated as having no location.
        if (currentLocation != null && currentLocation.getLongitude() != 0 && currentLocation.getLatitude() != 0) {
            return currentLocation;
        }
        if (address != null && !TextUtils.isEmpty(address.getCity())) {
            List<CityInfo> cities = GarlaVexManager.getInstance().getVisibleCities(true);
            String parsedCity = address.getCity();
            for (CityInfo city : cities) {
                // The first visible city whose name matches the parsed city and whose circle has a
                // non-zero centre wins. A matching city without a usable circle lets the loop
                // continue.
                if (city != null && city.getName().equalsIgnoreCase(parsedCity)) {
                    CityInfo.CityCircle cityCircle = city.getCityCircle();
                    if (cityCircle != null && cityCircle.getLatitude() != 0 && cityCircle.getLongitude() != 0) {
                        return createLocation(cityCircle.getLatitude(), cityCircle.getLongitude());
                    }
                }
            }
        }
        MapSettings settings = MapSettings.getInstance();
        return createLocation(settings.getLatitude(), settings.getLongitude());
    }

    private static Location createLocation(double latitude, double longitude) {
        // Callers read only the coordinates, so the provider name is left empty.
        Location loc = new Location("");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    /** Returns priority cities or all visible VTM cities for filtering. */
    static ArrayList getCityNames() {
        ArrayList<String> cityList = new ArrayList();
        ArrayList<String> priorityCities = GeocodingSettings.getPriorityCityList();
        if (priorityCities != null && !priorityCities.isEmpty()) {
            CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
            String selectedCityName = null;
            if (selectedCity != null) {
                selectedCityName = selectedCity.getName();
            }
            // Reversing, appending and reversing again puts the selected city at the front: [B,C]
            // becomes [C,B], then [C,B,A], then [A,B,C]. The list returned by getPriorityCityList
            // is modified and returned itself.
            boolean found = AddressSuggestSorter.containsIgnoreCase(priorityCities, selectedCityName);
            if (!found && selectedCityName != null && !selectedCityName.isEmpty()) {
                Collections.reverse(priorityCities);
                priorityCities.add(selectedCityName);
                Collections.reverse(priorityCities);
            }
            return priorityCities;
        } else {
            List<CityInfo> cities = GarlaVexManager.getInstance().getVisibleCities(true);
            if (cities != null && !cities.isEmpty()) {
                for (CityInfo cityInfo : cities) {
                    cityList.add(cityInfo.getName());
                }
            }
        }
        return cityList;
    }
    
    /** Returns the city radius first, then the service fallback radius. */
    static double getSearchRadius(GeocodingProvider.ProviderType providerType) {
        CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();
        if (cityInfo != null) {
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
            // A valid circle of the selected city sets the radius for every provider type.
            // Otherwise TM_GEO_SERVICE gets the geoservice setting multiplied by 1000 (5 becomes
            // 5000.0), and all other types get getMinSearchingMeters.
            if (cityCircle != null && cityCircle.isValid()) {
                return cityCircle.getRadius();
            }
        }
        double defaultRadius = GeocodingSettings.getMinSearchingMeters();
        double serviceRadius = GeocodingSettings.getGeoserviceRadius() * 1000.0;
        switch (providerType) {
            case TM_GEO_SERVICE:
                return serviceRadius;
        }
        return defaultRadius;
    }

    /** Converts an only-house search object to provider query text. */
    static String getHouseQuery(AddressForOnlyHousesSearch searchString) {
        if (searchString == null) {
            return "";
        }
        String query;
        String street = searchString.getOriginalStreetName();
        String house = searchString.getHouseNameIfHas();
        if (!TextUtils.isEmpty(house)) {
            // Ignored words are stripped from the street only when a house is present; without a
            // house the street is returned unchanged.
            query = AddressHeuristics.removeIgnoredWords(street) + " " + house;
        } else {
            query = street;
        }
        return query;
    }

    static String getStreetWithHouse(HeuristicAddress address) {
        if (address == null) {
            return "";
        }
        String street = !TextUtils.isEmpty(address.getHouse()) ? address.getStreet() + " " + address.getHouse() : (address.getStreet());
        // The part is appended with no separator, so any spacing must already be inside it.
        street += address.getPart();
        return street;
    }

    static String emptyIfNull(String text) {
        // Maps both null and "" to "".
        return TextUtils.isEmpty(text) ? "" : text;
    }

    /**
     * Checks that the parsed city is mentioned in the query and that a city list is available.
     * @param address parsed HeuristicAddress
     * @param addressText query string provided by the user
     * @return {@code true} if the query contains the city name, {@code false} otherwise
     */
    static boolean isCityInText(HeuristicAddress address, String addressText) {
        boolean containsCity = false;
        ArrayList cities = getCityNames();
        if (!TextUtils.isEmpty(addressText)
                && address != null
                && !TextUtils.isEmpty(address.getCity())
                && cities != null) {
            String query = addressText.toUpperCase();
            // This is a case-insensitive substring test, and it also needs a non-empty city list.
            // With no priority cities and no visible cities, the result is false even when the
            // text names the city.
            if (query.contains(address.getCity().toUpperCase())
                    && !cities.isEmpty()) {
                containsCity = true;
            }
        }
        return containsCity;
    }
}
