/*
 * TextWatcher that reformats a numeric EditText as the user types: it strips grouping separators,
 * limits fraction digits, clamps to a min and max, regroups thousands and shifts the cursor by the
 * number of characters the reformatting added or removed. onTextChanged records whether the text
 * holds the decimal separator, and afterTextChanged uses that flag to pick decimal or whole-number
 * output, so the two callbacks share state and rely on running in that order. The watcher detaches
 * itself while it rewrites the text and reattaches at the end, so its own setText calls do not
 * re-enter it. Text that fails to parse is cleared, except a lone minus sign.
 */
package app.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class NumericTextWatcher implements TextWatcher {

    private final EditText editText;
    private final DecimalFormat decimalFormat;
    private final DecimalFormat wholeNumberFormat;
    private final int maxDecimals;
    /**
     * Set by onTextChanged just before afterTextChanged reads it.
     */
    private boolean hasDecimal;
    private final double maxValue;
    private final double minValue;
    private final NumberFormatter formatter;
    private final String groupSeparator;
    private final String decimalSeparator;

    public NumericTextWatcher(
            EditText editText,
            String groupingSeparator,
            String decimalSeparator,
            int numberDecimals,
            double tempMaxValue,
            double tempMinValue
    ) {
        this.editText = editText;
        hasDecimal = false;
        maxDecimals = numberDecimals;

        // Both formats share these symbols, so parsing and output use the caller's separators
        // rather than the device locale's.
        DecimalFormatSymbols dfs = NumberFormatUtils.applySeparators(
                new DecimalFormatSymbols(),
                decimalSeparator,
                groupingSeparator
        );

        // With the separator always shown, this format prints 12 as "12." using the configured
        // separator; whole values in afterTextChanged go through wholeNumberFormat.
        decimalFormat = new DecimalFormat("#,###.##", dfs);
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);
        decimalFormat.setMaximumFractionDigits(numberDecimals);

        wholeNumberFormat = new DecimalFormat("#,###", dfs);
        wholeNumberFormat.setGroupingUsed(true);
        wholeNumberFormat.setGroupingSize(3);

        maxValue = tempMaxValue;
        minValue = tempMinValue;
        this.groupSeparator = groupingSeparator;
        this.decimalSeparator = decimalSeparator;
        this.formatter = new NumberFormatter(decimalFormat, numberDecimals);
    }

    private String formatWithDecimals(String currentText, int numberDecimals) {
       return NumberUtils.trimFractionDigits(decimalFormat, currentText, numberDecimals);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        char decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        hasDecimal = s.toString().contains(String.valueOf(decimalSeparator));
    }

    @Override public void afterTextChanged(Editable s) {
        // Detaching first keeps the setText calls below from firing this watcher again; the
        // matching reattach is the last statement.
        editText.removeTextChangedListener(this);

        String newText = null;
        try {
            int inilen, endlen;
            // Length before rewriting, compared with the length after it to move the cursor.
            inilen = editText.getText().length();

            String v = s.toString().replace(String.valueOf(groupSeparator), "");
            newText = formatWithDecimals(v, maxDecimals);
            // parse throws ParseException when the text does not start with a number, e.g. "" or
            // "-", which sends control to the catch block.
            Number n = decimalFormat.parse(newText);

            // Clamping replaces the text with String.valueOf(double), e.g. a max of 1000 gives
            // "1000.0"; the next step swaps the dot for a non-dot separator.
            if (n != null && n.doubleValue() > maxValue) {
                n = maxValue;
                newText = String.valueOf(maxValue);
            } else if (n != null && n.doubleValue() < minValue) {
                n = minValue;
                newText = String.valueOf(minValue);
            }

            if (!TextUtils.isEmpty(newText) &&
                    !newText.contains(this.decimalSeparator) &&
                    !decimalSeparator.equalsIgnoreCase(".")) {
                // e.g. "1000.0" becomes "1000,0" when the configured separator is a comma.
                newText = newText.replaceAll("[.]", this.decimalSeparator);
            }

            int cp = editText.getSelectionStart();
            if (hasDecimal) {
                if (n != null) {
                    // A just-typed trailing separator is re-appended after formatting so it stays
                    // on screen while the user goes on to type fraction digits.
                    boolean endsWithSeparator = newText.endsWith(decimalSeparator);
                    if (endsWithSeparator) {
                        newText = newText.substring( newText.indexOf(decimalSeparator) + 1 );
                    }
                    newText = formatter.formatKeepingScale(newText, n.doubleValue());
                    if (endsWithSeparator) {
                        newText = newText + decimalSeparator;
                    }
                    editText.setText(newText);
                }
            } else {
                // Reached for example after clamping produced "1000,0": a whole value is redrawn
                // as "1,000", a fractional one keeps its digits.
                if (newText.contains(decimalSeparator)) {
                    if (n != null) {
                        if(n.doubleValue() - n.intValue() == 0) {
                            editText.setText(wholeNumberFormat.format(n));
                        } else {
                            editText.setText(formatter.formatKeepingScale(newText, n.doubleValue()));
                        }
                    }
                } else {
                    // e.g. "1234567" with a space as grouping separator becomes "1 234 567".
                    editText.setText(wholeNumberFormat.format(n));
                }
            }

            endlen = editText.getText().length();
            // Shifts the old cursor by the growth: typing the fourth digit of "1234" with the
            // cursor at 4 gives "1,234", so 4 + (5 - 4) = 5.
            int sel = (cp + (endlen - inilen));

            if (sel >= 0 && sel <= editText.getText().length()) {
                editText.setSelection(sel);
            } else {
                // Out-of-range results fall back to one character before the end.
                editText.setSelection(editText.getText().length() - 1);
            }
        } catch (Exception e) {
            // A lone "-" cannot parse, so it is kept with the cursor after it, letting the user
            // start a negative number; anything else unparseable is cleared.
            if (newText != null && newText.equals("-")) {
                editText.setText("-");
                editText.setSelection(1);
            } else {
                editText.setText("");
            }
        }

        // Must stay the last step so none of the setText calls above re-triggers this watcher.
        editText.addTextChangedListener(this);
    }
}
