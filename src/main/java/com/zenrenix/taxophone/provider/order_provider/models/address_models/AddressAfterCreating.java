/*
 * Holds one order address as a delimited string together with coordinates, an entrance, a name and
 * a POI, and converts between that string and a comma-separated display form. The constructors
 * fill the string from a favourite, from a copy, or from an AddressBeforeCreating. In that last
 * case buildTmAddress joins a split title, a subtitle wrapped in slashes or stars, and an entrance
 * suffix that getFormattedEntranceNumber builds from OrderController flags and string resources.
 * On the read side, getAddressTitle removes the city that getAddressSubtitle finds, using visible
 * cities, priority cities and the slash segment of the string, and then re-appends the entrance
 * and any star-bounded point name. Equality compares coordinates when all four values are
 * non-zero, and otherwise compares the stored strings.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.address3.AddressHeuristics;
import app.address3.GeocodingSettings;
import app.log.AppLogger;
import app.order.OrderController;
import app.util3.NumberUtils;
import app.garlavex.GarlaVexManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс представляет собой один адрес (в тмовском формате).
 */
@Keep
public class AddressAfterCreating extends Address implements Serializable {
    /**
     * Splits a title into a lazy leading part that must end in whitespace and a tail that starts
     * with a digit. For example, "Lenina 5" gives "Lenina " and "5"; a title with no digit after a
     * space does not match.
     */
    public static final Pattern PATTERN = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");

    /**
     * Brackets the subtitle in the stored string, as in " /Springfield/". SLASH_PATTERN and
     * containsSlashes later read that segment back.
     */
    static final String TITLE_DELIMITER = "/";
    /**
     * Closes the outer-address segment. When it occurs twice, the two occurrences bound a point
     * name that getAddressTitle and getEntrance read. Its first occurrence is where
     * getAddressWithoutSuffix cuts.
     */
    static final String ADDRESS_DELIMITER = "*";

    public static final String TM_ENTRANCE_CHAR = "*";
    /**
     * Space-plus-star form that convertToTaxophoneFormat turns into ", " and that
     * convertToTmFormat restores.
     */
    public static final String TM_ENTRANCE_DELIMITER = " *";

    private static final String TAXOPHONE_DELIMITER = ", ";
    /**
     * Captures the text after the first slash, up to the next slash, if it is at least two
     * characters long. For "Main 5 /Springfield/ *3" the group is "Springfield"; a one-character
     * segment does not match.
     */
    private static final Pattern SLASH_PATTERN = Pattern.compile("^[^/]+/([^/]{2,}).*", Pattern.CASE_INSENSITIVE);

    /**
     * Rounding argument passed to NumberUtils.roundTo by approximatelyEquals.
     */
    private static final int APPROXIMATION_VALUE = 5;

    /**
     * getAddressTitle adds an entrance only for DEPARTURE.
     */
    public enum RoutePoint2 {
        DEPARTURE,
        ARRIVAL
    }

    /**
     * Адрес в тмовском формате
     */
    @Expose
    @SerializedName(value = "address")
    private String tmAddress;
    private String name;
    /**
     * Entrance copied from AddressBeforeCreating. getAddressTitle appends it for departures only
     * when the stored string carries no star entrance.
     */
    private String tmEntrance;

    @SerializedName(value = "lon")
    @Expose
    private double lon;

    @SerializedName(value = "lat")
    @Expose
    private double lat;

    @SerializedName(value = "stop_duration")
    private int stopDuration;

    @SerializedName(value = "stop_time_iso8601")
    private String stopTimeIso8601;

    /**
     * Copied from AddressBeforeCreating; getIsPoiObject reports whether it is non-empty.
     */
    private String poi;

    /**
     * Starts with an empty string rather than null. The coordinates stay 0, so isEmptyAddress is
     * true.
     */
    public AddressAfterCreating() {
        this.tmAddress = "";
    }

    /**
     * Takes the string, coordinates and name from the favourite; entrance and POI stay null.
     */
    public AddressAfterCreating(ClientInfo.Favourite favourite) {
        this.tmAddress = favourite.getTmAddress();
        this.lat = favourite.getLatitude();
        this.lon = favourite.getLongitude();
        this.name = favourite.getName();
    }

    /**
     * Copies only the stored string and the coordinates; name, entrance and POI keep their
     * defaults.
     */
    public AddressAfterCreating(AddressAfterCreating addressBeforeCreating) {
        this.tmAddress = addressBeforeCreating.tmAddress;
        this.lat = addressBeforeCreating.lat;
        this.lon = addressBeforeCreating.lon;
    }

