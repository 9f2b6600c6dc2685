package app.util3;

import android.text.TextUtils;

import app.language.LanguageManager;
import app.log.AppLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public abstract class NumberUtils {

    /**
     * Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9, so Arabic-Indic digits do not
     * match.
     */
    private static final Pattern digitsPattern = Pattern.compile("^\\d+$");

    private static String replaceCommaWithDot(String string) {
        if (string.contains(",")) {
            return string.replaceAll(",", ".");
        }
        return string;
    }

    public static boolean containsDigit(final String string) {
        if (string == null || string.isEmpty()) return false;
        // Only ASCII digits count here.
        return (string.contains("0") || string.contains("1") || string.contains("2")
                || string.contains("3") || string.contains("4") || string.contains("5")
                || string.contains("6") || string.contains("7") || string.contains("8")
                || string.contains("9"));
    }

    public static String arabicToWestern(String string) {
        if (string != null && !string.isEmpty()) {
            // Arabic-Indic digits are mapped to ASCII digits. Null or empty input gives "".
            string = string
                    .replace("١", "1")
                    .replace("٢", "2")
                    .replace("٣", "3")
                    .replace("٤", "4")
                    .replace("٥", "5")
                    .replace("٦", "6")
                    .replace("٧", "7")
                    .replace("٨", "8")
                    .replace("٩", "9")
                    .replace("٠", "0");
        } else {
            string = "";
        }
        return string;
    }

    public static String westernToArabic(String string) {
        if (string != null && !string.isEmpty()) {
            // ASCII digits are mapped to Arabic-Indic digits. Null or empty input gives "".
            string = string
                    .replace("1", "١")
                    .replace("2", "٢")
                    .replace("3", "٣")
                    .replace("4", "٤")
                    .replace("5", "٥")
                    .replace("6", "٦")
                    .replace("7", "٧")
                    .replace("8", "٨")
                    .replace("9", "٩")
                    .replace("0", "٠");
        } else {
            string = "";
        }
        return string;
    }

    /**
     * Обрезает дробную часть числа в строке до maxFractionDigits знаков.
     */
    public static String trimFractionDigits(final DecimalFormat format, final String text, final int maxFractionDigits) {
        // A maxFractionDigits of 0 or less returns the text unchanged.
        if (maxFractionDigits > 0) {
            final String regex;
            if (format.getDecimalFormatSymbols().getDecimalSeparator() == '.') {
                // After the separator plus N digits, this drops the remaining digits and one
                // trailing separator. With N = 2, "3.14159" becomes "3.14".
                regex = "(?<=\\.\\d{" + maxFractionDigits + "})(\\d+)?([.,])?";
            } else {
                regex = "(?<=,\\d{" + maxFractionDigits + "})(\\d+)?([.,])?";
            }
            return text.replaceAll(regex, "");
        } else {
            return text;
        }
    }

    /**
     * Returns the decimal separator symbol for the system locale.
     *
     * @return A String representing the decimal separator symbol for the system locale.
     */
    public static String getDecimalSeparator() {
        Locale locale = LanguageManager.getInstance().getSystemLocale(); // Get the system locale
        char decimalSeparator = decimalSeparatorOf(locale);
        return String.valueOf(decimalSeparator);
    }

    public static int countDecimalPlaces(float number) {
        // Whole numbers return 0 before any string is built.
        if (number - (int) number == 0)
            return 0;
        String s = String.valueOf(number);
        if (TextUtils.isEmpty(s)) return 0;
        int decimalSeparatorIndex;
        if (s.contains(".")) {
            decimalSeparatorIndex = s.lastIndexOf(".");
        } else if (s.contains(",")) {
            decimalSeparatorIndex = s.lastIndexOf(",");
        } else return 0;
        // String.valueOf(float) always writes '.'. For example, 2.25f gives "2.25", which returns
        // 2.
        return (s.length() - 1) - decimalSeparatorIndex;
    }

    /**
     * Returns the grouping separator symbol for the system locale.
     *
     * @return A String representing the grouping separator symbol for the system locale.
     */
    public static String getGroupingSeparator() {
        Locale locale = LanguageManager.getInstance().getSystemLocale();
        char groupingSeparator = groupingSeparatorOf(locale);
        return String.valueOf(groupingSeparator);
    }

    /**
     * Generates a random integer between the specified minimum and maximum values.
     *
     * @param min The minimum value of the random integer (inclusive).
     * @param max The maximum value of the random integer (inclusive).
     * @return A randomly generated integer between the specified minimum and maximum values.
     * If an IllegalArgumentException occurs, 0 is returned.
     */
    public static int randomInt(int min, int max) {
        Random random = new Random();
        try {
            // The span must be positive. If min > max, nextInt throws and 0 is returned.
            return random.nextInt((max - min) + 1) + min;
        } catch (IllegalArgumentException ex) {

        }
        return 0;
    }

    /**
     * Returns the decimal separator symbol for the given locale.
     *
     * @param locale The Locale object.
     * @return The character representing the decimal separator symbol for the given locale.
     */
    private static char decimalSeparatorOf(Locale locale) {
        DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(locale);
        DecimalFormatSymbols symbols = f.getDecimalFormatSymbols();
        return symbols.getDecimalSeparator();
    }

    /**
     * Returns the grouping separator symbol for the given locale.
     *
     * @param locale The Locale for which to retrieve the grouping separator symbol.
     * @return The grouping separator symbol for the given locale.
     */
    private static char groupingSeparatorOf(Locale locale) {
        DecimalFormat f = (DecimalFormat) NumberFormat.getInstance(locale);
        DecimalFormatSymbols symbols = f.getDecimalFormatSymbols();
        return symbols.getGroupingSeparator();
    }

    /**
     * Generates a negative random long value within the specified range.
     *
     * @param min the minimum value of the range (inclusive)
     * @param max the maximum value of the range (inclusive)
     * @return a negative random long value within the specified range
     */
    public static long randomNegativeLong(int min, int max) {
        Random random = new Random();
        try {
            // The result lies in [-max, -min]. For example, min 1 and max 5 gives -5..-1.
            return -((min) + random.nextInt((max - min) + 1));
        } catch (IllegalArgumentException ex) {

        }
        return 0l;
    }

    public static boolean isInteger(String string) {
        if (string == null || string.isEmpty()) return false;
        // The text is trimmed first. Only ASCII digits are allowed, with no sign.
        return digitsPattern.matcher(string.trim()).matches();
    }

    public static Number parseWithSeparators(String text, char groupingSeparator, char decimalSeparator) throws ParseException {
        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(groupingSeparator);
        format.setDecimalFormatSymbols(symbols);

        // Parsing stops at the first character that is not part of a number and returns what was
        // read before it. ParseException is thrown only if nothing could be parsed.
        return format.parse(text);
    }

    public static int parseIntSafe(String string) {
        // -1 marks null, empty or invalid input, so it cannot be told apart from a real -1.
        if (string == null || string.isEmpty()) return -1;
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            AppLogger.getInstance().logException(ex);
        }
        return -1;
    }

    public static String normalizeDecimalSeparator(String string) {
        if (string == null || string.isEmpty()) return string;
        // The Arabic decimal separator is mapped to a comma.
        return string.replace("٫", ",");

    }

    /**
     * Rounds the given value to the specified number of decimal places.
     *
     * @param value    the value to be rounded
     * @param decimals the number of decimal places to round to
     * @return the rounded value
     */
    public static double roundTo(double value, int decimals) {
        // The factor is cast to int, so decimals up to 9 fit. roundTo(1.23456789, 6) gives
        // 1.234568.
        double div = (int) Math.pow(10, decimals);
        return (double) Math.round(value * div) / div;
    }

    public static double parseDoubleSafe(String string) {
        double result = 0;
        if (TextUtils.isEmpty(string)) {
            return result;
        }

        // A comma is accepted as a decimal point, so "1,5" parses as 1.5.
        string = replaceCommaWithDot(string);
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException ex) {
            AppLogger.getInstance().logException(ex);
        }
        return result;
    }

    public static long parseLongSafe(String string) {
        long result = 0;
        if (TextUtils.isEmpty(string)) {
            return result;
        }

        // A comma becomes a dot here too, so "1,5" fails Long.parseLong and 0 is returned.
        string = replaceCommaWithDot(string);
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException ex) {
            AppLogger.getInstance().logException(ex);
        }
        return result;
    }

    // Отбрасывает лишние знаки в сторону нуля
    public static Double roundToScale(double value, int scale) {
        RoundingMode mode;
        if (value > 0) {
            mode = RoundingMode.FLOOR;
        } else {
            mode = RoundingMode.CEILING;
        }

        // Building from the string form avoids the binary expansion of the double, so 0.1 stays
        // 0.1.
        BigDecimal bd = new BigDecimal(String.valueOf(value));
        return bd.setScale(scale, mode).doubleValue();
    }

}
