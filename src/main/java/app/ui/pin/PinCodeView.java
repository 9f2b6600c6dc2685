/*
 * Draws a four-dot PIN pad and turns key taps into PIN events for a PinCodeListener. Every digit
 * key and the backspace go through processInput, which edits the PinBuffer and then repaints the
 * dots through updatePinDots. In CHECK mode the taps build a single entry, and the listener gets
 * onPinEntered when four digits are typed. In SET mode the first four digits fill the PIN and the
 * next four fill a confirmation, and onPinSet fires only when the two match. Callers set the mode
 * and the fingerprint flag before onAttached(), which reads both to show or hide the remind link
 * and the fingerprint button.
 */
package app.ui.pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.util3.FingerprintUtils;
import app.widget.OverScrollContainer;

public class PinCodeView extends OverScrollContainer {

    public enum WorkMode {
        NONE,
        SET,
        CHECK
    }

    public interface PinCodeListener {
        void onPinSet(String pin);

        void onPinEntered(String pin);

        void onRemindRequested();

        void onFingerprintRequested();
    }

    /**
     * Holds the digits typed so far and, in SET mode, the second entry typed to confirm them.
     */
    private final PinBuffer pin;
    /**
     * Fixed at 4 to match the four dot views. updatePinDots has cases only for lengths 0 to 4.
     */
    private final int pinLength;

    private TextView titleView;
    private TextView errorView;
    private TextView remindView;
    private ImageView pinDot0;
    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private Button key0;
    private Button key1;
    private Button key2;
    private Button key3;
    private Button key4;
    private Button key5;
    private Button key6;
    private Button key7;
    private Button key8;
    private Button key9;
    private ImageView fingerprintButton;
    private ImageView backspaceButton;
    private PinCodeListener listener;

    /**
     * Starts as NONE, in which processInput matches neither branch, so every key tap is ignored
     * until setWorkMode picks SET or CHECK.
     */
    private WorkMode mode;
    /**
     * Read only in onAttached, so a change takes effect at the next attach.
     */
    private boolean fingerPrintEnabled;

    public PinCodeView(Context context) {
        super(context);
        this.pin = new PinBuffer();
        this.pinLength = 4;
        this.mode = WorkMode.NONE;
        this.fingerPrintEnabled = true;

        inflateViews();
        initListeners();
    }

    /**
     * Needs inflateViews to have run first, because every field used here is looked up there. Sets
     * the default texts and pressed-state icons, hides the error line, and binds each key to its
     * handler.
     */
    private void initListeners() {
        titleView.setText(R.string.pin_enter_header);
        errorView.setText(null);
        fingerprintButton.setImageDrawable(BitmapUtils.createStateSelector(
                getContext(), R.drawable.ic_fingerprint, R.color.accent, R.color.accent_darken));
        backspaceButton.setImageDrawable(BitmapUtils.createStateSelector(
                getContext(), R.drawable.ic_pin_delete, R.color.back_space_color, R.color.attrs_divider_color));
        remindView.setText(R.string.pin_enter_remind);

        errorView.setVisibility(GONE);

        fingerprintButton.setOnClickListener(this::onFingerprintClicked);
        remindView.setOnClickListener(this::onRemindClicked);
        key0.setOnClickListener(this::onKey0Clicked);
        key1.setOnClickListener(this::onKey1Clicked);
        key2.setOnClickListener(this::onKey2Clicked);
        key3.setOnClickListener(this::onKey3Clicked);
        key4.setOnClickListener(this::onKey4Clicked);
        key5.setOnClickListener(this::onKey5Clicked);
        key6.setOnClickListener(this::onKey6Clicked);
        key7.setOnClickListener(this::onKey7Clicked);
        key8.setOnClickListener(this::onKey8Clicked);
        key9.setOnClickListener(this::onKey9Clicked);
        backspaceButton.setOnClickListener(this::onBackspaceClicked);
    }

    /**
     * Lights dots from the left, one per character, and greys the rest. For example, an entry of
     * "37" lights dots 0 and 1. primary picks the PIN, false picks the confirmation. The error
     * line is hidden first, so any tap clears a shown error. A length above 4 matches no case and
     * leaves the dots as they were.
     */
    private void updatePinDots(boolean primary) {
        errorView.setVisibility(GONE);

        String inputValue = primary ? pin.getPin() : pin.getConfirmation();
        switch (inputValue.length()) {
            case 0: {
                pinDot0.setImageResource(R.drawable.pin_inactive);
                pinDot1.setImageResource(R.drawable.pin_inactive);
                pinDot2.setImageResource(R.drawable.pin_inactive);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }

            case 1: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_inactive);
                pinDot2.setImageResource(R.drawable.pin_inactive);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }

            case 2: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_active);
                pinDot2.setImageResource(R.drawable.pin_inactive);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }

            case 3: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_active);
                pinDot2.setImageResource(R.drawable.pin_active);
                pinDot3.setImageResource(R.drawable.pin_inactive);
                break;
            }

            case 4: {
                pinDot0.setImageResource(R.drawable.pin_active);
                pinDot1.setImageResource(R.drawable.pin_active);
                pinDot2.setImageResource(R.drawable.pin_active);
                pinDot3.setImageResource(R.drawable.pin_active);
                break;
            }
        }
    }

    // "-1" stands for the backspace key
    private void processInput(String digit) {
        // CHECK branch: resets the title, edits the single entry, then reports it once it reaches
        // pinLength. The buffer is not emptied here; reset() or showError() does that.
        if (mode == WorkMode.CHECK) {
            titleView.setText(R.string.pin_enter_header);
            if (digit.equals("-1")) {
                // Backspace on an empty entry changes nothing.
                if (pin.getPin().length() >= 1) {
                    pin.setPin(pin.getPin().substring(0, pin.getPin().length() - 1));
                }
            } else {
                pin.setPin(pin.getPin() + digit);
            }
            updatePinDots(true);
            // Exact equality, so a fifth digit makes the length 5 and the listener is not called
            // again until the buffer is cleared.
            if (pin.getPin().length() == pinLength) {
                if (listener != null) {
                    listener.onPinEntered(pin.getPin());
                }
            }
        } else if (mode == WorkMode.SET) {
            // SET branch: taps go to the PIN until it holds pinLength digits, and after that they
            // go to the confirmation.
            errorView.setVisibility(GONE);

            if (pin.getPin().length() < pinLength) {
                if (digit.equals("-1")) {
                    if (pin.getPin().length() >= 1) {
                        pin.setPin(pin.getPin().substring(0, pin.getPin().length() - 1));
                    }
                } else {
                    pin.setPin(pin.getPin() + digit);
                }
                // Example: the PIN is "123" and the user taps "4", giving a length of 4. The dots
                // switch to the still-empty confirmation, so all four go inactive, and the title
                // asks for the PIN again.
                if (pin.getPin().length() < pinLength) {
                    updatePinDots(true);
                    titleView.setText(R.string.pin_enter_header);
                } else {
                    updatePinDots(false);
                    titleView.setText(R.string.pin_repeat_header);
                }
            } else {
                // Once the first entry is full, backspace trims only the confirmation. The first
                // entry can be changed again only after the buffer is cleared.
                titleView.setText(R.string.pin_repeat_header);
                if (digit.equals("-1")) {
                    if (pin.getConfirmation().length() >= 1) {
                        pin.setConfirmation(pin.getConfirmation().substring(0, pin.getConfirmation().length() - 1));
                    }
                } else {
                    pin.setConfirmation(pin.getConfirmation() + digit);
                }
                // On a match the listener receives the PIN. On a mismatch both entries are cleared
                // and showError(false) paints the error dots, so the next tap starts a new first
                // entry.
                if (pin.getConfirmation().length() == pinLength) {
                    if (pin.isConfirmed()) {
                        if (listener != null) {
                            listener.onPinSet(pin.getPin());
                        }
                    } else {
                        pin.clear();
                        errorView.setVisibility(VISIBLE);
                        showError(false);
                    }
                } else {
                    updatePinDots(false);
                }
            }
        }
    }

    /**
     * Inflates the layout straight into this container, with attach set to true, and then looks up
     * each child by id.
     */
    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_code_input_view, this, true);

        titleView = findViewById(R.id.pin_enter_title);
        errorView = findViewById(R.id.pin_error);
        pinDot0 = findViewById(R.id.pin_enter_0);
        pinDot1 = findViewById(R.id.pin_enter_1);
        pinDot2 = findViewById(R.id.pin_enter_2);
        pinDot3 = findViewById(R.id.pin_enter_3);
        key0 = findViewById(R.id.auth_view_button_0);
        key1 = findViewById(R.id.auth_view_button_1);
        key2 = findViewById(R.id.auth_view_button_2);
        key3 = findViewById(R.id.auth_view_button_3);
        key4 = findViewById(R.id.auth_view_button_4);
        key5 = findViewById(R.id.auth_view_button_5);
        key6 = findViewById(R.id.auth_view_button_6);
        key7 = findViewById(R.id.auth_view_button_7);
        key8 = findViewById(R.id.auth_view_button_8);
        key9 = findViewById(R.id.auth_view_button_9);
        fingerprintButton = findViewById(R.id.auth_view_button_finger);
        backspaceButton = findViewById(R.id.auth_view_button_bs);
        remindView = findViewById(R.id.pin_remind_code);
    }

    /**
     * Also checks FingerprintUtils.hasFingerprint() at the moment of the tap, so the request is
     * dropped when it is false or no listener is set.
     */
    private void onFingerprintClicked(View view) {
        if (listener != null && FingerprintUtils.hasFingerprint()) {
            listener.onFingerprintRequested();
        }
    }

    private void onRemindClicked(View view) {
        if (listener != null) {
            listener.onRemindRequested();
        }
    }

    private void onKey8Clicked(View view) {
        processInput("8");
    }

    private void onKey9Clicked(View view) {
        processInput("9");
    }

    /**
     * Sends the "-1" sentinel that processInput treats as backspace.
     */
    private void onBackspaceClicked(View view) {
        processInput("-1");
    }

    private void onKey0Clicked(View view) {
        processInput("0");
    }

    private void onKey1Clicked(View view) {
        processInput("1");
    }

    private void onKey2Clicked(View view) {
        processInput("2");
    }

    private void onKey3Clicked(View view) {
        processInput("3");
    }

    private void onKey4Clicked(View view) {
        processInput("4");
    }

    private void onKey5Clicked(View view) {
        processInput("5");
    }

    private void onKey6Clicked(View view) {
        processInput("6");
    }

    private void onKey7Clicked(View view) {
        processInput("7");
    }

    @Override
    public void onAttached() {
        if (mode == WorkMode.SET) {
            remindView.setVisibility(GONE);
            fingerprintButton.setVisibility(INVISIBLE);
        } else {
            remindView.setVisibility(VISIBLE);
            fingerprintButton.setVisibility(fingerPrintEnabled && FingerprintUtils.hasFingerprint() ? VISIBLE : INVISIBLE);
        }
    }

    public boolean isCheckMode() {
        return mode == WorkMode.CHECK;
    }

    /**
     * Stored only; onAttached applies it.
     */
    public void setCanUseFingerPrint(boolean enabled) {
        fingerPrintEnabled = enabled;
    }

    /**
     * May be null. Each callback site checks for null and skips the call when no listener is set.
     */
    public void setListener(PinCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Does not clear the buffer or refresh views; pair with reset() and onAttached().
     */
    public void setWorkMode(WorkMode mode) {
        this.mode = mode;
    }

    /**
     * Empties both entries and repaints all four dots as inactive through updatePinDots, which
     * also hides the error line. The title and the mode are left unchanged.
     */
    public void reset() {
        pin.clear();
        updatePinDots(true);
    }

    /**
     * With hide set to false, the mode's error text is shown and all four dots turn to the error
     * image. With hide set to true, the error line is hidden and the dots keep their last images.
     * In NONE mode the error text keeps whatever it held before.
     */
    public void showError(boolean hide) {
        if (mode == WorkMode.SET) {
            errorView.setText(R.string.pin_enter_error);
        } else if (mode == WorkMode.CHECK) {
            errorView.setText(R.string.pin_input_error);
        }

        // Clears the buffer in both cases, so the next digit starts a fresh entry.
        pin.clear();
        if (!hide) {
            pinDot0.setImageResource(R.drawable.pin_error);
            pinDot1.setImageResource(R.drawable.pin_error);
            pinDot2.setImageResource(R.drawable.pin_error);
            pinDot3.setImageResource(R.drawable.pin_error);
            errorView.setVisibility(VISIBLE);
        } else {
            errorView.setVisibility(GONE);
        }
    }

    /**
     * Two strings that start empty. The buffer sets no length limit itself; processInput enforces
     * pinLength.
     */
    public static class PinBuffer {
        private String pin;
        private String confirmation;

        public PinBuffer() {
            pin = "";
            confirmation = "";
        }

        public String getPin() {
            return pin;
        }

        public String getConfirmation() {
            return confirmation;
        }

        public void setPin(String pin) {
            this.pin = pin;
        }

        public void setConfirmation(String confirmation) {
            this.confirmation = confirmation;
        }

        /**
         * Exact string equality, so "1234" against "1243" returns false.
         */
        public boolean isConfirmed() {
            return pin.equals(confirmation);
        }

        public void clear() {
            pin = "";
            confirmation = "";
        }
    }
}
