package app.address3;

import android.location.Location;
import android.text.TextUtils;

import app.address.LocalAddressRepository;
import app.address2.ZenreNixGeocoder;
import app.allalin.AllaLinSearch;
import app.allalin.AllaLinSuggestions;
import app.geocoder.parse.SearchResultParser;
import app.geocoding.YandexGeocoder;
import app.search2.AddressSearchManager;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;

/**
 * Выполняет стратегии поиска адресов через геокодеры, AllaLin и локальный репозиторий.
 */
class AddressSearcher {

    /**
     * Read once when the class loads and capped at 100, so later settings changes are not picked
     * up.
     */
    private final static String limitString = String.valueOf(Math.min(GeocodingSettings.getMaxSearchedItemsCount(), 100));
    /**
     * Ten times the configured maximum, with no cap; for example, 20 gives "200". This is also
     * fixed when the class loads.
     */
    private final static String doubleLimitString = String.valueOf(GeocodingSettings.getMaxSearchedItemsCount() * 10);
    public static final String geocoderMethod = TaxophoneApiParamsKeeper.geocoderSearchMethod();

    // Last only-houses search, reused to keep its city for follow-up text searches
    private AddressForOnlyHousesSearch mLastSearch;

    private int getResultLimit() {
        int maxSearchedItemsCount = GeocodingSettings.getMaxSearchedItemsCount();
        // At least 100; for example, 80 gives 120, and 40 gives 100.
        return Math.max((int) (maxSearchedItemsCount * 1.5), 100);
    }

    private String getCityNamesParam() {
        if (GeocodingSettings.isFilterByCity()) {
            return TextUtils.join(",", AddressUtils.getCityNames());
        }
        return null;
    }

    private String buildSearchString(HeuristicAddress address, String addressText) {
        String search = address.getStreet() + (!TextUtils.isEmpty(address.getHouse()) ? " " + address.getHouse() : "");
        // When the parser says so, the whole parsed string replaces the street and house text.
        if (address.needToUseAllString()) {
            search = address.getSearchString(addressText);
        }
        return search;
    }

    // ---- Search strategy methods (returns data from one or more providers) ----
    /**
     * Searches houses through the TM geo service near the given location,
     * falling back to {@link #searchWithHouse} when the service returns nothing.
     * @param search only-houses search
     * @param location search centre
     * @param cityName passed through to the fallback search
     * @return list of matching addresses
     */
    private ArrayList searchByHouse(AddressForOnlyHousesSearch search, Location location, String cityName) {
        // The full city list is sent only when the search has no city of its own.
        ArrayList<String> fullCityNames = AddressUtils.getCityNames();
        ArrayList<SuggestedAddress> result = SearchResultParser.searchAddresses(
                AddressUtils.getHouseQuery(search),
                AddressUtils.emptyIfNull(search.getCityName()),
                TextUtils.isEmpty(search.getCityName()) ? TextUtils.join(",", fullCityNames) : null,
                false,
                true,
                false,
                false,
                100,
                location.getLatitude(),
                location.getLongitude(),
                AddressUtils.getSearchRadius(GeocodingProvider.ProviderType.TM_GEO_SERVICE),
                !TextUtils.isEmpty(search.getHouseNameIfHas()),
                geocoderMethod);
        // Only null triggers the fallback; an empty list is returned as is.
        if (result != null) {
            return result;
        }
        return searchWithHouse(null, search, true, cityName);
    }


