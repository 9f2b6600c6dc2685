/*
 * Shows the acceleration options for the active order as one Android view and turns the user's
 * choice into a pending order acceleration. The options are the requirements that
 * RequirementsRepository loads for the order's crew type. They appear in one of three ways: a list
 * of on/off entries, a number field with minus and plus buttons, or a single value picked from a
 * dialog. Earlier choices come from a JSON array that OrderController holds, and they are written
 * back onto the requirements. Each edit sets a pending flag and copies the value into the
 * repository's matching requirement. The footer button then either starts the acceleration through
 * the listener or asks the host to begin the flow.
 */
package com.zenrenix.taxophone.view.view;

import appstate.PaymentManager;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.RequirementsAdapter;
import app.chat.RequirementsAdapter2.Step;

import app.client.ClientInfoRepository;

import app.dialog.AttributeListDialog;

import app.log.AppLogger;

import app.order.OrderController;

import app.util3.DisplayUtils;
import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.util3.SystemUtils;

import app.widget.ConfigurableNumericFilter;
import app.widget.NumericOnlyFilter;
import app.widget.NumericTextWatcher;
import app.widget.OverScrollContainer;

import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

import app.requirements.AttrView;

/**
 * Its state fills in over several steps. Construction inflates the layout and reads the JSON.
 * loadIfNeeded or prepareData loads the requirements and picks an AttrKind. onAttached then builds
 * the views for that kind. The host talks to the view through AccelerationListener, and the
 * attribute dialog calls back through onRequirementItemSelected.
 */
public class AccelerationView extends OverScrollContainer implements AttributeListDialog.ItemListener {

    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();

    private final DecimalFormat decimalFormat = NumberFormatUtils.createDistanceFormat();

    /**
     * Skips any leading non-digits and captures the first run of digits. The rest of the text is
     * ignored, so "speed 15 min" yields "15".
     */
    private final Pattern valuePattern = Pattern.compile("^(?:\\D+)?(\\d+).*$");

    private TextView titleView;

    private FrameLayout attrsContainer;

    private RecyclerView accelerationsRecycler;

    private FooterButtonView acceleratePayButton;

    private EditText valueEditText;

    private View valueMinusView;

    private View valuePlusView;

    private AccelerationListener listener;

    private Disposable requestDisposable;

    private RequirementsAdapter adapter;

    private TextView attrNameView;

    private TextView valueView;

    private View singleAttrView;

    /**
     * Stays null until updateAttrKind finds a kind. While it is null, setupByKind builds nothing
     * and commitIfValid syncs nothing.
     */
    private AttrKind attrKind;

    /**
     * Only stored and returned here; nothing in this view reads it to change what is shown.
     */
    private DisplayState displayState = DisplayState.HIDDEN;

    /**
     * A copy of the first acceleration requirement, so the user's edits change this copy and not
     * the list entry. syncRequirement pushes the value into the repository's requirement that has
     * the same id.
     */
    private Requirement singleAttr;

    /**
     * Parsed from OrderController's acceleration string. Each element is an object with "id" and
     * either "bool_value" or "num_value".
     */
    private JsonArray accelerationsJson;

    private boolean canAccelerate = true;

    /**
     * Lets the nested onTextChanged call, caused by its own setText in right-to-left layouts, pass
     * without rewriting the text again.
     */
    private boolean skipOnTextChanged;

    private boolean skipAfterTextChange;

    /**
     * Set by loadIfNeeded so the load runs once; reloadData clears it.
     */
    private boolean dataLoaded;

    private boolean accelerating;

    /**
     * True after any user edit that has not been applied yet. While it is true the button applies
     * the change instead of asking the listener.
     */
    private boolean hasPendingChange;

    private boolean listenOrderState;

    private List accelerationsList;

    /**
     * Starts at -1 so the first non-negative value always counts as a change in commitIfValid.
     * getLastAccelerationValue reports it as at least 1.
     */
    private double lastAccelValue = -1.0;

    public AccelerationView(Context context) {
        super(context);
        initView();
    }

    /**
     * Must run after the layout is inflated in initView, or every lookup returns null.
     */
    private void findViews() {
        titleView = findViewById(R.id.view_title);
        attrsContainer = findViewById(R.id.atts_container);
        accelerationsRecycler = findViewById(R.id.accelerations_recycler);
        acceleratePayButton = findViewById(R.id.accelerate_button);
    }

    /**
     * With several entries, every non-null entry must be an acceleration for the kind to become
     * BOOLEAN. The first entry that is not one sets the kind to null and stops. With one entry,
     * the kind comes from its value type. A value that is missing or of another type leaves the
     * previous kind in place. For example, two acceleration entries give BOOLEAN, and a single
     * NUM_LIST entry gives NUM_LIST.
     */
    private void updateAttrKind() {
        if (accelerationsList == null || accelerationsList.isEmpty())
            return;

        if (accelerationsList.size() > 1) {
            for (Object o : accelerationsList) {
                Requirement req = (Requirement) o;
                if (req == null) continue;
                if (req.isAcceleration()) {
                    attrKind = AttrKind.BOOLEAN;
                } else {
                    attrKind = null;
                    return;
                }
            }
        } else {
            Requirement req = (Requirement) accelerationsList.get(0);
            Requirement.Value v = req.getValue();
            if (v == null) return;
            if (v.getValueType() == Requirement.ValueType.NUM)
                attrKind = AttrKind.NUMBER;
            else if (v.getValueType() == Requirement.ValueType.NUM_LIST)
                attrKind = AttrKind.NUM_LIST;
            else if (v.getValueType() == Requirement.ValueType.BOOL)
                attrKind = AttrKind.BOOLEAN;
        }
    }

