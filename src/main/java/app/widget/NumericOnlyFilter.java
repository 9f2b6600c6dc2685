/*
 * InputFilter that accepts an inserted chunk only when it consists entirely of digits, whitespace,
 * minus, dot or comma, and discards the whole chunk otherwise.
 */
package app.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumericOnlyFilter implements InputFilter {
    /**
     * Regex class text appended after \d and \s; no setter exists, so this set is fixed.
     */
    private String mDigits = "-\\s.,";

    @Override
    public CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend
    ) {
        // Built and compiled on every call; matches() must cover the whole source, e.g. "1 234,5"
        // is kept while "12a" becomes "" and nothing is inserted.
        String fullPattern = "[\\d" + "\\s"
                + mDigits + "]+";
        String text = source.toString();
        Pattern pattern = Pattern.compile(fullPattern);
        Matcher matcher = pattern.matcher(text);

        if (matcher.matches()) {
            return null;
        }

        return "";
    }
}