    /**
     * Uses the built string when it is non-empty, and otherwise falls back to the source's own
     * stored string. A null source leaves tmAddress null and the coordinates at 0.
     */
    public AddressAfterCreating(final AddressBeforeCreating addressBeforeCreating, boolean shouldShowLabels) {
        String result = buildTmAddress(addressBeforeCreating, shouldShowLabels);

        if (TextUtils.isEmpty(result)) {
            if (addressBeforeCreating != null) {
                this.tmAddress = addressBeforeCreating.getTmAddress();
            }
        } else {
            this.tmAddress = result;
        }

        if (addressBeforeCreating != null) {
            this.lon = addressBeforeCreating.getLongitude();
            this.lat = addressBeforeCreating.getLatitude();
            tmEntrance = addressBeforeCreating.getEntranceNumber();
        }

        if (addressBeforeCreating != null) {
            poi = addressBeforeCreating.getPoi();
        }
    }

    /**
     * Returns true in either of two cases. In the first, the trimmed strings have equal length and
     * are equal ignoring case once spaces and ".,/-" are removed: "Nizhny-Novgorod" vs "nizhny
     * novgorod" gives true. In the second, any whitespace-separated token of the address, after
     * removing commas, brackets and slashes, equals the city ignoring case: "Main 5, Springfield"
     * with "springfield" gives true. A multi-word city can only match through the first test.
     */
    public static boolean addressContainsCity(String address, String city) {
        if (address != null && city != null) {
            if (address.trim().length() == city.trim().length()) {
                String unified_address = address.replaceAll("[\\s.,/-]", "");
                String unified_city = city.replaceAll("[\\s.,/-]", "");

                if (!unified_address.equals("") && !unified_city.equals("") && unified_address.equalsIgnoreCase(unified_city)) {
                    return true;
                }
            }
        }

        //Ищем слово "city" в address, посимвольное сравнение
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(city) && address != null) {
            //Избавляемся от запятых, скобок и слешей для корректного выделения слов
            String formattedAddress = address.replaceAll("[,()/]", "");
            //Производим поиск города в переданном адресе
            StringTokenizer st = new StringTokenizer(formattedAddress);
            while (st.hasMoreElements()) {
                String token = st.nextToken().trim();
                if (token.equalsIgnoreCase(city)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: title "Cafe Luna 5" with non-clean subtitle "Springfield" gives poi "Cafe Luna" and
     * addr "5". The result is "Cafe Luna /Springfield/, 5" plus the entrance suffix. An empty or
     * null title yields "", which makes the constructor fall back to the source's stored string.
     */
    private String buildTmAddress(AddressBeforeCreating address, boolean shouldShowLabels) {
        if (address == null || address.getTitle() == null || address.getTitle().isEmpty()) {
            return "";
        }

        String poi = "";
        String addr = "";

        Matcher patternMatcher = AddressAfterCreating.PATTERN.matcher(address.getTitle());
        StringBuilder stringBuilder = new StringBuilder();
        if (patternMatcher.find() && patternMatcher.group(1) != null && patternMatcher.group(2) != null) {
            if (patternMatcher.group(1) != null) {
                // Commas are removed from the leading part so that they cannot be mistaken for the
                // ", " separator added before the number.
                poi = patternMatcher.group(1).replaceAll(",", "").trim();
            }
            if (patternMatcher.group(2) != null) {
                addr = patternMatcher.group(2).trim();
            }

            stringBuilder.append(poi)
                    .append(getFormattedSubtitle(address));

            if (!TextUtils.isEmpty(addr)) {
                stringBuilder.append(TAXOPHONE_DELIMITER).append(addr);
            }
        } else if (!TextUtils.isEmpty(address.getTitle())) {
            if (address.getTitle() != null) {
                stringBuilder.append(address.getTitle().trim());
            }

            addr = getFormattedSubtitle(address);
            stringBuilder.append(addr);
        } else {
            return "";
        }

        // The entrance suffix comes last in both branches, so it starts at the first star of the
        // star-based entrance forms that getEntrance reads.
        String formattedEntranceNumber = getFormattedEntranceNumber(address, shouldShowLabels);
        stringBuilder.append(formattedEntranceNumber);

        return stringBuilder.toString();
    }

    /**
     * Keeps only characters matched by \p{Alnum}, whitespace and ".,/-". It then collapses runs of
     * spaces and drops spaces before commas, before dots and around hyphens. For example, "Main st
     * - 5 ,x" becomes "Main st-5,x".
     */
    private String cleanAddressString(String address) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }

        return address.replaceAll("[^\\p{Alnum}\\s.,/-]", "") // Избавляемся от всех символов, кроме алфавитно-цифровых, пробельных, ".,/-"
                .replaceAll("\\s{2,}", " ") // Заменяем несколько пробелов подряд одним
                .replaceAll("\\s+,", ",") // Избавляемся от лишних пробелов перед запятыми и точками
                .replaceAll("\\s+\\.", ".")
                .replaceAll("\\s+-\\s+", "-");
    }

    /**
     * True when some text is followed by one parenthesised group without nested brackets and at
     * least one more character. "Main (Springfield) 5" matches; "Main 5 (Springfield)" does not,
     * because nothing follows the bracket.
     */
    private static boolean containsParenthesis(String addr) {
        return Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE).matcher(addr).matches();
    }