    /**
     * Without a crew type, the answer falls back to whether OrderController says the current crew
     * type is changeable.
     */
    private boolean isFinalEstimate(CrewType type) {
        if (type == null) {
            return OrderController.getInstance().isCurrentCrewTypeChangeable();
        }
        return type.isEstimateIsFinal();
    }

    /**
     * A pending edit is applied right away, with the button and inputs disabled first so they
     * cannot be clicked twice. Without an edit, the host is asked to start the acceleration flow.
     */
    private void onAccelerateClick(View v) {
        if (hasPendingChange) {
            acceleratePayButton.setEnabled(false);
            setCanAccelerate(false);
            accelerateOrder();
        } else if (listener != null) {
            listener.onAccelerateRequested();
        }
    }

    private void onAttrClick(View v) {
        openAttributeDialog();
    }

    /**
     * Adds or subtracts the increment, floors the result at 0, and snaps it to the max (on ADD) or
     * the min (on SUB) when it leaves the allowed range. For example, value 4, increment 2, max 5
     * and ADD give 6, which is above 5, so the value becomes 5. Value 1, increment 2, min 0 and
     * SUB give max(0, -1) = 0, which is in range.
     */
    private void onStepClicked(Requirement requirement, Step step, EditText valueEditText, String decimalSeparator, View view) {
        hasPendingChange = true;
        if (requirement.getValue().isDecimalValue()) {
            double v = requirement.getValue().getDecimalValue();
            double max = requirement.getValue().getTypeNumMaxValue();
            double min = requirement.getValue().getTypeNumMinValue();
            double inc = requirement.getValue().getTypeNumIncrement();

            // Decimal values are stepped in float precision, so the stored result is the float
            // rounding of v ± inc.
            float currentValue = Math.max(0, step == Step.ADD ? (float) (v + inc) : (float) (v - inc));

            if (currentValue > max || currentValue < min) {
                if (step == Step.ADD) {
                    requirement.getValue().setCurrentValue(max);
                } else {
                    requirement.getValue().setCurrentValue(min);
                }
            } else {
                requirement.getValue().setCurrentValue(currentValue);
            }

            // Decimal values are redrawn with the locale formatting in updateValueView; integer
            // values go through setEditTextValue.
            updateValueView(valueEditText, requirement);

        } else {
            long v = requirement.getValue().getNumberValue();
            long max = (long) requirement.getValue().getTypeNumMaxValue();
            long min = (long) requirement.getValue().getTypeNumMinValue();
            long inc = (long) requirement.getValue().getTypeNumIncrement();

            long currentValue = Math.max(0, step == Step.ADD ? v + inc : v - inc);

            if (currentValue > max || currentValue < min) {
                if (step == Step.ADD) {
                    requirement.getValue().setCurrentValue(max);
                } else {
                    requirement.getValue().setCurrentValue(min);
                }
            } else {
                requirement.getValue().setCurrentValue(currentValue);
            }

            setEditTextValue(requirement, valueEditText, decimalSeparator);
        }

        // hasPendingChange is now true, so this switches the button to its apply text.
        updateButtonText();
    }

    /**
     * Clearing focus and requesting it again fires the focus listener, which selects the text even
     * when the field already had focus.
     */
    private static void selectAllOnClick(EditText numberEditText, View view) {
        if (numberEditText.getText() == null) {
            return;
        }
        numberEditText.clearFocus();
        numberEditText.requestFocus();
        numberEditText.selectAll();
    }

    private static void selectAllOnFocus(EditText numberEditText, View view, boolean hasFocus) {
        if (!hasFocus || numberEditText.getText() == null) {
            return;
        }
        numberEditText.selectAll();
    }

