/*
 * InputFilter that keeps letters, digits, whitespace and a fixed set of punctuation, currency and
 * other symbols, dropping every other character from the inserted text.
 */
package app.widget;

import android.text.InputFilter;
import android.text.Spanned;

public class ExtendedPunctuationFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence input, int start, int end, Spanned destination,
                               int dstart, int dend) {
        int allowedCharactersCount = 0;
        StringBuilder allowedCharacters = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = input.charAt(i);
            // The set is PunctuationTextFilter's plus * % # @ [ ] & $ ₽ € ’ ~ _; isLetterOrDigit
            // accepts letters of any script, so Cyrillic or accented letters pass too, while
            // characters such as ^ or emoji are removed.
            if (Character.isLetterOrDigit(c) ||
                    Character.isWhitespace(c) ||
                    c == '-' ||
                    c == '.' ||
                    c == ';' ||
                    c == ':' ||
                    c == ',' ||
                    c == '?' ||
                    c == '!' ||
                    c == '№' ||
                    c == '(' ||
                    c == ')' ||
                    c == '+' ||
                    c == '/' ||
                    c == '\\' ||
                    c == '\'' ||
                    c == '\"' ||
                    c == '=' ||
                    c == '>' ||
                    c == '<' ||
                    c == '*' ||
                    c == '%' ||
                    c == '#' ||
                    c == '@' ||
                    c == '[' ||
                    c == ']' ||
                    c == '&' ||
                    c == '$' ||
                    c == '₽' ||
                    c == '€' ||
                    c == '’' ||
                    c == '~' ||
                    c == '_'
            ) {
                allowedCharacters.append(c);
                ++allowedCharactersCount;
            }
        }
        // null keeps the source as typed, spans included; if anything was dropped, the filtered
        // copy replaces it, e.g. "a^b" becomes "ab", and a chunk of only removed characters
        // becomes "".
        if (allowedCharactersCount != (end - start)) {
            return allowedCharacters.toString();
        }
        return null;
    }
}
