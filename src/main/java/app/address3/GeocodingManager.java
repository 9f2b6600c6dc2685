/*
 * Maps each GeocodingSource to a routine that looks up addresses near a position through one or
 * two geocoders and returns an ArrayList of results. Text queries are forwarded to one shared
 * AddressSearcher. The private single-geocoder helpers (local, taxiMaster, google, yandex,
 * geoService, twoGis) do the lookups. The public searchNearby methods combine them in one of two
 * ways: as a fallback, where the second geocoder runs only when the first returns null or an empty
 * list, or as a join, where both lists are concatenated. getSourceRadius supplies the radii, and
 * the class is a lazily created singleton whose only state is the searcher.
 */
package app.address3;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;
import java.util.Locale;

import app.address.LocalAddressFinder;
import app.address2.GeocodingSearch;
import app.allalin.AllaLinSearch;
import app.geocoder.parse.ReverseGeocodeParser;
import app.geocoding.GeocodingUtils;

/**
 * The geocoders behind the address search. A geocoding source names one geocoder or two:
 * "A_THEN_B" asks B only when A finds nothing, "A_AND_B" joins both answers.
 * Search by position: local database, the taxi server (with or without its Google/2GIS/Map.md
 * backends), Yandex, the TM geo service, 2GIS. Search by text goes through {@link AddressSearcher}.
 * All calls block: run them off the main thread.
 */
public class GeocodingManager {

