/*
 * Shows an editable price the customer offers for an auction order, with plus and minus buttons
 * that move it by the crew type's step and a hint and error line driven by the crew type's minimum
 * and maximum. The crew type and the default amount come from singletons chosen by DisplayMode, so
 * setDisplayMode must be called before onAttached, which fills in the title, hint and starting
 * amount. Every text change passes through one TextWatcher that resizes the text, recomputes error
 * state and, while textWatcherEnabled is on and a listener is set, copies the parsed amount into
 * lastValue. setAmount and clearAmount turn that flag off, and setAmount records lastValue itself;
 * valueBeforeEditing is taken on focus gain so cancelEditing can restore it.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.log.AppLogger;
import app.order.OrderController;
import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

import crewtypes.CrewTypeManager;

public class AuctionAmountView extends OverScrollContainer {

    /**
     * Shared format from createDistanceFormat; each formatting call wraps it in a NumberFormatter
     * with the payment decimal places.
     */
    public static final DecimalFormat FORMAT = NumberFormatUtils.createDistanceFormat();

    /**
     * Decides where the crew type and default amounts are read from; UNKNOWN, the initial value,
     * yields no crew type, so no hint, no step buttons and no range checks.
     */
    public enum DisplayMode {
        MAIN_SCREEN,
        SELECT_CREW,
        UNKNOWN;
    }

    /**
     * onErrorStateChanged is never passed true for an empty field, and onValueChanged is called
     * only from the back-to-tariff path.
     */
    public interface AuctionListener {

        void onValueChanged(double val);

        void onErrorStateChanged(boolean state);

        void onAmountReset();
    }

    private enum StepDirection {

        ADDITION,
        SUBTRACTION;
    }

    private TextView titleView;
    private EditText amountEdit;
    private TextView hintView;
    private FrameLayout draggableContainer;
    private TextView infoView;
    private TextView backToTariffView;
    private View minusButton;
    private View plusButton;

    private AuctionListener listener;
    private DisplayMode displayMode = DisplayMode.UNKNOWN;

    /**
     * Amount last taken as the user's; null until something sets it, which is all hasValueChanged
     * reports.
     */
    private Double lastValue;

    /**
     * lastValue as it was when the field took focus; cancelEditing goes back to it.
     */
    private Double valueBeforeEditing;

    /**
     * While false, onTextChanged leaves lastValue alone; the rest of the watcher (title, text
     * size, error state) still runs.
     */
    private boolean textWatcherEnabled = true;
    /**
     * Result of the last setErrorState call, read by isAmountAcceptable.
     */
    private boolean noError = true;

    public AuctionAmountView(Context context) {
        super(context);
        initView();
    }

    /**
     * Inflates into this container first, since binding and every listener setup read the inflated
     * children.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_amnt_view, this, true);
        bindViews();

        initAmountListeners();
        initStepButtons();
        initBackToTariffListener();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        amountEdit = findViewById(R.id.request_view_amnt);
        hintView = findViewById(R.id.request_view_hint);
        hintView.setGravity(Gravity.CENTER_HORIZONTAL);
        minusButton = findViewById(R.id.auction_amount_minus);
        plusButton = findViewById(R.id.auction_amount_plus);
        infoView = findViewById(R.id.auction_info);
        infoView.setVisibility(GONE);//по умолчанию скрыто
        draggableContainer = findViewById(R.id.draggable_container);
        backToTariffView = findViewById(R.id.back_to_tariff);
        backToTariffView.setText(R.string.auction_back_to_tariff);
        backToTariffView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | backToTariffView.getPaintFlags());
    }

    private boolean isAuctionAllowed() {
        return PaymentManager.getInstance().isAuction();
    }

    /**
     * True only for non-null, zero-length text; a field holding only spaces counts as not empty.
     */
    private boolean isAmountEmpty() {
        return amountEdit.getText() != null && amountEdit.getText().toString().isEmpty();
    }

    /**
     * Refreshes the whole view from current app state on each attach; the display mode must
     * already be set.
     */
    @Override
    public void onAttached() {
        // The back-to-tariff link is offered only on the main screen while the order controller
        // has auction off; the drag handle only when choosing a crew.
        boolean isShowBackToTariff = !OrderController.getInstance().isAuctionEnabled() && displayMode == DisplayMode.MAIN_SCREEN;
        backToTariffView.setVisibility(isShowBackToTariff ? View.VISIBLE : View.GONE);
        draggableContainer.setVisibility(displayMode == DisplayMode.SELECT_CREW ? View.VISIBLE : View.GONE);

        titleView.setText(getHeader());
        hintView.setText(getHint());

        double amount = getValue();
        double requestAmount = getAuctionCost();

        // A positive stored cost that differs from the shown value replaces it, and setAmount also
        // stores it in lastValue; a zero or negative cost leaves the text untouched.
        if (amount != requestAmount && requestAmount > 0.0d) {
            setAmount(requestAmount);
        }

        // Empty text, or auction not allowed by payment settings, falls back to the default
        // amount, overriding the step above.
        if (isAmountEmpty() || !isAuctionAllowed()) {
            resetToDefaultAmount();
        }
        String currencyFormat = PaymentManager.getInstance().getCurrencyFormat();
        // The text is rewritten through the currency format either way, and a bare "0" becomes the
        // minimum value; e.g. with a format of "%.2f" and value 150 the field reads "150.00".
        if (amountEdit.getText() != null && amountEdit.getText().toString().equals("0")) {
            amountEdit.setText(String.format(currencyFormat, getMinValue()));
        } else {
            amountEdit.setText(String.format(currencyFormat, getValue()));
        }
        // Step buttons appear only for a crew type with a positive step.
        if (isStepAvailable()) {
            minusButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
        } else {
            minusButton.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
        }
        updateButtonsState();
    }

    /**
     * Empty text counts as acceptable even when the last range check failed.
     */
    public boolean isAmountAcceptable() {
        return noError || isAmountEmpty();
    }

    /**
     * SELECT_CREW prefers the payment options' total; any other mode, or null options, uses the
     * stored auction cost.
     */
    private double getAuctionCost() {
        if (displayMode == DisplayMode.SELECT_CREW) {
            PaymentOptions payment = PaymentManager.getInstance().getPaymentOptions();
            if (payment != null) {
                return payment.getTotalSum();
            }
        }

        return PaymentManager.getInstance().getAuctionCost();
    }

    /**
     * Null in UNKNOWN mode, or when choosing a crew with no active order; callers then skip hints,
     * steps and range checks.
     */
    private CrewType getCurrentCrewType() {
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            return CrewTypeManager.getInstance().getSelectedCrewType();
        } else if (displayMode == DisplayMode.SELECT_CREW) {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();

            if (activeOrder != null) {
                int id = activeOrder.getCrewGroupId();
                return CrewTypeManager.getInstance().getCrewTypeByGroupId(id);
            }
        }
        return null;
    }

    /**
     * In any mode other than MAIN_SCREEN this reads the total from getPaymentOptions(), falling
     * back to the stored auction cost when the options are null, like getAuctionCost.
     */
    private double getDefaultRequestAmount() {
        // Main screen takes a positive stored auction cost, else the minimum value; e.g. cost 0
        // with a crew cost of 120 gives 120.
        if (displayMode == DisplayMode.MAIN_SCREEN) {
            double auctionCost = PaymentManager.getInstance().getAuctionCost();
            return auctionCost > 0.0d ? auctionCost : getMinValue();
        } else {
            PaymentOptions payment = PaymentManager.getInstance().getPaymentOptions();
            return payment != null ? payment.getTotalSum() : PaymentManager.getInstance().getAuctionCost();
        }
    }

    /**
     * Always true; the field is never reported as disabled.
     */
    public boolean isAmountEnabled() {
        return true;
    }

    private String getHeader() {
        return StringUtils.capitalize(getResources().getString(R.string.auction_your_price_msg));
    }

    /**
     * Joins the min and max hints with a space, dropping any whose bound is not positive, and
     * returns null with no crew type or no hint left. Example: min 100, max 0 gives only the min
     * hint, the trim removing the trailing space.
     */
    @Nullable
    private String getHint() {
        final CrewType crewType = getCurrentCrewType();

        if (crewType != null) {
            final double minAuctionCost = crewType.getMinAuctionCost();
            final double maxAuctionCost = crewType.getMaxAuctionCost();
            String currency = PaymentManager.getInstance().getCurrencyFormat();

            String minHint = minAuctionCost > 0.0 ? String.format(getResources().getString(R.string.auction_min_hint), String.format(currency, minAuctionCost)) : "";
            String maxHint = maxAuctionCost > 0.0 ? String.format(getResources().getString(R.string.auction_max_hint), String.format(currency, maxAuctionCost)) : "";

            String hint = String.format("%s %s", minHint, maxHint).trim();

            if (!hint.isEmpty()) {
                return hint;
            }
        }

        return null;
    }

    /**
     * Empties the field without touching lastValue, since the watcher flag is off; the watcher's
     * range check still runs.
     */
    public void clearAmount() {
        textWatcherEnabled = false;
        amountEdit.setText(null);
        textWatcherEnabled = true;
    }

    public void dismissInput() {
        hideKeyboard(amountEdit);
        amountEdit.clearFocus();
    }

    /**
     * Writes the formatted amount with the watcher flag off and stores the exact double in
     * lastValue, rather than a value reparsed from the text.
     */
    private void setAmount(double value) {
        textWatcherEnabled = false;
        int stateCount = PaymentManager.getInstance().getDecimalPlaces();
        NumberFormatter formatter = new NumberFormatter(FORMAT, stateCount);
        String rawDouble = String.valueOf(value);
        formatter.formatKeepingScale(rawDouble, value);
        String formatted = formatter.formatKeepingScale(rawDouble, value);
        amountEdit.setText(formatted);
        lastValue = value;
        textWatcherEnabled = true;
    }

    /**
     * Tints the underline and text with the error colour or back to accent and normal, and records
     * the result in noError; the listener hears true only when the field also has text.
     */
    private void setErrorState(boolean isError) {
        Context ctx = getContext();
        if (isError) {
            ColorStateList errorColor = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.error_mark_color));
            amountEdit.setBackgroundTintList(errorColor);
            int textColor = ContextCompat.getColor(getContext(), R.color.error_mark_color);
            amountEdit.setTextColor(textColor);

            noError = false;
        } else {
            ColorStateList accentColor = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.accent));
            amountEdit.setBackgroundTintList(accentColor);
            int textColor = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
            amountEdit.setTextColor(textColor);

            noError = true;
        }

        if (listener != null) {
            listener.onErrorStateChanged(isError && !isAmountEmpty());
        }
    }

    /**
     * Either branch makes the info line visible, so it stays hidden only until the first range
     * check.
     */
    private void setInfo(boolean isError) {
        if (isError) {
            infoView.setText(R.string.auction_cost_error_msg);
            infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
        } else {
            infoView.setText(R.string.auction_view_desc);
            infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
        }
        infoView.setVisibility(View.VISIBLE);
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Only stores the mode; it takes effect on the next onAttached and on later reads by the
     * helpers.
     */
    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }
    public View getEditView() {
        return amountEdit;
    }

    /**
     * Consumes every editor action; only Done also clears focus and hides the keyboard.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            amountEdit.clearFocus();
            hideKeyboard(v);
        }

        return true;
    }

    /**
     * Acts only while the order controller has auction off. The listener then hears onValueChanged
     * with the crew cost (from resetToCrewCost), then onValueChanged(0.0), then onAmountReset, in
     * that order.
     */
    private void onBackToTariffClick(View v) {
        if (!OrderController.getInstance().isAuctionEnabled()) {
            resetToCrewCost();

            if (listener != null) {
                listener.onValueChanged(0.0d);
            }
            notifyListenerChanged();
        }
    }

    /**
     * The selected crew type cost from the order controller, or 0 when it is not positive.
     */
    public double getMinValue() {
        double cost = OrderController.getInstance().getSelectedCrewTypeCost();
        if(cost > 0.0d) {
            return cost;
        }
        return 0;
    }

    /**
     * Prefers the preliminary cost for the selected crew type and falls back to
     * getDefaultRequestAmount when either is missing. The text is written only for a non-negative
     * amount, but the listener gets the amount in any case.
     */
    private void resetToCrewCost() {
        OrderPreliminaryInfo orderPreliminaryInfo = OrderController.getInstance().getPreliminaryInfo();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        double amount;

        if (orderPreliminaryInfo != null && currentCrewType != null) {
            amount = orderPreliminaryInfo.getCostForCrewGroup(currentCrewType).getCost();
        } else {
            amount = getDefaultRequestAmount();
        }

        if (amount >= 0.0) {
            int stateCount = PaymentManager.getInstance().getDecimalPlaces();
            NumberFormatter formatter = new NumberFormatter(FORMAT, stateCount);
            String rawDouble = String.valueOf(amount);
            formatter.formatKeepingScale(rawDouble, amount);
            String formatted = formatter.formatKeepingScale(rawDouble, amount);
            // Written with the watcher flag on, so the watcher updates lastValue when a listener
            // is set.
            amountEdit.setText(formatted);
        }

        if (listener != null) {
            listener.onValueChanged(amount);
        }

    }

    /**
     * Same formatting as resetToCrewCost but with no listener call; a negative default leaves the
     * text as it was.
     */
    private void resetToDefaultAmount() {
        double defaultRequestAmount = getDefaultRequestAmount();

        if (defaultRequestAmount >= 0.0) {
            int stateCount = PaymentManager.getInstance().getDecimalPlaces();
            NumberFormatter formatter = new NumberFormatter(FORMAT, stateCount);
            String rawDouble = String.valueOf(defaultRequestAmount);
            formatter.formatKeepingScale(rawDouble, defaultRequestAmount);
            String formatted = formatter.formatKeepingScale(rawDouble, defaultRequestAmount);
            amountEdit.setText(formatted);
        }
    }

    private void notifyListenerChanged() {
        if (listener != null) {
            listener.onAmountReset();
        }
    }

    /**
     * Hides the keyboard and drops focus, then steps down from lastValue.
     */
    private void onMinusClick(View v) {
        dismissInput();
        amountEdit.clearFocus();
        stepAmount(StepDirection.SUBTRACTION);
    }

    /**
     * As onMinusClick, stepping up.
     */
    private void onPlusClick(View v) {
        dismissInput();
        amountEdit.clearFocus();
        stepAmount(StepDirection.ADDITION);
    }

    /**
     * state true disables the view and dims it to 45% alpha, false enables it at full opacity; a
     * null view is skipped.
     */
    private void setViewEnabled(@Nullable View v, boolean state) {
        if (v != null) {
            boolean enabled;

            if (state) {
                enabled = false;
                v.setAlpha(0.45F);
            } else {
                enabled = true;
                v.setAlpha(1.0F);
            }

            v.setEnabled(enabled);
            v.setFocusable(enabled);
            v.setClickable(enabled);
        }
    }

    private boolean isStepAvailable() {
        CrewType type = getCurrentCrewType();

        return type != null && type.getAuctionCostStep() > 0.0d;
    }

    /**
     * Minus is disabled at 0 or below, and a bound counts only when positive, so a max of 0 means
     * no upper limit. Example: min 100, max 0, value 80 is an error; value 5000 is not.
     */
    private void updateButtonsState() {
        CrewType type = getCurrentCrewType();

        if (type != null) {
            double minAuction = type.getMinAuctionCost();
            double maxAuction = type.getMaxAuctionCost();
            double amount = getValue();

            boolean state = amount <= 0.0;

            setViewEnabled(minusButton, state);

            boolean error = amount > maxAuction && maxAuction > 0.0 || amount < minAuction && minAuction > 0.0;
            setErrorState(error);
            setInfo(error);
        }
    }

    /**
     * Steps from lastValue, not from the text, with null taken as 0, so text typed while no
     * listener is set never reaches the step. The result is clamped at 0: lastValue 30, step 50,
     * minus gives 0, which clears the error and disables minus.
     */
    private void stepAmount(StepDirection step) {
        CrewType type = getCurrentCrewType();

        if (type != null) {
            double minAuction = type.getMinAuctionCost();
            double maxAuction = type.getMaxAuctionCost();
            double stepValue = type.getAuctionCostStep();
            double currentValue = lastValue != null ? lastValue : 0.0;
            double amount = Math.max(0.0, step == StepDirection.ADDITION ? currentValue + stepValue : currentValue - stepValue);

            if (amount <= 0.0) {
                setErrorState(false);
                setInfo(false);
                setViewEnabled(minusButton, true);
            } else {
                // A positive amount outside min to max is marked as an error here; the watcher
                // fired by setText below then re-checks with its own rules.
                if (amount < minAuction || amount > maxAuction) {
                    setErrorState(true);
                    setInfo(true);
                } else {
                    setErrorState(false);
                    setInfo(false);
                }
                setViewEnabled(minusButton, false);
            }

            String currencyFormat = PaymentManager.getInstance().getCurrencyFormat();
            // Writing the text fires the watcher, which recomputes error state and the minus
            // button from the new text and, with a listener set, copies it into lastValue.
            amountEdit.setText(String.format(currencyFormat, amount));
        }
    }

    /**
     * Parses with the first character of the grouping and decimal separators; empty, unparsable,
     * zero or negative text gives 0, and parse failures are logged.
     */
    public double getValue() {
        double ret = 0.0;

        if (amountEdit.getText() != null) {
            String text = amountEdit.getText().toString();

            if (!text.isEmpty()) {
                char groupingSeparator = NumberUtils.getGroupingSeparator().charAt(0);
                char decimalSeparator = NumberUtils.getDecimalSeparator().charAt(0);

                try {
                    Number parsedNumber = NumberUtils.parseWithSeparators(text, groupingSeparator, decimalSeparator);

                    if (parsedNumber != null) {
                        double value = parsedNumber.doubleValue();

                        if (value > 0.0) {
                            ret = value;
                        }
                    }
                } catch (ParseException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return ret;
    }

    public void setListener(AuctionListener listener) {
        this.listener = listener;
    }

    private void initAmountListeners() {
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reapplied on every change, programmatic ones included.
                titleView.setText(getHeader());

                // lastValue follows the text only while a listener is set and the flag is on.
                if (listener != null && textWatcherEnabled) {
                    lastValue = getValue();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sizes by length: over 16 characters extra small, 11 to 16 small, otherwise
                // normal; e.g. a 13-character amount gets the small size.
                int maxLen = s.toString().length();
                int textSize;
                if (maxLen > 16) {
                    textSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size_extra_small);
                } else if (maxLen > 10) {
                    textSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size_small);
                } else {
                    textSize = (int) getResources().getDimension(R.dimen.auction_amount_text_size);
                }

                amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                CrewType type = getCurrentCrewType();

                if (type != null) {
                    double min = type.getMinAuctionCost();
                    double max = type.getMaxAuctionCost();
                    double value = getValue();

                     // Minus is disabled at 0 or below, which includes empty or unparsable text.
                     setViewEnabled(minusButton, value <= 0.0);


                    // Same positive-bound rule as updateButtonsState.
                    boolean outOfRange = value > max && max > 0.0 || value < min && min > 0.0;
                    setErrorState(outOfRange);
                    setInfo(outOfRange);
                }

            }
        });

        amountEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        // On focus gain the current lastValue is kept so cancelEditing can return to it.
        amountEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                valueBeforeEditing = lastValue;
            }
        });
    }

    /**
     * Each button gets a state-selector background from its icon in the accent and darkened accent
     * colours.
     */
    private void initStepButtons() {
        minusButton.setBackground(BitmapUtils.createStateSelector(getContext(), R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
        minusButton.setOnClickListener(v -> onMinusClick(v));

        plusButton.setBackground(BitmapUtils.createStateSelector(getContext(), R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));
        plusButton.setOnClickListener(v -> onPlusClick(v));
    }

    private void initBackToTariffListener() {
        backToTariffView.setOnClickListener(v -> onBackToTariffClick(v));
    }

    /**
     * Editing means the field holds focus.
     */
    public boolean isEditing() {
        return amountEdit.hasFocus();
    }

    /**
     * Drops the typed text: the last accepted amount is shown again, or the field is cleared when
     * there is none.
     */
    public void cancelEditing() {
        lastValue = valueBeforeEditing;
        dismissInput();
        if (lastValue != null) {
            setAmount(lastValue);
        } else {
            clearAmount();
        }
    }

    // An amount was entered or set since the view was created.
    public boolean hasValueChanged() {
        return lastValue != null;
    }

    // Back is consumed while the view is shown; typing in progress is cancelled first.
    public boolean handleBackPress() {
        if (isEditing()) {
            cancelEditing();
        }
        return isAttached();
    }
}
