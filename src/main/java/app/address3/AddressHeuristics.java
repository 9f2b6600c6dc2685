/*
 * Parses free-text addresses into city, street, house and house part using regular expressions and
 * token rules. parseAddress drives it: extractHouseNumber first pulls a house suffix off the raw
 * text. Then the cleanup helpers run in a fixed order: non-alphanumerics become spaces, spaces go
 * around digits and ignored words are removed. splitTokens groups the tokens, and each token is
 * classified against a PatternSet. The static cityPattern is shared state: buildCityPattern fills
 * it from the known city lists when the class loads, and createPatternSet, extractHouseNumber and
 * splitTokens read it, the last two by splitting its source text back on "|".
 */
package app.address3;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.log.AppLogger;
import app.util3.StringUtils;
import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AddressHeuristics {
    /**
     * Alternation of upper-cased known city names joined with "|"; it is replaced each time
     * buildCityPattern runs.
     */
    private static Pattern cityPattern;
    /**
     * A number, a "*" and optional letters, the shape splitTokens gives to a joined number-word
     * pair such as "8*Marta"; it serves as the street-word pattern.
     */
    private static final Pattern starHousePattern = Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*");
    /**
     * Digits with at most one trailing Latin or Cyrillic letter; group 1 keeps only the digits, so
     * "12a" yields house "12".
     */
    static final Pattern housePattern = Pattern.compile("(\\d+)[A-Za-zа-яА-Я]?");

    private static final Pattern nonAlnumPattern = Pattern.compile("[^A-Za-zа-яА-Я0-9]");
    private static final Pattern emptyParensPattern = Pattern.compile("\\(\\)");

    /**
     * Matches text that starts with a number, whitespace and another number: for "8 16 Parkovaya"
     * group 1 is "8 " and group 2 is "16 Parkovaya".
     */
    private static final Pattern houseStreetSplitPattern = Pattern.compile("^(\\d+\\s)(\\d+.*)");
    /**
     * A number, one space and a word, as in "8 Marta"; splitTokens keeps such a pair together as
     * one token.
     */
    static final Pattern numberWordPattern = Pattern.compile("[0-9]+ [A-Za-zа-яА-Я]+");

    private static final Pattern leadingDigitsPattern = Pattern.compile("^\\d+.*");
    private static final Pattern containsDigitPattern = Pattern.compile(".*\\d+.*$");
    /**
     * Letters ending the string right after a digit or a space: "Lenina 12a" gives "a".
     */
    private static final Pattern trailingWordPattern = Pattern.compile(".*(?<=\\d|\\s)(\\p{L}+)$");
    /**
     * A slash or backslash plus letters right after a digit at the end: "Lenina 12/a" gives "/a".
     */
    private static final Pattern slashWordPattern = Pattern.compile(".*(?<=\\d)([\\\\/]\\p{L}+)$");

    /**
     * Non-digits and then digits right after a digit at the end: "Lenina 12k3" gives "k3".
     */
    private static final Pattern digitsWordTailPattern = Pattern.compile(".*(?<=\\d)(\\D+\\d+)$");
    /**
     * Group 1 is the text before the final run of digits and must end in a non-digit: "Lenina 12"
     * gives "Lenina ".
     */
    private static final Pattern trailingNumberPattern = Pattern.compile("(.*\\D)\\d+$");
    /**
     * Two whitespace-separated numbers at the end; the lazy prefix makes group 1 start at the
     * earliest place that still reaches the end, so "Lenina 12 3" gives "12 3".
     */
    private static final Pattern numberPairPattern = Pattern.compile(".*?(?<=\\d|\\s)(\\d+\\s+\\d+)$");

    static {
        //Строим паттерн для городов на старте
        buildCityPattern();
    }

    /**
     * Returns the first word after the first comma once the text has gone through the same cleanup
     * steps as parseAddress; returns null for null input or when there is no comma.
     */
    public static String extractAfterComma(String input) {
        if (input != null) {
            int index = input.indexOf(",");
            if (index != -1) {
                String substring = input.substring(index + 1);
                substring = replaceNonAlnumWithSpace(substring);
                substring = insertSpaceBeforeDigits(substring);
                substring = removeIgnoredWords(substring);
                return AddressSuggestSorter.spacePattern.split(substring, 0)[0].trim();
            }
        }
        return null;
    }

    /**
     * Returns the new HeuristicAddress untouched when source or patternSet is null. Worked case,
     * with no city or ignored word matching: "Lenina 12a" gives part "a". Removing it leaves
     * "Lenina 12", which splits into street "Lenina" and house "12". The city then falls back to
     * the city argument because a house was found.
     */
    static HeuristicAddress parseAddress(String source, PatternSet patternSet, String city) {
        HeuristicAddress result = new HeuristicAddress();
        if (source != null && patternSet != null) {

            // The suffix is looked for before cleanup because the cleanup below turns "/" and
            // other separators into spaces.
            result.setPart(extractHouseNumber(source, patternSet.cityPattern));

            if (!TextUtils.isEmpty(result.getPart())) {
                // The suffix is cut out of the text so it is not read again as a street or house
                // token.
                source = StringUtils.replaceLast(source, result.getPart(), "");
            }

            source = replaceNonAlnumWithSpace(source);
            source = insertSpaceBeforeDigits(source);
            source = insertSpaceAfterDigits(source);
            source = removeIgnoredWords(source);

            String[] tokens = splitTokens(source, patternSet.cityPattern);

            for (String token : tokens) {
                if (!token.isEmpty()) {
                    // With a single token there is nothing to tell apart, so a lone token always
                    // becomes the street.
                    if (tokens.length > 1) {
                        Matcher houseMatcher = patternSet.houseNumberPattern.matcher(token);
                        // Only the first house-like token becomes the house; later ones fall
                        // through to the city and street checks.
                        if (houseMatcher.matches() && TextUtils.isEmpty(result.getHouse())) {
                            String match = houseMatcher.group(1);
                            if (match != null) {
                                Matcher nonAlnumMatcher = nonAlnumPattern.matcher(match);
                                result.setHouse(nonAlnumMatcher.replaceAll(""));
                            }
                            continue;
                        }

                        // The whole upper-cased token has to equal one alternative, because the
                        // pattern was built upper-cased and matches() needs a full match.
                        Matcher cityMatcher = patternSet.cityPattern.matcher(token.toUpperCase());
                        if (cityMatcher.matches() && TextUtils.isEmpty(result.getCity())) {
                            Matcher nonAlnumMatcher = nonAlnumPattern.matcher(token);
                            result.setCity(nonAlnumMatcher.replaceAll(""));
                            continue;
                        }
                    }

                    // A star-joined token such as "8*Marta" replaces any street gathered so far
                    // with "8 Marta"; other tokens are appended to the street with a space.
                    Matcher streetMatcher = patternSet.streetWordPattern.matcher(token);
                    String streetValue = streetMatcher.matches() ? token.replace("*", " ")
                            : (TextUtils.isEmpty(result.getStreet()) ? token : result.getStreet() + " " + token);

                    result.setStreet(streetValue);
                }
            }

            // A house with no street, as with a known city followed by "12", is moved to the
            // street; this runs before the default-city step, which then sees no house.
            if (!TextUtils.isEmpty(result.getHouse()) && TextUtils.isEmpty(result.getStreet())) {
                result.setStreet(result.getHouse());
                result.setHouse(null);
            }

            // The caller's city is used only when a house was found and no city token matched.
            if (TextUtils.isEmpty(result.getCity()) && !TextUtils.isEmpty(result.getHouse())) {
                result.setCity(city);
            }

            // If only a city was found, it doubles as the street.
            if (!TextUtils.isEmpty(result.getCity()) && TextUtils.isEmpty(result.getStreet())) {
                result.setStreet(result.getCity());
            }

            String logMessage = String.format(
                    "Строка разобрана по токенам, результат: город %1$s, улица %2$s, дом %3$s %4$s",
                    result.getCity(), result.getStreet(), result.getHouse(), result.getPart());

            AppLogger.getInstance().debugTagged(AddressHeuristics.class, "SMATR_SEARCH", logMessage);

            if (result.getStreet() != null) {
                // Strips the trailing number from the street, so "Lenina 12" becomes "Lenina".
                // A street that is only a number is kept whole.
                Matcher streetNumberMatcher = trailingNumberPattern.matcher(result.getStreet());
                if (streetNumberMatcher.matches() && streetNumberMatcher.group(1) != null) {
                    result.setStreet(streetNumberMatcher.group(1).trim());
                }
            }

            // A suffix with no house to attach to becomes the house: for "Lenina 12 3" the part
            // "12 3" is cut out, "Lenina" alone becomes the street, and "12 3" moves into the
            // house.
            if (result.getPart() != null && !result.getPart().isEmpty()) {
                if (result.getHouse() == null || result.getHouse().isEmpty()) {
                    result.setHouse(result.getPart());
                    result.setPart(null);
                }
            }
        }

        return result;
    }

    /**
     * Names are collected in order: visible cities first, then the selected city, then the
     * priority cities. The last two are added only when containsIgnoreCase does not already find
     * them in the list.
     */
    static ArrayList getKnownCityNames() {
        ArrayList<String> names = new ArrayList<String>();

        for (CityInfo cityInfo : GarlaVexManager.getInstance().getVisibleCities(true)) {
            names.add(cityInfo.getName());
        }

        // Получаем выбранный город (если доступен)
        CityInfo selectedCity = GarlaVexManager.getInstance().findSelectedCity();
        String selectedCityName = (selectedCity != null) ? selectedCity.getName() : null;

        // Если выбранный город не в списке доступных, добавляем его
        if (selectedCityName != null && !AddressSuggestSorter.containsIgnoreCase(names, selectedCityName)) {
            names.add(selectedCityName);
        }

        ArrayList cityNames = GeocodingSettings.getPriorityCityList();
        Iterator priorityIter = cityNames.iterator();


        while (priorityIter.hasNext()) {
            String priorityCity = (String) priorityIter.next();
            if (!AddressSuggestSorter.containsIgnoreCase(names, priorityCity) && priorityCity != null) {
                names.add(priorityCity);
            }
        }

        return names;
    }

    private static Comparator cityNameComparator() {
        return (Comparator<String>) (first, second) -> compareByLengthDesc(first, second);
    }

    private static Comparator cityInfoComparator() {
        return (Comparator<CityInfo>) (first, second) -> compareCityByNameLength(first, second);
    }

    /**
     * Falls back from the selected city to the first visible city, and returns "" rather than null
     * when the visible list is empty or starts with a null entry.
     */
    public static String getCurrentCityName() {
        CityInfo selectedCityInfo = GarlaVexManager.getInstance().findSelectedCity();
        if (selectedCityInfo != null) {
            return selectedCityInfo.getName();
        }

        // Взять первый видимый
        List<CityInfo> visibleCities = GarlaVexManager.getInstance().getVisibleCities(true);
        if (visibleCities.size() > 0) {
            CityInfo cityInfo = visibleCities.get(0);
            if (cityInfo != null) {
                return cityInfo.getName();
            }
        }

        return "";
    }

    /**
     * The set holds the cityPattern object current at creation, so a set made before
     * buildCityPattern runs again keeps the old city list; starHousePattern fills the street-word
     * slot.
     */
    static PatternSet createPatternSet() {
        return new PatternSet(housePattern, cityPattern, starHousePattern);
    }

    /**
     * The pattern reflects the city lists only as they were at the last call; the static
     * initializer makes the first call.
     */
    public static void buildCityPattern() {
        // Names are joined as they are, so the pattern source is the names themselves, which
        // extractHouseNumber and splitTokens split back on "|".
        String regex = TextUtils.join("|", getKnownCityNames()).toUpperCase();
        cityPattern = Pattern.compile(regex);
    }

    /**
     * Longer strings sort first; strings of equal length compare as equal, and the stable
     * Collections.sort keeps their original order.
     */
    private static int compareByLengthDesc(String a, String b) {
        return b.length() - a.length();
    }

    private static int compareCityByNameLength(CityInfo a, CityInfo b) {
        return b.getName().length() - a.getName().length();
    }

    /**
     * Cities are checked longest name first, so a name that contains a shorter one wins. This
     * sorts the lists returned by GarlaVexManager and GeocodingSettings in place.
     */
    public static String findCityInAddress(String address) {
        // Visible cities are tried before the priority list, so a visible match wins even when a
        // longer priority name would also match; null means that neither list matched.
        List<CityInfo> cities = GarlaVexManager.getInstance().getVisibleCities(true);
        Collections.sort(cities, cityInfoComparator());

        for (CityInfo city : cities) {
            if (!TextUtils.isEmpty(city.getName()) && AddressAfterCreating.addressContainsCity(address, city.getName())) {
                return city.getName();
            }
        }

        List<String> priorityCities = GeocodingSettings.getPriorityCityList();
        Collections.sort(priorityCities, cityNameComparator());

        for (String priorityCity : priorityCities) {
            if (!TextUtils.isEmpty(priorityCity) && AddressAfterCreating.addressContainsCity(address, priorityCity)) {
                return priorityCity;
            }
        }

        return null;
    }

    /**
     * Returns the house suffix at the end of the address, or "", never null. City words are
     * dropped and leading digits stripped first. Four patterns are then tried in this order:
     * trailing letters, number pair, letters then digits, slash plus letters. The first match
     * wins.
     */
    static String extractHouseNumber(String input, Pattern cityPattern) {
        if (!TextUtils.isEmpty(input) && cityPattern != null) {
            List<String> cities = Arrays.asList(cityPattern.toString().split("\\|"));
            StringTokenizer st = new StringTokenizer(input);
            StringBuilder sb = new StringBuilder();

            //Убираем названия городов из адреса
            while (st.hasMoreElements()) {
                String word = st.nextToken();
                // Each whitespace-separated word is checked against the whole city names and is
                // dropped only when it equals one of them.
                if (!AddressSuggestSorter.containsIgnoreCase(cities, word)) {
                    sb.append(word);
                    sb.append(" ");
                }
            }

            String result = sb.toString().trim();
            String newResult = null;

            Matcher matcher;

            //Убираем цифры в начале строки
            if (leadingDigitsPattern.matcher(result).matches()) {
                StringBuilder builder = new StringBuilder();
                int length = result.length();
                boolean foundNonDigit = false;

                for (int i = 0; i < length; i++) {
                    if (foundNonDigit || !Character.isDigit(result.charAt(i))) {
                        builder.append(result.charAt(i));
                        foundNonDigit = true;
                    }
                }

                newResult = builder.toString().trim();
            }

            // Text with no digit left has no house to qualify, so "Lenina" gives "".
            if (containsDigitPattern.matcher(newResult != null ? newResult : result).matches()) {
                matcher = trailingWordPattern.matcher(newResult != null ? newResult : result);
                if (matcher.find()) {
                    String match = matcher.group(1);
                    if (match != null) {
                        return match.replaceAll(" ", "");
                    }
                }

                matcher = numberPairPattern.matcher(newResult != null ? newResult : result);
                if (matcher.find()) {
                    String match = matcher.group(1);
                    if (match != null) {
                        return match.trim();
                    }
                }

                matcher = digitsWordTailPattern.matcher(newResult != null ? newResult : result);
                if (matcher.find()) {
                    String match = matcher.group(1);
                    if (match != null) {
                        return match.trim();
                    }
                }

                matcher = slashWordPattern.matcher(newResult != null ? newResult : result);
                if (matcher.find()) {
                    String match = matcher.group(1);
                    if (match != null) {
                        return match.replaceAll(" ", "");
                    }
                }

                return "";
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * replaceAll treats the substring as a regular expression; any "()" left behind is removed, so
     * removing "Center" from "Lenina (Center)" gives "Lenina ".
     */
    static String removeSubstring(String input, String substring) {
        if (TextUtils.isEmpty(substring)) {
            return input;
        } else {
            String result = input.replaceAll(substring, "");
            Matcher matcher = emptyParensPattern.matcher(result);
            return matcher.replaceAll("");
        }
    }

    /**
     * Each entry of the ignoredWords resource is applied as a case-insensitive regular expression,
     * followed by an optional dot.
     */
    public static String removeIgnoredWords(String source) {
        try {
            String[] ignoredWords = TaxophoneApplication.instance().getResources().getStringArray(R.array.ignoredWords);
            if (ignoredWords.length > 0 && source != null && !source.equals("")) {
                String[] words = ignoredWords;
                int len = ignoredWords.length;

                for (int i = 0; i < len; ++i) {
                    String word = words[i];
                    // Entries starting with "-" are removed wherever they occur, even inside a
                    // word. Other entries are removed only as whole words bounded by a space or
                    // the string edge; each is replaced by one space, and the result is trimmed.
                    if (word.startsWith("-")) {
                        source = source.replaceAll("(?i)" + word + "\\.?", "");
                    } else {
                        source = source.replaceAll("( |^)(?i)" + word + "\\.?( |$)", " ");
                        source = source.trim();

                    }
                }
            }
        } catch (PatternSyntaxException e){
            // An entry that is not a valid expression ends the loop; removals already made are
            // kept, and the partly cleaned text is returned.
            AppLogger.getInstance().logException(e);
        }

        return source;
    }

    /**
     * Each non-letter, non-digit character becomes one space, so the length is unchanged; letters
     * and digits are judged by Unicode, not by the Latin and Cyrillic ranges of nonAlnumPattern.
     */
    static String replaceNonAlnumWithSpace(String source) {
        StringBuilder sb = new StringBuilder(source);

        for (int i = 0; i < sb.length(); ++i) {
            if (!Character.isLetterOrDigit(sb.charAt(i))) {
                sb.replace(i, i + 1, " ");
            }
        }

        source = sb.toString();
        return source;
    }

    /**
     * Splits a space-separated address into tokens and keeps one number-word pair together, joined
     * by "*", as a single token.
     */
    static String[] splitTokens(String input, Pattern cityPattern) {
        String[] tokens;
        Matcher matcher = houseStreetSplitPattern.matcher(input);
        // For "8 16 Parkovaya" the result is ["8*", "16", "Parkovaya"]: the first number is marked
        // with "*" and the rest is split on spaces.
        if (matcher.matches()) {
            String housePart = matcher.group(1);
            String streetPart = matcher.group(2);
            String[] streetTokens = streetPart != null ? streetPart.split(" ") : new String[0];
            tokens = new String[streetTokens.length + 1];
            tokens[0] = (housePart != null ? housePart.replaceAll(" ", "*") : "");
            System.arraycopy(streetTokens, 0, tokens, 1, streetTokens.length);
        } else {
            // Splitting on single spaces leaves empty tokens where spaces repeat; parseAddress
            // skips them.
            tokens = input.split(" ");
            List<String> cities = Arrays.asList(cityPattern.toString().split("\\|"));

            for (int i = 0; i < tokens.length; ++i) {
                // Only pairs in which neither word is a city name are tried, and the first pair
                // matching numberWordPattern wins: "Lenina 8 Marta 5" becomes ["Lenina",
                // "8*Marta", "5"].
                if (tokens[i] != null && i < tokens.length - 1
                        && !AddressSuggestSorter.containsIgnoreCase(cities, tokens[i])
                        && !AddressSuggestSorter.containsIgnoreCase(cities, tokens[i + 1])) {
                    String token = tokens[i] + " " + tokens[i + 1];
                    if (numberWordPattern.matcher(token).matches()) {
                        // String.replace swaps every occurrence of the pair in the input, and then
                        // the whole input is split again.
                        tokens = input.replace(token, token.replace(" ", "*")).split(" ");
                        break;
                    }
                }
            }
        }

        return tokens;
    }


    /**
     * Adds a space after a leading run of digits when a non-space follows: "12Lenina" becomes "12
     * Lenina". Text that is all digits or starts with a non-digit is unchanged; null or empty
     * input gives "".
     */
    static String insertSpaceAfterDigits(String source) {
        if (source != null && !source.isEmpty()) {
            StringBuilder sb = new StringBuilder(source);
            int digitEnd = 0;

            boolean isDigit = true;

            for (int i = 0; i < sb.length() && isDigit; ++i) {
                if (Character.isDigit(sb.charAt(i))) {
                    digitEnd = i + 1;
                } else {
                    isDigit = false;
                }
            }

            //Вставляем пробел после начальных цифр, если его там нет
            if (digitEnd > 0 && !isDigit && sb.charAt(digitEnd) != ' ') {
                sb.insert(digitEnd, ' ');
            }

            source = sb.toString();
            return source;
        } else {
            return "";
        }
    }

    /**
     * Adds a space before a digit that follows a non-space, non-digit character: "Lenina12"
     * becomes "Lenina 12". Null or empty input gives "".
     */
    static String insertSpaceBeforeDigits(String source) {
        if (source != null && !source.isEmpty()) {
            StringBuilder sb = new StringBuilder(source);
            int length = sb.length();

            for (int i = 1; i < length; ++i) {
                if (Character.isDigit(sb.charAt(i))
                        && sb.charAt(i - 1) != ' '
                        && !Character.isDigit(sb.charAt(i - 1))) {
                    sb.insert(i, ' ');
                }
            }

            source = sb.toString();
            return source;
        } else {
            return "";
        }
    }

    /**
     * Holds the three patterns parseAddress uses to classify tokens: house number, city, and
     * star-joined street word.
     */
    static class PatternSet {
        Pattern houseNumberPattern;
        Pattern cityPattern;
        Pattern streetWordPattern;

        PatternSet(Pattern houseNumberPattern, Pattern cityPattern, Pattern streetWordPattern) {
            this.houseNumberPattern = houseNumberPattern;
            this.cityPattern = cityPattern;
            this.streetWordPattern = streetWordPattern;
        }
    }
}