    /**
     * True when the text contains two slashes with non-slash text before and between them, as in
     * "Main 5 /Springfield/".
     */
    private static boolean containsSlashes(String addr) {
        return Pattern.compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE).matcher(addr).matches();
    }

    /**
     * Example: "Main 5  *3" becomes "Main 5, 3". A null input gives "".
     */
    private String convertToTaxophoneFormat(String address) {
        if (address != null) {
            return address
                    .replace(TM_ENTRANCE_DELIMITER, TAXOPHONE_DELIMITER)
                    .replaceAll("\\s{2,}", " ")
                    .trim();
        } else {
            return "";
        }
    }

    /**
     * Reverse of convertToTaxophoneFormat; the input must be non-null.
     */
    private String convertToTmFormat(String address) {
        return address.replace(TAXOPHONE_DELIMITER, TM_ENTRANCE_DELIMITER);
    }

    /**
     * Finds the position of the first star in tmAddress and cuts getAddress() there. If that
     * position lies beyond the display string, the StringIndexOutOfBoundsException is logged and
     * the full display form is returned.
     */
    private String getAddressWithoutSuffix() {
        if (tmAddress != null) {
            try {
                int suffixPosition = tmAddress.indexOf(ADDRESS_DELIMITER);

                if (suffixPosition == -1) {
                    return getAddress();
                }

                return getAddress().substring(0, suffixPosition).trim();
            } catch (StringIndexOutOfBoundsException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        return getAddress();
    }

    /**
     * Starts from GarlaVexManager's visible cities and appends priority city names that are not
     * already present (case-insensitive). It then appends the slash-segment city from tmAddress if
     * that is new. List order decides which city getAddressSubtitle tries first.
     */
    private List<CityInfo> getAllCities() {
        List<CityInfo> cities = GarlaVexManager.getInstance().getVisibleCities(true);

        List<String> priorityCities = GeocodingSettings.getPriorityCityList();
        if (priorityCities != null && !priorityCities.isEmpty()) {
            List<CityInfo> priorityCityInfos = new ArrayList<>();
            for (String cityName : priorityCities) {
                if (!isCityInfoExists(cities, cityName)) {
                    CityInfo info = new CityInfo();
                    info.setName(cityName);
                    priorityCityInfos.add(info);
                }
            }
            cities.addAll(priorityCityInfos);

            // The slash-segment city is added in both branches, so an address can match its own
            // city even when that city is in neither list.
            CityInfo cityFromTmAddress = getCityInfoFromTmAddress(true);
            if (cityFromTmAddress != null && !isCityInfoExists(cities, cityFromTmAddress.getName())) {
                cities.add(cityFromTmAddress);
            }
        } else {
            CityInfo cityFromTmAddress = getCityInfoFromTmAddress(true);
            if (cityFromTmAddress != null && !isCityInfoExists(cities, cityFromTmAddress.getName())) {
                cities.add(cityFromTmAddress);
            }
        }

        return cities;
    }

    /**
     * With heuristics on, AddressHeuristics.removeIgnoredWords strips words from the segment
     * before it is used as a name. Without heuristics, the segment is only trimmed. Returns null
     * when tmAddress is empty or has no slash segment of two or more characters.
     */
    private CityInfo getCityInfoFromTmAddress(boolean shouldApplyHeuristics) {
        if (tmAddress != null && !tmAddress.isEmpty()) {
            Matcher matcher = SLASH_PATTERN.matcher(tmAddress);
            if (matcher.matches() && matcher.group(1) != null) {
                String subAddress = matcher.group(1);

                if (subAddress == null || subAddress.isEmpty()) {
                    return null;
                }

                CityInfo mCityFromTmAddress = new CityInfo();
                if (shouldApplyHeuristics) {
                    mCityFromTmAddress.setName(AddressHeuristics.removeIgnoredWords(subAddress).trim());
                } else {
                    mCityFromTmAddress.setName(subAddress.trim());
                }

                return mCityFromTmAddress;
            }
        }
        return null;
    }

    /**
     * Picks a subtitle wrapper from the source's flags. A clean POI with no city gives " *" plus
     * the subtitle without a trailing ", ", plus "*": "Main 5, " becomes " *Main 5*". A clean POI
     * with a city gives " /City/ *rest*" when removing the city leaves text ending in a comma. Any
     * other case with a subtitle gives " /subtitle/".
     */
    private String getFormattedSubtitle(AddressBeforeCreating addressBeforeCreating) {
        boolean cleanPoi = addressBeforeCreating.isCleanPoi();
        boolean cityExists = addressBeforeCreating.isCityExists();

        if (cleanPoi && !cityExists) {
            String outerAddress = "";
            if (addressBeforeCreating.getSubtitle() != null) {
                outerAddress = addressBeforeCreating.getSubtitle().replaceAll(",\\s$", "");
            }

            if (!TextUtils.isEmpty(outerAddress)) {
                return TM_ENTRANCE_DELIMITER + outerAddress + ADDRESS_DELIMITER;
            }
        } else if (cleanPoi) {
            String subtitle = addressBeforeCreating.getSubtitle();
            String cleanCity = addressBeforeCreating.getCleanCity();

            if (subtitle != null && cleanCity != null) {
                // Example: subtitle "Main 5, Springfield" with cleanCity "Springfield" leaves
                // "Main 5,", which trims to "Main 5" and gives " /Springfield/ *Main 5*".
                String outerAddress = subtitle.replace(cleanCity, "").trim();

                if (outerAddress.endsWith(",")) {
                    outerAddress = outerAddress.substring(0, outerAddress.length() - 1);

                    if (!outerAddress.isEmpty() && !cleanCity.isEmpty()) {
                        return " " + TITLE_DELIMITER + cleanCity + TITLE_DELIMITER + TM_ENTRANCE_DELIMITER + outerAddress + ADDRESS_DELIMITER;
                    }
                }
            }

            return " " + TITLE_DELIMITER + addressBeforeCreating.getSubtitle() + TITLE_DELIMITER;
        } else if (!TextUtils.isEmpty(addressBeforeCreating.getSubtitle())) {
            return " " + TITLE_DELIMITER + addressBeforeCreating.getSubtitle() + TITLE_DELIMITER;
        }

        return "";
    }

    /**
     * Falls back only when getAddressTitle returns an empty string. It then takes the display
     * form, removes the subtitle written in lower case, and drops a trailing "()".
     */
    public static String getStrangeAddress(AddressAfterCreating addressAfterCreating, RoutePoint2 routePoint, String entranceNumberFormat) {
        String addressTitle = addressAfterCreating.getAddressTitle(routePoint, entranceNumberFormat);
        String addressSubtitle = addressAfterCreating.getAddressSubtitle();

        if (addressTitle.isEmpty()) {
            addressTitle = addressAfterCreating.getTitle();

            if (addressTitle != null && addressSubtitle != null && addressTitle.toLowerCase().contains(addressSubtitle.toLowerCase())) {
                addressTitle = addressTitle.replace(addressSubtitle.toLowerCase(), "").trim();
            }
            if (addressTitle != null && addressTitle.endsWith("()")) {
                addressTitle = addressTitle.substring(0, addressTitle.length() - 2).trim();
            }
        }
        return addressTitle;
    }

    /**
     * Compares names ignoring case, so duplicates that differ only in case are not added twice.
     */
    private boolean isCityInfoExists(List<CityInfo> cities, String cityName) {
        for (CityInfo cityInfo : cities) {
            if (cityInfo.getName().equalsIgnoreCase(cityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops one trailing comma and trims, so "Main 5," becomes "Main 5". Empty input and any
     * one-character input return "".
     */
    private String removeEndingComma(String address) {
        if (TextUtils.isEmpty(address) || address.length() == 1) {
            return "";
        }
        return address.trim().endsWith(",") ? address.substring(0, address.length() - 1).trim() : address;
    }

    /**
     * Like equals, but compares the coordinates after NumberUtils.roundTo, so nearby points that
     * round to the same values count as equal. When any coordinate is 0, the stored strings are
     * compared instead, and a null tmAddress gives false.
     */
    public boolean approximatelyEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddressAfterCreating address = (AddressAfterCreating) o;
        if (lat != 0 && lon != 0 && address.lat != 0 && address.lon != 0) {
            if (Double.compare(NumberUtils.roundTo(address.lat, APPROXIMATION_VALUE), NumberUtils.roundTo(lat, APPROXIMATION_VALUE)) != 0)
                return false;
            return Double.compare(NumberUtils.roundTo(address.lon, APPROXIMATION_VALUE), NumberUtils.roundTo(lon, APPROXIMATION_VALUE)) == 0;
        } else if (tmAddress != null) {
            return tmAddress.equals(address.tmAddress);
        } else {
            return false;
        }
    }

    /**
     * A coordinate of exactly 0 on either side counts as missing and switches the comparison to
     * the stored strings. The classes must match exactly, so subclasses never equal this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AddressAfterCreating address = (AddressAfterCreating) o;
        if (lat != 0 && lon != 0 && address.lat != 0 && address.lon != 0) {
            if (Double.compare(address.lat, lat) != 0) return false;
            return Double.compare(address.lon, lon) == 0;
        } else {
            return tmAddress.equals(address.tmAddress);
        }
    }

    /**
     * Display form of the stored string, for example "Main 5 *3" becomes "Main 5, 3".
     */
    public String getAddress() {
        return convertToTaxophoneFormat(tmAddress);
    }

    /**
     * Returns the first city in getAllCities order that addressContainsCity finds in the display
     * form. If the stored string has a slash segment, that raw segment (without heuristics) is
     * returned instead of the list name. Returns "" when no city matches.
     */
    public String getAddressSubtitle() {
        String address = getAddress();

        if (TextUtils.isEmpty(address)) {
            return "";
        }

        List<CityInfo> allCities = getAllCities();

        for (CityInfo cityInfo : allCities) {
            String cityName = cityInfo.getName();
            if (addressContainsCity(address, cityName)) {
                CityInfo info = getCityInfoFromTmAddress(false);
                if (info != null && info.getName() != null && !info.getName().isEmpty()) {
                    return info.getName().trim();
                }

                return cityName;
            }
        }

        return "";
    }

    /**
     * Возвращает заголовок адреса без города; для точки отправления дополняется подъездом
     */
    public String getAddressTitle(RoutePoint2 routePoint, String entranceNumberFormat) {
        // Drops a trailing " * (text)" suffix before looking for the entrance, so "Main 5 *
        // (Auto)" does not count as an entrance.
        String oldAddress = tmAddress != null ? tmAddress.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "") : null;
        String strangeEntrance = null;

        if (!TextUtils.isEmpty(oldAddress)) {
            if (routePoint == RoutePoint2.DEPARTURE && oldAddress.contains(AddressAfterCreating.TM_ENTRANCE_CHAR)) {
                int entranceIndex = oldAddress.indexOf(AddressAfterCreating.TM_ENTRANCE_CHAR);
                if (entranceIndex != -1) {
                    // Takes everything from the first star onward, so "Main 5 /Springfield/ *3"
                    // gives "*3".
                    strangeEntrance = oldAddress.substring(entranceIndex).trim();
                }
            }
        }

        // The display form up to the first star, so the entrance is not part of the text that gets
        // cleaned.
        String address = getAddressWithoutSuffix();

        if (TextUtils.isEmpty(address)) {
            return TaxophoneApplication.instance().getString(R.string.orders_activity_empty_address);
        }

        String city = getAddressSubtitle();

        if (!TextUtils.isEmpty(city)) {
            String cleanAddress = "";

            // One of three ways of removing the city is chosen. Text in brackets is removed first;
            // otherwise a slash segment is removed; otherwise the plain city text is removed. If
            // none applies, cleanAddress stays "".
            if (containsParenthesis(address)) {
                if (address != null) {
                    cleanAddress = address.replaceAll("\\([^()]+\\)", "").trim();
                }
            } else if (containsSlashes(address)) {
                if (address != null) {
                    // Example: "Main 5 /Springfield/" becomes "Main 5".
                    cleanAddress = address.replaceAll("/[^/]+/,?", "").trim(); // Сочетание [^/] означает, что символ не равен "/" (то есть любой символ, кроме "/")
                }
            } else if (address.contains(city)) {
                // Example: "Main 5, Springfield" is cut to "Main 5,", and removeEndingComma later
                // drops the comma.
                int cityPosition = address.indexOf(city);

                if (cityPosition != 0) {
                    // вырезаем город из адреса
                    // учитываем город в конце строки, после вырезания будет правильный адрес
                    cleanAddress = address.substring(0, cityPosition);
                    cleanAddress = cleanAddress.trim();
                } else {
                    // город в начале адреса: берём часть между первой и последней запятой
                    if (address.lastIndexOf(",") != address.indexOf(",")) {
                        // Example: "Springfield, Main, 5" gives "Main". With a single comma the
                        // two indexes are equal and the result stays "".
                        cleanAddress = address.substring(address.indexOf(",") + 1, address.lastIndexOf(","));
                    }

                    cleanAddress = cleanAddress.trim();
                }
            }

            // The stars are removed from the star entrance, and it is appended after
            // entranceNumberFormat. If the address already ends with the trimmed format, only the
            // format's surrounding whitespace is added. With format ", ", "Main 5" becomes "Main
            // 5, 3" and "Main 5," also becomes "Main 5, 3".
            if (!TextUtils.isEmpty(strangeEntrance)) {
                if (strangeEntrance != null && strangeEntrance.contains(AddressAfterCreating.TM_ENTRANCE_CHAR)) {
                    strangeEntrance = strangeEntrance.replaceAll("\\*", "");
                }

                if (!cleanAddress.endsWith(entranceNumberFormat.trim())) {
                    cleanAddress = cleanAddress + entranceNumberFormat + strangeEntrance;
                } else {
                    cleanAddress = cleanAddress + entranceNumberFormat.replace(entranceNumberFormat.trim(), "") + strangeEntrance;
                }
            } else if (!TextUtils.isEmpty(tmEntrance) && routePoint == RoutePoint2.DEPARTURE) {
                if (cleanAddress.endsWith(tmEntrance)) {
                    cleanAddress = cleanAddress.substring(0, cleanAddress.length() - tmEntrance.length());
                }

                if (!cleanAddress.endsWith(entranceNumberFormat.trim())) {
                    cleanAddress = cleanAddress + entranceNumberFormat + tmEntrance;
                } else {
                    cleanAddress = cleanAddress + entranceNumberFormat.replace(entranceNumberFormat.trim(), "") + tmEntrance;
                }
            }

            // Text between the first and last star of tmAddress is a point name, for example
            // "Cafe" in "Main 5 *Cafe* 3". It is added after ", " unless the title already
            // contains it.
            int firstParenthesisIndex = tmAddress.indexOf(ADDRESS_DELIMITER);
            int lastParenthesisIndex = tmAddress.lastIndexOf(ADDRESS_DELIMITER);

            if (firstParenthesisIndex > -1 && lastParenthesisIndex > -1 && firstParenthesisIndex != lastParenthesisIndex) {
                String pointName = tmAddress.substring(
                        firstParenthesisIndex + 1,
                        lastParenthesisIndex
                );

                if (!TextUtils.isEmpty(pointName) && !cleanAddress.contains(pointName)) {
                    cleanAddress = cleanAddress + ", " + pointName;
                }
            }

            // The trailing comma is removed before cleaning, because cleanAddressString only
            // removes spaces in front of commas.
            cleanAddress = removeEndingComma(cleanAddress.trim());

            return cleanAddressString(cleanAddress);
        }

        // No city was recognised, so the display form keeps its full text and only the star
        // entrance is added, using the same rule for the format ending.
        if (!TextUtils.isEmpty(strangeEntrance)) {
            if (strangeEntrance != null && strangeEntrance.contains(AddressAfterCreating.TM_ENTRANCE_CHAR)) {
                strangeEntrance = strangeEntrance.replaceAll("\\*", "");
            }

            if (!address.endsWith(entranceNumberFormat.trim())) {
                address = address + entranceNumberFormat + strangeEntrance;
            } else if (strangeEntrance != null) {
                String cleanStrangeEntrance = strangeEntrance.replace(AddressAfterCreating.TM_ENTRANCE_CHAR, "");
                address = address + entranceNumberFormat.replace(entranceNumberFormat.trim(), "") + cleanStrangeEntrance;
            }
        }

        return address;
    }

    /**
     * Reads the entrance from the stored string. After paired stars it is the text after the last
     * one. Otherwise it is the text after " *", or after a bare "*". For example, "Main 5
     * *Cafe*3", "Main 5 *3" and "Main 5*3" all give "3", and a string with no star gives "".
     */
    String getEntrance() {
        if (tmAddress != null) {
            int firstParenthesisIndex = tmAddress.indexOf(ADDRESS_DELIMITER);
            int lastParenthesisIndex = tmAddress.lastIndexOf(ADDRESS_DELIMITER);
            int startEntrance;
            if (firstParenthesisIndex > -1 && lastParenthesisIndex > -1 && firstParenthesisIndex != lastParenthesisIndex) {
                startEntrance = tmAddress.lastIndexOf(ADDRESS_DELIMITER) + 1;
            } else if (tmAddress.contains(TM_ENTRANCE_DELIMITER)) {
                startEntrance = tmAddress.indexOf(TM_ENTRANCE_DELIMITER) + TM_ENTRANCE_DELIMITER.length();
            } else if (tmAddress.contains(TM_ENTRANCE_CHAR)) {
                startEntrance = tmAddress.indexOf(TM_ENTRANCE_CHAR) + 1;
            } else {
                return "";
            }

            return tmAddress.substring(startEntrance);
        }

        return "";
    }

    /**
     * Returns "" for a null source or when neither OrderController flag is set. An entrance number
     * that already contains the entrance label has its delimiters converted and gets a leading
     * star. Otherwise the suffix is a star followed by parts chosen by the flags. With both flags
     * set, it holds the entrance, the apartment (always labelled) and the comment. With only
     * cashNotAllowed set, it holds the entrance and the comment. With only fullEntrance set, it
     * holds the apartment and the comment. For example, cashNotAllowed alone with labels off,
     * entrance "3" and comment "gate" gives "*3 gate".
     */
    public String getFormattedEntranceNumber(AddressBeforeCreating addressBeforeCreating, boolean shouldShowLabels) {
        boolean fullEntrance = OrderController.getInstance().isDepartureFlagSet();
        boolean cashNotAllowed = OrderController.getInstance().isCashAllowed();

        StringBuilder formattedEntranceNumber = new StringBuilder();

        Resources resources = TaxophoneApplication.instance().getResources();

        if (addressBeforeCreating == null || !(fullEntrance || cashNotAllowed)) {
            return "";
        }

        String apartmentNumber = "";
        if (addressBeforeCreating.getApartmentNumber() != null) {
            apartmentNumber = addressBeforeCreating.getApartmentNumber();
        }

        String entranceNumber = "";
        if (addressBeforeCreating.getEntranceNumber() != null) {
            entranceNumber = addressBeforeCreating.getEntranceNumber();
        }

        String comment = "";
        if (addressBeforeCreating.getComment() != null) {
            comment = addressBeforeCreating.getComment();
        }

        // Formatting the label with an empty argument leaves just its fixed text. Finding that
        // text shows the entrance number is already labelled.
        if (entranceNumber.contains(String.format(resources.getString(R.string.entrance_internal_format), ""))) {
            String result = convertToTmFormat(entranceNumber);
            return !result.isEmpty() && !result.startsWith(TM_ENTRANCE_CHAR) ? TM_ENTRANCE_CHAR + result : result;
        } else if (TextUtils.isEmpty(apartmentNumber)
                && TextUtils.isEmpty(entranceNumber)
                && TextUtils.isEmpty(comment)) {
            // With no entrance, apartment or comment there is nothing to add, so no lone star is
            // written.
            return "";
        }

        formattedEntranceNumber.append(TM_ENTRANCE_CHAR);

        if (fullEntrance && cashNotAllowed) {
            String entranceFormat = resources.getString(R.string.entrance_internal_format);

            if (!TextUtils.isEmpty(entranceNumber) && !entranceNumber.contains(String.format(entranceFormat, ""))) {
                if (shouldShowLabels) {
                    formattedEntranceNumber.append(String.format(entranceFormat, entranceNumber));
                    if (!TextUtils.isEmpty(apartmentNumber) || !TextUtils.isEmpty(comment)) {
                        formattedEntranceNumber.append(" ");
                    }
                } else {
                    formattedEntranceNumber.append(entranceNumber);
                }
            }

            if (!TextUtils.isEmpty(apartmentNumber)) {
                String apartmentFormat = resources.getString(R.string.apartment_internal_format);
                formattedEntranceNumber.append(String.format(apartmentFormat, apartmentNumber));
                if (!TextUtils.isEmpty(comment)) {
                    formattedEntranceNumber.append(" ");
                }
            }

            if (!TextUtils.isEmpty(comment)) {
                formattedEntranceNumber.append(comment);
            }
        } else if (cashNotAllowed) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                if (shouldShowLabels) {
                    String entranceFormat = resources.getString(R.string.entrance_internal_format);
                    formattedEntranceNumber.append(String.format(entranceFormat, entranceNumber));
                } else {
                    formattedEntranceNumber.append(entranceNumber);
                }

                if (!TextUtils.isEmpty(comment)) {
                    formattedEntranceNumber.append(" ");
                }
            }

            if (!TextUtils.isEmpty(comment)) {
                formattedEntranceNumber.append(comment);
            }
        } else {
            if (!TextUtils.isEmpty(apartmentNumber)) {
                if (shouldShowLabels) {
                    String apartmentFormat = resources.getString(R.string.apartment_internal_format);
                    formattedEntranceNumber.append(String.format(apartmentFormat, apartmentNumber));
                } else {
                    formattedEntranceNumber.append(apartmentNumber);
                }

                if (!TextUtils.isEmpty(comment)) {
                    formattedEntranceNumber.append(" ");
                }
            }

            if (!TextUtils.isEmpty(comment)) {
                formattedEntranceNumber.append(comment);
            }
        }

        // Any ", " inside the parts becomes " *", so the display conversion later turns it back
        // into a comma.
        return convertToTmFormat(formattedEntranceNumber.toString());
    }

    public boolean getIsPoiObject() {
        return !(poi == null || poi.isEmpty());
    }

    @Override
    public double getLatitude() {
        return this.lat;
    }

    @Override
    public double getLongitude() {
        return this.lon;
    }

    public String getName() {
        return name;
    }

    public String getPoi() {
        return poi != null ? poi : "";
    }

    public int getStopDuration() {
        return stopDuration;
    }

    public String getStopTimeIso8601() {
        return stopTimeIso8601;
    }

    @Override
    public String getSubtitle() {
        // Always null for this class; getAddressSubtitle is the method that derives a city.
        return null;
    }

    @Override
    public String getTitle() {
        return getAddress();
    }

    public String getTmAddress() {
        return this.tmAddress;
    }

    public String getTmEntrance() {
        return this.tmEntrance;
    }

    public boolean isEmptyAddress() {
        // Empty only when both coordinates are 0 and the display title is empty.
        return lat == 0 && lon == 0 && (getTitle() == null || getTitle().isEmpty());
    }

    public boolean isNotEmptyAddress() {
        // True when both coordinates are non-zero or the display title is non-empty.
        return (lat != 0 && lon != 0) || (getTitle() != null && !getTitle().isEmpty());
    }

    /**
     * Removes a trailing " * (letters and spaces)" marker, so "Main 5 * (Auto)" becomes "Main 5".
     * The string is always trimmed first, and is changed further only when the whole string ends
     * with that marker.
     */
    public void removeAutoDetectArrivalAddress() {
        this.tmAddress = tmAddress.trim();
        final Pattern pattern = Pattern.compile("^.*" + '\\' + "s" + '\\' + ADDRESS_DELIMITER + '\\' + "s\\([\\p{L}\\s]+\\)" + "$", Pattern.CANON_EQ);
        final Matcher matcher = pattern.matcher(tmAddress);
        if (matcher.matches()) {
            this.tmAddress = tmAddress.replaceAll("\\s\\" + ADDRESS_DELIMITER + "\\s\\([\\p{L}\\s]+\\)", "");
        }
    }

    @Override
    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.lon = longitude;
    }

    public void setTmAddress(String tmAddress) {
        this.tmAddress = tmAddress;
    }

    @Override
    public String toString() {
        return "AddressAfterCreating{" +
                "tmAddress='" + this.tmAddress + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }

    @Override
    public boolean withCoordinates() {
        // Unlike equals, a single non-zero coordinate is enough here.
        return lat != 0 || lon != 0;
    }
}
