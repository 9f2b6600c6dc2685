package app.util3;

import java.text.DecimalFormat;

public final class NumberFormatter {

    private final DecimalFormat format;

    private final int maxFractionDigits;

    /**
     * The given DecimalFormat has its digit settings changed on every call.
     */
    public NumberFormatter(final DecimalFormat format, final int maxFractionDigits) {
        this.format = format;
        this.maxFractionDigits = maxFractionDigits;
    }


    /**
     * Formats the given number with as many fraction digits as the initial number string has
     * after its decimal separator, but no more than maxFractionDigits.
     * A trailing decimal separator is removed from the result.
     *
     * @param initialNumberStr The number string to be formatted.
     * @param number           The number to be formatted.
     * @return A string representation of the number.
     */
    public String formatKeepingScale(final String initialNumberStr, final double number) {
        format.setMaximumFractionDigits(maxFractionDigits);

        // If there is no separator, indexOf gives -1, so the whole string counts as fraction
        // digits. For example, "12" gives a scale of 2.
        final int fractionStartChar = initialNumberStr.indexOf(format.getDecimalFormatSymbols().getDecimalSeparator()) + 1;
        final String fractionDigits = initialNumberStr.substring(fractionStartChar);
        final int scale = fractionDigits.length();

        // With a maximum of 2: "3.14159" keeps 2 digits, while "3.1" keeps exactly 1.
        if (scale >= format.getMaximumFractionDigits()) {
            format.setMinimumFractionDigits(format.getMaximumFractionDigits());
        } else {
            format.setMaximumFractionDigits(scale);
            format.setMinimumFractionDigits(scale);
        }

        String resultString = format.format(number);
        // A trailing separator is dropped, so the result never ends with "," or ".".
        if (resultString.endsWith(",") || resultString.endsWith(".")) {
            resultString = resultString.substring(0, resultString.length() - 1);
        }
        return resultString;
    }

}
