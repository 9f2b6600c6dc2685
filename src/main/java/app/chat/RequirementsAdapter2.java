/*
 * Shows a list of Requirement objects as RecyclerView rows, with one row layout per value type: a
 * checkbox, a number field with minus and plus buttons, a value with an arrow for lists and dates,
 * or a text field. getItemViewType returns the value type's ordinal, onCreateViewHolder turns that
 * ordinal back into a view class through valueTypeAt, and bindItem passes the Requirement and its
 * position to RequirementViewHolder, which fills the row and attaches listeners. In PARAMS mode,
 * edits change the Requirement and are stored back into the shared items list at the captured
 * position. STATUS and HISTORY show values read-only with the right margin and right padding
 * removed. While mode is still null, rows are neither editable nor given the read-only layout
 * changes.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.departure.DepartureTimeManager;
import app.util3.DisplayUtils;
import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.util3.SystemUtils;
import app.widget.ConfigurableNumericFilter;
import app.widget.NumericOnlyFilter;
import app.widget.NumericTextWatcher;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;
import app.requirements.BoolRequirementView;
import app.requirements.NumberRequirementView;
import app.requirements.TextRequirementView;
import app.requirements.AttrView;

public class RequirementsAdapter2 extends BaseListAdapter {
    /**
     * Controls editing across all rows: only PARAMS enables inputs, step buttons, checkbox clicks
     * and row clicks, and only PARAMS lets isEmptyRequired report an unfilled value.
     */
    public enum Mode {
        PARAMS,
        STATUS,
        HISTORY
    }

    /**
     * Direction for the plus and minus buttons, read by stepValue to decide whether to add or
     * subtract the increment and which bound to clamp to.
     */
    public enum Step {
        ADD,
        SUB
    }

    /**
     * Raw list of Requirement objects, set from outside through setItems and written back by row
     * listeners through items.set, so the caller's list sees user edits.
     */
    private List items;
    /**
     * Read when a row binds and again inside listeners, so changing it affects new binds and later
     * clicks, not rows that are already drawn.
     */
    private Mode mode;
    private final Context context;
    /**
     * Shared by formatNumber and bindEnum for whole values, for example a float 3.0 cast to int 3
     * before formatting.
     */
    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    /**
     * Shared across rows; formatNumber sets its minimum fraction digits to 0 before wrapping it in
     * a NumberFormatter, so that change persists for later uses.
     */
    private final DecimalFormat decimalFormat = NumberFormatUtils.createDistanceFormat();

    public RequirementsAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Holds only the child views that match its value type; the other view fields stay null, which
     * is why each bind method checks for null first.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final View rootView;
        private ImageView checkView;
        private TextView valueView;
        private ImageView arrowView;
        private EditText numberEdit;
        private EditText textEdit;
        private View minusView;
        private View plusView;

        /**
         * itemType is the ordinal from getItemViewType, so each branch looks up only the ids that
         * exist in the matching row view created by onCreateViewHolder.
         */
        private RequirementViewHolder(View view, int itemType) {
            super(view);
            rootView = view.findViewById(R.id.root);
            nameView = view.findViewById(R.id.attr_name);
            if (itemType == Requirement.ValueType.BOOL.ordinal()) {
                checkView = view.findViewById(R.id.image_view);
            } else if (itemType == Requirement.ValueType.NUM.ordinal()) {
                minusView = view.findViewById(R.id.value_minus);
                numberEdit = view.findViewById(R.id.number_value);
                plusView = view.findViewById(R.id.value_plus);
            } else if (itemType == Requirement.ValueType.NUM_LIST.ordinal() ||
                    itemType == Requirement.ValueType.ENUM.ordinal() ||
                    itemType == Requirement.ValueType.DATE.ordinal() ||
                    itemType == Requirement.ValueType.DATE_TIME.ordinal())  {
                valueView = view.findViewById(R.id.attr_value);
                arrowView = view.findViewById(R.id.layout_attr_arrow);
            } else if (itemType == Requirement.ValueType.STR.ordinal()) {
                textEdit = view.findViewById(R.id.attr_text);
            }
        }

        /**
         * Name styling comes first and is shared by all types; the value type then chooses one
         * bind method. NUM_LIST, ENUM, DATE and DATE_TIME rows react to taps only in PARAMS mode.
         */
        private void bindRequirement(Requirement requirement, int pos) {
            nameView.setTextColor(textColorFor(requirement));
            nameView.setText(requirement.getName());
            nameView.setTypeface(typefaceFor(requirement));

            // The line limit is a resource value, and limitLines applies it only after the first
            // layout pass has measured the name.
            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(nameView, maxLines);

            switch (requirement.getValue().getValueType()) {
                case BOOL:
                    bindBoolean(requirement, pos);
                    break;
                case NUM:
                    bindNumber(requirement, pos);
                    break;
                case NUM_LIST:
                case ENUM:
                    if (mode == Mode.PARAMS) {
                        bindClick(rootView, pos);
                    }
                    bindEnum(requirement);
                    break;
                case DATE:
                case DATE_TIME:
                    if (mode == Mode.PARAMS) {
                        bindClick(rootView, pos);
                    }
                    bindDate(requirement);
                    break;
                case STR:
                    bindString(requirement, nameView, textEdit, pos);
                    break;
            }
        }


        /**
         * getLineCount and getLayout are only meaningful after layout, so the check runs in a
         * global layout listener that removes itself first and therefore runs once. When there are
         * too many lines, the text is cut near the end of line maxLines, trimmed, given an
         * ellipsis and pinned to maxLines; otherwise the line count is fixed at its measured
         * value.
         */
        private void limitLines(TextView textView, int maxLines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (textView.getLineCount() > maxLines) {
                        int lastCharIndex = textView.getLayout().getLineEnd(maxLines - 1);
                        String text = textView.getText().subSequence(0, lastCharIndex - maxLines).toString().trim() + "…";
                        textView.setText(text);
                        textView.setLines(maxLines);
                    } else {
                        textView.setLines(textView.getLineCount());
                    }
                }
            });
        }


        /**
         * A null value or a null current value hides the checkbox with INVISIBLE, which keeps its
         * space in the row. Otherwise the icon reflects the value, and clicks are wired only in
         * PARAMS mode.
         */
        private void bindBoolean(Requirement requirement, int pos) {
            if (checkView == null)
                return;

            if (requirement.getValue() == null || requirement.getValue().getCurrentValue() == null) {
                checkView.setVisibility(View.INVISIBLE);
            } else {
                updateCheckIcon(requirement);
                setCheckClickListener(requirement, pos);
            }
        }

        /**
         * Text color and typeface are applied even when the value is null, so an empty row still
         * gets the right style. The order matters: filters and the initial text are set before
         * addValueWatcher, so formatting the starting value does not write back into items.
         */
        private void bindNumber(Requirement requirement, int pos) {
            if (minusView == null || numberEdit == null || plusView == null) return;

            numberEdit.setTextColor(textColorFor(requirement));
            numberEdit.setTypeface(typefaceFor(requirement));

            if (requirement.getValue() == null) return;

            String decimalSeparator = NumberUtils.getDecimalSeparator();
            String thousandsSeparator = NumberUtils.getGroupingSeparator();

            // Кнопки +/-
            if (mode == Mode.PARAMS) {
                // The step buttons get listeners only in PARAMS; in other modes they are removed
                // from layout with GONE.
                setStepClick(minusView, numberEdit, Step.SUB, requirement, decimalSeparator);
            } else {
                minusView.setVisibility(View.GONE);
            }

            if (mode == Mode.PARAMS) {
                setStepClick(plusView, numberEdit, Step.ADD, requirement, decimalSeparator);
            } else {
                plusView.setVisibility(View.GONE);
            }

            // Поведение поля ввода
            setupClickListeners(numberEdit);
            limitTextWidth(numberEdit);
            setupInputFilter(requirement, numberEdit, decimalSeparator, thousandsSeparator);
            formatNumber(requirement, numberEdit);

            // Added after formatNumber so the programmatic setText of the initial value does not
            // trigger a write-back. Later setText calls from the step buttons do pass through this
            // watcher.
            addValueWatcher(requirement, pos, numberEdit);

            // Outside PARAMS, the field shows a value that cannot be edited.
            numberEdit.setEnabled(mode == Mode.PARAMS);

            // Read-only rows push the number to the end edge and drop the right margin and right
            // padding so it lines up with the other value columns.
            if (isStatusOrHistory()) {
                alignRight(numberEdit);
                clearMargin(numberEdit);
                clearPadding(numberEdit);
            }
        }

        /**
         * Both a tap and gaining focus select the whole number, so typing replaces the value
         * instead of inserting into it.
         */
        private void setupClickListeners(final EditText numberEdit) {
            numberEdit.setOnClickListener(v -> focusAndSelectAll(numberEdit, v));
            numberEdit.setOnFocusChangeListener((view, hasFocus) -> selectAllOnFocus(numberEdit, view, hasFocus));
        }

        /**
         * Clearing and then requesting focus makes the focus listener fire again even when the
         * field already had focus, and selectAll then highlights the text.
         */
        private void focusAndSelectAll(EditText editText, View view) {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        }

        private void selectAllOnFocus(EditText editText, View view, boolean hasFocus) {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        }

        /**
         * Caps the field at half the screen minus room for the two step buttons and four small
         * margins. Example: screen 1080, control 96, margin 8 gives 540 - 192 - 32 = 316 px.
         */
        private void limitTextWidth(EditText editText) {
            int numberControlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            editText.setMaxWidth(DisplayUtils.getScreenWidth() / 2 - (numberControlSize) * 2 - (int) context.getResources().getDimension(R.dimen.small_margin) * 4);
        }

        /**
         * Decimal values get NumericOnlyFilter, and NumericTextWatcher uses the type's fraction
         * length. Integer values get ConfigurableNumericFilter, which allows the grouping
         * separator plus "-" when negatives are permitted, and the watcher uses a fraction length
         * of 0. In right-to-left layouts the method returns after setting the filter, so no
         * NumericTextWatcher is attached there.
         */
        private void setupInputFilter(Requirement requirement, EditText numberEdit, String decimalSeparator, String groupSeparator) {
            NumericTextWatcher textWatcher;

            if (requirement.getValue().isDecimalValue()) {
                numberEdit.setFilters(new InputFilter[]{new NumericOnlyFilter()});
                if (!SystemUtils.isLayoutLtr())
                    return;

                textWatcher = new NumericTextWatcher(numberEdit, groupSeparator, decimalSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            } else {
                String allowedChars = requirement.getValue().negativeValuesAllowed()
                        ? "-" + groupSeparator
                        : groupSeparator;

                ConfigurableNumericFilter configurableNumericFilter = new ConfigurableNumericFilter();
                configurableNumericFilter.setAllowedChars(allowedChars);
                numberEdit.setFilters(new InputFilter[]{configurableNumericFilter});

                if (!SystemUtils.isLayoutLtr())
                    return;

                textWatcher = new NumericTextWatcher(numberEdit, groupSeparator, decimalSeparator, 0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }
            numberEdit.addTextChangedListener(textWatcher);
        }

        /**
         * Turns displayed text into a parseable number. Whitespace and the locale's grouping
         * separator are removed, a comma left over becomes a dot, and a trailing separator is
         * dropped. Example: "1 234," becomes "1234".
         */
        private String normalizeText(Editable text) {
            // Example: "1 234," becomes "1234", and a lone "." stays, because the length must be
            // over 1 before a trailing dot is dropped.
            String newValue = text.toString().trim().replaceAll("[\\s]", "");
            newValue = newValue.replace(NumberUtils.getGroupingSeparator(), "");
            newValue = newValue.replaceAll("[,]",".");
            if (newValue.length() > 1 && newValue.endsWith(".") || newValue.endsWith(","))
                newValue = newValue.substring(0, newValue.length() - 1);
            return newValue;
        }

        /**
         * Each change re-parses the text into the Requirement's current value and stores the
         * Requirement at the bound position. The name and field style are then refreshed if the
         * filled state changed. Nothing is written while items is null.
         */
        private void addValueWatcher(Requirement requirement, int adapterPosition, EditText numericEdit) {
            numericEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (items == null)
                        return;

                    // In right-to-left layouts the digits are converted to Western form after
                    // normalizing, so the parse helpers receive Western digits.
                    String text = SystemUtils.isLayoutRtl() ? NumberUtils.arabicToWestern(normalizeText(s)) : normalizeText(s);
                    if (requirement.getValue().isDecimalValue()) {
                        requirement.getValue().setCurrentValue(NumberUtils.parseDoubleSafe(text));
                    } else {
                        requirement.getValue().setCurrentValue(NumberUtils.parseLongSafe(text));
                    }

                    items.set(adapterPosition, requirement);

                    // Comparing the current color first avoids resetting the typeface on every
                    // keystroke; the style changes only when the value moves between
                    // empty-required and filled.
                    if (nameView.getCurrentTextColor() != textColorFor(requirement)) {
                        nameView.setTextColor(textColorFor(requirement));
                        nameView.setTypeface(typefaceFor(requirement));
                    }
                    if (numericEdit.getCurrentTextColor() != textColorFor(requirement)) {
                        numericEdit.setTextColor(textColorFor(requirement));
                        numericEdit.setTypeface(typefaceFor(requirement));
                    }
                }
            });
        }

        /**
         * For decimals, the value is cast to float and its decimal places counted. With any places
         * it is formatted keeping that scale (for example 2.5 stays "2.5"); with none it goes
         * through integerFormat. Integers are written with String.valueOf and, in right-to-left
         * layouts, converted to Arabic digits.
         */
        private void formatNumber(Requirement requirement, EditText numericEdit) {
            String result;
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue == null)
                return;

            if (requirementValue.isDecimalValue()) {
                String newVal = "";
                if (requirement.getValue().isDecimalValue()) {
                    float f = (float) requirementValue.getDecimalValue();
                    String num = String.valueOf(f);
                    int fracLimit = NumberUtils.countDecimalPlaces(f);
                    if (fracLimit > 0) {
                        decimalFormat.setMinimumFractionDigits(0);
                        NumberFormatter formatter = new NumberFormatter(decimalFormat, fracLimit);
                        newVal = formatter.formatKeepingScale(num, f);
                    } else {
                        newVal = integerFormat.format((int) f);
                    }
                } else {
                    newVal = String.valueOf(requirement.getValue().getNumberValue());
                }
                newVal = NumberUtils.normalizeDecimalSeparator(newVal);
                result = newVal;
            } else {
                final long longValue = requirementValue.getNumberValue();

                if (!SystemUtils.isLayoutLtr()) {
                    String number = String.valueOf(longValue);
                    number = NumberUtils.normalizeDecimalSeparator(number);
                    number = NumberUtils.westernToArabic(number);
                    result = number;
                } else {
                    String number = String.valueOf(longValue);
                    number = NumberUtils.normalizeDecimalSeparator(number);
                    result = number;
                }
            }
            numericEdit.setText(result);
        }

        /**
         * Returns without wiring a listener if any argument or the value is null, so the button
         * then does nothing.
         */
        private void setStepClick(View v, EditText numericEdit, final Step step, final Requirement requirement, String decimalSeparator) {
            if (v == null || numericEdit == null || step == null || requirement == null || requirement.getValue() == null)
                return;
            v.setOnClickListener(v1 -> stepValue(requirement, step, numericEdit, decimalSeparator, v1));
        }

        /**
         * Decimals are clamped with strict bounds: from 2.5 with increment 0.5 and max 3, the new
         * value 3.0 is not below 3, so max is stored. Integers use inclusive bounds: from 9 with
         * step 2 and max 10, 11 exceeds 10, so 10 is stored. Either way, the text is rewritten,
         * and the value watcher sees that change.
         */
        private void stepValue(Requirement requirement, Step step, EditText numericEdit, String decimalSeparator, View view) {
            if (requirement.getValue().isDecimalValue()) {
                double currentValue = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double increment = requirement.getValue().getTypeNumIncrement();
                // The decimal step is computed in double and then narrowed to float before
                // comparison, matching the float precision that formatNumber displays.
                float newValue = (float) (step == Step.ADD ? currentValue + increment : currentValue - increment);
                if (newValue < maxValue && newValue > minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    if (step == Step.ADD) {
                        requirement.getValue().setCurrentValue(maxValue);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }
                formatNumber(requirement, numericEdit);
            } else {
                final long currentValue = requirement.getValue().getNumberValue();
                final long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                final long minValue = (long) requirement.getValue().getTypeNumMinValue();
                final long stepSize = (long) requirement.getValue().getTypeNumIncrement();
                final long newValue = step == Step.ADD ? currentValue + stepSize : currentValue - stepSize;
                if (newValue <= maxValue && newValue >= minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    if (step == Step.ADD) {
                        requirement.getValue().setCurrentValue(maxValue);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }
                setNumberText(requirement, numericEdit, decimalSeparator);
            }
        }

        /**
         * Used after an integer step. For decimals it swaps "." for a different locale separator
         * when the float string lacks it, and may append a run of zeros when there are fewer
         * fraction digits than getTypeNumFracLen. Integers follow the same left-to-right and
         * right-to-left paths as formatNumber.
         */
        private void setNumberText(Requirement requirement, EditText numericEdit, String decimalSeparator) {
            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue == null)
                return;

            String result;
            if (requirementValue.isDecimalValue()) {
                String newVal = String.valueOf((float) requirementValue.getDecimalValue());
                // если не в новом значении _не_ содержится знак десятичного разделителя
                // и если не на случай, когда десятичный разделитель именно "."
                if (!TextUtils.isEmpty(newVal) && !newVal.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                    newVal = newVal.replaceAll("[.]", decimalSeparator);
                    int startPos = newVal.indexOf(decimalSeparator);
                    int countFrac = newVal.substring(startPos + 1).length();
                    int countNum = requirementValue.getTypeNumFracLen();
                    if (countFrac < requirementValue.getTypeNumFracLen()) {
                        newVal = newVal + StringUtils.repeat("0", countNum - startPos);
                    }
                }
                newVal = NumberUtils.normalizeDecimalSeparator(newVal);
                result = newVal;

            } else {
                final long longValue = requirementValue.getNumberValue();
                if (SystemUtils.isLayoutLtr()) {
                    result = NumberUtils.normalizeDecimalSeparator(String.valueOf(longValue));
                } else {
                    String arabicValue = NumberUtils.normalizeDecimalSeparator((String.valueOf(longValue)));
                    result = NumberUtils.westernToArabic(arabicValue);
                }
            }
            numericEdit.setText(result);
        }

        /**
         * DATE and DATE_TIME store epoch milliseconds in the number value; zero or negative shows
         * a dash. DATE_TIME adds seconds to the pattern only when isUseSecondsForDateTime is set.
         * The color goes on the value, and the typeface goes on the name.
         */
        private void bindDate(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null)
                return;

            int color = textColorFor(requirement);
            Typeface type = typefaceFor(requirement);
            valueView.setTextColor(color);

            if (type != null)
                nameView.setTypeface(type);

            Requirement.Value requirementValue = requirement.getValue();
            final DepartureTimeManager timeManager = DepartureTimeManager.getInstance();

            if (requirementValue != null) {
                String res = "";
                Requirement.ValueType valueType = requirementValue.getValueType();
                if (valueType == Requirement.ValueType.DATE) {
                    long timeStamp = requirementValue.getNumberValue();
                    if (timeStamp <= 0) {
                        valueView.setText("—");
                    } else {
                        final Date date = new Date();
                        date.setTime(timeStamp);
                        res = timeManager.formatDate(date, "dd.MM.yyyy");
                        valueView.setText(res);
                    }
                } else if (valueType == Requirement.ValueType.DATE_TIME) {
                    long timeStamp = requirementValue.getNumberValue();
                    if (timeStamp <= 0) {
                        valueView.setText("—");
                    } else {
                        final Date date = new Date();
                        date.setTime(timeStamp);
                        String format = requirementValue.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm";
                        res = timeManager.formatDate(date, format);
                        valueView.setText(res);
                    }
                }

                // The arrow shows that the row opens a picker, so it is visible only in PARAMS,
                // which is also the only mode where bindRequirement attaches the row click.
                arrowView.setVisibility(mode == Mode.PARAMS ? View.VISIBLE : View.GONE);
            }

            if (isStatusOrHistory()) {
                clearMargin(valueView);
                clearPadding(valueView);
            }
        }

        /**
         * NUM_LIST values with a nonzero fractional part are formatted with their own number of
         * decimal places (2.5 gives fraction 0.5, so the formatter path is used); whole values
         * such as 3.0 go through integerFormat. An empty ENUM string shows a dash.
         */
        private void bindEnum(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null)
                return;

            valueView.setTextColor(textColorFor(requirement));
            valueView.setTypeface(typefaceFor(requirement));

            Requirement.Value requirementValue = requirement.getValue();
            if (requirementValue != null) {
                String res = "";
                Requirement.ValueType valueType = requirementValue.getValueType();
                if (valueType == Requirement.ValueType.NUM_LIST) {
                    double decimalVal = requirementValue.getDecimalValue();
                    int intVal = (int) decimalVal;
                    if (decimalVal - intVal != 0) {
                        String num = String.valueOf(decimalVal);
                        if (!TextUtils.isEmpty(num)) {
                            int fracLimit = NumberUtils.countDecimalPlaces((float) decimalVal);
                            NumberFormatter formatter = new NumberFormatter(decimalFormat, fracLimit);
                            valueView.setText(formatter.formatKeepingScale(num, decimalVal));
                        }
                    } else {
                        valueView.setText(integerFormat.format(intVal));
                    }
                } else if (valueType == Requirement.ValueType.ENUM) {
                    res = requirementValue.getStringValue();
                    if (TextUtils.isEmpty(res)) {
                        res = "—";
                    }
                    valueView.setText(res);
                }

                arrowView.setVisibility(mode == Mode.PARAMS ? View.VISIBLE : View.GONE);
            }

            if (isStatusOrHistory()) {
                clearMargin(valueView);
                clearPadding(valueView);
            }
        }

        /**
         * Empty required values get the order_history_text_color color and everything else gets
         * toolbar_title_text_color; a null requirement also gets the first color.
         */
        private int textColorFor(Requirement requirement) {
            if (requirement == null || isEmptyRequired(requirement)) {
                return ContextCompat.getColor(context, R.color.order_history_text_color);
            }
            return ContextCompat.getColor(context, R.color.toolbar_title_text_color);
        }


        /**
         * Existing text is set before addStringWatcher, so the initial value does not write back;
         * an empty value leaves the field's text untouched. The LengthFilter caps typing at
         * getTypeStrMaxLen characters.
         */
        private void bindString(Requirement requirement, TextView nameView, EditText textEdit, int pos) {
            if (requirement == null || requirement.getValue() == null || textEdit == null)
                return;

            nameView.setTextColor(textColorFor(requirement));
            nameView.setTypeface(typefaceFor(requirement));

            Requirement.Value value = requirement.getValue();
            String newVal = value.getStringValue();
            if (!TextUtils.isEmpty(newVal)) {
                textEdit.setText(newVal);
            }

            addStringWatcher(requirement, textEdit, pos);
            textEdit.setEnabled(mode == Mode.PARAMS);

            // установка макс. длины строки
            textEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

            if (isStatusOrHistory()) {
                clearMargin(textEdit);
                clearPadding(textEdit);
            }
        }

        /**
         * Writes the trimmed text into the value on every change and stores it at the bound
         * position. The name style refresh runs even when items is null.
         */
        private void addStringWatcher(Requirement requirement, EditText editText, int adapterPosition) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (items != null) {
                        String result = s.toString().trim();
                        requirement.getValue().setCurrentValue(result);
                        items.set(adapterPosition, requirement);
                    }
                    if (nameView.getCurrentTextColor() != textColorFor(requirement)) {
                        nameView.setTextColor(textColorFor(requirement));
                        nameView.setTypeface(typefaceFor(requirement));
                    }
                }
            });
        }

        /**
         * Outside PARAMS no listener is attached, so the checkbox only displays the value.
         */
        private void setCheckClickListener(Requirement requirement, int pos) {
            if (mode == Mode.PARAMS) {
                checkView.setOnClickListener(view -> toggleBoolean(requirement, pos, view));
            }
        }

        /**
         * Flips the boolean, stores the Requirement back, redraws the icon, and restyles the name,
         * because an unchecked box counts as an empty required value in PARAMS.
         */
        private void toggleBoolean(Requirement requirement, int position, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (items != null) {
                items.set(position, requirement);
            }
            updateCheckIcon(requirement);
            if (nameView.getCurrentTextColor() != textColorFor(requirement)) {
                nameView.setTextColor(textColorFor(requirement));
                nameView.setTypeface(typefaceFor(requirement));
            }
        }

        /**
         * The unchecked icon is always tinted with the accent color; the checked icon depends on
         * mode, as chosen in checkedIcon.
         */
        private void updateCheckIcon(Requirement requirement) {
            Drawable d = requirement.getValue().getBooleanValue()
                    ? checkedIcon()
                    : BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkView.setImageDrawable(d);
        }

        /**
         * PARAMS uses the accent-drawn checked icon, and read-only modes tint it with
         * secondary_accent_disabled_color.
         */
        private Drawable checkedIcon() {
            if (mode == Mode.PARAMS) {
                return BitmapUtils.createAccentDrawable(context, R.drawable.ic_checkbox_checked);
            }
            return BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }
    }

    /**
     * Returns the same list reference that row listeners update, so callers read the edited values
     * from it.
     */
    public List getItems() {
        return items;
    }

    /**
     * Rows are marked non-recyclable because their listeners capture this position and Requirement
     * and are added again on each bind; keeping a holder out of the pool stops it being reused for
     * another row.
     */
    public void bindItem(RequirementViewHolder holder, int position) {
        if (items == null)
            return;

        holder.setIsRecyclable(false);
        holder.bindRequirement((Requirement) items.get(position), position);
    }

    /**
     * A view type that valueTypeAt cannot map, including the -1 that getItemViewType returns for a
     * null item, throws a RuntimeException.
     */
    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Requirement.ValueType type = valueTypeAt(viewType);
        if (type == null) {
            throw new RuntimeException();
        }

        View creatingView = null;

        switch (type) {
            case BOOL:
                creatingView = new BoolRequirementView(context);
                break;
            case NUM:
                creatingView = new NumberRequirementView(context);
                break;
            case NUM_LIST:
            case ENUM:
            case DATE:
            case DATE_TIME:
                creatingView = new AttrView(context);
                break;
            case STR:
                creatingView = new TextRequirementView(context);
                break;
        }

        // Rows fill the list width and wrap their content height.
        creatingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RequirementViewHolder(creatingView, viewType);
    }

    /**
     * View types are ValueType ordinals, so this table assumes the enum declares BOOL, NUM,
     * NUM_LIST, STR, ENUM, DATE, DATE_TIME in that order; any other index yields null.
     */
    private Requirement.ValueType valueTypeAt(int index) {
        switch (index) {
            case 0:
                return Requirement.ValueType.BOOL;
            case 1:
                return Requirement.ValueType.NUM;
            case 2:
                return Requirement.ValueType.NUM_LIST;
            case 3:
                return Requirement.ValueType.STR;
            case 4:
                return Requirement.ValueType.ENUM;
            case 5:
                return Requirement.ValueType.DATE;
            case 6:
                return Requirement.ValueType.DATE_TIME;
            default:
                return null;
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Stores the caller's list by reference; items added or changed later are only shown once the
     * adapter is notified.
     */
    public void setItems(List requirements) {
        items = requirements;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * The value type's ordinal doubles as the view type, so rows of the same type share a layout
     * class.
     */
    @Override
    public int getItemViewType(int position) {
        return items != null && items.get(position) != null
                ? ((Requirement) items.get(position)).getValue().getValueType().ordinal()
                : -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RequirementViewHolder) holder, position);
    }

    private void alignRight(EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Requires the view's layout params to be MarginLayoutParams, since the cast would throw
     * otherwise; only the right margin is cleared.
     */
    private void clearMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.rightMargin = 0;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Non-TextView views are ignored; only the right padding is zeroed, and the other sides are
     * kept.
     */
    private void clearPadding(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    /**
     * Empty required values use the light typeface and all others use the regular one, both taken
     * from WorkTypeAdapter's static fields.
     */
    private Typeface typefaceFor(Requirement requirement) {
        return requirement != null && !isEmptyRequired(requirement)
                ? WorkTypeAdapter.typefaceRegular : WorkTypeAdapter.typefaceLight;
    }

    /**
     * Reports true only in PARAMS mode, for an empty but non-null string on STR, DATE or
     * DATE_TIME, or an unchecked BOOL. A null string counts as filled, and every other mode
     * returns false.
     */
    private boolean isEmptyRequired(Requirement requirement) {
        if (requirement == null)
            return false;

        Requirement.Value attrVal = requirement.getValue();
        Requirement.ValueType reqType = attrVal.getValueType();
        boolean isReqNotFilled = false;

        if (mode == Mode.PARAMS) {
            boolean isStringNotFilled = (reqType == Requirement.ValueType.STR && attrVal.getStringValue() != null && attrVal.getStringValue().isEmpty());
            boolean isDateNotFilled =
                    (reqType == Requirement.ValueType.DATE || reqType == Requirement.ValueType.DATE_TIME)
                            && attrVal.getStringValue() != null
                            && attrVal.getStringValue().isEmpty();

            boolean isCheckboxNotChecked = reqType == Requirement.ValueType.BOOL && !attrVal.getBooleanValue();
            isReqNotFilled = isStringNotFilled || isDateNotFilled || isCheckboxNotChecked;
        }
        return isReqNotFilled;
    }


    /**
     * A null mode returns false here, so read-only alignment and margin changes are skipped until
     * a mode is set.
     */
    private boolean isStatusOrHistory() {
        return mode == Mode.STATUS || mode == Mode.HISTORY;
    }
}
