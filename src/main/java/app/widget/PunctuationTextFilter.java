/*
 * InputFilter that keeps letters, digits, whitespace and a small set of punctuation and comparison
 * symbols, dropping every other character from the inserted text.
 */
package app.widget;

import android.text.InputFilter;
import android.text.Spanned;

public class PunctuationTextFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        int allowedCharacters = 0;
        StringBuilder result = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c) || c=='-' || c=='.' ||
                c==';' || c==':' || c==',' || c=='?' || c=='!' || c=='№' || c=='(' || c==')' || c=='+' ||
                c=='/' || c=='\\'|| c=='\'' || c=='\"' || c=='=' || c=='>' || c=='<') {
              result.append(c);
              ++allowedCharacters;
            }
        }
        // null accepts the source unchanged; otherwise the kept characters replace it, e.g. "a*b"
        // becomes "ab" because * is not in this set.
        if (allowedCharacters != (end - start)) {
            return result.toString();
        }
        return null;
    }
}