    /**
     * The codes run from -1 to 19 with no gaps. fromCode relies on each code being unique, since
     * it returns the first constant whose code matches.
     */
    public enum GeocodingSource {
        UNKNOWN(-1),
        LOCAL(0),
        TAXI_MASTER(1),
        YANDEX(2),
        GOOGLE(3),
        TM_GEO_SERVICE(4),
        LOCAL_THEN_YANDEX(5),
        LOCAL_AND_YANDEX(6),
        TAXI_MASTER_THEN_YANDEX(7),
        TAXI_MASTER_AND_YANDEX(8),
        TM_GEO_SERVICE_THEN_YANDEX(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_AND_YANDEX(11),
        TM_GEO_SERVICE_AND_GOOGLE(12),
        DOUBLE_GIS(13),
        TAXI_MASTER_THEN_DOUBLE_GIS(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15),
        LOCAL_THEN_DOUBLE_GIS(16),
        TAXI_MASTER_AND_MAP_MD(17),
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM(18),
        TAXI_MASTER_AND_GOOGLE(19);

        private final int code;

        GeocodingSource(int code) {
            this.code = code;
        }

        /** The source with the customization's code; UNKNOWN for any other code. */
        public static GeocodingSource fromCode(int code) {
            // A linear scan over values(): 13 returns DOUBLE_GIS. -1 returns UNKNOWN by matching
            // UNKNOWN's own code, which is the same result as an unmatched code such as 42.
            for (GeocodingSource source : values()) {
                if (source.code == code) {
                    return source;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Created on first use. getInstance is synchronized, so threads that call it at the same time
     * still share one instance and one AddressSearcher.
     */
    private static GeocodingManager instance;

    /**
     * The single searcher that every text search delegates to, shared by all callers of the
     * singleton.
     */
    private final AddressSearcher searcher = new AddressSearcher();

    private GeocodingManager() {
    }

    public static synchronized GeocodingManager getInstance() {
        if (instance == null) {
            instance = new GeocodingManager();
        }
        return instance;
    }

    /**
     * Search radius of a single geocoder, in metres (see {@link AddressUtils#getSearchRadius}).
     */
    public double getSourceRadius(GeocodingSource source) {
        // Only the five single geocoders get their own type; every combined source, TAXI_MASTER
        // and UNKNOWN fall to the default. For example, LOCAL_THEN_YANDEX yields the TAXI_MASTER
        // radius, not the LOCAL one.
        GeocodingProvider.ProviderType type;
        switch (source) {
            case LOCAL:
                type = GeocodingProvider.ProviderType.LOCAL;
                break;
            case YANDEX:
                type = GeocodingProvider.ProviderType.YANDEX;
                break;
            case GOOGLE:
                type = GeocodingProvider.ProviderType.GOOGLE;
                break;
            case TM_GEO_SERVICE:
                type = GeocodingProvider.ProviderType.TM_GEO_SERVICE;
                break;
            case DOUBLE_GIS:
                type = GeocodingProvider.ProviderType.DOUBLE_GIS;
                break;
            default:
                type = GeocodingProvider.ProviderType.TAXI_MASTER;
        }
        return AddressUtils.getSearchRadius(type);
    }

    // ---- single geocoders by position ----

    private ArrayList local(GeoPosition position, double radius) {
        // The application instance is passed as the context rather than a screen's.
        return LocalAddressFinder.findNearby(position, radius, TaxophoneApplication.instance());
    }

    private ArrayList taxiMaster(GeoPosition position, double radius, boolean google, boolean twoGis, boolean mapMd) {
        // The caller's three flags choose which extra backends the taxi server also asks. The
        // fourth argument is always true here, whereas google() passes true, false, false, false.
        return GeocodingSearch.search(position, radius, google, true, twoGis, mapMd);
    }

    private ArrayList google(GeoPosition position, double radius) {
        return GeocodingSearch.search(position, radius, true, false, false, false);
    }

    private ArrayList yandex(GeoPosition position) {
        // Takes no radius, so every Yandex search by position ignores the radius its caller
        // passed.
        return GeocodingUtils.geocodeYandex(position);
    }

    private ArrayList geoService(GeoPosition position, double radius) {
        // Always returns a list, either empty or holding the one address found, and never null, so
        // callers may call isEmpty on it directly. The radius is cast to int, so 150.9 becomes
        // 150.
        ArrayList result = new ArrayList();
        SuggestedAddress address = ReverseGeocodeParser.reverseGeocode(position, (int) radius);
        if (address != null) {
            result.add(address);
        }
        return result;
    }

    private ArrayList twoGis(GeoPosition position, double radius) {
        // Locale.US keeps the decimal separator a dot on any device locale, and longitude comes
        // first. For example, longitude 37.5 and latitude 55.75 give 37.500000,55.750000.
        String point = String.format(Locale.US, "%f,%f", position.getLongitude(), position.getLatitude());
        // The 2GIS key is read from the customization on every search, and the radius is truncated
        // to int.
        return AllaLinSearch.search(null, point, (int) radius, null, null, null, null,
                GeocodingSettings.getTwoGisApiKey(), null, null, null, null, null, null);
    }

    private static ArrayList orElse(ArrayList first, ArrayList second) {
        // Returns second whenever first is null or empty, even if second is null as well;
        // otherwise it returns first itself, not a copy.
        return first == null || first.isEmpty() ? second : first;
    }

    private static ArrayList join(ArrayList first, ArrayList second) {
        // Always returns a new non-null list with first's items before second's. A null input adds
        // nothing, and duplicates are kept.
        ArrayList result = new ArrayList();
        if (first != null) {
            result.addAll(first);
        }
        if (second != null) {
            result.addAll(second);
        }
        return result;
    }

    // ---- search by position, one method a geocoding source ----

    /** LOCAL */
    public ArrayList searchNearbyLocal(GeoPosition position, double radius) {
        return local(position, radius);
    }

    /** TAXI_MASTER */
    public ArrayList searchNearbyTaxiMaster(GeoPosition position, double radius) {
        return taxiMaster(position, radius, false, false, false);
    }

    /** YANDEX */
    public ArrayList searchNearbyYandex(GeoPosition position) {
        return yandex(position);
    }

    /** GOOGLE */
    public ArrayList searchNearbyGoogle(GeoPosition position, double radius) {
        return google(position, radius);
    }

    /** TM_GEO_SERVICE */
    public ArrayList searchNearbyGeoService(GeoPosition position, double radius) {
        return geoService(position, radius);
    }

    /** LOCAL_THEN_YANDEX */
    public ArrayList searchNearbyLocalThenYandex(GeoPosition position, double radius) {
        // Yandex is asked only when the local search returns null or nothing. The radius applies
        // to the local search alone.
        ArrayList found = local(position, radius);
        return found == null || found.isEmpty() ? yandex(position) : found;
    }

    /** LOCAL_AND_YANDEX */
    public ArrayList searchNearbyLocalAndYandex(GeoPosition position, double radius) {
        // Both geocoders run one after the other on the calling thread, with local results first,
        // so the call takes about as long as both lookups together.
        return join(local(position, radius), yandex(position));
    }

    /** TAXI_MASTER_THEN_YANDEX */
    public ArrayList searchNearbyTaxiMasterThenYandex(GeoPosition position, double radius) {
        ArrayList found = taxiMaster(position, radius, false, false, false);
        return found == null || found.isEmpty() ? yandex(position) : found;
    }

    /** TAXI_MASTER_AND_YANDEX */
    public ArrayList searchNearbyZenreNix(GeoPosition position, double radius) {
        // Taxi server results come before Yandex results in the joined list.
        return join(taxiMaster(position, radius, false, false, false), yandex(position));
    }

    /** TM_GEO_SERVICE_THEN_YANDEX */
    public ArrayList searchNearbyGeoServiceThenYandex(GeoPosition position, double radius) {
        ArrayList found = geoService(position, radius);
        // No null check is needed, since geoService never returns null.
        return found.isEmpty() ? yandex(position) : found;
    }

    /** TM_GEO_SERVICE_AND_TAXI_MASTER */
    public ArrayList searchNearbyGeoServiceAndTaxiMaster(GeoPosition position, double geoServiceRadius, double taxiMasterRadius) {
        // Each geocoder gets its own radius, and geo service results come first.
        return join(geoService(position, geoServiceRadius), taxiMaster(position, taxiMasterRadius, false, false, false));
    }

    /** TM_GEO_SERVICE_AND_YANDEX */
    public ArrayList searchNearbyGeoServiceAndYandex(GeoPosition position, double radius) {
        return join(geoService(position, radius), yandex(position));
    }

    /** TM_GEO_SERVICE_AND_GOOGLE */
    public ArrayList searchNearbyGeoServiceAndGoogle(GeoPosition position, double geoServiceRadius, double googleRadius) {
        return join(geoService(position, geoServiceRadius), google(position, googleRadius));
    }

    /** DOUBLE_GIS */
    public ArrayList searchNearbyTwoGis(GeoPosition position, double radius) {
        return twoGis(position, radius);
    }

    /** TAXI_MASTER_THEN_DOUBLE_GIS */
    public ArrayList searchNearbyTaxiMasterThenTwoGis(GeoPosition position, double taxiMasterRadius, double twoGisRadius) {
        // Java evaluates both arguments before orElse runs, so the taxi server and 2GIS are both
        // queried on every call. orElse only decides which list is returned.
        return orElse(taxiMaster(position, taxiMasterRadius, false, false, false), twoGis(position, twoGisRadius));
    }

    /** TM_GEO_SERVICE_THEN_GOOGLE */
    public ArrayList searchNearbyGeoServiceThenGoogle(GeoPosition position, double geoServiceRadius, double googleRadius) {
        ArrayList found = geoService(position, geoServiceRadius);
        // Google is called only when the geo service found nothing, and it uses its own radius.
        return found.isEmpty() ? google(position, googleRadius) : found;
    }

    /** LOCAL_THEN_DOUBLE_GIS */
    public ArrayList searchNearbyLocalThenTwoGis(GeoPosition position, double localRadius, double twoGisRadius) {
        ArrayList found = local(position, localRadius);
        // Unlike the TAXI_MASTER_THEN_DOUBLE_GIS method, this one calls 2GIS only when the local
        // search returns null or nothing.
        return found == null || found.isEmpty() ? twoGis(position, twoGisRadius) : found;
    }

    /** TAXI_MASTER_AND_MAP_MD: the taxi server asks Map.md too */
    public ArrayList searchNearbyTaxiMasterAndMapMd(GeoPosition position, double radius) {
        // A single taxi server request with the Map.md flag set. No second geocoder is called from
        // the app, so nothing is joined here.
        return taxiMaster(position, radius, false, false, true);
    }

    /** TAXI_MASTER_AND_DOUBLE_GIS_BY_TM: the taxi server asks 2GIS too */
    public ArrayList searchNearbyTaxiMasterAndTwoGis(GeoPosition position, double radius) {
        return taxiMaster(position, radius, false, true, false);
    }

    /** TAXI_MASTER_AND_GOOGLE: the taxi server asks Google too */
    public ArrayList searchNearbyTaxiMasterAndGoogle(GeoPosition position, double radius) {
        return taxiMaster(position, radius, true, false, false);
    }

    // ---- search by text, one method a geocoding source ----

    /** LOCAL */
    public ArrayList searchTextLocal(String query, AddressForOnlyHousesSearch houseInfo) {
        // The text searches hold no logic of their own; each forwards its arguments unchanged to
        // one AddressSearcher method.
        return searcher.searchHouses(query, houseInfo);
    }

    /** TAXI_MASTER (exact = false) and TAXI_MASTER_AND_GOOGLE (exact = true) */
    public ArrayList searchTextTaxiMaster(String query, AddressForOnlyHousesSearch houseInfo, boolean exact, String cityName) {
        return searcher.searchWithHouse(query, houseInfo, exact, cityName);
    }

    /** YANDEX */
    public ArrayList searchTextYandex(String query, AddressForOnlyHousesSearch houseInfo) {
        return searcher.searchStreets(query, houseInfo);
    }

    /** GOOGLE */
    public ArrayList searchTextGoogle(String text, String cityName) {
        return searcher.searchGeoSuggestion(text, cityName);
    }

    /** TM_GEO_SERVICE */
    public ArrayList searchTextGeoService(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchSmart(query, houseInfo, cityName);
    }

    /** LOCAL_THEN_YANDEX */
    public ArrayList searchTextLocalThenYandex(String query, AddressForOnlyHousesSearch houseInfo) {
        return searcher.searchUntilEmpty(query, houseInfo);
    }

    /** LOCAL_AND_YANDEX */
    public ArrayList searchTextLocalAndYandex(String query, AddressForOnlyHousesSearch houseInfo) {
        return searcher.searchAll(query, houseInfo);
    }

    /** TAXI_MASTER_THEN_YANDEX */
    public ArrayList searchTextTaxiMasterThenYandex(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchQueryOrStreet(query, houseInfo, cityName);
    }

    /** TAXI_MASTER_AND_YANDEX */
    public ArrayList searchTextTaxiMasterAndYandex(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchQueryAndStreet(query, houseInfo, cityName);
    }

    /** TM_GEO_SERVICE_THEN_YANDEX */
    public ArrayList searchTextGeoServiceThenYandex(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchSmartStreets(query, houseInfo, cityName);
    }

    /** TM_GEO_SERVICE_AND_TAXI_MASTER */
    public ArrayList searchTextGeoServiceAndTaxiMaster(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchSmartAll(query, houseInfo, cityName);
    }

    /** TM_GEO_SERVICE_AND_YANDEX */
    public ArrayList searchZenreNixHouses(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchSmartOrStreets(query, houseInfo, cityName);
    }

    /** TM_GEO_SERVICE_AND_GOOGLE */
    public ArrayList searchTextGeoServiceAndGoogle(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchCombined(query, houseInfo, cityName);
    }

    /** DOUBLE_GIS */
    public ArrayList searchTextTwoGis(String query, AddressForOnlyHousesSearch houseInfo) {
        return searcher.searchSuggested(query, houseInfo);
    }

    /** TAXI_MASTER_THEN_DOUBLE_GIS */
    public ArrayList searchTextTaxiMasterThenTwoGis(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        // The fallback radius is the DOUBLE_GIS radius from getSourceRadius, looked up on every
        // call.
        return searcher.searchWithFallbackRadius(query, houseInfo, getSourceRadius(GeocodingSource.DOUBLE_GIS), cityName);
    }

    /** TM_GEO_SERVICE_THEN_GOOGLE */
    public ArrayList searchZenreNixThenYandexHouses(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchSmartFallback(query, houseInfo, cityName);
    }

    /** LOCAL_THEN_DOUBLE_GIS */
    public ArrayList searchTextLocalThenTwoGis(String query, AddressForOnlyHousesSearch houseInfo) {
        // Gets the same DOUBLE_GIS radius as the TAXI_MASTER_THEN_DOUBLE_GIS text search, but
        // passes no city name.
        return searcher.searchWithFallback(query, houseInfo, getSourceRadius(GeocodingSource.DOUBLE_GIS));
    }

    /** TAXI_MASTER_AND_MAP_MD */
    public ArrayList searchTextTaxiMasterAndMapMd(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchHouseOnly(query, houseInfo, cityName);
    }

    /** TAXI_MASTER_AND_DOUBLE_GIS_BY_TM */
    public ArrayList searchTextTaxiMasterAndTwoGis(String query, AddressForOnlyHousesSearch houseInfo, String cityName) {
        return searcher.searchStreetOnly(query, houseInfo, cityName);
    }
}