    /**
     * Searches the address text through the TM geo service,
     * falling back to {@link #searchWithHouse} when the service returns nothing.
     * @return list of address suggestions
     */
    private ArrayList searchByAddressText(String addressText, String cityName) {
        String currentCityName = AddressHeuristics.getCurrentCityName();
        HeuristicAddress address = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
        Location location = AddressUtils.resolveLocation(address);
        String addressCity = AddressUtils.getCityIfMatches(address, addressText);
        // The requested city and the city list are sent as alternatives, never both.
        ArrayList<SuggestedAddress> result = SearchResultParser.searchAddresses(
                AddressUtils.getStreetWithHouse(address),
                TextUtils.isEmpty(addressCity) ? null : addressCity,
                TextUtils.isEmpty(addressCity) ? getCityNamesParam() : null,
                true,
                !TextUtils.isEmpty(address.getHouse()),
                true,
                false,
                getResultLimit(),
                location.getLatitude(),
                location.getLongitude(),
                AddressUtils.getSearchRadius(GeocodingProvider.ProviderType.TM_GEO_SERVICE),
                !TextUtils.isEmpty(address.getHouse()),
                geocoderMethod
        );
        if (result != null) {
            return result;
        }
        return searchWithHouse(addressText, null, true, cityName);
    }

    // ---- Simple delegation methods ----

    /** Appends street suggestions to the local house results. */
    ArrayList searchAll(String addressText, AddressForOnlyHousesSearch search) {
        ArrayList<SuggestedAddress> results = searchHouses(addressText, search);
        // searchHouses must not return null here, or this line throws.
        results.addAll(searchStreets(addressText, search));
        return results;
    }

    /**
     * Searchs houses first and falls back to suggestions when no houses are found.
     * @param addressText address text from the user
     * @param search parsed only-houses search, or {@code null}
     * @param radius search radius (currently unused)
     * @return list of address suggestions
     */
    ArrayList searchWithFallback(String addressText, AddressForOnlyHousesSearch search, double radius) {
        ArrayList<SuggestedAddress> results = searchHouses(addressText, search);
        // A null result is passed back unchanged, with no fallback.
        if (results != null && results.isEmpty()) {
            ArrayList<SuggestedAddress> suggestions = searchSuggested(addressText, null);
            if (suggestions != null && !suggestions.isEmpty()) {
                results.addAll(suggestions);
            }
        }
        return results;
    }

    /**
     * Searchs houses first and then streets only if the house search returned no result.
     * @param addressText address text from the user
     * @param search parsed only-houses search, or {@code null}
     * @return list of suggested addresses
     */
    ArrayList searchUntilEmpty(String addressText, AddressForOnlyHousesSearch search) {
        ArrayList<SuggestedAddress> results = searchHouses(addressText, search);
        // Throws if the local search returns null.
        if (results.isEmpty()) {
            results.addAll(searchStreets(addressText, search));
        }
        return results;
    }

    /** Delegates to {@link #searchWithHouseNoStreet}. */
    ArrayList searchStreetOnly(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        return searchWithHouseNoStreet(addressText, search, cityName);
    }

    /** Delegates to {@link #searchWithPointOnly}. */
    ArrayList searchHouseOnly(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        return searchWithPointOnly(addressText, search, cityName);
    }

    /** Combines the geocoder search with street suggestions. */
    ArrayList searchQueryAndStreet(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        // Street suggestions are dropped when the geocoder returns null.
        ArrayList<SuggestedAddress> result = searchWithHouse(addressText, search, false, cityName);
        ArrayList<SuggestedAddress> streets = searchStreets(addressText, search);
        if (result != null) {
            result.addAll(streets);
        }
        return result;
    }

    /**
     * Searchs through the geocoder and falls back to suggestions when empty.
     * @param addressText address text from the user
     * @param search parsed only-houses search, or {@code null}
     * @param radius search radius (currently unused)
     * @return list of matching addresses
     */
    ArrayList searchWithFallbackRadius(String addressText, AddressForOnlyHousesSearch search, double radius, String cityName) {
        ArrayList<SuggestedAddress> results = searchWithHouse(addressText, search, false, cityName);
        if (results != null && results.isEmpty()) {
            ArrayList<SuggestedAddress> suggestions = searchSuggested(addressText, null);
            if (suggestions != null && !suggestions.isEmpty()) {
                results.addAll(suggestions);
            }
        }
        return results;
    }

