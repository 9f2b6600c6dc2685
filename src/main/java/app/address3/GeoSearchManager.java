/*
 * Runs an address search against the geocoding source chosen in settings and post-processes the
 * results. getGeocodingSource maps the stored setting code to a GeocodingManager.GeocodingSource,
 * and both search methods switch on it to pick one GeocodingManager method, passing search radii
 * from getSourceRadius. Position searches return the backend list as it is. Text searches then go
 * through area filtering, optional city and street filtering, ranking by AddressSuggestSorter,
 * truncation and focus filtering. Both searches return an empty list instead of null.
 */
package app.address3;

import app.geo.GeoUtils;
import app.log.AppLogger;
import app.map.MapSettings;
import app.search2.AddressSearchManager;
import app.garlavex.GarlaVexManager;

import address.model.AddressFocus;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoSearchManager {
    /**
     * The manager is fetched once, when the singleton is created.
     */
    private final GeocodingManager geocodingManager = GeocodingManager.getInstance();
    private static GeoSearchManager instance;

    private GeoSearchManager() {
    }

    /**
     * The single instance is created on the first call and reused on later calls.
     */
    public static GeoSearchManager getInstance() {
        if (instance == null) {
            instance = new GeoSearchManager();
        }
        return instance;
    }

    /**
     * The setting is read on every call, so a changed source applies to the next search.
     */
    public GeocodingManager.GeocodingSource getGeocodingSource() {
        return GeocodingManager.GeocodingSource.fromCode(GeocodingSettings.getGeocodingSource());
    }

    /**
     * Returns addresses near the given position. The radius arguments come from getSourceRadius
     * for the source enum named in each call; the YANDEX case passes none. The default case and a
     * null result from the backend both give an empty list.
     */
    public ArrayList searchByPosition(GeoPosition geoPosition) {
        GeocodingManager.GeocodingSource sourceType = this.getGeocodingSource();
        ArrayList positions;

        switch (sourceType) {
            case LOCAL:
                positions = this.geocodingManager.searchNearbyLocal(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.LOCAL));
                break;
            case TAXI_MASTER:
                positions = this.geocodingManager.searchNearbyTaxiMaster(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TAXI_MASTER));
                break;
            case YANDEX:
                positions = this.geocodingManager.searchNearbyYandex(geoPosition);
                break;
            case GOOGLE:
                positions = this.geocodingManager.searchNearbyGoogle(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.GOOGLE));
                break;
            case TM_GEO_SERVICE:
                positions = this.geocodingManager.searchNearbyGeoService(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TM_GEO_SERVICE));
                break;
            case LOCAL_THEN_YANDEX:
                positions = this.geocodingManager.searchNearbyLocalThenYandex(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.LOCAL));
                break;
            case LOCAL_AND_YANDEX:
                positions = this.geocodingManager.searchNearbyLocalAndYandex(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                positions = this.geocodingManager.searchNearbyTaxiMasterThenYandex(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TAXI_MASTER));
                break;
            case TAXI_MASTER_AND_YANDEX:
                positions = this.geocodingManager.searchNearbyZenreNix(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                positions = this.geocodingManager.searchNearbyGeoServiceThenYandex(geoPosition,geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                positions = this.geocodingManager.searchNearbyGeoServiceAndTaxiMaster(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TM_GEO_SERVICE), geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                positions = this.geocodingManager.searchNearbyGeoServiceAndYandex(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                positions = this.geocodingManager.searchNearbyGeoServiceAndGoogle(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TM_GEO_SERVICE), geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.GOOGLE));
                break;
            case DOUBLE_GIS:
                positions = this.geocodingManager.searchNearbyTwoGis(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.DOUBLE_GIS));
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                positions = this.geocodingManager.searchNearbyTaxiMasterThenTwoGis(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TAXI_MASTER), geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.DOUBLE_GIS));
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                positions = this.geocodingManager.searchNearbyGeoServiceThenGoogle(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TM_GEO_SERVICE), geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.GOOGLE));
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                positions = this.geocodingManager.searchNearbyLocalThenTwoGis(geoPosition,  geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.LOCAL), geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.DOUBLE_GIS));
                break;
            case TAXI_MASTER_AND_MAP_MD:
                positions = this.geocodingManager.searchNearbyTaxiMasterAndMapMd(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.GOOGLE));
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                positions = this.geocodingManager.searchNearbyTaxiMasterAndTwoGis(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.TAXI_MASTER));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                positions = this.geocodingManager.searchNearbyTaxiMasterAndGoogle(geoPosition, geocodingManager.getSourceRadius(GeocodingManager.GeocodingSource.GOOGLE));
                break;
            default:
                positions = new ArrayList();
        }

        if (positions == null) {
            positions = new ArrayList();
        }

        return positions;
    }

    /**
     * Passes the query and houseInfo to the chosen backend, then filters, ranks and trims what
     * comes back. The returned list is never null.
     */
    public ArrayList searchAddresses(String query,
                                     AddressForOnlyHousesSearch houseInfo,
                                     AddressFocus type,
                                     String mapCityName) {
        GeocodingManager.GeocodingSource sourceType = this.getGeocodingSource();
        ArrayList addresses;

        switch (sourceType) {
            case LOCAL:
                addresses = this.geocodingManager.searchTextLocal(query, houseInfo);
                break;
            case TAXI_MASTER:
                addresses = this.geocodingManager.searchTextTaxiMaster(query, houseInfo, false, mapCityName);
                break;
            case YANDEX:
                addresses = this.geocodingManager.searchTextYandex(query, houseInfo);
                break;
            case GOOGLE:
                // This case alone builds its query through appendHouseName, which can turn a null
                // query plus a house context into "street house" text.
                addresses = this.geocodingManager.searchTextGoogle(this.appendHouseName(query, houseInfo), mapCityName);
                break;
            case TM_GEO_SERVICE:
                addresses = this.geocodingManager.searchTextGeoService(query, houseInfo, mapCityName);
                break;
            case LOCAL_THEN_YANDEX:
                addresses = this.geocodingManager.searchTextLocalThenYandex(query, houseInfo);
                break;
            case LOCAL_AND_YANDEX:
                addresses = this.geocodingManager.searchTextLocalAndYandex(query, houseInfo);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                addresses = this.geocodingManager.searchTextTaxiMasterThenYandex(query, houseInfo, mapCityName);
                break;
            case TAXI_MASTER_AND_YANDEX:
                addresses = this.geocodingManager.searchTextTaxiMasterAndYandex(query, houseInfo, mapCityName);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                addresses = this.geocodingManager.searchTextGeoServiceThenYandex(query, houseInfo, mapCityName);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                addresses = this.geocodingManager.searchTextGeoServiceAndTaxiMaster(query, houseInfo, mapCityName);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                addresses = this.geocodingManager.searchZenreNixHouses(query, houseInfo, mapCityName);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                addresses = this.geocodingManager.searchTextGeoServiceAndGoogle(query, houseInfo, mapCityName);
                break;
            case DOUBLE_GIS:
                addresses = this.geocodingManager.searchTextTwoGis(query, houseInfo);
                break;
            case TAXI_MASTER_THEN_DOUBLE_GIS:
                addresses = this.geocodingManager.searchTextTaxiMasterThenTwoGis(query, houseInfo, mapCityName);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                addresses = this.geocodingManager.searchZenreNixThenYandexHouses(query, houseInfo, mapCityName);
                break;
            case LOCAL_THEN_DOUBLE_GIS:
                addresses = this.geocodingManager.searchTextLocalThenTwoGis(query, houseInfo);
                break;
            case TAXI_MASTER_AND_MAP_MD:
                addresses = this.geocodingManager.searchTextTaxiMasterAndMapMd(query, houseInfo, mapCityName);
                break;
            case TAXI_MASTER_AND_DOUBLE_GIS_BY_TM:
                addresses = this.geocodingManager.searchTextTaxiMasterAndTwoGis(query, houseInfo, mapCityName);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                // Makes the same call as the TAXI_MASTER case, but with the flag set to true.
                addresses = this.geocodingManager.searchTextTaxiMaster(query, houseInfo, true, mapCityName);
                break;
            default:
                addresses = new ArrayList();
        }

        // Area filtering happens only when a city is selected; without one, the results keep every
        // entry wherever it is.
        CityInfo currentCity = GarlaVexManager.getInstance().findSelectedCity();
        if (currentCity != null && addresses != null) {
            CityInfo.CityCircle region = currentCity.getCityCircle();
            // The city's own circle is used when it is present and valid; otherwise a circle
            // around the current map position is tried.
            if (region != null && region.isValid()) {
                List<SuggestedAddress> insideRegion = new ArrayList<>();

                for (final SuggestedAddress address : (ArrayList<SuggestedAddress>) addresses) {
                    // Since && binds tighter than ||, an entry is kept if it has coordinates
                    // inside the circle or is a street; null entries, and non-street entries
                    // without coordinates, are dropped.
                    if (
                            address != null && address.withCoordinates() && GeoUtils.isInsideCircle(address.getLatitude(), address.getLongitude(), region) ||
                                    address != null && address.isStreet()
                    ) {
                        insideRegion.add(address);
                    }
                }

                // The list is cleared and refilled, so the filtered entries stay in the same list
                // object the backend returned.
                addresses.clear();
                addresses.addAll(insideRegion);
            } else {
                MapGeoPosition point = MapSettings.getInstance().getPosition();
                double radius = AddressSearchManager.getInstance().getRadiusMeters();
                // The map fallback needs map coordinates and a positive radius from
                // AddressSearchManager, or the results stay unfiltered; the cast to int drops the
                // fraction, so 1500.7 metres becomes 1500.
                if (point.withCoordinates() && radius > 0) {
                    CityInfo.CityCircle circle = new CityInfo.CityCircle(point.getLatitude(), point.getLongitude(), (int) radius, 0);
                    List<SuggestedAddress> insideRegion = new ArrayList<>();

                    for (final SuggestedAddress address : (ArrayList<SuggestedAddress>) addresses) {
                        if (
                                address != null && address.withCoordinates() && GeoUtils.isInsideCircle(address.getLatitude(), address.getLongitude(), circle) ||
                                        address != null && address.isStreet()
                        ) {
                            insideRegion.add(address);
                        }
                    }

                    addresses.clear();
                    addresses.addAll(insideRegion);
                }
            }
        }

        if (addresses != null && !addresses.isEmpty()) {
            // City and street filtering runs when either setting is on; the query is upper-cased
            // and normalized first, and a null query is filtered against "".
            if (GeocodingSettings.isFilterByCity() || GeocodingSettings.isStrictSearchInGoogle()) {
                if (query != null) {
                    String normalized = AddressSuggestSorter.normalizeQuery(query.toUpperCase());
                    addresses = AddressSuggestSorter.filterByCityAndStreet(addresses, normalized);
                } else {
                    addresses = AddressSuggestSorter.filterByCityAndStreet(addresses, "");
                }
            }

            // The ranking text is the query, else the text built from houseInfo, else "".
            String searchText = "";
            if (query != null) {
                searchText = query;
            } else if (houseInfo != null) {
                // With no query, a ranking text is built from the house search context as "city
                // street"; a missing city is left out.
                searchText = (houseInfo.getCityName() != null ? houseInfo.getCityName() + " " : "") + houseInfo.getOriginalStreetName();
            }

            // Hyphens become spaces, so "A-B" is ranked the same way as "A B".
            searchText = searchText.replace("-", " ");
            Comparator comparator = AddressSuggestSorter.createComparator(addresses, searchText);

            // A SearchCanceledException during the sort logs and returns an empty list.
            // Collections.sort can throw IllegalArgumentException when a comparator breaks its
            // contract; in that case the list is returned in its current order, and truncation,
            // focus filtering and the sortInfo reset are skipped.
            try {
                Collections.sort(addresses, comparator);
            } catch (SearchCanceledException e) {
                AppLogger.getInstance().logException(e);
                return new ArrayList();
            } catch (IllegalArgumentException ignored) {
                return addresses;
            }
            // Only plain text queries are cut to the sorter's limit; when houseInfo is given,
            // every ranked result is kept.
            if (houseInfo == null && query != null) {
                addresses = AddressSuggestSorter.truncateToLimit(addresses);

            }
            addresses = AddressSuggestSorter.filterByOrderType(addresses, type);
            // sortInfo is cleared on each remaining entry once ranking and filtering are done.
            this.clearSortInfo(addresses);
        }

        // A null list from the backend skips all the steps above and is replaced here, so callers
        // always get a list.
        if (addresses == null) {
            addresses = new ArrayList();
        }

        return addresses;
    }

    /**
     * Sets sortInfo to null on each entry; a null or empty list is left alone.
     */
    private void clearSortInfo(
            ArrayList<SuggestedAddress> addresses) {
        if (addresses != null && !addresses.isEmpty()) {

            for (final SuggestedAddress address : addresses) {
                address.sortInfo = null;
            }
        }

    }

    /**
     * Builds "street house" from houseInfo only when the query is null and a non-empty house name
     * exists: street "Lenina" with house "12" gives "Lenina 12". Otherwise the query comes back
     * unchanged, possibly null.
     */
    private String appendHouseName(String query,
                                   AddressForOnlyHousesSearch houseInfo) {
        if (query == null && houseInfo != null) {
            String house = houseInfo.getHouseNameIfHas();
            if (house != null && !house.isEmpty()) {
                query = String.format("%1$s %2$s",
                        houseInfo.getOriginalStreetName(),
                        house);
            }
        }

        return query;
    }
}