    /**
     * For BOOLEAN, each JSON entry sets the on/off value of the repository requirement with the
     * same id. For numeric kinds, only the first entry is used, and only when its id matches
     * singleAttr; its num_value then goes into singleAttr and the matching field is redrawn.
     * Entries that are malformed are logged and skipped.
     */
    private void applyAccelerationsFromJson() {
        if (accelerationsJson != null && accelerationsJson.size() > 0 && singleAttr != null) {
            if (attrKind == AttrKind.BOOLEAN) {
                for (JsonElement acc : accelerationsJson) {
                    if (acc != null) {
                        JsonObject obj = acc.getAsJsonObject();
                        if (obj != null) {
                            try {
                                long id = obj.get("id").getAsLong();
                                JsonElement boolValue = obj.get("bool_value");
                                // A missing or JSON-null bool_value counts as off.
                                boolean activeAttr = boolValue != null
                                        && !boolValue.isJsonNull() && boolValue.getAsBoolean();

                                List requirements = RequirementsRepository.getInstance().getRequirements(false);
                                if (requirements != null && !requirements.isEmpty()) {
                                    for (Object item : requirements) {
                                        Requirement r = (Requirement) item;
                                        // Matching stops at the first requirement with the entry's
                                        // id.
                                        if (r != null && r.getRequirementId() == id) {
                                            Requirement.Value v = r.getValue();
                                            if (v != null) {
                                                v.setCurrentValue(activeAttr);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // An entry without an "id" fails inside the try, is logged, and
                                // the loop moves on to the next entry.
                                AppLogger.getInstance().logException(ex);
                            }
                        }
                    }
                }
            } else {
                JsonElement acc = accelerationsJson.get(0);
                if (acc != null && acc.isJsonObject()) {
                    JsonObject obj = acc.getAsJsonObject();
                    if (obj != null) {
                        try {
                            JsonElement idElem = obj.get("id");
                            JsonElement numValue = obj.get("num_value");
                            if (idElem != null && !idElem.isJsonNull()
                                    && numValue != null && !numValue.isJsonNull()) {
                                long id = idElem.getAsLong();
                                double value = numValue.getAsDouble();
                                if (singleAttr.getRequirementId() == id) {
                                    Requirement.Value v = singleAttr.getValue();
                                    if (v != null) {
                                        // Integer values drop the fraction, so num_value 2.7 is
                                        // stored as 2 for a non-decimal attribute.
                                        v.setCurrentValue(v.isDecimalValue() ? (Object) value : (Object) ((long) value));
                                        if (attrKind == AttrKind.NUMBER) {
                                            updateValueView(valueEditText, singleAttr);
                                        } else if (attrKind == AttrKind.NUM_LIST) {
                                            updateValueView(valueView, singleAttr);
                                        }
                                        // Returning here keeps the applied value on screen instead
                                        // of the zero reset below.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            AppLogger.getInstance().logException(ex);
                        }
                    }
                }
            }
        }

        // Reached when there is no JSON, after the BOOLEAN loop, or when the numeric entry could
        // not be applied. The number fields then show 0.
        if (valueEditText != null) {
            valueEditText.setText(String.valueOf(0));
        }
        if (valueView != null) {
            valueView.setText(String.valueOf(0));
        }
    }

    /**
     * Syncs only when the value is non-negative and differs from lastAccelValue. For NUMBER
     * integers, both sides are compared as longs, so with lastAccelValue still at -1 any value of
     * 0 or more syncs. For NUM_LIST, whole numbers are compared exactly and fractional ones by
     * their integer parts; for example, 3.0 against a last value of 2.0 syncs.
     */
    private void commitIfValid() {
        Requirement.Value currentValue = singleAttr.getValue();
        if (currentValue == null) return;

        if (attrKind == AttrKind.NUMBER) {
            if (currentValue.isDecimalValue()) {
                double currentDec = currentValue.getDecimalValue();
                if (currentDec != lastAccelValue && currentDec >= 0.0F) {
                    syncRequirement();
                }
            } else {
                long currentLong = currentValue.getNumberValue();
                if (currentLong != (long) lastAccelValue && currentLong >= 0L) {
                    syncRequirement();
                }
            }
        } else if (attrKind == AttrKind.NUM_LIST) {
            double currentDec = currentValue.getDecimalValue();
            boolean changed = currentDec - (int) currentDec == 0.0
                    ? currentDec != lastAccelValue && currentDec >= 0.0F
                    : (long) currentDec != (long) lastAccelValue && currentDec >= 0.0F;
            if (changed) {
                syncRequirement();
            }
        }
    }

    /**
     * Decimal values are printed through float. When the locale separator is not ".", the dot is
     * swapped for it, and zeros are appended if the fraction part is shorter than
     * getTypeNumFracLen. Integer values are printed as they are.
     */
    private void setEditTextValue(Requirement requirement, EditText et, String decimalSeparator) {
        Requirement.Value v = requirement.getValue();
        if (v == null) return;
        if (v.isDecimalValue()) {
            String s = String.valueOf((float) v.getDecimalValue());
            if (!TextUtils.isEmpty(s) && !s.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                s = s.replaceAll("[.]", decimalSeparator);
                int sepIndex = s.indexOf(decimalSeparator);
                int currentFraction = s.substring(sepIndex + 1).length();
                int requiredFraction = v.getTypeNumFracLen();
                if (currentFraction < v.getTypeNumFracLen()) {
                    s = s + StringUtils.repeat("0", requiredFraction - sepIndex);
                }
            }
            et.setText(s);
        } else {
            et.setText(String.valueOf(v.getNumberValue()));
        }
    }

    /**
     * The formatting depends on both req's value type and singleAttr's, so singleAttr must already
     * be set. Decimal values with fraction digits go through NumberFormatter, whole values through
     * integerFormat. In right-to-left layouts the digits are converted with westernToArabic.
     */
    private void updateValueView(TextView view, Requirement req) {
        Requirement.Value v = req.getValue();
        if (v == null || view == null) return;

        if (v.isDecimalValue()) {
            if (singleAttr.getValue().isDecimalValue()) {
                Float val = (float) v.getDecimalValue();
                String s = String.valueOf(val);
                int decimals = NumberUtils.countDecimalPlaces(val);
                String result;
                if (decimals > 0) {
                    // decimalFormat is a field shared with updateSingleAttrView, so this setting
                    // stays in effect for later calls.
                    decimalFormat.setMinimumFractionDigits(0);
                    result = new NumberFormatter(decimalFormat, decimals).formatKeepingScale(s, val);
                    if (!SystemUtils.isLayoutLtr()) {
                        result = NumberUtils.normalizeDecimalSeparator(result);
                        result = NumberUtils.westernToArabic(result);
                    }
                } else {
                    if (SystemUtils.isLayoutLtr()) {
                        result = integerFormat.format((int) (float) val);
                    } else {
                        result = NumberUtils.westernToArabic(integerFormat.format((int) (float) val));
                        result = NumberUtils.westernToArabic(result);
                    }
                }
                view.setText(result);
            } else {
                if (!SystemUtils.isLayoutLtr()) {
                    String text = String.valueOf(singleAttr.getValue().getNumberValue());
                    view.setText(NumberUtils.westernToArabic(text));
                } else {
                    view.setText(String.valueOf(singleAttr.getValue().getNumberValue()));
                }
            }
        } else {
            long val = v.getNumberValue();
            String text;
            if (!SystemUtils.isLayoutLtr()) {
                text = String.valueOf(val);
                text = NumberUtils.westernToArabic(text);
            } else {
                text = String.valueOf(val);
            }
            view.setText(text);
        }
    }

    /**
     * Decimal attributes accept only numeric input. Integer attributes accept the separator
     * characters, plus "-" when negative values are allowed. In right-to-left layouts the method
     * returns before adding NumericTextWatcher, so the fraction-length and min/max watcher is
     * attached only in left-to-right layouts.
     */
    private void setupNumberInput(EditText number, String currentSep, String validDecimalSeparators) {
        if (singleAttr.getValue().isDecimalValue()) {
            number.setFilters(new InputFilter[] { new NumericOnlyFilter() });
            if (!SystemUtils.isLayoutLtr()) {
                return;
            }
            number.addTextChangedListener(
                    new NumericTextWatcher(
                            number,
                            validDecimalSeparators,
                            currentSep,
                            singleAttr.getValue().getTypeNumFracLen(),
                            singleAttr.getValue().getTypeNumMaxValue(),
                            singleAttr.getValue().getTypeNumMinValue()
                    ));
        } else {
            // The leading empty string turns validDecimalSeparators into a String, so "null" would
            // appear if it were null.
            String numberSymbols = "" + validDecimalSeparators;
            if (singleAttr.getValue().negativeValuesAllowed()) {
                numberSymbols = "-" + validDecimalSeparators;
            }
            ConfigurableNumericFilter numberFilter = new ConfigurableNumericFilter();
            numberFilter.setAllowedChars(numberSymbols);
            number.setFilters(new InputFilter[] { numberFilter });
            if (!SystemUtils.isLayoutLtr()) {
                return;
            }
            number.addTextChangedListener(
                    new NumericTextWatcher(
                            number,
                            validDecimalSeparators,
                            currentSep,
                            0,
                            singleAttr.getValue().getTypeNumMaxValue(),
                            singleAttr.getValue().getTypeNumMinValue()
                    ));
        }
    }

    /**
     * Takes the decimal value when it is non-zero and otherwise the integer value. Whole results
     * use integerFormat; for example, 3.0 shows "3". Fractional results such as 2.5 go through
     * NumberFormatter with their count of decimal places.
     */
    private void updateSingleAttrView() {
        if (singleAttr == null) return;
        if (attrNameView != null) {
            attrNameView.setText(singleAttr.getName());
        }
        if (valueView != null) {
            Requirement.Value v = singleAttr.getValue();
            if (v != null) {
                double val = 0.0;
                if (v.getDecimalValue() != 0.0) {
                    val = v.getDecimalValue();
                } else {
                    val = v.getNumberValue();
                }
                int valInt = (int) val;
                if (val - valInt == 0.0) {
                    valueView.setText(integerFormat.format(valInt));
                } else {
                    String s = String.valueOf(val);
                    if (!s.isEmpty()) {
                        int decimals = NumberUtils.countDecimalPlaces((float) val);
                        NumberFormatter formatter = new NumberFormatter(decimalFormat, decimals);
                        String formatted = formatter.formatKeepingScale(s, val);
                        valueView.setText(formatted);
                    }
                }
            }
        }
    }

    /**
     * Order matters. Filters and the NumericTextWatcher are installed before the first
     * updateValueView, and the commit watcher is added last. As a result, drawing the initial
     * value does not mark a change or sync the repository.
     */
    private void setupNumberField() {
        if (attrNameView != null) {
            attrNameView.setText(singleAttr.getName());
        }

        if (valueMinusView == null || valueEditText == null
                || valuePlusView == null || singleAttr == null) {
            return;
        }

        String currentSep = NumberUtils.getDecimalSeparator();
        String validDecimalSeparator = NumberUtils.getGroupingSeparator();

        bindStepClick(valueMinusView, valueEditText, Step.SUB, singleAttr, currentSep);
        bindStepClick(valuePlusView, valueEditText, Step.ADD, singleAttr, currentSep);
        setNumberFieldTouchHandlers(valueEditText);
        setNumberFieldMaxWidth(valueEditText);
        setupNumberInput(valueEditText, currentSep, validDecimalSeparator);
        updateValueView(valueEditText, singleAttr);
        setNumberFieldTextWatcher(valueEditText);
    }

    /**
     * Hands a copy of each non-null acceleration requirement to the repository as pending
     * requirements.
     */
    private void cacheRequirements() {
        if (accelerationsList == null || accelerationsList.isEmpty()) {
            return;
        }
        List<Requirement> cache = new ArrayList();
        for (Object o : accelerationsList) {
            Requirement r = (Requirement) o;
            if (r == null) continue;
            Requirement copy = new Requirement(r);
            cache.add(copy);
        }
        if (!cache.isEmpty()) {
            RequirementsRepository.getInstance().addPendingRequirements(cache);
        }
    }

    private void setTabTitle() {
        titleView.setText(R.string.acceleration_view_tab_title);
    }

    /**
     * Needs an AppCompatActivity context, a single attribute and an enabled state. Any running
     * request is cancelled before the dialog opens. The dialog reports the chosen index back
     * through onRequirementItemSelected.
     */
    private void openAttributeDialog() {
        if (!(getContext() instanceof AppCompatActivity)
                || singleAttr == null
                || !canAccelerate) {
            return;
        }
        cancelRequest();
        AppCompatActivity activity = (AppCompatActivity) getContext();
        AttributeListDialog dialog = new AttributeListDialog();
        dialog.setRequirement(singleAttr);
        dialog.setItemListener(this);
        dialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
    }

    /**
     * Without a listener this only disables the inputs. With one, it marks the view and
     * OrderController as accelerating before notifying, and stopAccelerating later clears the
     * view's flag.
     */
    private void accelerateOrder() {
        setCanAccelerate(false);
        if (listener != null) {
            accelerating = true;
            OrderController.getInstance().setAccelerationPending(true);
            listener.onAccelerationStarted();
        }
    }

    /**
     * Copies singleAttr's value into every repository requirement with the same id; the loop does
     * not stop at the first match. NUMBER also records the value in lastAccelValue. NUM_LIST
     * copies the raw current value and leaves lastAccelValue unchanged.
     */
    private void syncRequirement() {
        Requirement.Value currentVal = singleAttr.getValue();
        List requirements = RequirementsRepository.getInstance()
                .getRequirements(false);
        if (requirements != null && !requirements.isEmpty() && currentVal != null) {
            for (Object obj : requirements) {
                Requirement requirement = (Requirement) obj;
                if (requirement == null) continue;
                if (requirement.getRequirementId() == singleAttr.getRequirementId()) {
                    if (attrKind == AttrKind.NUMBER) {
                        if (currentVal.isDecimalValue()) {
                            double val = currentVal.getDecimalValue();
                            requirement.getValue().setCurrentValue(val);
                            lastAccelValue = val;
                        } else {
                            long val = currentVal.getNumberValue();
                            requirement.getValue().setCurrentValue(val);
                            lastAccelValue = val;
                        }
                    } else if (attrKind == AttrKind.NUM_LIST) {
                        requirement.getValue().setCurrentValue(currentVal.getCurrentValue());
                    }
                }
            }
        }
    }

    private void setupRecycler() {
        accelerationsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive direction checks for room to scroll toward the end of the list, a
                // negative one toward the start.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // a list that cannot scroll at all is reported as scrollable downwards
                    boolean listCanScroll = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollStateChanged(listCanScroll, canScrollUp);
                }
            }
        });
    }

    /**
     * Disposes the stored request only if it exists and is still live, so calling it again does
     * nothing.
     */
    private void cancelRequest() {
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
    }

    /**
     * Strips all whitespace and the grouping separator, turns commas into dots, then drops one
     * trailing dot. Example: "1 234," becomes "1234." and then "1234". A lone "." is kept.
     */
    private String trimNumberText(Editable editable) {
        String text = editable.toString()
                .trim()
                .replaceAll("[\\s]", "")
                .replace(NumberUtils.getGroupingSeparator(), "")
                .replaceAll("[,]", ".");
        if ((text.length() > 1 && text.endsWith("."))
                || text.endsWith(",")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * With no kind, the views stay as inflated.
     */
    private void setupByKind() {
        if (attrKind == null) {
            return;
        }
        switch (attrKind) {
            case BOOLEAN:
                setupBooleanList();
                break;
            case NUMBER:
                setupNumberAttr();
                break;
            case NUM_LIST:
                setupNumListView();
                break;
        }
    }

    /**
     * Shows the repository's full requirement list, not only accelerationsList, so the adapter
     * positions match the indexes that setAcceleration walks.
     */
    private void setupBooleanList() {
        attrsContainer.setVisibility(View.GONE);
        Context context = getContext();
        accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RequirementsAdapter(getContext());
        adapter.setItemClickListener(this::setAcceleration);
        List requirements = RequirementsRepository.getInstance()
                .getRequirements(false);
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
        accelerationsRecycler.setAdapter(adapter);
        accelerationsRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks go to onAccelerateClick; the text is replaced later by updateButtonText.
     */
    private void setupButton() {
        acceleratePayButton.setText(R.string.user_photo_select_dialog_negative);
        acceleratePayButton.setOnClickListener(this::onAccelerateClick);
    }

    /**
     * Checks a fresh copy of the first requirement, builds an AttrView in the container, and fills
     * it from singleAttr. Tapping the row opens the value dialog.
     */
    private void setupNumListView() {
        Requirement acceleration = getSingleAccelerationAttr();
        int visibility = View.GONE;
        if (acceleration != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            singleAttrView = new AttrView(getContext());
            attrNameView = singleAttrView.findViewById(R.id.attr_name);
            valueView = singleAttrView.findViewById(R.id.attr_value);
            showInContainer(attrsContainer.getId(), singleAttrView);
            updateSingleAttrView();
            visibility = View.VISIBLE;
            singleAttrView.setOnClickListener(this::onAttrClick);
        }
        attrsContainer.setVisibility(visibility);
    }

    /**
     * The key listener accepts only the ten ASCII digits, in addition to the filters that
     * setupNumberField installs. The control views are looked up after showInContainer, and
     * setupNumberField then wires them to singleAttr.
     */
    private void setupNumberAttr() {
        if (singleAttr != null) {
            accelerationsRecycler.setVisibility(View.GONE);
            AccelerationAttrNumber attrView = new AccelerationAttrNumber(getContext());
            attrView.setAttrName(singleAttr.getName());
            attrView.setupContent();
            DigitsKeyListener listener = DigitsKeyListener.getInstance("0123456789");
            attrView.getEditText().setKeyListener(listener);
            showInContainer(attrsContainer.getId(), attrView);
            attrNameView = attrView.findViewById(R.id.attr_name);
            valueMinusView = attrView.findViewById(R.id.value_minus);
            valueEditText = attrView.findViewById(R.id.number_value);
            valuePlusView = attrView.findViewById(R.id.value_plus);
            setupNumberField();
            attrsContainer.setVisibility(View.VISIBLE);
        } else {
            attrsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when no payment options are loaded yet.
     */
    private double getCurrentOrderAmnt() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options == null) return 0.0;
        return options.getTotalSum();
    }

    /**
     * Every call returns a new copy, so changes to the result never reach accelerationsList.
     */
    private Requirement getSingleAccelerationAttr() {
        if (accelerationsList == null || accelerationsList.isEmpty()) {
            return null;
        }
        return new Requirement((Requirement) accelerationsList.get(0));
    }

    /**
     * Works like a radio group over the repository list. Only the BOOL entry at accelerationIndex
     * is switched on, and every other BOOL entry is switched off. For example, index 2 turns entry
     * 2 on and BOOL entries 0, 1 and 3 off, then stores the number in entry 2's name as
     * lastAccelValue. Clicks are ignored while the view is disabled.
     */
    private void setAcceleration(int accelerationIndex) {
        if (!canAccelerate) return;
        hasPendingChange = true;
        updateButtonText();
        List requirements = RequirementsRepository.getInstance()
                .getRequirements(false);
        if (requirements != null && !requirements.isEmpty()) {
            int count = requirements.size();
            for (int i = 0; i < count; ++i) {
                Requirement req = (Requirement) requirements.get(i);
                if (req == null) continue;
                Requirement.Value value = req.getValue();
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    boolean active = (i == accelerationIndex);
                    value.setCurrentValue(active);
                    if (active) {
                        lastAccelValue = parseStepFromName(req);
                    }
                }
            }
        }
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns 1.0 for a null requirement, an empty name, a name with no digits, or a number that
     * fails to parse. For example, a name "x3" gives 3.0 and "fast" gives 1.0.
     */
    private double parseStepFromName(Requirement requirement) {
        if (requirement == null) {
            return 1.0;
        }
        String name = requirement.getName();
        if (name == null || name.isEmpty()) {
            return 1.0;
        }
        Matcher matcher = valuePattern.matcher(name.toLowerCase());
        if (!matcher.matches() || matcher.groupCount() == 0) {
            return 1.0;
        }

        String numStr = matcher.group(1);
        if (numStr == null || numStr.isEmpty()) {
            return 1.0;
        }

        try {
            return Double.parseDouble(numStr);
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logException(e);
            return 1.0;
        }
    }

    /**
     * When any part is missing, the control is simply left without a click listener.
     */
    private void bindStepClick(View view, EditText editText, Step step, Requirement requirement, String decimalSeparator) {
        if (view != null && editText != null && step != null && requirement != null && requirement.getValue() != null) {
            view.setOnClickListener(v -> onStepClicked(requirement, step, editText, decimalSeparator, v));
        }
    }

    /**
     * Caps the field at half the screen width, minus two control sizes and four small margins. For
     * example, with a 1080 px screen, 48 px controls and 8 px margins, the cap is 540 - 96 - 32 =
     * 412 px.
     */
    private void setNumberFieldMaxWidth(EditText editText) {
        Context context = getContext();
        Resources resources = context.getResources();
        int buttonsSize = (int) resources.getDimension(R.dimen.attr_number_control_size);
        int maxSize = DisplayUtils.getScreenWidth() / 2 - buttonsSize * 2;
        int margins = (int) resources.getDimension(R.dimen.small_margin) * 4;
        editText.setMaxWidth(maxSize - margins);
    }

    private void setNumberFieldTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In right-to-left layouts the text is rewritten with Arabic digits. The setText
                // call re-enters this method, and the skip flag makes that nested call only reset
                // itself, so each edit is rewritten once.
                boolean silentMode = !SystemUtils.isLayoutLtr();
                if (silentMode) {
                    if (skipOnTextChanged) {
                        skipOnTextChanged = false;
                    } else {
                        skipOnTextChanged = true;
                        String normalized = NumberUtils.westernToArabic(
                                s.toString());
                        editText.setText(normalized);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                skipAfterTextChange = false;
                String text = editable.toString();

                // An empty field is replaced with "0", and that setText runs this watcher again
                // with the new text.
                if (text.equals("")) {
                    skipAfterTextChange = true;
                    editText.setText("0");
                    editText.setSelection(editText.getText().length());
                }

                editText.setSelection(editText.getText().length());
                if (singleAttr == null || singleAttr.getValue() == null) {
                    return;
                }
                if (skipAfterTextChange) {
                    return;
                }

                // Whitespace, grouping separators and a trailing separator are removed, and commas
                // become dots, before parsing.
                String numberText = "0";
                if (!TextUtils.isEmpty(text)) {
                    numberText = trimNumberText(editable);
                }

                Requirement.Value value = singleAttr.getValue();

                // The parsed value is stored on singleAttr before the range check. A typed value
                // outside the range therefore stays in the field and on singleAttr, but is not
                // synced; with max 10, typing 12 keeps 12 and skips the commit.
                if (value.isDecimalValue()) {
                    singleAttr
                            .getValue()
                            .setCurrentValue(NumberUtils.parseDoubleSafe(numberText));
                    double val = singleAttr.getValue().getDecimalValue();
                    double maxValue = singleAttr
                            .getValue()
                            .getTypeNumMaxValue();
                    double minValue = singleAttr
                            .getValue()
                            .getTypeNumMinValue();
                    if (val > maxValue || val < minValue) {
                        return;
                    }
                } else {
                    singleAttr
                            .getValue()
                            .setCurrentValue(NumberUtils.parseLongSafe(numberText));
                    long val = singleAttr.getValue().getNumberValue();
                    long maxValue = (long) singleAttr
                            .getValue()
                            .getTypeNumMaxValue();
                    long minValue = (long) singleAttr
                            .getValue()
                            .getTypeNumMinValue();

                    if (val > maxValue || val < minValue) {
                        return;
                    }
                }
                // Syncs to the repository only when the value changed since the last sync.
                commitIfValid();
            }
        });
    }

    private void setNumberFieldTouchHandlers(EditText editText) {
        editText.setOnClickListener(v -> selectAllOnClick(editText, v));
        editText.setOnFocusChangeListener((v, hasFocus) -> selectAllOnFocus(editText, v, hasFocus));
    }

    /**
     * Callbacks to the host: a request to start the acceleration flow, the start of an applied
     * acceleration, the list's scroll state, and an error shown as a string resource.
     */
    public interface AccelerationListener {
        void onAccelerateRequested();

        void onAccelerationStarted();

        void onScrollStateChanged(boolean scrollEnabled, boolean canScrollUp);

        void showError(int messageResId);
    }

    /**
     * BOOLEAN is a list of toggles, NUMBER a stepper field, and NUM_LIST a single value picked
     * from a list of numbers.
     */
    public enum AttrKind {
        BOOLEAN, NUMBER, NUM_LIST
    }

    public enum DisplayState {
        VISIBLE, HIDDEN
    }

    public interface Callback {
        void onAction();
    }

    /**
     * Inflation comes first so findViews can find the children. The JSON is read here too, before
     * any requirements are loaded.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_accelerations_list, this, true);
        loadAccelerationsJson();
        findViews();
        setupRecycler();
        setupButton();
        setTabTitle();
    }

    /**
     * Both values are reloaded together so singleAttr always copies the first entry of the current
     * list.
     */
    private void loadState() {
        accelerationsList = getAccelerationsList();
        singleAttr = getSingleAccelerationAttr();
    }

    /**
     * An empty or missing string leaves the previous array in place. A string that cannot be
     * parsed is logged and also keeps the previous array.
     */
    private void loadAccelerationsJson() {
        String orderKey = OrderController.getInstance().getAcceleration();
        if (orderKey != null && !orderKey.isEmpty()) {
            try {
                accelerationsJson = JsonParser.parseString(orderKey).getAsJsonArray();
            } catch (JsonParseException ex) {
                AppLogger.getInstance().logException(ex);
            }
        }
    }

    public boolean isAccelerating() {
        return accelerating;
    }

    public boolean isListenOrderState() {
        return listenOrderState;
    }

    /**
     * Drops the pending flag so the button shows the price text again.
     */
    public void resetPendingChange() {
        hasPendingChange = false;
        updateButtonText();
    }

    /**
     * The host shows the error only if a listener is set; the exception is always logged.
     */
    public void onAccelerationError(Throwable e) {
        AppLogger.getInstance().logException(e);
        if (listener != null) {
            listener.showError(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Clearing the flag makes the following loadIfNeeded read the requirements and JSON again.
     */
    public void reloadData() {
        dataLoaded = false;
        loadAccelerationsJson();
        loadIfNeeded();
    }

    public void enableAcceleration() {
        if (acceleratePayButton != null) {
            acceleratePayButton.setEnabled(true);
        }
    }

    /**
     * Builds the views for the current kind, then in online mode re-enables input and refreshes
     * the button.
     */
    @Override
    public void onAttached() {
        setupByKind();
        if (OrderController.getInstance().isOnlineMode()) {
            enableAndRefresh();
        }
    }

    /**
     * Loads the requirements only while neither the list nor the single attribute is set. Returns
     * true for the numeric kinds and false for BOOLEAN or no kind.
     */
    public boolean prepareData() {
        if (accelerationsList == null && singleAttr == null) {
            loadState();
        }
        updateAttrKind();
        updateButtonText();
        return attrKind == AttrKind.NUM_LIST || attrKind == AttrKind.NUMBER;
    }

    /**
     * Ignores attributes other than singleAttr. valueIndex indexes the attribute's list of
     * numbers. The pending flag is set even when that list turns out to be empty.
     */
    @Override
    public void onRequirementItemSelected(Requirement attribute, int valueIndex) {
        if (attribute == null || !attribute.equals(singleAttr)) {
            return;
        }
        hasPendingChange = true;
        Requirement.Value currentValueModel = singleAttr.getValue();
        List<Double> rawValues = attribute.getValue().getTypeNumListValues();
        if (rawValues == null || rawValues.isEmpty()) {
            return;
        }
        currentValueModel.setCurrentValue(rawValues.get(valueIndex));
        updateSingleAttrView();
        commitIfValid();
        updateButtonText();
    }

    /**
     * A pending edit shows the apply text with no struck price. Otherwise the method needs payment
     * options, the current client and the active order, and changes nothing if any of them is
     * missing. A "~" prefix marks a price that is not final.
     */
    public void updateButtonText() {
        if (hasPendingChange) {
            if (acceleratePayButton != null) {
                acceleratePayButton.setWithoutDiscountPrice(null);
                acceleratePayButton.setTextRes(
                        R.string.accelearation_button_applay_msg, FooterButtonView.TextLayout.SINGLE);
            }
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        CreatedOrder order = OrderController.getInstance().getActiveOrder();

        if (paymentOptions == null || info == null || order == null) {
            return;
        }

        int crewTypeId = order.getCrewGroupId();
        CrewType crewType = CrewTypeManager.getInstance()
                .findCrewType(crewTypeId);
        boolean calculate = paymentManager.isBonusOptionMax();
        double currentBonus = paymentOptions.getBonusSum();
        double maxBonus = info.getBonusMax();
        double orderAmount = Math.max(getCurrentOrderAmnt(), 0.0);
        boolean finalEstimate = isFinalEstimate(crewType);
        String prefix = finalEstimate ? "" : "~";
        String currentAmount = String.format("%1$s%2$s", prefix, paymentManager
                .formatPriceWithKey(orderAmount));
        String discountText;
        // With a bonus, the button shows the discounted price and the full amount as the price
        // without discount. When the bonus-max option is on, the bonus is capped at the client's
        // max. For example, amount 500, bonus 200 and max 150 show 350; without the cap they show
        // 300. Both results are floored at 0.
        if (currentBonus > 0.0) {
            if (calculate) {
                double bonus = Math.min(currentBonus, maxBonus);
                double discountSum = Math.max(orderAmount - bonus, 0.0);
                discountText = String.format("%1$s%2$s", prefix, paymentManager.formatPriceWithKey(discountSum));
                if (OrderController.getInstance().isOnlineMode()) {
                    acceleratePayButton.setTextResWithSubtext(
                            discountText,
                            R.string.user_photo_select_dialog_negative,
                            FooterButtonView.TextLayout.DOUBLE_WORD
                    );
                }
            } else {
                double tempSum = Math.max(orderAmount - currentBonus, 0.0);
                discountText = String.format("%1$s%2$s", prefix, paymentManager.formatPriceWithKey(tempSum));
                if (OrderController.getInstance().isOnlineMode()) {
                    acceleratePayButton.setTextResWithSubtext(
                            discountText,
                            R.string.user_photo_select_dialog_negative,
                            FooterButtonView.TextLayout.DOUBLE_WORD
                    );
                }
            }
            acceleratePayButton.setWithoutDiscountPrice(currentAmount);
        } else {
            // Without a bonus, online mode shows the amount with the action text, while offline
            // mode shows only the action text.
            if (OrderController.getInstance().isOnlineMode()) {
                acceleratePayButton.setTextResWithSubtext(
                        currentAmount,
                        R.string.user_photo_select_dialog_negative,
                        FooterButtonView.TextLayout.DOUBLE_WORD
                );
                acceleratePayButton.setWithoutDiscountPrice(null);
            } else {
                acceleratePayButton.setWithoutDiscountPrice(null);
                acceleratePayButton.setText(getContext().getString(R.string.user_photo_select_dialog_negative));
            }
        }
    }

    /**
     * Re-enables all inputs and redraws the button for the current state.
     */
    public void enableAndRefresh() {
        setCanAccelerate(true);
        updateButtonText();
    }

    public void stopAccelerating() {
        accelerating = false;
    }

    /**
     * Runs once until reloadData. The kind and singleAttr must be set before the JSON is applied,
     * because applyAccelerationsFromJson branches on both.
     */
    public void loadIfNeeded() {
        if (dataLoaded) {
            return;
        }
        dataLoaded = true;
        loadState();
        cacheRequirements();
        updateAttrKind();
        applyAccelerationsFromJson();
    }

    /**
     * Uses the active order's crew group when its id is positive and that crew type exists, and
     * otherwise the default crew type.
     */
    public List<Requirement> getAccelerationsList() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        CrewType crewType = null;
        if (activeOrder != null) {
            int crewTypeId = activeOrder.getCrewGroupId();
            if (crewTypeId > 0) {
                crewType = CrewTypeManager.getInstance().findCrewType(crewTypeId);
            }
        }
        if (crewType == null) {
            crewType = CrewTypeManager.getInstance().getDefaultCrewType();
        }
        return RequirementsRepository.getInstance().loadForCrewType(crewType);
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /**
     * Never below 1.0, so the initial -1 and a parsed 0 both report 1.0.
     */
    public double getLastAccelerationValue() {
        return Math.max(lastAccelValue, 1.0);
    }

    /**
     * Each attach starts with no pending edit and re-applies the order's stored acceleration, so a
     * reattached view shows what the order holds.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hasPendingChange = false;
        loadAccelerationsJson();
        applyAccelerationsFromJson();
    }

    /**
     * An unapplied edit is discarded on detach, so the next attach starts from the order's values.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (valueEditText != null) {
            hideKeyboard(valueEditText);
        }
        hasPendingChange = false;
        super.onDetachedFromWindow();
    }

    public void setAccelerationCompletedListener(AccelerationListener listener) {
        this.listener = listener;
    }

    /**
     * Disabled controls are dimmed to 0.45 alpha. The recycler is only dimmed, and its clicks are
     * blocked by the canAccelerate check in setAcceleration.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        float alpha = canAccelerate ? 1.0F : 0.45F;
        if (valueEditText != null) {
            valueEditText.setEnabled(canAccelerate);
            valueEditText.setAlpha(alpha);
        }
        if (valueMinusView != null) {
            valueMinusView.setEnabled(canAccelerate);
            valueMinusView.setClickable(canAccelerate);
            valueMinusView.setAlpha(alpha);
        }
        if (valuePlusView != null) {
            valuePlusView.setEnabled(canAccelerate);
            valuePlusView.setClickable(canAccelerate);
            valuePlusView.setAlpha(alpha);
        }
        if (singleAttrView != null) {
            singleAttrView.setEnabled(canAccelerate);
            singleAttrView.setClickable(canAccelerate);
            singleAttrView.setAlpha(alpha);
        }
        if (accelerationsRecycler != null) {
            accelerationsRecycler.setAlpha(alpha);
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListenOrderStateUpdate(boolean listenOrderState) {
        this.listenOrderState = listenOrderState;
    }
}
