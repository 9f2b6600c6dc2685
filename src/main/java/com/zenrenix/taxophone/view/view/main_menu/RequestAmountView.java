/*
 * Edits a money amount in a text field, with a title, a hint, a clear button and a Done button,
 * and reads the typed value back as a positive double through getValue. In MAIN_SCREEN mode, every
 * text change reports the value to AmountListener.onAmountChanged. In any other mode, the change
 * instead enables Done only for a positive value, and in PAYMENT_SCREEN mode Done confirms the
 * invoice through the listener once setupPaymentButton has wired it. setDisplayMode must be called
 * before onAttached and setupPaymentButton, because both read the mode. When the field is empty,
 * onAttached can pre-fill it from the current client's negative cashless value.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.client.ClientInfoRepository;

import app.log.AppLogger;

import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.SystemUtils;

import app.widget.NumericTextWatcher;
import app.widget.OverScrollContainer;

public class RequestAmountView extends OverScrollContainer {

    /**
     * UNKNOWN is the default. In onTextChanged it behaves like PAYMENT_SCREEN, enabling or
     * disabling Done, but onAttached hides the button in that mode.
     */
    public enum DisplayMode {
        MAIN_SCREEN,
        PAYMENT_SCREEN,
        UNKNOWN
    }

    public interface AmountListener {
        void onAmountChanged(double amount);

        void onInvoiceAmountConfirmed();
    }

    /**
     * Shared by all instances and used only to format the pre-filled amount in onAttached.
     */
    private static final DecimalFormat decimalFormat = NumberFormatUtils.createDistanceFormat();
    /**
     * The greedy leading .* leaves only the last digit before the last "f" for the group. For
     * example, "%.2f" captures "2", while "%.12f" also captures "2".
     */
    private static final Pattern fractionPattern = Pattern.compile(".*(\\d+)f.*");

    /**
     * Set just before the RTL digit conversion calls setText, and cleared by the nested callback
     * that this call triggers.
     */
    private boolean suppressTextChange;
    private TextView titleView;
    private TextInputEditText amountField;
    private TextView hintView;
    private Button doneButton;
    private ImageButton clearButton;
    private DisplayMode displayMode = DisplayMode.UNKNOWN;
    private AmountListener listener;

    public RequestAmountView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_amnt_view, this, true);
        titleView = findViewById(R.id.view_title);
        amountField = findViewById(R.id.request_view_amnt);
        String text = "<small><small>" + getContext().getString(R.string.request_invoice_hint_text) + "</small></small>";
        amountField.setHint(Html.fromHtml(text));
        hintView = findViewById(R.id.request_view_hint);
        doneButton = findViewById(R.id.request_view_done);
        clearButton = findViewById(R.id.request_view_amnt_clear);
        setupTextWatchers();
        setupClickListeners();
    }

    public void setupPaymentButton() {
        // Wires the Done button only if the mode is PAYMENT_SCREEN at the time of the call; in
        // other modes the button gets no handler here.
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setOnClickListener(v -> onDoneClicked(v));
        }
    }

    private void setupTextWatchers() {
        String decimalSeparator = NumberUtils.getDecimalSeparator();
        String groupSeparator = NumberUtils.getGroupingSeparator();
        // The numeric formatting watcher, with its separators and fraction count, is added only
        // for left-to-right layouts; right-to-left layouts rely on the digit conversion below.
        if (SystemUtils.isLayoutLtr()) {
            amountField.addTextChangedListener(new NumericTextWatcher(amountField, groupSeparator, decimalSeparator,
                    getFractionsCount(), Long.MAX_VALUE, 0.0));
        }

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SystemUtils.isLayoutRtl()) {
                    // the setText below re-enters this callback; skip that second pass
                    if (suppressTextChange) {
                        suppressTextChange = false;
                        return;
                    }

                    // The nested pass returns at once without notifying, so the listener or the
                    // button update below runs only once, in this outer pass, after setText
                    // returns.
                    suppressTextChange = true;
                    String westernDigits = s.toString();
                    String arabicDigits = NumberUtils.westernToArabic(westernDigits);
                    amountField.setText(arabicDigits);
                }

                if (displayMode == DisplayMode.MAIN_SCREEN) {
                    if (listener != null) {
                        listener.onAmountChanged(getValue());
                    }
                }
                else {
                    // Any mode other than MAIN_SCREEN lands here, so Done is enabled only while
                    // the parsed value is above 0.
                    doneButton.setEnabled(getValue() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                final int length = s.toString().length();

                // Keeps the cursor at the end after each edit, including text replaced by the
                // watchers.
                amountField.setSelection(length);

                // Text longer than 16 characters switches to the other dimension. Both dimensions
                // are pixel values, which is why the unit is COMPLEX_UNIT_PX.
                int size = (length > 16)
                        ? (int) getResources().getDimension(R.dimen.extra_medium_large_text_size)
                        : (int) getResources().getDimension(R.dimen.attr_number_text_size_acc);
                amountField.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        });

        amountField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private void setupClickListeners() {
        clearButton.setOnClickListener(v -> onClearClicked(v));
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action is reported as handled, but only Done clears focus and hides the
        // keyboard.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountField.clearFocus();
            hideKeyboard(v);
        }

        return true;
    }

    private void onDoneClicked(View v) {
        if (listener != null) {
            listener.onInvoiceAmountConfirmed();
        }
    }

    private void onClearClicked(View v) {
        // Setting null empties the field and runs the text watchers, so in MAIN_SCREEN the
        // listener receives 0.
        amountField.setText(null);
    }

    @Override
    public void onAttached() {
        titleView.setText(R.string.request_invoice_title_text);
        hintView.setText(R.string.request_invoice_desc_text);
        doneButton.setText(R.string.request_invoice_btn_text);

        // The Done button appears only in PAYMENT_SCREEN mode and starts out enabled only if the
        // field already holds a positive amount.
        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setVisibility(View.VISIBLE);
        }
        else {
            doneButton.setVisibility(View.GONE);
        }

        if (displayMode == DisplayMode.PAYMENT_SCREEN) {
            doneButton.setEnabled(getValue() > 0);
        }

        // Pre-fills only an empty field, and only when the client's cashless value is negative.
        // For example, -150.5 becomes 150.5 and is formatted from the string "150.5" with the
        // current fraction count. The setText call runs the text watchers like a typed value.
        if (amountField.getText() != null && amountField.getText().toString().isEmpty()) {
            double defaultRequestAmount = getDefaultRequestAmount();
            if (defaultRequestAmount < 0) {
                NumberFormatter formatterWorksOnKeyboardSetText = new NumberFormatter(decimalFormat, getFractionsCount());

                defaultRequestAmount = Math.abs(defaultRequestAmount);
                String input = String.valueOf(defaultRequestAmount);
                formatterWorksOnKeyboardSetText.formatKeepingScale(input, defaultRequestAmount);
                amountField.setText(formatterWorksOnKeyboardSetText.formatKeepingScale(input, defaultRequestAmount));
            }
        }
    }

    public void clearAmount() {
        amountField.setText(null);
    }

    public void hideKeyboard() {
        super.hideKeyboard(amountField);
        amountField.clearFocus();
    }

    public boolean hasPositiveValue() {
        return getValue() > 0;
    }

    public boolean isValid() {
        return true;
    }

    public double getValue() {
        // The first character of each locale separator is used for parsing. Null or empty text,
        // text that cannot be parsed, and zero or negative values all return 0; a parse failure is
        // also logged.
        if (amountField.getText() != null && !amountField.getText().toString().isEmpty()) {
            final char decimalSeparator = NumberUtils.getDecimalSeparator().charAt(0);
            final char groupingSeparator = NumberUtils.getGroupingSeparator().charAt(0);

            String textWithCash = amountField.getText().toString();
            try {
                final Number value = NumberUtils.parseWithSeparators(textWithCash, groupingSeparator, decimalSeparator);
                if (value != null) {
                    final double cashPlusBankAmount = value.doubleValue();
                    if (cashPlusBankAmount > 0) {
                        return cashPlusBankAmount;
                    }
                }
            }
            catch (ParseException e) {
                AppLogger.getInstance().logException(e);
            }
        }

        return 0;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(AmountListener listener) {
        this.listener = listener;
    }

    private int getFractionsCount() {
        // 2 is kept when nothing matches, when the captured number is 0, or when parsing fails.
        // For example, "%.3f" gives 3, and "%.0f" gives 2 because 0 is not above 0.
        int fractions = 2;

        String floatFormat = PaymentManager.getInstance().getFloatFormat();
        Matcher matcher = fractionPattern.matcher(floatFormat);
        if (matcher.find() && matcher.groupCount() > 0) {
            String fractionsText = matcher.group(1);
            if (fractionsText != null) {
                try {
                    int fractionsAmount = Integer.parseInt(fractionsText);
                    if (fractionsAmount > 0) {
                        fractions = fractionsAmount;
                    }
                }
                catch (NumberFormatException ex) {
                    AppLogger.getInstance().logException(ex);
                }
            }
        }

        return fractions;
    }

    private double getDefaultRequestAmount() {
        // Returns the cashless value only when it is negative; a missing client or a value of zero
        // or more gives 0.0.
        double amount = 0.0;

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            double cashlessValue = clientInfo.getCashlessValue();
            if (cashlessValue < 0) {
                amount = clientInfo.getCashlessValue();
            }
        }

        return amount;
    }

    // Back is consumed while the view is shown; the keyboard is closed first.
    public boolean handleBackPress() {
        hideKeyboard(this);
        // The return value tells the caller whether the back press was used, which depends on
        // whether the view is attached.
        return isAttached();
    }
}
