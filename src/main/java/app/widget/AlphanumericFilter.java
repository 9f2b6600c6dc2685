/*
 * InputFilter that keeps only letters of any script, digits and whitespace from typed or pasted
 * text.
 */
package app.widget;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphanumericFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        int allowedCharacters = 0;
        StringBuilder result = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
              result.append(c);
                ++allowedCharacters;
            }
        }

        // Returning null tells Android to accept the source unchanged, spans included; when
        // anything was dropped, the filtered copy replaces it, e.g. "a-b!" becomes "ab".
        if (allowedCharacters != (end - start)) {
            return result.toString();
        }

        return null;
    }
}
