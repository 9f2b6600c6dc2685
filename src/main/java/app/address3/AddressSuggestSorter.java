/*
 * Filters and orders address suggestions for a typed search query. createComparator parses the
 * query once into several normalized keys, an ordered list of city names and the current location,
 * and returns a comparator that hands each pair to compareAddresses. compareAddresses walks a
 * fixed chain of tie-breakers and caches per-address keys in each address's sortInfo, so later
 * comparisons of the same address reuse them. The static filter methods each narrow a list by one
 * rule and most log how many addresses passed. All of them read flags and city lists that
 * loadSettings copies into static fields, so it must run again after those settings change.
 */
package app.address3;

import android.location.Location;
import android.text.TextUtils;

import app.geo.GeoPoint2;
import app.log.AppLogger;
import app.order.OrderController;
import app.order2.OrderConfig;
import app.search2.AddressSearchManager;
import app.city.LocationState;
import app.util3.NumberFormatUtils;
import app.util3.NumberUtils;
import app.garlavex.GarlaVexManager;

import address.model.AddressFocus;

import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressAllaLin;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AddressSuggestSorter {
    /**
     * When true, filterByCityAndStreet keeps only addresses whose recognized city is in cityNames;
     * when false, any non-empty recognized city is enough.
     */
    private static boolean cityFilterEnabled;
    /**
     * Taken from the strict-search setting. When true, compareAddresses skips its title prefix and
     * contains steps, and filterByCityAndStreet requires the street to contain the query.
     */
    private static boolean streetFilterEnabled;
    /**
     * Known city names from AddressHeuristics. removeStopWords strips them from queries, and
     * filterByKnownCities uses them as the list of cities an address may have.
     */
    private static ArrayList stopWords;
    /**
     * Priority cities plus the selected city, built by buildCityNameList; filterByCityAndStreet
     * returns an empty list while this is empty.
     */
    private static ArrayList cityNames;
    /**
     * Matches every character that is not alphanumeric, whitespace or a hyphen, so replacing its
     * matches with "" deletes punctuation such as "." and ",".
     */
    private static final Pattern punctuationPattern = Pattern.compile("[^\\p{Alnum}\\s-]");
    /**
     * Runs of two or more whitespace characters; callers replace them with a single space.
     */
    private static final Pattern multiSpacePattern = Pattern.compile("\\s{2,}");
    /**
     * A leading lowercase run followed by an uppercase letter and the rest, so "abcDef" yields the
     * groups "abc" and "Def".
     */
    private static final Pattern camelCasePattern = Pattern.compile("^(\\p{Ll}+)(\\p{Lu}+.*)$");
    /**
     * The shortest non-empty prefix that is followed by digits. For "Lenina 10" group 1 is "Lenina
     * " with its trailing space; a string with no digit after its first character does not match.
     */
    private static final Pattern digitSuffixPattern = Pattern.compile("^(.+?)[\\d]+");
    /**
     * Splits on each non-word character, so adjacent separators produce empty tokens in the
     * result.
     */
    private static final Pattern nonWordPattern = Pattern.compile("[\\W]");

    /**
     * A single space, so splitting "a  b" on it gives "a", "" and "b".
     */
    static final Pattern spacePattern = Pattern.compile(" ");

    /**
     * Passes unlocated addresses in the required bucket of matchesCoordinatesFilter.
     */
    private static boolean allowUnlocatedRequired;
    /**
     * Passes unlocated addresses in the non-required bucket of matchesCoordinatesFilter.
     */
    private static boolean allowUnlocatedOptional;
    /**
     * Lets matchesTitleFilter pass a required address whose title is empty.
     */
    private static boolean includeUntitled;

    static {
        // Runs once when the class is first used; later changes to the settings are only seen
        // after loadSettings is called again.
        loadSettings();
    }

    /**
     * Copies the settings into the static fields. cityNames is rebuilt from the priority list and
     * the currently selected city each time.
     */
    public static void loadSettings() {
        cityFilterEnabled = GeocodingSettings.isFilterByCity();
        streetFilterEnabled = GeocodingSettings.isStrictSearchInGoogle();

        allowUnlocatedRequired = OrderConfig.isAllowUnrecognizedRequiredAddresses();
        allowUnlocatedOptional = OrderConfig.isAllowUnrecognizedOptionalAddresses();
        includeUntitled = OrderConfig.isAllowEmptyRequiredAddresses();
        // The list returned by buildCityNameList is the one it got from getPriorityCityList, with
        // the selected city possibly appended.
        cityNames = buildCityNameList();
        stopWords = AddressHeuristics.getKnownCityNames();
    }

    /**
     * Orders two addresses for createComparator's comparator. Each step runs only while result is
     * still 0, so an earlier step always outranks a later one. Every key it needs is computed on
     * first use and stored in the address's sortInfo; these keys depend only on the address,
     * except sortWeight, which holds the distance from whatever location was passed when it was
     * first computed.
     */
    private static int compareAddresses(
            final String db_key,
            final ArrayList priorityCities,
            final String user_query,
            final String norm_search_key,
            final String search_key,
            final Location location,
            final String[] search_key_tokens,
            final SuggestedAddress a1,
            final SuggestedAddress a2)
    {
        boolean a1_starts = false;
        boolean a2_starts = false;

        // SearchCanceledException must be unchecked because this method declares no throws, so it
        // propagates out of whatever sort call is using the comparator and ends that sort.
        if (AddressSearchManager.getInstance().getPreciseMode())
            throw new SearchCanceledException(); // прерываем сортировку

        // sortInfo is created lazily so every later step can write its cached keys into it.
        if (a1.sortInfo == null) a1.sortInfo = new SuggestedAddress.SortInfo();
        if (a2.sortInfo == null) a2.sortInfo = new SuggestedAddress.SortInfo();

        int result = 0;
        // сначала адреса, название которых начинается с ключа запроса
        if (!streetFilterEnabled) {
            // Title prefix and contains steps, run only when strict street search is off. db_key
            // can be "" (see normalizeQuery), and every title starts with and contains "", so
            // those queries never decide here.
            if (a1.sortInfo.thirdSortKey == null)
                a1.sortInfo.thirdSortKey = normalizeText(a1.getTitle()).toUpperCase().trim();

            if (a2.sortInfo.thirdSortKey == null)
                a2.sortInfo.thirdSortKey = normalizeText(a2.getTitle()).toUpperCase().trim();

            // Example: db_key "LENINA", titles "Lenina 5" and "Prospekt Lenina": thirdSortKey
            // "LENINA 5" starts with the key and comes first; if neither started with it, both
            // would tie on startsWith and the contains check below would run.
            a1_starts = a1.sortInfo.thirdSortKey.startsWith(db_key);
            a2_starts = a2.sortInfo.thirdSortKey.startsWith(db_key);

            if (a1_starts && !a2_starts) {
                result = -1;
            } else if (!a1_starts && a2_starts) {
                result = 1;
            }

            if (result == 0) {
                // затем адреса, название которых содержит ключ запроса
                a1_starts = a1.sortInfo.thirdSortKey.contains(db_key);
                a2_starts = a2.sortInfo.thirdSortKey.contains(db_key);

                if (a1_starts && !a2_starts) {
                    result = -1;
                } else if (!a1_starts && a2_starts) {
                    result = 1;
                }
            }
        }

        // Reached only while result is 0, so secondSortKey (comparable title without ignored
        // words) is always filled here before buildSortKey reads it below.
        if (result == 0) {
            if (a1.sortInfo.secondSortKey == null)
                a1.sortInfo.secondSortKey = AddressHeuristics.removeIgnoredWords(a1.getComparableTitle());

            if (a2.sortInfo.secondSortKey == null)
                a2.sortInfo.secondSortKey = AddressHeuristics.removeIgnoredWords(a2.getComparableTitle());

            // The city order is applied only when both reduced titles are non-empty; otherwise the
            // pair goes on to the query steps.
            if (a1.sortInfo.secondSortKey != null && !a1.sortInfo.secondSortKey.isEmpty()
                    && a2.sortInfo.secondSortKey != null && !a2.sortInfo.secondSortKey.isEmpty()) {
                result = compareByCity(priorityCities, a1, a2);
            }
        }

        // With a null or empty query the comparator stops after the city step and returns 0, so
        // such addresses keep their input order under a stable sort such as Collections.sort.
        if (result == 0 && user_query != null && !user_query.isEmpty()) {
            // совпадение запроса с ключом «улица дом город», затем с ключом «город улица дом»
            if (a1.sortInfo.fifthSortKey == null)
                a1.sortInfo.fifthSortKey = buildSortKey(a1, false);
            // fifthSortKey is "street house city", built from the cached secondSortKey, so street
            // here means the comparable title and not getStreet. Example: key "lenina 5 omsk"
            // equals norm_search_key for the query "Lenina 5 Omsk", and that address comes first.
            if (a2.sortInfo.fifthSortKey == null)
                a2.sortInfo.fifthSortKey = buildSortKey(a2, false);

            if (a1.sortInfo.fifthSortKey.equals(norm_search_key) && !a2.sortInfo.fifthSortKey.equals(norm_search_key)) {
                result = -1;
            } else if (!a1.sortInfo.fifthSortKey.equals(norm_search_key) && a2.sortInfo.fifthSortKey.equals(norm_search_key)) {
                result = 1;
            }

            if (result == 0) {
                // fourthSortKey puts the city first, so "Omsk Lenina 5" matches an address whose
                // "street house city" key did not.
                if (a1.sortInfo.fourthSortKey == null)
                    a1.sortInfo.fourthSortKey = buildSortKey(a1, true);
                if (a2.sortInfo.fourthSortKey == null)
                    a2.sortInfo.fourthSortKey = buildSortKey(a2, true);

                if (a1.sortInfo.fourthSortKey.equals(norm_search_key) && !a2.sortInfo.fourthSortKey.equals(norm_search_key)) {
                    result = -1;
                } else if (!a1.sortInfo.fourthSortKey.equals(norm_search_key) && a2.sortInfo.fourthSortKey.equals(norm_search_key)) {
                    result = 1;
                }
            }

            // When strict street search is on, the first step never filled thirdSortKey, so it is
            // filled here before the exact title checks below use it.
            if (a1.sortInfo.thirdSortKey == null)
                a1.sortInfo.thirdSortKey = normalizeText(a1.getTitle()).toUpperCase().trim();

            if (a2.sortInfo.thirdSortKey == null)
                a2.sortInfo.thirdSortKey = normalizeText(a2.getTitle()).toUpperCase().trim();

            if (result == 0) {
                // For two SuggestedAddressAllaLin entries: an exact title match wins unless that
                // address is a STATION; if both match, non-stations come first. The final else
                // also runs when exactly one matches but is a STATION, and that pair is then
                // ordered by distance.
                if (a1 instanceof SuggestedAddressAllaLin && a2 instanceof SuggestedAddressAllaLin) {
                    // дальше только 2gis адреса
                    SuggestedAddressAllaLin address1 = (SuggestedAddressAllaLin) a1;
                    SuggestedAddressAllaLin address2 = (SuggestedAddressAllaLin) a2;

                    // совпадение названия с запросом; остановки ниже остальных адресов
                    if (a1.sortInfo.thirdSortKey.equals(search_key) && !a2.sortInfo.thirdSortKey.equals(search_key) && address1.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION)
                        result = -1;
                    else if (a2.sortInfo.thirdSortKey.equals(search_key) && !a1.sortInfo.thirdSortKey.equals(search_key) && address2.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION)
                        result = 1;
                    else if (a1.sortInfo.thirdSortKey.equals(search_key) && a2.sortInfo.thirdSortKey.equals(search_key)) {
                        if (address1.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION && address2.getAllaLinAddressType() == SuggestedAddressAllaLin.AllaLinAddressType.STATION)
                            result = -1;
                        else if (address1.getAllaLinAddressType() == SuggestedAddressAllaLin.AllaLinAddressType.STATION && address2.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION)
                            result = 1;
                    }
                    else {
                        // Distance ordering needs both addresses to have a POI; otherwise the pair
                        // stays tied here.
                        if (address1.getPoi() != null && address2.getPoi() != null) {
                            // A latitude or longitude of exactly 0 is treated as no known
                            // location.
                            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                                // sortWeight 0 means not yet computed. A distance that really is 0
                                // is recomputed on each call and, because it stays 0, keeps the
                                // pair out of the nearer-first check below.
                                if (a1.sortInfo.sortWeight == 0)
                                    a1.sortInfo.sortWeight = NumberFormatUtils.distanceMeters(location.getLatitude(), location.getLongitude(), a1.getLatitude(), a1.getLongitude());

                                if (a2.sortInfo.sortWeight == 0)
                                    a2.sortInfo.sortWeight = NumberFormatUtils.distanceMeters(location.getLatitude(), location.getLongitude(), a2.getLatitude(), a2.getLongitude());

                                // Nearer address first, for example 300 before 1200.
                                if (a1.sortInfo.sortWeight != 0 && a2.sortInfo.sortWeight != 0) {
                                    if (a1.sortInfo.sortWeight < a2.sortInfo.sortWeight)
                                        result = -1;
                                    else if (a2.sortInfo.sortWeight < a1.sortInfo.sortWeight)
                                        result = 1;
                                }
                            }
                        }
                    }
                } else {
                    // Pairs that are not both SuggestedAddressAllaLin use only the plain exact
                    // title match, with no station or distance rule.
                    if (a1.sortInfo.thirdSortKey.equals(search_key) && !a2.sortInfo.thirdSortKey.equals(search_key))
                        result = -1;
                    else if (a2.sortInfo.thirdSortKey.equals(search_key) && !a1.sortInfo.thirdSortKey.equals(search_key))
                        result = 1;
                }
            }

            // These flags stay false when an earlier step already decided, so the block below only
            // runs on ties.
            boolean containsSearchKey = false;
            boolean a2ContainsSearchKey = false;

            // Both addresses are tested against the raw and the normalized query.
            if (result == 0) {
                // Titles are split on single spaces; consecutive spaces give "" words, which never
                // start with a non-empty query.
                if (a1.sortInfo.firstSortKeys == null)
                    a1.sortInfo.firstSortKeys = spacePattern.split(a1.getTitle(), 0);

                for (String part : a1.sortInfo.firstSortKeys) {
                    if (part == null) {
                        continue;
                    }

                    // Example: query "len", title "Lenina St": "LENINA" starts with "LEN", so the
                    // address is marked as containing the key. A multi-word raw query can only
                    // match through a single word that starts with the whole query.
                    final String upperPart = part.toUpperCase();
                    final String upperSearchKey = search_key.toUpperCase();

                    // есть ли в названии слово, начинающееся с запроса или с нормализованного запроса
                    if (upperPart.startsWith(user_query.toUpperCase()) || upperPart.startsWith(upperSearchKey)) {
                        containsSearchKey = true;
                        break;
                    }
                }

                if (a2.sortInfo.firstSortKeys == null)
                    a2.sortInfo.firstSortKeys = spacePattern.split(a2.getTitle(), 0);

                for (String part : a2.sortInfo.firstSortKeys) {
                    if (part == null) {
                        continue;
                    }

                    final String upperPart = part.toUpperCase();
                    final String upperSearchKey = search_key.toUpperCase();

                    // есть ли в названии слово, начинающееся с запроса или с нормализованного запроса
                    if (upperPart.startsWith(user_query.toUpperCase()) || upperPart.startsWith(upperSearchKey)) {
                        a2ContainsSearchKey = true;
                        break;
                    }
                }
            }

            // When both match and both are STREET, or neither is STREET and both or neither are
            // HOUSE, the pair stays tied.
            if (result == 0) {
                // Если есть совпадение по одному из слов, а у другого нет, то вверх
                if (containsSearchKey && !a2ContainsSearchKey)
                    result = -1;
                // Если нет совпадения, а у другого есть, то вниз
                else if (!containsSearchKey && a2ContainsSearchKey)
                    result = 1;
                // Если есть сразу у двух, то по типу адреса (сначала улица, затем дом)
                else if (containsSearchKey && a2ContainsSearchKey) {
                    if (a1.getAddressType() == SuggestedAddress.AddressType.STREET && a2.getAddressType() != SuggestedAddress.AddressType.STREET)
                        result = -1;
                    else if (a2.getAddressType() == SuggestedAddress.AddressType.STREET && a1.getAddressType() != SuggestedAddress.AddressType.STREET)
                        result = 1;
                    else if (a2.getAddressType() != SuggestedAddress.AddressType.STREET && a1.getAddressType() != SuggestedAddress.AddressType.STREET) {
                        if (a1.getAddressType() == SuggestedAddress.AddressType.HOUSE && a2.getAddressType() != SuggestedAddress.AddressType.HOUSE)
                            result = -1;
                        else if (a2.getAddressType() == SuggestedAddress.AddressType.HOUSE && a1.getAddressType() != SuggestedAddress.AddressType.HOUSE)
                            result = 1;
                    }
                }
            }

            // сравниваем позиции слов запроса в названиях, решает последнее найденное в обоих слово
            if (result == 0) {
                // Only the part before the first "/" counts, so "Lenina 5/1" gives the words
                // "Lenina" and "5".
                if (a1.sortInfo.secondSortKeys == null) {
                    String key = a1.getTitle();
                    final int slashIndex = key.indexOf("/");
                    if (slashIndex != -1) {
                        key = a1.getTitle().substring(0, slashIndex).trim();
                    }
                    a1.sortInfo.secondSortKeys = nonWordPattern.split(key, 0);
                }

                if (a2.sortInfo.secondSortKeys == null) {
                    String key = a2.getTitle();
                    final int slashIndex = key.indexOf("/");
                    if (slashIndex != -1) {
                        key = a2.getTitle().substring(0, slashIndex).trim();
                    }
                    a2.sortInfo.secondSortKeys = nonWordPattern.split(key, 0);
                }

                // A token found in both titles at different positions overwrites result, and equal
                // positions leave it unchanged. Example: tokens LENINA, OMSK; a1 words Omsk
                // Lenina, a2 words Lenina Omsk: LENINA gives 1, then OMSK gives -1, so a1 comes
                // first.
                for (String queryWord : search_key_tokens) {
                    Integer i1 = indexOfIgnoreCase(a1.sortInfo.secondSortKeys, queryWord);
                    Integer i2 = indexOfIgnoreCase(a2.sortInfo.secondSortKeys, queryWord);

                    if (i1 != null && i2 != null) {
                        if (i1 < i2) {
                            result = -1;
                        } else if (i2 < i1) {
                            result = 1;
                        }
                    }
                }
            }

            // A typed address comes before an untyped one; two typed ones follow the declaration
            // order of AddressType.
            if (result == 0) {
                if (a1.getAddressType() != null && a2.getAddressType() == null)
                    result = -1;
                else if (a1.getAddressType() == null && a2.getAddressType() != null)
                    result = 1;
                else if (a1.getAddressType() != null && a2.getAddressType() != null) {
                    if (a1.getAddressType().ordinal() < a2.getAddressType().ordinal())
                        result = -1;
                    else if (a1.getAddressType().ordinal() > a2.getAddressType().ordinal())
                        result = 1;
                }
            }

            // Last tie-breaker: case-insensitive alphabetical order of the full titles.
            if (result == 0) {
                if (a1.getTitle().compareToIgnoreCase(a2.getTitle()) > 0)
                    result = 1;
                else if (a1.getTitle().compareToIgnoreCase(a2.getTitle()) < 0)
                    result = -1;
            }

            if (result == 0) {
                if (a1.getTitle().length() < a2.getTitle().length())
                    result = -1;
                else if (a2.getTitle().length() < a1.getTitle().length())
                    result = 1;
            }
        }

        // Returns -1, 0 or 1, like a Comparator.
        return result;
    }

    /**
     * Проверка адреса на соответствие фильтрам
     *
     * @param address       - адрес
     * @param required      - обязательный или нет
     * @param is_not_weakly - адрес распознан точно
     * @return соответствует или нет
     */
    public static boolean matchesCoordinatesFilter(ICoordinated address, boolean required, boolean is_not_weakly) {
        // проверяем фиксируем ли мы адреса, найденные не точно
        // обязательный или не обяз адрес
        return address != null && address.withCoordinates() || is_not_weakly ||
                required && allowUnlocatedRequired || !required && allowUnlocatedOptional;
    }

    /**
     * A non-required address (required false) always passes; a required one passes only with a
     * non-empty title or when empty required addresses are allowed.
     */
    public static boolean matchesTitleFilter(ITitled address, boolean required) {
        // && binds tighter than ||, so a null or untitled address passes only through the
        // required-and-allowed branch or the not-required branch.
        return address != null && !TextUtils.isEmpty(address.getTitle()) || required && includeUntitled || !required;
    }

    /**
     * сравнение адресов по расстоянию до точки
     *
     * @param from_address точка отсчёта
     * @param a1           первый адрес
     * @param a2           второй адрес
     * @return результат сравнения
     */
    private static int compareByDistance(GeoPosition from_address, SuggestedAddress a1, SuggestedAddress a2) {
        // Each call recomputes both distances from coordinates; nothing is cached in sortInfo
        // here. The first two arguments of distanceBetween are the address and the last two are
        // the reference point.
        double distance_from_address_to_a1 = distanceBetween(a1.getLatitude(), a1.getLongitude(), from_address.getLatitude(), from_address.getLongitude());
        double distance_from_address_to_a2 = distanceBetween(a2.getLatitude(), a2.getLongitude(), from_address.getLatitude(), from_address.getLongitude());

        // Equal distances tie; otherwise the nearer address gets -1 and comes first.
        if (distance_from_address_to_a1 == distance_from_address_to_a2) {
            return 0;
        } else {
            return distance_from_address_to_a1 > distance_from_address_to_a2 ? 1 : -1;
        }
    }

    /**
     * очищает запрос от слов из списка stopWords
     *
     * @param query
     * @return
     */
    static String removeStopWords(String query) {
        // Null or empty input gives "".
        String result = "";
        if (query != null && !query.isEmpty()) {
            // StringTokenizer splits on default whitespace, and the kept words are rejoined with
            // single spaces. Example: if stopWords holds "Omsk", "Lenina  Omsk 5" becomes "Lenina
            // 5".
            StringTokenizer st = new StringTokenizer(query);
            StringBuilder builder = new StringBuilder();
            while (st.hasMoreElements()) {
                final String word = st.nextToken().trim();
                if (!containsIgnoreCase(stopWords, word)) {
                    builder.append(word);
                    builder.append(" ");
                }
            }
            result = builder.toString().trim();
        }

        return result;
    }

    /**
     * сортирует адреса по расстоянию до точки
     *
     * @param from_address
     * @param addresses
     * @return отсортированный список
     */
    static ArrayList sortByDistance(GeoPosition from_address, ArrayList addresses)
    {
        // Sorts the given list in place and returns that same list, nearest to from_address first;
        // every element must be a SuggestedAddress or the cast fails during comparison.
        Collections.sort((ArrayList<SuggestedAddress>) addresses, (a1, a2) -> compareByDistance(from_address, a1, a2));

        return addresses;
    }

    /**
     * разделяет пробелом слитно написанные слова вида «abcDef»
     *
     * @param query
     * @return
     */
    static String spaceOutCamelCase(final String query) {
        // Null or empty input is returned unchanged.
        String result = query;
        if (result != null && !result.isEmpty()) {
            // Only the first lowercase-to-uppercase boundary is split, so "abcDefGhi" becomes "abc
            // DefGhi"; a string that starts with an uppercase letter does not match and is
            // returned unchanged.
            final Matcher matcher = camelCasePattern.matcher(query);
            if (matcher.find() && matcher.groupCount() == 2) {
                final String first = matcher.group(1);
                final String second = matcher.group(2);

                if (first != null && second != null) {
                    result = first + " " + second;
                }
            }
        }
        return result;
    }


    /**
     * обрезает список до максимального числа адресов
     *
     * @param addresses
     * @return
     */
    static ArrayList truncateToLimit(ArrayList addresses) {
        // A null list gives null, and an empty list is returned as is.
        if (addresses != null) {
            if (addresses.isEmpty()) {
                return addresses;
            }
            final ArrayList result = new ArrayList();

            // ограничиваем размер списка адресов
            final int limit = GeocodingSettings.getMaxSearchedItemsCount();
            // Example: limit 10 and 25 addresses gives a new list with the first 10; with 8
            // addresses the same list object is returned.
            final int size = addresses.size();
            final int count = Math.min(limit, size);

            // Only a list longer than the limit is copied; callers must not rely on getting a new
            // list.
            if (size > limit) {
                for (int i = 0; i < count; i++) {
                    result.add((SuggestedAddress) addresses.get(i));
                }
            } else {
                return addresses;
            }

            return result;
        }
        return null;
    }

    /**
     * расстояние между двумя точками
     *
     * @param from_address     latitude
     * @param from_address_lon longitude
     * @param my_lat           latitude
     * @param my_lon           longitude
     * @return дистанция между ними
     */
    public static double distanceBetween(double from_address, double from_address_lon, double my_lat, double my_lon) {
        // Builds one GeoPoint2 from the first pair of arguments and one from the second, despite
        // the parameter names, and returns GeoPoint2.distanceTo between them.
        return distanceBetweenPoints(new GeoPoint2(from_address, from_address_lon), new GeoPoint2(my_lat, my_lon));
    }

    /**
     * расстояние между точками
     *
     * @param point_from
     * @param point_to
     * @return дистанция между точками
     */
    static double distanceBetweenPoints(GeoPoint2 point_from, GeoPoint2 point_to) {
        // The unit is whatever GeoPoint2.distanceTo returns.
        return point_from.distanceTo(point_to);
    }

    /**
     * Null or empty input gives "".
     */
    static String normalizeText(String input) {
        if (input != null && !input.isEmpty()) {
            // Punctuation is removed first, then the text is lowercased, whitespace runs are
            // collapsed and the result is trimmed. Example: "  Ul. Lenina,  5 " becomes "ul lenina
            // 5".
            return multiSpacePattern.matcher(punctuationPattern.matcher(input).replaceAll("").toLowerCase()).replaceAll(" ").trim();
        }
        return "";
    }

    /**
     * сравнение по городу
     *
     * @param filter_towns
     * @param a1
     * @param a2
     * @return результат сравнения
     */
    static int compareByCity(ArrayList filter_towns, SuggestedAddress a1, SuggestedAddress a2) {
        // firstSortKey is the address city with ignored words removed, cached like the other keys.
        if (a1.sortInfo.firstSortKey == null)
            a1.sortInfo.firstSortKey = AddressHeuristics.removeIgnoredWords(a1.getCity());

        if (a2.sortInfo.firstSortKey == null)
            a2.sortInfo.firstSortKey = AddressHeuristics.removeIgnoredWords(a2.getCity());

        // When both keys exist, only the priority list can decide. When one is null, the address
        // with a non-empty city comes first; two null keys tie.
        if (a1.sortInfo.firstSortKey != null && a2.sortInfo.firstSortKey != null) {
            if (filter_towns != null && filter_towns.size() > 0) { // есть список приоритетных городов
                // Via createComparator, filter_towns is the list from sortByCityPriority, which
                // already holds every non-empty address city reduced and uppercased the same way,
                // so a lower index here follows compareByLocality's city order.
                final int a1_city_index = filter_towns.indexOf(a1.sortInfo.firstSortKey.toUpperCase());
                final int a2_city_index = filter_towns.indexOf(a2.sortInfo.firstSortKey.toUpperCase());

                // оба города не в списке приоритетных
                if (a1_city_index == -1 && a2_city_index == -1) {
                }
                else if (a1_city_index != -1 && a2_city_index == -1)
                    return -1;
                else if (a2_city_index != -1 && a1_city_index == -1)
                    return 1;
                else if (a1_city_index > a2_city_index)
                    return 1;
                else if (a2_city_index > a1_city_index)
                    return -1;
            }
        } else if (a1.sortInfo.firstSortKey == null && (a2.sortInfo.firstSortKey != null && !a2.sortInfo.firstSortKey.equals("")))
            return 1;
        else if (a2.sortInfo.firstSortKey == null && (a1.sortInfo.firstSortKey != null && !a1.sortInfo.firstSortKey.equals("")))
            return -1;

        return 0;
    }

    /**
     * есть ли строка в списке без учёта регистра
     *
     * @param cityNames
     * @param term
     * @return
     */
    public static boolean containsIgnoreCase(List cityNames, String term) {
        // A null list, a null term or an empty term gives false.
        if (cityNames != null && term != null && !term.isEmpty()) {
            for (String city : (List<String>) cityNames) {
                // Only the term is trimmed; list entries are compared as they stand, and each
                // entry must be a String for the cast.
                if (city != null && city.equalsIgnoreCase(term.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * есть ли в строке цифра
     *
     * @param query
     * @return
     */
    static boolean containsDigit(String query) {
        // Null or empty input gives false.
        boolean result = false;
        if (query != null && !query.isEmpty()) {
            for (char ch : query.toCharArray()) {
                // Character.isDigit also accepts non-ASCII decimal digits; the loop stops at the
                // first one.
                result = Character.isDigit(ch);
                if (result) break;
            }
        }
        return result;
    }

    /**
     * ключ сортировки из улицы, дома и города
     *
     * @param address - адрес
     * @param switch_street_and_house - ставить ли город в начало ключа
     * @return
     */
    static String buildSortKey(final SuggestedAddress address, boolean switch_street_and_house) {
        // A null address gives "".
        String result = "";

        if (address == null) {
            return result;
        }

        String street = "";
        final String city;
        final String house;

        // Uses the cached secondSortKey when compareAddresses has filled it, and the normalized
        // getStreet otherwise, so the same address can produce different keys before and after
        // sorting.
        if (address.sortInfo == null || address.sortInfo.secondSortKey == null)
            street = normalizeText(address.getStreet());
        else if (address.sortInfo != null && address.sortInfo.secondSortKey != null)
            street = address.sortInfo.secondSortKey;
        // The city keeps its case here; the whole key is lowercased at the end.
        if (address.getCity() != null)
            city = punctuationPattern.matcher(address.getCity()).replaceAll("");
        else
            city = "";

        // true puts the city in front ("omsk lenina 5"); false puts it last ("lenina 5 omsk").
        if (switch_street_and_house) {
            if (address.getHouse() != null)
                house = address.getHouse();
            else
                house = "";

            StringBuilder builder = new StringBuilder();
            builder.append(city);
            builder.append(" ");
            builder.append(street);
            builder.append(" ");
            builder.append(house);
            result = builder.toString();
        } else {
            if (address.getHouse() != null)
                house = address.getHouse();
            else
                house = "";

            StringBuilder builder = new StringBuilder();
            builder.append(street);
            builder.append(" ");
            builder.append(house);
            builder.append(" ");
            builder.append(city);
            result = builder.toString();
        }

        // The key is lowercased and space runs are collapsed but it is not trimmed, so an empty
        // city with false leaves "lenina 5 " with a trailing space, which never equals a trimmed
        // query.
        return multiSpacePattern.matcher(result.toLowerCase()).replaceAll(" ");
    }

    /**
     * фильтрация адресов по выбранным городам и улице
     *
     * @param heuristicAddresses
     * @param query
     * @return
     */

    static ArrayList filterByCityAndStreet(final List heuristicAddresses, final String query) {
        // Keeps each address once, in input order, when it has a recognized city allowed by the
        // city filter and a street allowed by the street filter.
        final ArrayList result = new ArrayList();

        // With no priority or selected city the result is empty, even when cityFilterEnabled is
        // false.
        if (!cityNames.isEmpty()) {
            for (SuggestedAddress heuristicAddress : (List<SuggestedAddress>) heuristicAddresses) {
                if (heuristicAddress != null) {
                    // The city is looked up in the subtitle first, then in the city field.
                    String address_city = AddressHeuristics.findCityInAddress(heuristicAddress.getSubtitle());

                    if (address_city == null) {
                        address_city = AddressHeuristics.findCityInAddress(heuristicAddress.getCity());
                    }

                    if (address_city != null && !address_city.isEmpty() && (!cityFilterEnabled || containsIgnoreCase(cityNames, address_city))) {
                        // The street check is a case-insensitive substring test, so the query
                        // "len" keeps "Lenina".
                        if (!streetFilterEnabled || heuristicAddress.getStreet().toUpperCase().contains(query.toUpperCase())) {
                            // contains uses equals, so an address equal to one already kept is
                            // skipped.
                            if (!result.contains(heuristicAddress)) {
                                result.add(heuristicAddress);
                                // The street is rewritten on the address object itself, so the
                                // change is also visible through the input list.
                                heuristicAddress.setStreet(spaceOutCamelCase(heuristicAddress.getStreet()));
                            }
                        }
                    }
                }
            }
        }

        // Counts are logged only for debugging and do not affect the result.
        final int matched_count = result.size();
        final int total_count = heuristicAddresses.size();
        final String log = String.format(Locale.US, "Включена фильтрация по выбранному городу, всего адресов %1$d, из них прошли фильтр %2$d", total_count, matched_count);
        AppLogger.getInstance().debugTagged(AddressSuggestSorter.class, "SORT_INFO", log);

        return result;
    }

    /**
     * фильтрация по типу адреса, адреса без типа проходят
     *
     * @param result_addresses
     * @param address_types
     * @return filtered
     */
    static ArrayList filterByAddressType(final ArrayList result_addresses, SuggestedAddress.AddressType... address_types) {
        // A null list or no requested types returns the input list itself, without logging.
        if (result_addresses == null || address_types.length == 0) {
            return result_addresses;
        }

        final ArrayList result = new ArrayList();

        final List<SuggestedAddress.AddressType> address_types_list = Collections.unmodifiableList(Arrays.asList(address_types));
        for (SuggestedAddress result_address : (ArrayList<SuggestedAddress>) result_addresses) {
            // Addresses without a type always pass.
            if (result_address.getAddressType() == null || address_types_list.contains(result_address.getAddressType())) {
                result.add(result_address);
            }
        }

        final int matched_count = result.size();
        final int total_count = result_addresses.size();
        final String log = String.format(Locale.US, "Фильтрация по типу адреса, всего адресов %1$d, из них прошли фильтр %2$d", total_count, matched_count);
        AppLogger.getInstance().debugTagged(AddressSuggestSorter.class, "SORT_INFO", log);

        return result;
    }

    /**
     * фильтрация по пустому названию адреса
     *
     * @param result_addresses
     * @param weak_sort
     * @return
     */

    private static ArrayList filterByTitlePresence(final ArrayList result_addresses, boolean weak_sort) {
        // Title presence is checked as for a required address: titled addresses pass, and untitled
        // ones pass only when includeUntitled is set.
        ArrayList result = new ArrayList();

        // weak_sort false skips the check and returns the input list itself; the log then shows
        // equal counts.
        if (weak_sort) {
            for (SuggestedAddress result_address : (ArrayList<SuggestedAddress>) result_addresses) {
                if (matchesTitleFilter(result_address, true))
                    result.add(result_address);
            }
        } else {
            // No copy is made here, so this list is the one filterByRecognition then reads.
            result = result_addresses;
        }

        final int matched_count = result.size();
        final int total_count = result_addresses.size();
        final String log = String.format(Locale.US, "Фильтрация по пустому тайтлу адреса, всего адресов %1$d, из них прошли фильтр %2$d", total_count, matched_count);
        AppLogger.getInstance().debugTagged(AddressSuggestSorter.class, "SORT_INFO", log);

        return result;
    }

    /**
     * фильтрация по распознанности адреса
     *
     * @param result_addresses
     * @param weak_sort
     * @return
     */
    private static ArrayList filterByRecognition(final ArrayList result_addresses, boolean weak_sort) {
        // weak_sort is passed as the required flag, so it picks which of the two unlocated-address
        // settings applies.
        final ArrayList result = new ArrayList();

        for (SuggestedAddress result_address : (ArrayList<SuggestedAddress>) result_addresses) {
            // проверяем фиксируем ли мы адреса, найденные не точно
            if (matchesCoordinatesFilter(result_address, weak_sort, result_address.isStreetAddress() || result_address.hasPlaceId())) {
                result.add(result_address);
            }
        }

        final int matched_count = result.size();
        final int total_count = result_addresses.size();
        final String log = String.format(Locale.US, "Фильтрация по распознанности адреса, всего адресов %1$d, из них прошли фильтр %2$d", total_count, matched_count);
        AppLogger.getInstance().debugTagged(AddressSuggestSorter.class, "SORT_INFO", log);

        return result;
    }

    /**
     * фильтрация адресов с учётом назначения адреса в заказе
     *
     * @param result_addresses
     * @param address_focus
     * @return
     */
    static ArrayList filterByOrderType(final ArrayList result_addresses, AddressFocus address_focus) {
        // weak_sort is false only for ARRIVAL when combined orders are off; then the title check
        // is skipped and the non-required unlocated setting applies.
        boolean weak_sort = !(address_focus.equals(AddressFocus.ARRIVAL) && !OrderController.getInstance().isCombinedEnabled());
        // Title filtering runs before recognition filtering, and the second step reads the first
        // step's output.
        final ArrayList filtered_by_title_presence = filterByTitlePresence(result_addresses, weak_sort);
        return filterByRecognition(filtered_by_title_presence, weak_sort);
    }

    /**
     * фильтрация по городу из подзаголовка адреса
     *
     * @param addresses - адреса
     * @param city      - выбранный город
     * @return
     */
    static ArrayList filterBySubtitleCity(final List addresses, final String city) {

        // A null or empty city gives an empty result, as does an address whose subtitle yields no
        // city.
        final ArrayList result = new ArrayList();

        for (SuggestedAddress autocompleting_address : (List<SuggestedAddress>) addresses) {
            final String address_city = AddressHeuristics.findCityInAddress(autocompleting_address.getSubtitle());

            // The comparison is a whole-name, case-insensitive match, not a substring test.
            if (city != null && !city.isEmpty() && city.equalsIgnoreCase(address_city)) {
                result.add(autocompleting_address);
            }
        }

        final int matched_count = result.size();
        final int total_count = addresses.size();
        final String log = String.format(Locale.US, "Включена фильтрация по городу %1$s, всего адресов %2$d, из них прошли фильтр %3$d", city, total_count, matched_count);
        AppLogger.getInstance().debugTagged(AddressSuggestSorter.class, "SORT_INFO", log);
        return result;
    }

    /**
     * оставляет адреса с городом и улицей из адреса для поиска домов
     *
     * @param autocompleting_addresses
     * @param address_for_only_houses_search
     * @return
     */
    static ArrayList filterByHouseSearch(final ArrayList autocompleting_addresses, final AddressForOnlyHousesSearch address_for_only_houses_search) {
        // Keeps addresses whose city and street both equal, ignoring case, the city and original
        // street of the house-search address; nothing is logged.
        final ArrayList result = new ArrayList();
        final String city = address_for_only_houses_search.getCityName();

        for (SuggestedAddress autocompleting_address : (ArrayList<SuggestedAddress>) autocompleting_addresses) {
            if (autocompleting_address.getCity().equalsIgnoreCase(city) && autocompleting_address.getStreet().equalsIgnoreCase(address_for_only_houses_search.getOriginalStreetName()))
                result.add(autocompleting_address);
        }
        return result;
    }

    /**
     * фильтрация по известным городам
     *
     * @param sorted_addresses
     * @param search_address
     * @param query
     * @return
     */
    static ArrayList filterByKnownCities(ArrayList sorted_addresses, HeuristicAddress search_address, String query) {
        // A null list gives an empty result.
        final ArrayList result = new ArrayList();

        if (sorted_addresses != null) {
            for (SuggestedAddress address : (ArrayList<SuggestedAddress>) sorted_addresses) {
                // The address city must be a known city. It must also equal the parsed city,
                // unless AddressUtils.isCityInText reports no city in the query.
                final String address_city = address.getCity();

                // если город указан в запросе, оставляем только адреса из этого города
                if (containsIgnoreCase(stopWords, address_city) &&
                        (!AddressUtils.isCityInText(search_address, query) || search_address.getCity().equalsIgnoreCase(address_city))) {
                    result.add(address);
                }
            }
        }
        return result;
    }


    /**
     * индекс строки в массиве без учёта регистра
     *
     * @param strings
     * @param term
     * @return индекс или null
     */
    private static Integer indexOfIgnoreCase(String[] strings, String term) {
        // Returns the index of the first match.
        if (strings != null && term != null && !term.isEmpty()) {
            for (int i = 0, count = strings.length; i < count; i++) {
                String city = strings[i];
                if (city != null && city.equalsIgnoreCase(term)) {
                    return i;
                }
            }
        }
        // null rather than -1 means not found, which compareAddresses checks before comparing
        // positions.
        return null;
    }

    /**
     * список приоритетных городов вместе с выбранным городом
     *
     * @return
     */
    static ArrayList buildCityNameList() {
        // The selected city is appended only when the priority list does not already hold it,
        // ignoring case.
        ArrayList filtering_towns = GeocodingSettings.getPriorityCityList();
        CityInfo selected = GarlaVexManager.getInstance().findSelectedCity();

        String selectedCityName = null;
        if (selected != null) {
            selectedCityName = selected.getName();
        }

        // containsIgnoreCase is false for a null name, so the null and empty checks after it are
        // what keep a missing selected city out.
        if (!containsIgnoreCase(filtering_towns, selectedCityName) && selectedCityName != null && !selectedCityName.isEmpty()) {
            filtering_towns.add(selectedCityName);
        }
        return filtering_towns;
    }

    /**
     * разбивка слов запроса
     *
     * @param strings
     * @return
     */
    private static String[] cleanWords(String[] strings) {
        // Drops null tokens, one-character tokens and tokens NumberUtils.isInteger accepts, so
        // house numbers and initials are not used for the word-position step.
        ArrayList trimmed = new ArrayList();
        for (String string : strings) {
            // Length is checked before trimming. Example: LENINA, 5, D, OMSK gives LENINA and
            // OMSK.
            if (string != null && string.length() > 1 && !NumberUtils.isInteger(string)) {
                trimmed.add(string.trim());
            }
        }

        // Returns an empty array when nothing survives, which leaves the word-position step in
        // compareAddresses without effect.
        return (String[]) trimmed.toArray(new String[0]);
    }

    /**
     * отсортированный список названий городов
     *
     * @param adreses
     * @param user_address
     * @return
     */
    static ArrayList sortByCityPriority(final List adreses, final HeuristicAddress user_address) {
        // The HashSet removes duplicates, and every name is uppercased so names that differ only
        // in case collapse into one.
        final Set<String> namesSet = new HashSet<>();

        // Города из поисковой фразы, выбранный город, приоритетные города и города адресов
        if (user_address != null && user_address.getCity() != null && !user_address.getCity().equals("")) {
            namesSet.add(user_address.getCity().toUpperCase());
        }

        final CityInfo city = GarlaVexManager.getInstance().findSelectedCity();
        if (city != null && city.getName() != null) {
            namesSet.add(city.getName().toUpperCase());
        }

        final ArrayList<String> cityList = GeocodingSettings.getPriorityCityList();
        final ArrayList<String> priorityCities = new ArrayList<>();
        if (cityList != null && cityList.size() > 0) {
            for (String cityName : cityList) {
                priorityCities.add(cityName.toUpperCase());
            }

            namesSet.addAll(priorityCities);
        }

        for (SuggestedAddress address : (List<SuggestedAddress>) adreses) {
            // Проверяем, не пустой ли город адреса.
            final String city_name = address.getCity();
            // Address cities are reduced with removeIgnoredWords before uppercasing, the same form
            // compareByCity later looks up.
            if (!TextUtils.isEmpty(city_name)) {
                namesSet.add(AddressHeuristics.removeIgnoredWords(city_name).toUpperCase());
            }
        }

        // Returns city names, not addresses, ordered by compareByLocality.
        final ArrayList<String> sorted_list = new ArrayList<>(namesSet);
        // The comparator gets the uppercased priority list, so its indexOf lookups match the
        // uppercased set entries exactly.
        Collections.sort(sorted_list, (o1, o2) -> compareByLocality(user_address, city, priorityCities, o1, o2));
        return sorted_list;
    }

    /**
     * сравнение городов: город из запроса, затем выбранный, затем по списку приоритетных, затем по алфавиту
     */
    private static int compareByLocality(HeuristicAddress user_address, CityInfo city, ArrayList priorityCities, String o1, String o2) {
        // Ordering: the city parsed from the query, then the selected city, then priority cities
        // by list position, then the rest alphabetically. Example: query city OMSK, selected
        // TOMSK, priorities KAZAN and UFA, plus ABAKAN gives OMSK, TOMSK, KAZAN, UFA, ABAKAN.
        int result = 0;
        if (user_address != null && user_address.getCity() != null && !user_address.getCity().equals("")) {
            // The query and selected cities are matched ignoring case, while the priority lookup
            // below is exact.
            if (o1.equalsIgnoreCase(user_address.getCity())) {
                result = -1;
            }
            if (o2.equalsIgnoreCase(user_address.getCity())) {
                result = 1;
            }
        }
        if (result == 0) {
            if (city != null && city.getName() != null) {
                if (o1.equalsIgnoreCase(city.getName())) {
                    result = -1;
                }
                if (o2.equalsIgnoreCase(city.getName())) {
                    result = 1;
                }
            }
        }
        if (result == 0) {
            // With an empty priority list this step is skipped and the alphabetical fallback
            // decides.
            if (priorityCities.size() > 0) {
                int order1 = priorityCities.indexOf(o1);
                int order2 = priorityCities.indexOf(o2);

                // оба города не в списке приоритетных
                if (order1 == -1 && order2 == -1) {
                    result = 0;
                }
                else if (order1 != -1 && order2 == -1) {
                    result = -1;
                }
                else if (order2 != -1 && order1 == -1) {
                    result = 1;
                }
                else {
                    if (order1 < order2) {
                        result = -1;
                    }
                    else if (order2 < order1) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
            }
        }
        // compareToIgnoreCase returns a difference, not just -1 or 1, which a Comparator accepts.
        if (result == 0) {
            result = o1.compareToIgnoreCase(o2);
        }

        return result;
    }

    /**
     * компаратор адресов для запроса пользователя
     *
     * @param addresses
     * @param user_query
     * @return
     */
    static Comparator<SuggestedAddress> createComparator(ArrayList addresses, String user_query) {
        // The query is parsed once with the current city, and sorted_cities is built from the same
        // addresses the comparator will sort; an address city missing from that list gets index -1
        // in compareByCity.
        final HeuristicAddress user_address = AddressHeuristics.parseAddress(user_query, AddressHeuristics.createPatternSet(), AddressHeuristics.getCurrentCityName());
        final ArrayList sorted_cities = sortByCityPriority(addresses, user_address);

        // Example: query "Lenina 5" gives norm_search_key "lenina 5" and search_key "LENINA 5".
        final String norm_search_key = normalizeText(user_query).trim();
        final String search_key = norm_search_key.toUpperCase();
        // Splitting "LENINA 5" on non-word characters gives LENINA and 5, and cleanWords keeps
        // only LENINA.
        final String[] search_key_tokens = cleanWords(nonWordPattern.split(search_key, 0));
        // For "Lenina 5", the digit branch of normalizeQuery keeps the text before the number, so
        // db_key is "LENINA" when removeIgnoredWords leaves that word.
        final String db_key = normalizeQuery(user_query).toUpperCase();

        // The location is read once here, so every comparison in one sort uses the same position.
        final Location location = LocationState.getInstance().getCurrentLocation();

        // Every key is computed before the lambda is built, so a comparison only does per-address
        // work.
        return (a1, a2) -> {
            return compareAddresses(db_key, sorted_cities, user_query, norm_search_key, search_key, location, search_key_tokens, a1, a2);
        };

    }

    /**
     * ключ запроса без игнорируемых слов и без номера дома
     *
     * @param query
     * @return
     */
    static String normalizeQuery(String query) {
        // Null or empty input gives "".
        String result = "";
        if (query != null && !query.isEmpty()) {
            // A query with a digit keeps only the text before its first digit run, then drops stop
            // words.
            if (containsDigit(query)) {
                String normalizedQuery = AddressHeuristics.removeIgnoredWords(query.trim());
                if (normalizedQuery != null && !normalizedQuery.isEmpty()) {
                    // Example: "Lenina 10" gives "Lenina ", trimmed to "Lenina". A query such as
                    // "5 Lenina" has no digit after its first character, so it does not match and
                    // the method returns "".
                    final Matcher matcher = digitSuffixPattern.matcher(normalizedQuery);
                    if (matcher.find() && matcher.groupCount() == 1) {
                        final String matched = matcher.group(1);
                        if (matched != null && !matched.isEmpty()) {
                            result = matched;
                            result = removeStopWords(result).trim();
                        }
                    }
                }
                return result;
            } else {
                // A query without digits loses ignored words and stop words; if removeIgnoredWords
                // leaves nothing, the result is "".
                final String normalizedQuery = AddressHeuristics.removeIgnoredWords(query.trim());
                if (normalizedQuery != null && !normalizedQuery.isEmpty()) {
                    final String cleaned = removeStopWords(normalizedQuery).trim();
                    // If only stop words were left, for example a query that is just a known city
                    // name, the raw query is returned so the key is not empty.
                    if (cleaned.isEmpty()) {
                        result = query;
                    } else {
                        result = cleaned;
                    }
                }
            }
        }
        return result;
    }
}
