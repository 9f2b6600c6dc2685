/*
 * Distance and number formatting. It computes straight-line distance between two coordinates
 * through Location.distanceBetween and builds kilometre strings from an OrderConfig format or a
 * one-decimal pattern. It also parses distance text, adds unit labels from string resources and
 * builds DecimalFormat factories whose separators come from NumberUtils.
 */
package app.util3;

import android.location.Location;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.log.AppLogger;
import app.order2.OrderConfig;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public abstract class NumberFormatUtils {

    /**
     * result[0] holds the distance in metres, and the later slots take bearings; any exception is
     * logged and reported as 0.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        try {
            float[] result = new float[3];
            Location.distanceBetween(lat1, lon1, lat2, lon2, result);
            return result[0];
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return 0;
    }

    /**
     * Pattern 0.# keeps at most one fraction digit and drops a trailing zero: 3.0 gives "3" and
     * 3.46 gives "3.5", using the default locale's separator.
     */
    public static String formatDecimal(double number) {
        return new DecimalFormat("0.#").format(number);
    }

    /**
     * A non-null OrderConfig format goes through String.format; otherwise the output matches
     * formatDecimal.
     */
    public static String formatKilometers(double distance) {
        String format = OrderConfig.getDistanceFormat();
        if (format != null) {
            return String.format(format, distance);
        } else {
            return new DecimalFormat("0.#").format(distance);
        }
    }

    /**
     * Null or non-numeric text returns the literal "0.0" directly, so no configured format is
     * applied to it.
     */
    public static String parseAndFormat(String distStr) {
        double distDouble;
        try {
            distDouble = Double.valueOf(distStr);
        } catch (NumberFormatException | NullPointerException e) {
            return "0.0";
        }

        return formatKilometers(distDouble);
    }

    /**
     * Plain Double.toString of dist/1000, e.g. 1500 gives "1.5" and 1000 gives "1.0", with no
     * locale or rounding.
     */
    public static String metersToKm(final double dist) {
        try {
            return String.valueOf(dist / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Upper-cases only the first character; value must be non-null and non-empty because
     * substring(0, 1) needs one character.
     */
    public static String capitalize(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * With "," grouping and "." decimal symbols, 1234.5 formats as "1,234.5" and 12 as "12."
     * because the decimal separator is always shown.
     */
    public static DecimalFormat createDistanceFormat() {
        DecimalFormatSymbols dfs = applySeparators(
                new DecimalFormatSymbols(),
                NumberUtils.getDecimalSeparator(),
                NumberUtils.getGroupingSeparator()
        );

        DecimalFormat df = new DecimalFormat("#,###.##", dfs);
        df.setDecimalSeparatorAlwaysShown(true);
        df.setGroupingUsed(true);
        df.setGroupingSize(3);

        return df;
    }

    /**
     * Mutates and returns the given symbols, using only the first character of each separator;
     * decimalSeparator must be non-empty, and an empty or null grouping separator becomes the NUL
     * character.
     */
    public static DecimalFormatSymbols applySeparators(
            DecimalFormatSymbols decimalFormatSymbols,
            String decimalSeparator,
            String separator) {

        decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
        if (!TextUtils.isEmpty(separator)) {
            decimalFormatSymbols.setGroupingSeparator(separator.charAt(0));
        } else {
            decimalFormatSymbols.setGroupingSeparator('\0');
        }

        return decimalFormatSymbols;
    }

    /**
     * The distance text is inserted into the miles or the kilometres string resource, chosen by
     * OrderConfig.isUseMilesAndFeet.
     */
    public static String formatDistance(String distanceStr) {
        if (OrderConfig.isUseMilesAndFeet()) {
            return TaxophoneApplication.instance().getString(R.string.distance_ml, distanceStr);
        } else {
            return TaxophoneApplication.instance().getString(R.string.distance_km, distanceStr);
        }
    }

    /**
     * Fraction digits are rounded away, e.g. 1234567.6 becomes "1,234,568" with "," grouping.
     */
    public static DecimalFormat createIntegerFormat() {
        DecimalFormatSymbols dfs = applySeparators(
                new DecimalFormatSymbols(),
                NumberUtils.getDecimalSeparator(),
                NumberUtils.getGroupingSeparator()
        );

        DecimalFormat df = new DecimalFormat("#,###", dfs);
        df.setGroupingUsed(true);
        df.setGroupingSize(3);

        return df;
    }
}