    /** Searchs exact addresses first and falls back to streets when the exact search is empty. */
    ArrayList searchQueryOrStreet(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        ArrayList<SuggestedAddress> result = searchWithHouse(addressText, search, false, cityName);
        if (result != null && result.isEmpty()) {
            result.addAll(searchStreets(addressText, search));
        }
        return result;
    }

    // ---- Complex search methods ----

    /**
     * Runs the smart search and appends the geo service suggestions.
     * @param addressText address text from the user
     * @param search parsed only-houses search, or {@code null}
     * @return list from the smart search, with non-empty geo service results appended
     */
    ArrayList searchCombined(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        // Both inputs null gives an empty list without any network call.
        if (addressText == null && search == null) {
            return new ArrayList();
        }
        ArrayList<SuggestedAddress> combinedList = searchSmart(addressText, search, cityName);
        // The cityName argument is sent to the geocoder as its ZenreNix ID.
        ArrayList<SuggestedAddress> gisList = searchGeoSuggestion(addressText, cityName);
        if (combinedList != null && gisList != null && !gisList.isEmpty()) {
            combinedList.addAll(gisList);
        }
        return combinedList;
    }

    /**
     * Searchs with the smart path and also appends the geocoder search results.
     * @param addressText address text from the user
     * @param search parsed only-houses search, or {@code null}
     * @return combined list of addresses
     */
    ArrayList searchSmartAll(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        ArrayList<SuggestedAddress> smartList = searchSmart(addressText, search, cityName);
        ArrayList<SuggestedAddress> suggestList = searchWithHouse(addressText, search, false, cityName);
        if (smartList != null) {
            // Throws if searchWithHouse returns null while the smart list does not.
            smartList.addAll(suggestList);
        }
        return smartList;
    }

    /** Searchs smartly and appends non-empty street suggestions. */
    ArrayList searchSmartOrStreets(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        ArrayList<SuggestedAddress> smartList = searchSmart(addressText, search, cityName);
        ArrayList<SuggestedAddress> street = searchStreets(addressText, search);
        if (smartList != null && street != null && !street.isEmpty()) {
            smartList.addAll(street);
        }
        return smartList;
    }

    /** Searchs smartly and falls back to geo suggestions when the smart search is empty. */
    ArrayList searchSmartFallback(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        if (addressText == null && search == null) {
            return new ArrayList();
        }
        ArrayList<SuggestedAddress> smartList = searchSmart(addressText, search, cityName);
        if (smartList != null && smartList.isEmpty()) {
            ArrayList<SuggestedAddress> suggestList = searchGeoSuggestion(addressText, cityName);
            if (suggestList != null) {
                smartList.addAll(suggestList);
            }
        }
        return smartList;
    }

    /** Searchs smartly and falls back to street suggestions when the smart search is empty. */
    ArrayList searchSmartStreets(String addressText, AddressForOnlyHousesSearch search, String cityName) {
        ArrayList<SuggestedAddress> smartList = searchSmart(addressText, search, cityName);
        if (smartList != null && smartList.isEmpty()) {
            ArrayList<SuggestedAddress> suggestList = searchStreets(addressText, search);
            if (suggestList != null) {
                smartList.addAll(suggestList);
            }
        }
        return smartList;
    }

