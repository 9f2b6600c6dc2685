/*
 * Provides a single text field for the departure address's entrance or apartment, with a clear
 * button, a helper line and input filters that depend on the input type. Set the display type and
 * input type before onAttached runs; it fills the text from the order's departure address, sets
 * the hint, shows or hides the clear button and appends the filters. The constructor builds the
 * text watcher and editor-action listener once. They are registered only while the view is
 * attached to a window and are removed on detach. In a right-to-left layout the watcher rewrites
 * the text through NumberUtils.westernToArabic, and the IME Done action is forwarded to the
 * EnterListener.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.widget.AlphanumericFilter;
import app.widget.OverScrollContainer;
import app.widget.PunctuationTextFilter;

import app.order.OrderController;

import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.util3.SystemUtils;

import androidx.appcompat.content.res.AppCompatResources;

public class CompoundNumericTextView extends OverScrollContainer {

    private TextInputLayout inputLayout;
    private TextInputEditText editText;
    private ImageView clearButton;

    private TextWatcher watcher;
    private TextView.OnEditorActionListener actionListener;

    private EnterListener enterListener;

    /**
     * With NONE, onAttached fills no text, and the watcher skips the clear-button and helper
     * updates.
     */
    private DisplayType displayType = DisplayType.NONE;

    /**
     * Stays null until setNumericInput; while null, updateFilters changes neither the input type
     * nor the filters. Only setNumericInput assigns it in this class.
     */
    private InputType inputType;

    /**
     * Guards the watcher's own setText against recursion. When a user edit arrives with the flag
     * false, the watcher sets it true and calls setText. The nested onTextChanged sees true,
     * resets it to false and returns, so the rewrite happens once.
     */
    private boolean ignoringChange;

    public CompoundNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal on detach, so re-attaching never registers the same watcher
        // twice.
        addWatcher();
        addActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeWatcher();
        removeActionListener();
        super.onDetachedFromWindow();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_numeric_text_view, this, true);
        findViews();
        setClickListeners();
        setFocusListener();
        // Built once and kept, so removeTextChangedListener gets the same instance that was added.
        watcher = getWatcher();
        actionListener = getActionListener();
    }

    private void findViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void setClickListeners() {
        clearButton.setOnClickListener(v -> onClearClick(v));
    }

    private void setFocusListener() {
        editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
    }

    @Override
    protected void onAttached() {
        if (displayType == DisplayType.ENTRANCE) {
            fillEntrance();
        } else if (displayType == DisplayType.APARTMENT) {
            fillApartment();
        }

        updateClearVisibility();
        // Builds on the field's current filters, keeping any set by the layout or earlier calls,
        // and appends one more.
        updateFilters();
    }

    private void onClearClick(View v) {
        // Clearing fires the watcher when attached, which hides the button and resets the helper
        // for entrance and apartment types.
        editText.setText(null);
    }

    /**
     * Moves the cursor to the end of the existing text when the field gains focus.
     */
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (editText.getText() != null) {
                editText.setSelection(editText.getText().length());
            }
        }
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    /**
     * Only IME_ACTION_DONE is forwarded. Returning false leaves the action unconsumed, so the
     * editor's default handling still runs.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE: {
                if (enterListener != null) {
                    enterListener.onEnterPressed();
                }

                break;
            }
        }

        return false;
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SystemUtils.isLayoutRtl()) {
                    if (ignoringChange) {
                        ignoringChange = false;
                        return;
                    }

                    ignoringChange = true;
                    String content = NumberUtils.westernToArabic(s.toString());
                    editText.setText(content);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    // A single space keeps setHelperMessage on its non-null branch, so the helper
                    // line stays enabled but looks empty.
                    String defaultHint = " ";

                    if (s != null && !s.toString().isEmpty()) {
                        clearButton.setVisibility(View.VISIBLE);

                    } else {
                        clearButton.setVisibility(View.GONE);

                        // When the field is empty and the entrance field is type two, the required
                        // hint replaces the blank helper. This applies to the apartment type as
                        // well.
                        if (OrderController.getInstance().isEntranceFieldTypeTwo()) {
                            defaultHint = getResources().getString(R.string.address_editable_entrance_required_hint);
                        }
                    }

                    // Always uses the critical color, so the required hint shows in red.
                    setHelperMessage(defaultHint, true);

                    // Runs after every change, including the right-to-left rewrite, so the cursor
                    // stays at the end.
                    if (editText.getText() != null) {
                        editText.setSelection(editText.getText().length());
                    }
                }
            }
        };
    }

    private void addWatcher() {
        editText.addTextChangedListener(watcher);
    }

    private void removeWatcher() {
        editText.removeTextChangedListener(watcher);
    }

    private void addActionListener() {
        editText.setOnEditorActionListener(actionListener);
    }

    private void removeActionListener() {
        editText.setOnEditorActionListener(null);
    }

    /**
     * A null helper message disables the helper line. The required hint is shown only when the
     * entrance field is type two and a departure address exists whose entrance number is empty.
     */
    private void fillEntrance() {
        AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();

        if (departureAddress != null) {
            editText.setText(departureAddress.getEntranceNumber());
        }

        String s = null;
        inputLayout.setHint(R.string.address_editable_entrance);

        if (OrderController.getInstance().isEntranceFieldTypeTwo() && departureAddress != null && TextUtils.isEmpty(departureAddress.getEntranceNumber())) {
            s = getResources().getString(R.string.address_editable_entrance_required_hint);
        }

        setHelperMessage(s, true);
    }

    /**
     * Unlike the entrance type, this leaves the helper message unchanged.
     */
    private void fillApartment() {
        AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();

        if (departureAddress != null) {
            editText.setText(departureAddress.getApartmentNumber());
        }

        inputLayout.setHint(StringUtils.capitalize(getResources().getString(R.string.apartment_label)));
    }

    /**
     * TEXT sets the text class and adds PunctuationTextFilter; NUMBERS sets the number class and
     * adds AlphanumericFilter. setInputType replaces the previous input-type flags.
     */
    private void updateFilters() {
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(editText.getFilters()));

        if (inputType == InputType.TEXT) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
            filterList.add(new PunctuationTextFilter());
        } else if (inputType == InputType.NUMBERS) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            filterList.add(new AlphanumericFilter());
        }

        InputFilter[] filters = new InputFilter[filterList.size()];
        filterList.toArray(filters);

        editText.setFilters(filters);
    }

    private void updateClearVisibility() {
        String s = null;

        if (editText.getText() != null) {
            s = editText.getText().toString();
        }

        if (s == null || s.isEmpty()) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no Editable.
     */
    public String getContent() {
        String content = "";

        if (editText.getText() != null) {
            content = editText.getText().toString().trim();
        }

        return content;
    }

    /**
     * Takes EditorInfo IME options; only IME_ACTION_DONE reaches the EnterListener.
     */
    public void setAction(int action) {
        editText.setImeOptions(action);
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    /**
     * A null argument is ignored and the previous type is kept.
     */
    public void setDisplayType(DisplayType displayType) {
        if (displayType != null) {
            this.displayType = displayType;
        }
    }

    public void setNumericInput() {
        inputType = InputType.NUMBERS;
    }

    /**
     * null disables and clears the helper line. Otherwise the message is shown in dark red when
     * critical, or in the order history text color when not.
     */
    public void setHelperMessage(String message, boolean isCritical) {
        if (message == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(message);

            ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), isCritical ? android.R.color.holo_red_dark : R.color.order_history_text_color);
            inputLayout.setHelperTextColor(colorStateList);
        }
    }

    public void setListener(CompoundNumericTextView.EnterListener enterListener) {
        this.enterListener = enterListener;
    }

    public enum DisplayType {
        ENTRANCE,
        APARTMENT,
        NONE
    }

    public enum  InputType {
        NUMBERS,
        TEXT
    }

    public interface EnterListener {
        void onEnterPressed();
    }
}
