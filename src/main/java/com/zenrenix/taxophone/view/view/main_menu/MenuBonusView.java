/*
 * Shows and edits how much of a client's bonus balance pays for a taxi order, in one of three
 * modes set by setDisplayMode: a not yet created order and a created order both read and write the
 * shared PaymentManager state, while order editing works on a PaymentOptionsForEdit handed in
 * through setPaymentOptions. onAttached drives updateContent, which reads the client and payment
 * options and sets the switch, the max or custom choice and the hints. The switch, the two usage
 * buttons and the text field then feed amounts through getComputedBonusMaxValue,
 * getRoundedBonusValue and setBonusCurrent. Listener callbacks tell the host when the amount
 * changes or the user backs out. setDisplayMode, and setPaymentOptions for editing, need to be
 * called before onAttached, because the getters pick their data source from them.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.view.CustomRadioButtonItemView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.client.ClientInfoRepository;

import crewtypes.CrewTypeManager;

import app.widget.OverScrollContainer;

import app.order.OrderController;

import analytics.AnalyticsTracker;

import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.util3.SystemUtils;

import app.language.LanguageManager;
import app.log.AppLogger;
import io.reactivex.disposables.Disposable;

public class MenuBonusView extends OverScrollContainer {

    /**
     * Matches only a whole string that ends in a second dot after a number that already has one;
     * group 1 is the text before that last dot. Example: "12.5." gives "12.5", while "12.5" or
     * "1.2.3" do not match.
     */
    private static final Pattern decimalPattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Matches text made only of two or more zeros, such as "00" or "000", which onTextChanged
     * collapses to "0".
     */
    private static final Pattern leadingZerosPattern = Pattern.compile("^0{2,}$");
    /**
     * Locale decimal separator, read once when the class is loaded; the key listener allows it as
     * input and afterTextChanged maps it to "." before parsing.
     */
    private static final String decimalSeparator = NumberUtils.getDecimalSeparator();

    private ConstraintLayout rootView;
    private TextView titleView;
    private ImageView iconView;
    private TextView titleTextView;
    private TextView countView;
    private SwitchCompat switchView;
    private EditText valueEdit;
    private TextView stepHintView;
    private TextView maxHintView;
    private TextView minLimitMsgView;
    private TextView minLimitValueView;
    private CustomRadioButtonItemView maxUsageButton;
    private CustomRadioButtonItemView customUsageButton;

    /**
     * Host callback; null is allowed and every call site checks it before use.
     */
    private BonusListener listener;
    /**
     * Chooses whether amounts go through PaymentManager or through paymentOptions; defaults to the
     * not yet created order.
     */
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
    /**
     * Only used in EDIT_ORDER mode; while it is null, isEditOrderMode is false, so that mode
     * matches none of the three checks and getWorkPaymentOptions returns null.
     */
    private PaymentOptionsForEdit paymentOptions;

    /**
     * Single watcher instance created in initView; code that rewrites valueEdit removes and
     * re-adds this same object so its own setText calls do not re-enter the parser.
     */
    private TextWatcher textWatcher;

    private Disposable subscription;

    /**
     * Lets notifyBonusInputChanged log its analytics event only for the first focused edit in the
     * life of this view.
     */
    private boolean firstInputPending = true;

    public MenuBonusView(Context context) {
        super(context);

        initView();
    }

    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    //region update views functions

    private boolean isEditOrderMode() {
        // Edit mode also needs paymentOptions, so branches guarded by this check can dereference
        // it without a null test.
        return paymentOptions != null && displayMode == DisplayMode.EDIT_ORDER;
    }

    private boolean isUncreatedOrderMode() {
        return displayMode == DisplayMode.UNCREATED_ORDER;
    }

    private boolean isCreatedOrderMode() {
        return displayMode == DisplayMode.CREATED_ORDER;
    }

    /**
     * Returns true, after telling the listener the choice is confirmed, only when a listener is
     * set and isAttached() reports true; otherwise the caller handles back itself.
     */
    public boolean handleBack() {
        if (listener != null && isAttached()) {
            listener.onBonusConfirmed();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callbacks to the host: onBonusConfirmed when back is handled by this view, onBonusChanged
     * when the bonus amount or usage mode changes.
     */
    public interface BonusListener {

        void onBonusConfirmed();

        void onBonusChanged();
    }

    /**
     * Only the IME Done action commits the typed amount; other actions return false so the
     * editor's default handling runs.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitValue();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Replaces the typed text with the step-rounded amount, stores it through setBonusCurrent and
     * closes the keyboard. The watcher is detached meanwhile so the formatted text is not parsed
     * and clamped a second time. In edit mode with the switch off it does nothing.
     */
    public void commitValue() {
        if (isEditOrderMode() && !switchView.isChecked()) {
            return;
        }

        valueEdit.removeTextChangedListener(textWatcher);

        final double roundedValue = getRoundedBonusValue();
        valueEdit.setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), roundedValue));
        setBonusCurrent(roundedValue);

        hideKeyboard(valueEdit);
        valueEdit.clearFocus();

        valueEdit.addTextChangedListener(textWatcher);
    }

  /**
   * True only when there is a client that may see its balance; the amount field, the count and the
   * hints depend on it.
   */
  private boolean isBalanceVisible() {

    ClientInfo clientInfo = getClientInfo();

    return clientInfo != null && clientInfo.isTaxophoneCanViewBalance();

  }

    /**
     * Caps usable bonus at the lower of the client's balance and its per-order maximum, or 0 with
     * no client. Example: balance 80 and maximum 50 give 50.
     */
    private double getBonusMaxValue() {
        ClientInfo clientInfo = getClientInfo();

        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusValue(), clientInfo.getBonusMaxValue());
        }

        return 0.0d;
    }

    /**
     * Preliminary cost for the selected crew type; 0 outside online mode or when no estimate or
     * crew type is available, which makes the uncreated-order maximum 0.
     */
    private double getPreCost() {
        if (OrderController.getInstance().isOnlineMode()) {
            OrderPreliminaryInfo preliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

            if (preliminaryInfo != null && crewType != null) {
                return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
            }
        }


        return 0.0d;
    }

    /**
     * Bonus step from the client, or 1.0 when there is no client.
     */
    private double getBonusSumRounding() {
        ClientInfo clientInfo = getClientInfo();

        if (clientInfo != null) {
            return clientInfo.getBonusSumRounding();
        }

        return 1.0d;
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = getClientInfo();

        if (clientInfo != null) {
            return clientInfo.getBonusValue();
        }

        return 0.0d;
    }

    /**
     * Snaps the current bonus amount to a whole multiple of the client's step without going above
     * getComputedBonusMaxValue. Amounts that cannot be snapped under the maximum yield 0 and,
     * unless max usage is checked, also clear the use-bonus flag on the working options, so
     * calling this has side effects.
     */
    private double getRoundedBonusValue() {
        ClientInfo clientInfo = getClientInfo();
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (clientInfo != null && paymentOptions != null) {
            // Nothing to round when bonus use is off and no sum is stored.
            if (!paymentOptions.useBonus() && paymentOptions.getBonusSum() <= 0.0d) {
                return 0.0d;
            }

            BigDecimal origValueDecimal = BigDecimal.valueOf(getCurrentBonusValue());

            BigDecimal bonusRoundingBigDecimal = BigDecimal.valueOf(clientInfo.getBonusSumRounding());

            double bonusRoundingValue = bonusRoundingBigDecimal.doubleValue();
            // A step of zero or less skips the snapping and only clamps to the maximum, in the
            // else branch at the end.
            if (bonusRoundingValue > 0.0d) {
                double bonusMaxValue = getComputedBonusMaxValue();

                BigDecimal bonusMaxValueBigDecimal = BigDecimal.valueOf(bonusMaxValue);

                // DOWN keeps the quotient at the whole number of steps. Example: 30 / 20 gives 1.
                // The +1 branch below then reaches 40, one step up.
                int dividerInt = origValueDecimal.divide(bonusRoundingBigDecimal, RoundingMode.DOWN).intValue();

                // The remainder keeps the sign of the amount and the quotient was cut toward zero,
                // so the pair splits the amount into whole steps plus what is left.
                BigDecimal remainder = origValueDecimal.remainder(bonusRoundingBigDecimal);
                double remainderValue = remainder.doubleValue();

                // одна 20, origValue 30, если 0,5 = 10 и меньше, ищем a * bonusRoundingValue - 10
                // если 30 и более, ищем a * bonusRoundingValue + 10

                double newValueValue;
                if (remainderValue != 0.0d) {
                    // Half a step, kept at the step's own decimal scale. Example: step 20.0 gives
                    // 10.0, so remainders of 10 or more round up.
                    BigDecimal halfRounding = bonusRoundingBigDecimal.divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);

                    // Round up. Example: step 20, max 90, amount 95: quotient 4, remainder 15, and
                    // 100 exceeds 90, so the fallback below gives 80.
                    if (remainderValue >= halfRounding.doubleValue()) {
                        BigDecimal max = bonusRoundingBigDecimal.multiply(BigDecimal.valueOf(dividerInt + 1));

                        if (max.doubleValue() <= bonusMaxValueBigDecimal.doubleValue()) {
                            newValueValue = max.doubleValue();
                            return newValueValue;

                        } else {
                            // Falls back to the lower step but never below one step, so an amount
                            // under one step still tries one full step.
                            max = bonusRoundingBigDecimal.multiply(BigDecimal.valueOf(Math.max(dividerInt, 1)));

                            if (max.doubleValue() <= bonusMaxValueBigDecimal.doubleValue()) {
                                newValueValue = max.doubleValue();
                                return newValueValue;

                            } else {
                                // With custom usage, an amount that fits no step under the maximum
                                // turns bonus use off.
                                if (!maxUsageButton.isChecked()) {
                                    paymentOptions.setUseBonus(false);
                                }

                                return 0.0d;
                            }
                        }

                    } else {
                        // если меньше половины
                        BigDecimal min = bonusRoundingBigDecimal.multiply(BigDecimal.valueOf(Math.max(dividerInt, 1)));

                        // Round down to the lower step, again at least one step. Example with step
                        // 20 and max 100: amount 25 gives 20, and amount 5 (quotient 0) also gives
                        // 20; with max 10, amount 5 gives 0.
                        if (min.doubleValue() <= bonusMaxValueBigDecimal.doubleValue()) {
                            newValueValue = min.doubleValue();
                            return newValueValue;

                        } else {
                            if (!maxUsageButton.isChecked()) {
                                paymentOptions.setUseBonus(false);
                            }
                            return 0.0d;
                        }
                    }

                } else {
                    // Remainder 0 with quotient 0 means the amount is 0: under max usage it
                    // returns 0 at once, otherwise it falls through to clear the use-bonus flag
                    // and return 0.
                    if (dividerInt == 0) {
                        if (maxUsageButton.isChecked()) {
                            return 0.0d;
                        }

                    } else if (dividerInt > 0 && remainderValue == 0.0d) {
                        // Already on a step, so only the cap is applied.
                        return Math.min(origValueDecimal.doubleValue(), bonusMaxValue);

                    } else {
                        // A negative amount gives 0 without touching the flag.
                        return 0.0d;
                    }

                    paymentOptions.setUseBonus(false);
                }

            } else {
                // Without a positive step any nonzero amount is only clamped to the maximum; zero
                // behaves as in the step case above.
                if (origValueDecimal.doubleValue() != 0.0d) {
                    return Math.min(origValueDecimal.doubleValue(), getComputedBonusMaxValue());

                } else {
                    if (maxUsageButton.isChecked()) {
                        return 0.0d;
                    }
                }

                paymentOptions.setUseBonus(false);
            }
        }

        return 0.0d;
    }

    /**
     * Recomputes the stored amount from the usage buttons: the computed maximum under max usage,
     * otherwise the step-rounded current amount. Does nothing while bonus use is off, or in edit
     * mode with the switch off.
     */
    public void updateBonusFromButtonsPublic() {
        if (isEditOrderMode() && !switchView.isChecked()) {
            return;
        }

        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (paymentOptions != null && paymentOptions.useBonus()) {
            if (maxUsageButton.isChecked()) {
                setBonusCurrent(getComputedBonusMaxValue());

            } else {
                setBonusCurrent(getRoundedBonusValue());
            }
        }
    }

    /**
     * Builds the watcher that turns typed text into a stored amount: it normalizes separators and
     * digits, trims extra fraction digits and dots, clamps to the range 0 to
     * getComputedBonusMaxValue, writes the result back and calls setBonusCurrent.
     */
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String enteredString = s.toString();

                Matcher matcher = leadingZerosPattern.matcher(enteredString);
                // The watcher is taken off around setText so replacing "00" with "0" does not call
                // this same method again.
                if (matcher.matches()) {
                    valueEdit.removeTextChangedListener(textWatcher);

                    valueEdit.setText("0");

                    valueEdit.addTextChangedListener(textWatcher);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String enteredString = s.toString();

                if (!enteredString.isEmpty()) {
                    final double computedBonusMaxValue = getComputedBonusMaxValue();
                    // Number of fraction digits the currency format allows; 0 means whole amounts
                    // only.
                    final int typeCodeInt = PaymentManager.getInstance().getFloatFormatPrecision();

                    // Removed until the end of this block so each setText below does not recurse
                    // into this method.
                    valueEdit.removeTextChangedListener(textWatcher);

                    // Maps the locale separator to "." for parsing. In right-to-left layouts every
                    // character that is not a decimal digit or "." becomes ".", since the key
                    // listener there allows both "." and ",".
                    if (!MenuBonusView.decimalSeparator.equals(".")) {

                        if (SystemUtils.isLayoutLtr()) {
                            enteredString = enteredString.replaceAll(MenuBonusView.decimalSeparator, ".");
                        } else {

                            enteredString = enteredString.replaceAll("[^\\p{Nd}.]", ".");
                        }
                    }

                    if (enteredString.contains(".")) {
                        try {
                            // A doubled dot, such as a separator typed twice, is reduced to one.
                            if (enteredString.contains("..")) {
                                enteredString = enteredString.replace("..", ".");
                            }

                            // With no fraction digits allowed a trailing dot is dropped: "12."
                            // becomes "12".
                            if (typeCodeInt == 0 && enteredString.endsWith(".")) {
                                enteredString = enteredString.substring(0, enteredString.length() - 1);
                            }

                            // One digit too many after the dot removes the last character.
                            // Example: precision 2 turns "12.345" into "12.34".
                            if (typeCodeInt > 0) {
                                int decimalIndex = enteredString.indexOf(".");
                                int length = enteredString.substring(decimalIndex + 1).length();

                                if (length >= typeCodeInt + 1) {
                                    enteredString = enteredString.substring(0, enteredString.length() - 1);
                                }
                            }

                            // A second dot typed at the end is dropped: "12.5." becomes "12.5".
                            // Other shapes with two dots fail in parseDouble and are cleared by
                            // the catch.
                            Matcher matcher = decimalPattern.matcher(enteredString);
                            if (matcher.matches()) {
                                if (matcher.groupCount() == 1) {
                                    enteredString = matcher.group(1);
                                }
                            }

                            if (enteredString == null) {
                                enteredString = "";
                            }

                            // Digits are mapped to Western forms before parsing, then the value
                            // goes through NumberUtils.roundTo with 2.
                            Double newValue = NumberUtils.roundTo(Double.parseDouble(NumberUtils.arabicToWestern(enteredString)), 2);

                            // Above the maximum the field shows the maximum in the currency format
                            // and that is stored. Example: maximum 150 and typed 200.5 store 150.
                            if (newValue > computedBonusMaxValue) {
                                valueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCurrencyFormat(), computedBonusMaxValue));

                                setBonusCurrent(computedBonusMaxValue);

                            } else if (newValue < 0.0d) {
                                valueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCurrencyFormat(), 0.0d));

                                setBonusCurrent(0.0d);

                            } else {

                                // A valid value keeps the user's own text, only turning "." back
                                // into the locale separator and, in right-to-left layouts, digits
                                // back into Arabic forms.
                                setBonusCurrent(newValue);

                                String displayValue;
                                if (SystemUtils.isLayoutRtl()) {

                                    displayValue = NumberUtils.westernToArabic(enteredString).replaceAll("\\.", decimalSeparator);
                                } else if (!decimalSeparator.equals(".")) {

                                    displayValue = enteredString.replaceAll("\\.", decimalSeparator);
                                } else {
                                    displayValue = enteredString;
                                }
                                valueEdit.setText(displayValue);
                            }
                        } catch (Exception e) {
                            // Any parse failure is logged and the field is emptied.
                            AppLogger.getInstance().logException(e);

                            valueEdit.setText("");
                        }

                    } else {
                        try {
                            // No dot means a whole number; input too long for an int throws
                            // NumberFormatException and empties the field.
                            int valueInt = Integer.parseInt(enteredString);

                            if (valueInt > computedBonusMaxValue) {
                                valueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCurrencyFormat(), computedBonusMaxValue));

                                setBonusCurrent(computedBonusMaxValue);

                            } else if (valueInt < 0.0d) {
                                valueEdit.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), PaymentManager.getInstance().getCurrencyFormat(), 0.0d));

                                setBonusCurrent(0.0d);

                            } else {
                                // Rewriting with %d in the current locale drops leading zeros:
                                // "007" is parsed as 7 and shown as "7".
                                enteredString = String.format(LanguageManager.getInstance().getCurrentLocale(), "%d", valueInt);

                                valueEdit.setText(enteredString);

                                setBonusCurrent(valueInt);
                            }

                            // Moves the caret to the end, since setText leaves it at the start,
                            // and asks for the keyboard again after 500 ms.
                            if (isAttachedToWindow()) {
                                valueEdit.setSelection(valueEdit.getText().length());

                                valueEdit.postDelayed(() -> showKeyboardForValue(), 500);
                            }

                        } catch (NumberFormatException e) {
                            valueEdit.setText("");
                        }
                    }

                    valueEdit.addTextChangedListener(textWatcher);

                    // Only edits made while the field is focused count as user input for
                    // analytics.
                    if (valueEdit.hasFocus()) {
                        notifyBonusInputChanged();
                    }

                } else {
                    // Clearing the field in edit mode resets the edited bonus sum to 0; the other
                    // modes keep their stored amount.
                    if (isEditOrderMode()) {
                        MenuBonusView.this.setBonusCurrent(0.0d);
                    }
                }

                final Editable text = valueEdit.getText();

                // Repeats the caret move and the delayed keyboard request for any non-empty text
                // while attached, including after the decimal branch.
                if (text != null && text.length() > 0 && isAttachedToWindow()) {
                    valueEdit.setSelection(valueEdit.getText().length());

                    valueEdit.postDelayed(() -> showKeyboardForValueAgain(), 500);
                }
            }

            private void showKeyboardForValue() {
                showKeyboard(valueEdit);
            }

            private void showKeyboardForValueAgain() {
                showKeyboard(valueEdit);
            }
        };
    }
    //endregion

    //region setupTextWatcher
    private void setupTextWatcher() {
        // Created once, so the removals elsewhere always refer to the instance that is attached.
        if (textWatcher == null) {
            textWatcher = getCurrentValueTextWatcher();
        }
    }
    //endregion

    //region setupValueField
    private void setupValueField() {
        // Long press is disabled, which keeps the text selection and paste menu from opening.
        valueEdit.setLongClickable(false);

        // Left-to-right layouts accept digits plus the locale separator; right-to-left layouts
        // accept both "." and ",".
        if (SystemUtils.isLayoutLtr()) {
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        } else {
            valueEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        }

        valueEdit.setOnEditorActionListener(getKeActionListener());

        // Hidden until custom usage or updateContent shows it.
        valueEdit.setVisibility(GONE);
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return (v, actionId, event) -> {
            return handleEditorAction(v, actionId, event);
        };
    }
    //endregion

    //region setupTitleClick
    private void setupTitleClick() {
        titleTextView.setOnClickListener(v -> {
            toggleBonusSwitch(v);
        });
    }

    private void toggleBonusSwitch(View v) {

        // A tap on the title flips the switch only while the switch is visible and enabled; the
        // switch's own listener then does the work.
        if (switchView.getVisibility() != VISIBLE || !switchView.isEnabled()) {
            return;
        }

        switchView.setChecked(!switchView.isChecked());
    }
    //endregion

    //region setupMaxUsageButton
    private void setupMaxUsageButton() {
        // Starts unchecked and disabled; updateContent enables it when bonus use is on.
        maxUsageButton.setTitle(R.string.bonus_max_usage_title);

        maxUsageButton.setChecked(false);
        maxUsageButton.setEnabled(false);

        maxUsageButton.setListener(this::selectMaxUsage);
    }
    //endregion

    //region setupCustomUsageButton
    private void setupCustomUsageButton() {
        customUsageButton.setTitle(R.string.bonus_custom_usage_title);

        customUsageButton.setChecked(false);
        maxUsageButton.setEnabled(false);

        customUsageButton.setListener(this::selectCustomUsage);
    }

    /**
     * Switches to a typed amount: shows the field when the balance may be seen, fills it with a
     * starting amount for the mode and focuses it after 500 ms. Under CREATED_ORDER it also clears
     * the order-bonus-used and card flags that selectMaxUsage sets.
     */
    private void selectCustomUsage() {
        customUsageButton.setChecked(true);
        maxUsageButton.setChecked(false);

        maxUsageButton.onAttached();
        customUsageButton.onAttached();

        valueEdit.setVisibility(isBalanceVisible()? View.VISIBLE : View.GONE);
        valueEdit.setEnabled(true);

        final double computedBonusMaxValue = getComputedBonusMaxValue();

        if (isUncreatedOrderMode()) {
            // Uncreated orders start from the computed maximum; when the watcher is attached it
            // parses this text and stores the amount too.
            valueEdit.setText(formatBonusValue(computedBonusMaxValue));

            if (listener != null) {
                listener.onBonusChanged();
            }

        } else if (isCreatedOrderMode()) {
            final double correctedBonus = PaymentManager.getInstance().getCorrectedBonus();

            // A corrected bonus above -1 is shown as the starting amount; otherwise the computed
            // maximum is shown.
            if (correctedBonus > -1.0) {
                valueEdit.setText(formatBonusValue(correctedBonus));

            } else {
                valueEdit.setText(formatBonusValue(computedBonusMaxValue));
            }

        } else if (isEditOrderMode()) {
            // Edit mode preloads the maximum as the sum while marking bonus use and max usage off.
            paymentOptions.setUseBonus(false);
            paymentOptions.setBonusSum(computedBonusMaxValue);
            paymentOptions.setUseBonusMax(false);

            notifyPaymentSumChanged();

            final double correctedBonus = PaymentManager.getInstance().getCorrectedBonus();

            if (correctedBonus > -1.0) {
                valueEdit.setText(formatBonusValue(correctedBonus));

            } else {
                valueEdit.setText(formatBonusValue(computedBonusMaxValue));
            }

            if (listener != null) {
                listener.onBonusChanged();
            }
        }

        // Focus and the keyboard toggle run 500 ms later, after the visibility change above.
        new Handler().postDelayed(this::focusValueEdit, 500);

        if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setOrderBonusUsed(false);
            PaymentManager.getInstance().setCardFlag(false);
        }
    }

    private void focusValueEdit() {
        toggleKeyboard();

        valueEdit.requestFocus();
    }

    /**
     * Switches to the largest allowed bonus: hides and disables the field and writes the choice
     * per mode. For an uncreated order it stores use-bonus with a zero sum, which updateContent
     * later reads back as max usage; created and edited orders store the computed maximum itself.
     */
    public void selectMaxUsage() {
        maxUsageButton.setChecked(true);
        customUsageButton.setChecked(false);

        customUsageButton.onAttached();
        maxUsageButton.onAttached();

        valueEdit.setVisibility(GONE);
        valueEdit.setEnabled(false);

        hideKeyboard(valueEdit);

        if (isUncreatedOrderMode()) {
            PaymentManager.getInstance().setUseBonus(true);
            PaymentManager.getInstance().setBonusSum(0.0d);

            if (listener != null) {
                listener.onBonusChanged();
            }

        } else if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setUseBonus(true);
            PaymentManager.getInstance().setCorrectedBonusSum(getComputedBonusMaxValue());
            // These two flags are the ones selectCustomUsage clears again.
            PaymentManager.getInstance().setOrderBonusUsed(true);
            PaymentManager.getInstance().setCardFlag(true);

        } else if (isEditOrderMode()) {
            paymentOptions.setUseBonus(true);
            paymentOptions.setBonusSum(getComputedBonusMaxValue());
            paymentOptions.setUseBonusMax(true);

            if (listener != null) {
                listener.onBonusChanged();
            }
        }
    }
    //endregion

    //region updateContent functions

    private void updateContent() {
        // Rebuilds the view from current state: icon and title, then either the switch with usage
        // buttons and hints when the client can use bonuses, or the minimum-limit message when it
        // cannot, and finally the balance count.
        Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent);
        iconView.setImageDrawable(drawable);

        titleTextView.setText(R.string.main_menu_bonus_title);

        countView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (canUseBonuses()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();

            if (paymentOptions == null) {
                return;
            }

            // Bonus counts as on when the flag is set or a positive sum is stored.
            boolean switchValue = paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0d;

            switchView.setVisibility(VISIBLE);
            // Listeners are detached while state is set from data, so setChecked and setText here
            // do not run onSwitchChanged or the parser; they are reattached a few lines below.
            switchView.setOnCheckedChangeListener(null);
            valueEdit.removeTextChangedListener(textWatcher);

            switchView.setChecked(switchValue);

            titleTextView.setVisibility(VISIBLE);

            valueEdit.setEnabled(switchValue);

            maxUsageButton.setEnabled(switchValue);
            customUsageButton.setEnabled(switchValue);

            updateValueText();

            if (switchValue) {
                updateHints();
            }

            switchView.setOnCheckedChangeListener(getOnCheckedChangeListener());
            valueEdit.addTextChangedListener(textWatcher);

            // After the listeners are back, updateValueAndHint shows or hides the usage views
            // based on isBonusApplied.
            updateValueAndHint();
            hideMinLimitViews();

            if (isCreatedOrderMode()) {
                // A created order starts in max usage when it was paid by card and either the
                // option is max or total, stored sum and usable balance line up, for example total
                // 200 and bonus sum 200; otherwise custom usage. Both calls also rewrite the
                // PaymentManager flags.
                if (PaymentManager.getInstance().isOrderCardPaid() && (
                        PaymentManager.getInstance().isBonusOptionMax()
                                || paymentOptions.getTotalSum() == paymentOptions.getBonusSum()
                                || paymentOptions.getTotalSum() == getBonusMaxValue()
                                || paymentOptions.getBonusSum() == getBonusMaxValue()
                )) {
                    maxUsageButton.setChecked(true);
                    selectMaxUsage();

                } else {
                    customUsageButton.setChecked(true);
                    selectCustomUsage();
                }

            } else if (isUncreatedOrderMode()) {
                if (OrderController.getInstance().isOnlineMode() && canUseBonuses()) {
                    // Switch on with a zero sum means max usage and on with a nonzero sum means
                    // custom usage; with the switch off the buttons are left as they are.
                    if (!switchValue || paymentOptions.getBonusSum() != 0.0d) {
                        if (switchValue && paymentOptions.getBonusSum() != 0.0d) {
                            customUsageButton.setChecked(true);
                            maxUsageButton.setChecked(false);

                            valueEdit.setVisibility(View.VISIBLE);
                        }

                    } else {
                        maxUsageButton.setChecked(true);
                        customUsageButton.setChecked(false);

                        valueEdit.setVisibility(View.GONE);
                    }

                } else {
                    // Offline or without bonus rights, neither choice is checked and the usage
                    // controls are hidden.
                    maxUsageButton.setChecked(false);
                    customUsageButton.setChecked(false);

                    valueEdit.setVisibility(View.GONE);
                    customUsageButton.setVisibility(View.GONE);
                    maxUsageButton.setVisibility(View.GONE);
                    valueEdit.setVisibility(View.GONE);
                }

            } else if (isEditOrderMode() && canUseBonuses()) {
                // Edit mode reads the choice from isUseBonusMax instead of from the sum.
                if (!switchValue || !paymentOptions.isUseBonusMax()) {
                    if (switchValue && paymentOptions.getBonusSum() != 0.0d) {
                        customUsageButton.setChecked(true);
                        maxUsageButton.setChecked(false);

                        valueEdit.setVisibility(View.VISIBLE);
                    }

                } else {
                    maxUsageButton.setChecked(true);
                    customUsageButton.setChecked(false);

                    valueEdit.setVisibility(View.GONE);
                }
            }

            if (switchValue) {
                maxUsageButton.onAttached();
                customUsageButton.onAttached();
            }

        } else {
            // Clients that cannot use bonuses get only the minimum-limit area.
            titleTextView.setVisibility(GONE);
            switchView.setVisibility(GONE);
            customUsageButton.setVisibility(GONE);
            maxUsageButton.setVisibility(GONE);

            valueEdit.setVisibility(GONE);
            maxHintView.setVisibility(GONE);
            stepHintView.setVisibility(View.GONE);

            updateMinLimit();
        }

        // The balance count shows only for clients allowed to see it.
        if (isBalanceVisible()) {
            updateCount();
            countView.setVisibility(View.VISIBLE);

        } else {
            countView.setText(null);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Balance hidden: field, buttons and step hint are hidden. Balance visible but offline:
     * nothing changes. Online: buttons and step hint show, and the field shows only under custom
     * usage.
     */
    private void updateValueVisibility() {
        int visibility;

        if (isBalanceVisible()) {
            if (!OrderController.getInstance().isOnlineMode()) {
                return;
            }

            visibility = VISIBLE;

            if (customUsageButton.isChecked()) {
                valueEdit.setVisibility(visibility);
            }

        } else {
            visibility = GONE;

            valueEdit.setVisibility(visibility);
        }

        maxUsageButton.setVisibility(visibility);
        customUsageButton.setVisibility(visibility);

        stepHintView.setVisibility(visibility);
    }

    /**
     * Fills the field from the stored amount rounded to 2 places, or clears it when bonus is off;
     * in edit mode a positive sum also counts as on. Runs only with a selected client.
     */
    private void updateValueText() {
        if (ClientInfoRepository.getInstance().hasSelectedClient()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();

            if (paymentOptions == null) {
                return;
            }

            if (paymentOptions.useBonus() || isEditOrderMode() && paymentOptions.getBonusSum() > 0.0d) {

                valueEdit.setText(formatBonusValue(NumberUtils.roundTo(getCurrentBonusValue(), 2)));

            } else {
                valueEdit.setText(null);
            }
        }
    }

    private void updateTitle() {
        titleView.setText(R.string.select_payment_options_bonus);

        // The section title is hidden inside the payment options and finish order screens.
        if(getContext() instanceof PaymentOptionsActivity || getContext() instanceof FinishOrderActivity){
            titleView.setVisibility(View.GONE);
        } else {

            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds two hints with the amount highlighted: the step hint when rounding is enabled with a
     * positive step, and the maximum hint when a positive per-order maximum applies. Without a
     * client or a visible balance both are cleared.
     */
    private void updateHints() {
        final ClientInfo clientInfo = getClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null && isBalanceVisible()) {
            /**
             * Hint 1
             */
            double bonusSumRounding = clientInfo.getBonusSumRounding();
            String step = String.format(paymentManager.getCurrencyFormat(), bonusSumRounding);

            String hint1Text = String.format(getResources().getString(R.string.bonus_slider_step_hint), step);

            if (bonusSumRounding > 0.0d && clientInfo.isUseBonusSumRounding()) {
                // The highlight covers the formatted step where it first appears in the hint text.
                int start = hint1Text.indexOf(step);
                int end = start + step.length();
                int c = ContextCompat.getColor(getContext(), R.color.settings_text_color);

                stepHintView.setText(StringUtils.highlightText(hint1Text, start, end, c));

                stepHintView.setVisibility(View.VISIBLE);

            } else {

                stepHintView.setText(null);
                stepHintView.setVisibility(View.GONE);
            }

            /**
             * Hint 2
             */
            double bonusMax = clientInfo.getBonusMax();

            if (bonusMax > 0.0d && clientInfo.useBonusMax()) {
                String maxValue = String.format(paymentManager.getCurrencyFormat(), bonusMax);
                String hint2Text = String.format(getResources().getString(R.string.activity_balance_bonus_max), maxValue);

                int start = hint2Text.indexOf(maxValue);
                int end = start + maxValue.length();

                int c = ContextCompat.getColor(getContext(), R.color.settings_text_color);

                maxHintView.setText(StringUtils.highlightText(hint2Text, start, end, c));

                maxHintView.setVisibility(View.VISIBLE);

                // Pins the top of the max hint (ConstraintSet.TOP, 3) under the bottom of the
                // value field (BOTTOM, 4); updateMinLimit pins it under the min-limit value
                // instead.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootView);
                constraintSet.connect(R.id.bonus_max_hint, 3, R.id.bonus_selected_value, 4, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootView);

                return;

            } else {

                maxHintView.setText(null);
                maxHintView.setVisibility(View.GONE);
            }

        } else {

            maxHintView.setText(null);
            maxHintView.setVisibility(View.GONE);

            stepHintView.setText(null);
            stepHintView.setVisibility(View.GONE);
        }
    }

    private void updateCount() {
        // Shows the full balance, not the usable maximum, rounded to 2 places.
        countView.setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), NumberUtils.roundTo(getBonusTotalCount(), 2)));
    }

    /**
     * Used when the client cannot use bonuses. With a nonzero remaining-limit value and a positive
     * balance it shows the difference between the two; otherwise it shows the no-bonus message.
     */
    private void updateMinLimit() {
        ClientInfo clientInfo = getClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo != null) {
            double bonusLeftValue = clientInfo.getBonusLeftValue();
            double bonusValue = clientInfo.getBonusValue();

            if (bonusLeftValue != 0.0d && !(bonusValue <= 0.0d)) {
                minLimitMsgView.setText(R.string.bonus_min_limit_msg);

                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

                // Example: balance 30 and limit value 100 take the else branch, showing 70 plus
                // the max hint with 100 placed under the limit value; balance 120 and limit 100
                // show 20.
                if(bonusValue > bonusLeftValue){
                    String bonusValueCalculated = String.format(paymentManager.getCurrencyFormat(), bonusValue-bonusLeftValue);
                    String hint1Text = String.format(getResources().getString(R.string.bonus_min_limit_value), bonusValueCalculated );
                    minLimitValueView.setText(hint1Text);

                } else {
                    String bonusValueCalculated = String.format(paymentManager.getCurrencyFormat(), bonusLeftValue-bonusValue);
                    String hint1Text = String.format(getResources().getString(R.string.bonus_min_limit_value), bonusValueCalculated );

                    minLimitValueView.setText(hint1Text);

                    String bonusValueFormatted = String.format(paymentManager.getCurrencyFormat(), bonusLeftValue);
                    String hint2Text = String.format(getResources().getString(R.string.bonus_left_msg), bonusValueFormatted );

                    int start = hint2Text.indexOf(bonusValueFormatted);
                    int end = start + bonusValueFormatted.length();

                    int c = ContextCompat.getColor(getContext(), R.color.settings_text_color);

                    maxHintView.setText(StringUtils.highlightText(hint2Text, start, end, c));
                    maxHintView.setVisibility(View.VISIBLE);

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.connect(R.id.bonus_max_hint, 3, R.id.bonus_min_limit_value, 4, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                    constraintSet.applyTo(rootView);

                }

                minLimitMsgView.setVisibility(View.VISIBLE);
                minLimitValueView.setVisibility(View.VISIBLE);

                // Icon and count switch from the accent and info colors set in updateContent to
                // the order history color.
                Drawable drawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.order_history_text_color);
                iconView.setImageDrawable(drawable);

                countView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));

            } else {

                minLimitValueView.setText(R.string.no_bonus_str);
                minLimitValueView.setVisibility(View.VISIBLE);
                minLimitValueView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));

                minLimitMsgView.setVisibility(View.INVISIBLE);

                minLimitMsgView.setVisibility(View.INVISIBLE);
                maxHintView.setVisibility(GONE);
            }
        }
    }

    private void updateValueAndHint() {
        if (isBonusApplied()) {
            updateValueVisibility();

        } else {

            hideBonusViews();
        }
    }

    /**
     * Uncreated orders count only the flag; created and edited orders also count a positive stored
     * sum.
     */
    private boolean isBonusApplied() {
        boolean result = false;
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (paymentOptions == null) {
            return false;
        }

        if (isUncreatedOrderMode()) {
            result = paymentOptions.useBonus();

        } else if (isCreatedOrderMode()) {
            result = paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0d;

        } else if (isEditOrderMode()) {
            result = paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0.0d;
        }

        return result;
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return (buttonView, isChecked) -> {
            onSwitchChanged(buttonView, isChecked);
        };
    }

    /**
     * Turning off clears the text, sum and flags, resets PaymentManager's changed and re-auth
     * markers and hides the controls. Turning on stores the computed maximum, refreshes count and
     * hints when the balance is visible, logs analytics and selects max usage. The listener is
     * told either way.
     */
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        PaymentOptions paymentOptions = getWorkPaymentOptions();

        if (paymentOptions == null) {
            return;
        }

        paymentOptions.setUseBonus(isChecked);

        if (!isChecked) {
            PaymentManager.getInstance().setBonusChanged(false);
            PaymentManager.getInstance().setReAuthRequired(false);

            valueEdit.setText(null);
            setBonusCurrent(0.0d);
            paymentOptions.setUseBonus(false);
            paymentOptions.setUseBonusMax(false);
            paymentOptions.setBonusSum(0.0d);

            hideBonusViews();

        } else {
            PaymentManager.getInstance().setBonusChanged(true);
            setBonusCurrent(getComputedBonusMaxValue());

            if(isBalanceVisible()){
                updateCountAndValue();
                updateValueVisibility();
                updateHints();
            }

            notifyBonusChecked();

            selectMaxUsage();
        }

        // The enabled state of the field and buttons is updated only when the balance is visible.
        if(isBalanceVisible()) {
            valueEdit.setEnabled(isChecked);

            maxUsageButton.setEnabled(isChecked);
            customUsageButton.setEnabled(isChecked);
        }

        if (listener != null) {
            listener.onBonusChanged();
        }
    }

    /**
     * With a selected client and a visible balance it refreshes the count and refills the field
     * with the computed maximum; otherwise it clears both and stores 0.
     */
    private void updateCountAndValue() {
        PaymentOptions paymentOptions = getWorkPaymentOptions();
        if(ClientInfoRepository.getInstance().hasSelectedClient() && isBalanceVisible() ){

            updateCount();
            countView.setVisibility(View.VISIBLE);

            if (paymentOptions != null) {
                setBonusCurrent(getComputedBonusMaxValue() * (isEditOrderMode() ? 1.0 : 100.0));

                valueEdit.setText(formatBonusValue(getComputedBonusMaxValue()));
            }

        } else {
            countView.setText(null);
            countView.setVisibility(View.INVISIBLE);
            valueEdit.setText(null);

            if (paymentOptions != null) {
                setBonusCurrent(0.0);
            }
        }
    }

    private void notifyBonusChecked() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_bonus_checked", new Bundle());
    }
    //endregion

    //region getClientInfo
    private ClientInfo getClientInfo() {
        // Uncreated orders use the currently selected client; the other modes look up the active
        // order's client by id, and a missing order or an id of 0 or less gives null.
        ClientInfo result = null;

        if (isUncreatedOrderMode()) {
            result = ClientInfoRepository.getInstance().getCurrentClient();

        } else {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();

            if (createdOrder != null) {
                int clientId = createdOrder.getClientId();

                if (clientId > 0) {
                    result = ClientInfoRepository.getInstance().findClientById(clientId);
                }
            }
        }

        return result;
    }
    //endregion

    //region getWorkPaymentOptions
    private PaymentOptions getWorkPaymentOptions() {
        // Uncreated and created orders share PaymentManager's options; edit mode uses the injected
        // copy. Null when no source applies.
        PaymentOptions result = null;

        if (isUncreatedOrderMode() || isCreatedOrderMode()) {
            result = PaymentManager.getInstance().getPaymentOptions();

        } else if (isEditOrderMode()) {
            result = paymentOptions;
        }

        return result;
    }
    //endregion

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window snaps the stored amount to a step and disposes any subscription
        // before the superclass detaches.
        hideKeyboard(valueEdit);

        setBonusCurrent(getRoundedBonusValue());

        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }

        super.onDetachedFromWindow();
    }

    public void showValueKeyboardDelayed() {
        valueEdit.postDelayed(this::hideKeyboard, 500);
    }

    private void hideKeyboard() {
        hideKeyboard(valueEdit);
    }

  /**
   * Inflates the layout into this container; bindViews must run first, as each setup step below
   * uses the found views.
   */
  private void initView() {

    LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);

    bindViews();
    setupTextWatcher();

    setupTitleClick();
    setupMaxUsageButton();
    setupCustomUsageButton();
    setupValueField();
  }

    private void bindViews() {
        rootView = findViewById(R.id.bonus_root_view);
        titleView = findViewById(R.id.view_title);

        iconView = findViewById(R.id.bonus_icon);
        titleTextView = findViewById(R.id.bonus_title);
        countView = findViewById(R.id.bonus_count);
        switchView = findViewById(R.id.bonus_switch);
        valueEdit = findViewById(R.id.bonus_selected_value);
        stepHintView = findViewById(R.id.bonus_step_hint);
        maxHintView = findViewById(R.id.bonus_max_hint);
        minLimitMsgView = findViewById(R.id.bonus_min_limit_msg);
        minLimitValueView = findViewById(R.id.bonus_min_limit_value);

        maxUsageButton = findViewById(R.id.bonus_view_max_usage);
        customUsageButton = findViewById(R.id.bonus_view_custom_usage);
    }

    /**
     * Bonus rights come from the client for the current mode; no client means no bonuses.
     */
    private boolean canUseBonuses() {
        ClientInfo clientInfo = getClientInfo();

        if (clientInfo != null) {
            return clientInfo.canWorkWithBonuses();
        }

        return false;
    }

    private void notifyBonusInputChanged() {
        if (firstInputPending) {
            firstInputPending = false;

            AnalyticsTracker.getInstance().logEventWithBundle("on_bonus_change_by_input", new Bundle());
        }
    }

    private void hideMinLimitViews(){
        minLimitMsgView.setVisibility(GONE);
        minLimitValueView.setVisibility(GONE);
    }

    private void hideBonusViews(){
        valueEdit.setVisibility(View.GONE);
        maxUsageButton.setVisibility(View.GONE);
        customUsageButton.setVisibility(View.GONE);
        stepHintView.setVisibility(View.GONE);
        maxHintView.setVisibility(View.GONE);

        stepHintView.setVisibility(View.GONE);
    }

    /**
     * Largest bonus amount allowed for this order, floored to the client's step. Uncreated orders
     * use the auction cost when auction is on, otherwise the preliminary cost, capped by
     * getBonusMaxValue: cost 347, cap 500 and step 10 give 340. Created and edited orders cap by
     * the payment total with the step from the order's client: total 230 and step 50 give 200.
     * Returns 0 there when options or that client are missing.
     */
    public double getComputedBonusMaxValue() {
        double result = 0.0;

        if (isUncreatedOrderMode()) {
            boolean autoAuction = PaymentManager.getInstance().isAuction();
            double autoAuctionValue = PaymentManager.getInstance().getAuctionCost();

            BigDecimal costForRounding1 = BigDecimal.valueOf(!autoAuction ? getPreCost() : autoAuctionValue);
            BigDecimal bonusMaxValue1 = BigDecimal.valueOf(getBonusMaxValue());
            BigDecimal costForRounding2 = BigDecimal.valueOf(Math.min(costForRounding1.doubleValue(), bonusMaxValue1.doubleValue()));

            BigDecimal roundingBD = BigDecimal.valueOf(getBonusSumRounding());

            double roundingValue = roundingBD.doubleValue();

            if (roundingValue > 0.0d) {
                // Subtracting the remainder floors to a whole number of steps in decimal
                // arithmetic.
                result = costForRounding2.subtract(costForRounding2.remainder(roundingBD)).doubleValue();

            } else {
                result = BigDecimal.valueOf(costForRounding2.doubleValue()).doubleValue();
            }

        } else if (isCreatedOrderMode() || isEditOrderMode()) {
            PaymentOptions paymentOptions = getWorkPaymentOptions();

            if (paymentOptions != null) {
                ClientInfo orderClientInfo = OrderController.getInstance().getClientFromOrder();

                if (orderClientInfo != null) {
                    BigDecimal roundingBD = BigDecimal.valueOf(orderClientInfo.getBonusSumRounding());

                    BigDecimal paymentSumBD = BigDecimal.valueOf(paymentOptions.getTotalSum());
                    BigDecimal bonusMaxBD = BigDecimal.valueOf(Math.min(getBonusMaxValue(), paymentOptions.getTotalSum()));

                    double roundingValue = roundingBD.doubleValue();

                    if (roundingValue > 0.0d) {
                        BigDecimal remainderBD = bonusMaxBD.remainder(roundingBD);

                        result = Math.min(
                                paymentSumBD.doubleValue(),
                                bonusMaxBD.subtract(remainderBD).doubleValue()
                        );

                    } else {
                        result = BigDecimal.valueOf(
                                Math.min(paymentSumBD.doubleValue(), bonusMaxBD.doubleValue())
                        ).doubleValue();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Formats with the current app locale and PaymentManager's currency format.
     */
    private String formatBonusValue(double value) {
        return String.format(
                LanguageManager.getInstance().getCurrentLocale(),
                PaymentManager.getInstance().getCurrencyFormat(),
                value
        );
    }

    /**
     * Reads the amount from the mode's store: bonus sum for uncreated orders, corrected bonus for
     * created ones, the edit copy's sum in edit mode, and 0 otherwise.
     */
    public double getCurrentBonusValue() {
        double result = 0.0;

        if (isUncreatedOrderMode()) {
            result = PaymentManager.getInstance().getBonusSum();

        } else if (isCreatedOrderMode()) {
            result = PaymentManager.getInstance().getCorrectedBonus();

        } else if (isEditOrderMode()) {
            result = paymentOptions.getBonusSum();
        }

        return result;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return paymentOptions;
    }

    /**
     * Writes an amount to the mode's store. Edit mode also marks sums changed in PaymentManager,
     * forces use-bonus under max usage and rebalances the other payment parts.
     */
    public void setBonusCurrent(double value) {
        if (isUncreatedOrderMode()) {
            PaymentManager.getInstance().setBonusSum(value);

            if (listener != null) {
                listener.onBonusChanged();
            }

        } else if (isCreatedOrderMode()) {
            PaymentManager.getInstance().setCorrectedBonusSum(value);

        } else if (isEditOrderMode()) {
            paymentOptions.setBonusSum(value);

            notifyPaymentSumChanged();

            if (maxUsageButton.isChecked()) {
                paymentOptions.setUseBonus(true);
            }

            if (listener != null) {
                listener.onBonusChanged();
            }

            // If bonus ends up off and every part is 0, the whole total goes to cashless or to
            // cash depending on the client; example: total 300 becomes cashless 300.
            if (!paymentOptions.useBonus() && paymentOptions.getBonusSum() == 0.0d
                    && paymentOptions.getCashSum() == 0.0d
                    && paymentOptions.getCashlessSum() == 0.0d
                    && paymentOptions.getCardSum() == 0.0d) {
                if (paymentOptions.isClientUseCashless()) {
                    paymentOptions.setCashlessSum(paymentOptions.getTotalSum());

                } else {
                    paymentOptions.setCashSum(paymentOptions.getTotalSum());
                }
            }

            // Bonus covering the whole total zeroes cash, cashless and card. Example: total 300
            // and value 300.
            if (value == paymentOptions.getTotalSum()) {
                paymentOptions.setCashSum(0.0d);
                paymentOptions.setCashlessSum(0.0d);
                paymentOptions.setCardSum(0.0d);
            }
        }
    }

    /**
     * Marks changes on PaymentManager's shared options, not on the edit copy, choosing cashless or
     * cash by the copy's useCashless; does nothing without an edit copy.
     */
    private void notifyPaymentSumChanged() {
        if (paymentOptions != null) {
            PaymentManager.getInstance().getPaymentOptions().setBonusSumChanged();

            if (paymentOptions.useCashless()) {
                PaymentManager.getInstance().getPaymentOptions().setCashlessSumChanged();

            } else {
                PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();
            }
        }
    }

    /**
     * Must be set before onAttached, since it chooses the data source.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(BonusListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes only while this view is visible; a hidden view keeps its old state until the next
     * call.
     */
    @Override
    public void onAttached() {
        if (getVisibility() == VISIBLE) {

            updateContent();
            updateTitle();
        }
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        this.paymentOptions = paymentOptions;
    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER,
        EDIT_ORDER
    }

    // The typed text is dropped once it has been applied; the field shows the stored sum again when opened.
    public void clearEnteredCode() {
        // The watcher is off so clearing the text does not set the edit-mode sum to 0.
        valueEdit.removeTextChangedListener(textWatcher);
        valueEdit.setText(null);
        valueEdit.addTextChangedListener(textWatcher);
    }
}
