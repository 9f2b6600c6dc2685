/*
 * InputFilter that accepts an inserted chunk only when every character is a digit or one of the
 * configured extra characters, and discards the whole chunk otherwise.
 */
package app.widget;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConfigurableNumericFilter implements InputFilter {
    /**
     * Pasted verbatim into a regex character class, so it must use class syntax; the default
     * allows minus, whitespace, dot and comma.
     */
    private String allowedChars = "-\\s.,";

    public void setAllowedChars(String allowedChars) {
        // null becomes an empty string, which leaves digits as the only accepted characters.
        if (allowedChars == null) {
            allowedChars = "";
        }
        this.allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend ) {
        // Rebuilt on every call, so a new allowedChars applies at once; matches() tests the entire
        // source, e.g. "1 234,5" passes and "12a" fails.
        final String fullPattern = "[\\d" + allowedChars + "]+";
        final String text = source.toString();
        final Pattern pattern = Pattern.compile(fullPattern);
        final Matcher matcher = pattern.matcher(text);

        if (matcher.matches()) {
            return null;
        }

        // An empty replacement drops the whole chunk, so pasting "12a" inserts nothing at all.
        return "";
    }
}