    /**
     * Gets suggestions from AllaLin, filtered by address type.
     *
     * @param addressText Text from autocompleted view and text.
     * @param search      object of searcher.
     * @return list of suggested addresses.
     */
    ArrayList searchSuggested(String addressText, AddressForOnlyHousesSearch search) {
        String departureLatLng = AddressSearchManager.getInstance().getDepartureLatLng();
        String departureLngLat = AddressSearchManager.getInstance().getDepartureLngLat();
        String coordinates = AllaLinSearch.getLocationParam();
        // With only a search object, the query is rebuilt from its city and street; a missing city
        // is left out.
        if (addressText == null && search != null) {
            addressText = (TextUtils.isEmpty(search.getCityName()) ? "" : search.getCityName() + " ") + search.getOriginalStreetName() + ", ";
        } else if (search == null && addressText != null) {
            String sessionId = AddressSearchManager.getInstance().getSessionId();
            if (sessionId != null && !sessionId.isEmpty()) {
                // The session id is prefixed to the query text itself, and that prefixed text is
                // also what gets parsed below.
                addressText = sessionId + " " + addressText;
            }
        }
        // Coordinates and both departure point strings are sent only when all three are present;
        // otherwise the search is scoped by the 2GIS region id instead.
        boolean notEmpty = !TextUtils.isEmpty(coordinates) && !TextUtils.isEmpty(departureLatLng) && !TextUtils.isEmpty(departureLngLat);
        ArrayList<SuggestedAddress> result;
        result = AllaLinSuggestions.search(
                addressText,
                !notEmpty ? String.valueOf(GeocodingSettings.getTwoGisRegionId()) : null,
                limitString,
                GeocodingSettings.getTwoGisApiKey(),
                !notEmpty ? null : coordinates,
                !notEmpty ? null : departureLatLng,
                !notEmpty ? null : departureLngLat);
        String currentCityName = AddressHeuristics.getCurrentCityName();
        HeuristicAddress heuristicAddress = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
        if (search != null) {
            result = AddressSuggestSorter.filterByAddressType(result, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.HOUSE);
        } else if (TextUtils.isEmpty(heuristicAddress.getHouse())) {
            result = AddressSuggestSorter.filterByAddressType(result, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return result;
    }

    /**
     * Get address from GeoService
     *
     * @param addressText  text from user
     * @param zenreNixID passed through to the geocoder
     * @return list of addresses, or {@code null} when there is no text
     */
    ArrayList searchGeoSuggestion(String addressText, String zenreNixID) {
        // Returns null, not an empty list; callers check for null before appending.
        if (addressText == null) {
            return null;
        }
        String currentCityName = AddressHeuristics.getCurrentCityName();
        HeuristicAddress address = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
        String city = AddressUtils.buildFullAddress(addressText, address);
        String cityStr = !TextUtils.isEmpty(city) ? city : null;
        String search = buildSearchString(address, addressText);
        return ZenreNixGeocoder.searchAddresses(search, null, cityStr, doubleLimitString, true,
                false, false, !TextUtils.isEmpty(address.getHouse()), false, zenreNixID);
    }

    // ---- Primary search-by-step methods ----

    /**
     * First step in the chain: search the local repository.
     * With an only-houses search, looks up its city, street and house;
     * otherwise parses the address text first.
     */
    ArrayList searchHouses(String addressText, AddressForOnlyHousesSearch search) {
        if (search != null) {
            return LocalAddressRepository.searchHouses(search.getCityName(),
                    search.getOriginalStreetName(), search.getHouseNameIfHas());
        }
        String currentCityName = AddressHeuristics.getCurrentCityName();
        HeuristicAddress info = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
        // Removes the city from the street so the local lookup does not match on the city name.
        info.setStreet(AddressHeuristics.removeSubstring(info.getStreet(), info.getCity()));
        ArrayList<SuggestedAddress> result = LocalAddressRepository.searchLocal(info);
        if (TextUtils.isEmpty(info.getHouse())) {
            result = AddressSuggestSorter.filterByAddressType(result, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
        }
        return result;
    }

    /**
     * Searches through ZenreNixGeocoder, reusing the city of the last only-houses search
     * when the first word of the text matches its street.
     *
     * @param addressText  text from user.
     * @param search       only-houses search, or {@code null}.
     * @param exact        exact-search flag for the geocoder.
     * @param zenreNixID passed through to the geocoder.
     */
    ArrayList searchWithHouse(String addressText, AddressForOnlyHousesSearch search, boolean exact, String zenreNixID) {
        ArrayList<SuggestedAddress> data = null;
        String cityAsAddress = null;
        if (search != null) {
            // A new only-houses search is kept for later text searches.
            mLastSearch = search;
        } else if (mLastSearch != null && mLastSearch.getOriginalStreetName() != null) {
            // Only the first word is compared, and only when it is followed by a space; one-word
            // text always clears the saved search. The text must not be null in this branch.
            int lastIndex = mLastSearch.getOriginalStreetName().indexOf(" ");
            String lastTextSearch = lastIndex != -1 ? mLastSearch.getOriginalStreetName().substring(0, lastIndex) : null;
            int textIndex = addressText.indexOf(" ");
            String textSearch = textIndex != -1 ? addressText.substring(0, textIndex) : null;
            if (lastTextSearch == null || textSearch == null || !lastTextSearch.trim().equalsIgnoreCase(textSearch.trim())) {
                mLastSearch = null;
            } else {
                // When the first words match, the earlier search's city is reused in place of the
                // city taken from the text.
                cityAsAddress = mLastSearch.getCityName();
            }
        }
        if (search != null) {
            data = AddressSuggestSorter.filterByAddressType(ZenreNixGeocoder.searchAddresses(
                    search.getOriginalStreetName(),
                    search.getHouseNameIfHas() != null ? search.getHouseNameIfHas() : "",
                    search.getCityName() != null ? search.getCityName() : null,
                    doubleLimitString,
                    exact, true, true, false, false, zenreNixID), SuggestedAddress.AddressType.HOUSE);
        } else {
            String currentCityName = AddressHeuristics.getCurrentCityName();
            HeuristicAddress info = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
            String searchText = buildSearchString(info, addressText);
            // Extra house text is sent only when the search string does not already end with the
            // house. The parser must return a non-null house and part here.
            String additionalSearch = searchText.endsWith(info.getHouse().trim()) ? null : info.getHouse().trim() + " " + info.getPart().trim();
            if (cityAsAddress == null) {
                // A city from the saved search wins over one built from the text.
                cityAsAddress = AddressUtils.buildFullAddress(addressText, info);
            }
            data = ZenreNixGeocoder.searchAddresses(searchText, !TextUtils.isEmpty(additionalSearch) ? additionalSearch : null,
                    !TextUtils.isEmpty(cityAsAddress) ? cityAsAddress : null,
                    doubleLimitString, exact, true, false, false, false, zenreNixID);
            if (TextUtils.isEmpty(info.getHouse())) {
                data = AddressSuggestSorter.filterByAddressType(data, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
        }
        return data;
    }

    /**
     * Same as {@link #searchWithHouse(String, AddressForOnlyHousesSearch, boolean, String)}
     * with other geocoder flags.
     */
    ArrayList searchWithHouseNoStreet(String addressText, AddressForOnlyHousesSearch search, String zenreNixID) {
        ArrayList<SuggestedAddress> data = null;
        String cityAsAddress = null;
        if (search != null) {
            mLastSearch = search;
        } else if (mLastSearch != null && mLastSearch.getOriginalStreetName() != null) {
            // Same first-word matching as in searchWithHouse.
            int lastIndex = mLastSearch.getOriginalStreetName().indexOf(" ");
            String lastTextSearch = lastIndex != -1 ? mLastSearch.getOriginalStreetName().substring(0, lastIndex) : null;
            int textIndex = addressText.indexOf(" ");
            String textSearch = textIndex != -1 ? addressText.substring(0, textIndex) : null;
            if (lastTextSearch == null || textSearch == null || !lastTextSearch.trim().equalsIgnoreCase(textSearch.trim())) {
                mLastSearch = null;
            } else {
                cityAsAddress = mLastSearch.getCityName();
            }
        }
        // The flags differ from searchWithHouse: exact is always false and the fourth flag is set.
        if (search != null) {
            data = AddressSuggestSorter.filterByAddressType(ZenreNixGeocoder.searchAddresses(
                    search.getOriginalStreetName(),
                    search.getHouseNameIfHas() != null ? search.getHouseNameIfHas() : "",
                    search.getCityName() != null ? search.getCityName() : null,
                    doubleLimitString,
                    false, true, true, true, false, zenreNixID), SuggestedAddress.AddressType.HOUSE);
        } else {
            String currentCityName = AddressHeuristics.getCurrentCityName();
            HeuristicAddress heuristAddr = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
            String searchText = buildSearchString(heuristAddr, addressText);
            String additionalSearch = searchText.endsWith(heuristAddr.getHouse().trim()) ? null : heuristAddr.getHouse().trim() + " " + heuristAddr.getPart().trim();
            if (cityAsAddress == null) {
                cityAsAddress = AddressUtils.buildFullAddress(addressText, heuristAddr);
            }
            data = ZenreNixGeocoder.searchAddresses(searchText,
                    !TextUtils.isEmpty(additionalSearch) ? additionalSearch : null,
                    !TextUtils.isEmpty(cityAsAddress) ? cityAsAddress : null,
                    doubleLimitString, false, true, false, true, false, zenreNixID);
            if (TextUtils.isEmpty(heuristAddr.getHouse())) {
                data = AddressSuggestSorter.filterByAddressType(data, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
        }
        return data;
    }

    /**
     * Same as {@link #searchWithHouse(String, AddressForOnlyHousesSearch, boolean, String)}
     * with other geocoder flags.
     */
    ArrayList searchWithPointOnly(String addressText, AddressForOnlyHousesSearch search, String zenreNixID) {
        ArrayList<SuggestedAddress> data;
        String cityAsAddress = null;
        if (search != null) {
            mLastSearch = search;
        } else if (mLastSearch != null && mLastSearch.getOriginalStreetName() != null) {
            // Same first-word matching as in searchWithHouse.
            int lastIndex = mLastSearch.getOriginalStreetName().indexOf(" ");
            String lastTextSearch = lastIndex != -1 ? mLastSearch.getOriginalStreetName().substring(0, lastIndex) : null;
            int textIndex = addressText.indexOf(" ");
            String textSearch = textIndex != -1 ? addressText.substring(0, textIndex) : null;
            if (lastTextSearch == null || textSearch == null || !lastTextSearch.trim().equalsIgnoreCase(textSearch.trim())) {
                mLastSearch = null;
            } else {
                cityAsAddress = mLastSearch.getCityName();
            }
        }
        if (search != null) {
            // The flags differ from searchWithHouse: exact is false and the fifth flag is set.
            data = ZenreNixGeocoder.searchAddresses(
                    search.getOriginalStreetName(), search.getHouseNameIfHas() != null ? search.getHouseNameIfHas() : "",
                    search.getCityName() != null ? search.getCityName() : null, doubleLimitString,
                    false, true, false, false, true, zenreNixID);
            data = AddressSuggestSorter.filterByAddressType(data, SuggestedAddress.AddressType.HOUSE);

        } else {
            String currentCityName = AddressHeuristics.getCurrentCityName();
            HeuristicAddress heuristAddr = AddressHeuristics.parseAddress(addressText, AddressHeuristics.createPatternSet(), currentCityName);
            String searchText = buildSearchString(heuristAddr, addressText);
            String additionalSearch = searchText.endsWith(heuristAddr.getHouse().trim()) ? null : heuristAddr.getHouse().trim() + " " + heuristAddr.getPart().trim();
            if (cityAsAddress == null) {
                cityAsAddress = AddressUtils.buildFullAddress(addressText, heuristAddr);
            }
            data = ZenreNixGeocoder.searchAddresses(searchText,
                    !TextUtils.isEmpty(additionalSearch) ? additionalSearch : null,
                    !TextUtils.isEmpty(cityAsAddress) ? cityAsAddress : null, doubleLimitString,
                    false, true, false,
                    false, true, zenreNixID);
            if (TextUtils.isEmpty(heuristAddr.getHouse())) {
                data = AddressSuggestSorter.filterByAddressType(data, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
        }
        return data;
    }

    /**
     * Smart search: with an only-houses search, queries the TM geo service near the resolved
     * location (falling back to {@link #searchWithHouse}) and keeps matching houses; otherwise
     * searches the text, filters by known cities when needed and, without a house,
     * keeps only points and streets.
     *
     * @param address      text from user.
     * @param addressText  only-houses search object (or {@code null}).
     * @param zenreNixID passed through to the geocoders.
     * @return list with addresses or null.
     */
    ArrayList searchSmart(String address, AddressForOnlyHousesSearch addressText, String zenreNixID) {
        if (address == null && addressText == null) {
            return new ArrayList();
        }
        String currentCityName = AddressHeuristics.getCurrentCityName();
        HeuristicAddress parsedAddress = AddressHeuristics.parseAddress(address, AddressHeuristics.createPatternSet(), currentCityName);
        // Resolved before branching; only the house branch uses it directly.
        Location location = AddressUtils.resolveLocation(parsedAddress);
        if (addressText != null) {
            ArrayList<SuggestedAddress> result = searchByHouse(addressText, location, zenreNixID);
            if (result == null || result.isEmpty()) {
                // Runs when the geo service result is null or empty.
                result = searchWithHouse(address, addressText, false, zenreNixID);
            }
            // Keeps results matching the search, then houses only.
            result = AddressSuggestSorter.filterByHouseSearch(result, addressText);
            result = AddressSuggestSorter.filterByAddressType(result, SuggestedAddress.AddressType.HOUSE);
            return result;
        } else {
            ArrayList<SuggestedAddress> result = searchByAddressText(address, zenreNixID);
            // Filters by known cities when the setting is on or when the text names a known city.
            boolean filterByCity = GeocodingSettings.isFilterByCity() || AddressUtils.isCityInText(parsedAddress, address);
            if (filterByCity) {
                result = AddressSuggestSorter.filterByKnownCities(result, parsedAddress, address);
            }
            // The text is parsed again with the same inputs as parsedAddress.
            HeuristicAddress parsed = AddressHeuristics.parseAddress(address, AddressHeuristics.createPatternSet(), currentCityName);
            // Without a parsed house keep only points and streets
            if (TextUtils.isEmpty(parsed.getHouse())) {
                result = AddressSuggestSorter.filterByAddressType(result, SuggestedAddress.AddressType.POINT, SuggestedAddress.AddressType.STREET);
            }
            return result;
        }
    }

    /** Searchs Yandex street suggestions. */
    ArrayList searchStreets(String addressText, AddressForOnlyHousesSearch search) {
        ArrayList<SuggestedAddress> result;
        if(search != null) {
            String text = search.getOriginalStreetName() + (search.getHouseNameIfHas() != null ? " " + search.getHouseNameIfHas() : "");
            // Both branches query Yandex using the region and current location from
            // AddressSearchManager.
            result = YandexGeocoder.fetchAddresses(text, AddressSearchManager.getInstance().getRegionCoordinates(),
                    AddressSearchManager.getInstance().getCurrentLocationString());
            if(search.getCityName() != null) {
                // Results are filtered by city only when the search carries one.
                result = AddressSuggestSorter.filterBySubtitleCity(result, search.getCityName());
            }
        } else {
            result = YandexGeocoder.fetchAddresses(addressText, AddressSearchManager.getInstance().getRegionCoordinates(),
                    AddressSearchManager.getInstance().getCurrentLocationString());
        }
        return result;
    }
}
