/*
 * Shows a list of requirement items in a RecyclerView. Items that have a value get a row view
 * chosen by their value type; items without one get a link row, which the adapter itself inserts
 * for a comment (id -100) and a phone (id -200). The mode given to setMode decides whether rows
 * can be edited (PARAMS) or are read-only. Each edit writes the new value back into its
 * Requirement, puts it back in the shared list at its position and pushes it into a
 * BehaviorSubject. Once setSubscriptions supplies a CompositeDisposable, that stream is debounced
 * and delivered on the main thread to the listener. setOrder must come before setRequirements, and
 * setListener before any edits, because both settings are read when items are inserted and when
 * edits are emitted.
 */
package app.chat;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import auth.AuthProvider;
import app.ui.recyclerdecor.BaseListAdapter;
import io.reactivex.disposables.CompositeDisposable;
import app.language.LanguageManager;
import app.log.AppLogger;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import app.requirements.AttrView;
import app.requirements.BoolRequirementView;
import app.requirements.NumberRequirementView;
import app.requirements.TextRequirementView;
import app.rx.schedulers.IoScheduler;
import ru.tinkoff.decoro.slots.PredefinedSlots;
import io.reactivex.subjects.BehaviorSubject;
import app.departure.DepartureTimeManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.widget.ConfigurableNumericFilter;
import app.widget.NumericOnlyFilter;
import app.widget.NumericTextWatcher;

import app.order.OrderController;

import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.DisplayUtils;
import app.util3.StringUtils;
import app.util3.SystemUtils;

/**
 * A row's view type is either a ValueType ordinal, which toValueType maps back for 0 to 6, or the
 * id of a special row such as -100 or -200. onCreateViewHolder builds a typed requirement view for
 * the first kind and a link view for every other value.
 */
public class RequirementsAdapter4 extends BaseListAdapter {
    private final Context context;

    /**
     * Raw list of Requirement objects, indexed by adapter position. Holders write edited items
     * back into it with set(position, ...), so its order must match the positions the rows were
     * bound with. setRequirements keeps this exact list object, and addSpecialItems inserts the
     * special rows into it.
     */
    private List requirements;
    /**
     * Stays null until setMode is called. Only PARAMS enables editing, step buttons, arrows and
     * row clicks. STATUS and HISTORY also count as view-only modes, in which right margins and
     * padding are removed.
     */
    private RequirementsAdapter2.Mode mode;
    /**
     * Container that receives the debounced change subscription. If it is null when
     * setSubscriptions runs, nothing is subscribed and the listener is not called.
     */
    private CompositeDisposable subscriptions;
    /**
     * Checked twice: once in emitRequirement and again in dispatchChange. With no listener set,
     * edits still update the list but are not pushed into the subject.
     */
    private RequirementListener listener;
    /**
     * Assigned in onAttachedToRecyclerView. onRepeatTouch reads it to scroll; until the adapter is
     * attached it is null and the touch scroll is skipped.
     */
    private RecyclerView recyclerView;
    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    /**
     * Shared by every row. bindNumberText resets its minimum fraction digits to 0, and that
     * setting stays for every later NUM_LIST and number formatting.
     */
    private final DecimalFormat decimalFormat = NumberFormatUtils.createDistanceFormat();
    /**
     * Holds the last emitted requirement. A BehaviorSubject replays its latest item to a new
     * subscriber, so a subscription added after some edits first receives the most recent one.
     */
    private final BehaviorSubject requirementSubject = BehaviorSubject.create();
    /**
     * Special rows are added only in UNCREATED_ORDER, which is also the default. Another work mode
     * must be set before setRequirements runs to keep the comment and phone rows out.
     */
    private MenuSelectRequirementsListView.WorkMode order = MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER;

    /**
     * Returns false while mode is still null, so a row with no mode set keeps its margins and
     * padding.
     */
    private boolean isViewOnlyMode() {
        return mode == RequirementsAdapter2.Mode.STATUS
                || mode == RequirementsAdapter2.Mode.HISTORY;
    }

    /**
     * Edits are queued for delivery only while a listener is set. Without one, the subject keeps
     * its previous last item.
     */
    private void emitRequirement(Requirement requirement) {
        if (listener != null) requirementSubject.onNext(requirement);
    }

    /**
     * Switches both the JVM default locale and the base context's resource configuration to the
     * locale reported by LanguageManager. It acts only when the context is an Application or an
     * AppCompatActivity; for any other context it returns without changes. The Configuration
     * passed on is a new, empty one that carries only the locale.
     */
    private void applyLocale() {
        Locale desiredLocale;
        final Resources res;
        final DisplayMetrics dm;
        final Configuration conf;
        Context activityContext = context;
        if (activityContext instanceof Application) {
            Context baseContext = ((Application) activityContext).getBaseContext();
            desiredLocale = LanguageManager.getInstance().getCurrentLocale();
            res = baseContext.getResources();
            dm = res.getDisplayMetrics();
            conf = new Configuration();
        } else if (activityContext instanceof AppCompatActivity) {
            Context baseContext = ((AppCompatActivity) activityContext).getBaseContext();
            desiredLocale = LanguageManager.getInstance().getCurrentLocale();
            res = baseContext.getResources();
            dm = res.getDisplayMetrics();
            conf = new Configuration();
        } else {
            return;
        }
        // The default locale is set first, then the resources are updated, so string lookups after
        // this call follow the chosen language.
        Locale.setDefault(desiredLocale);
        conf.locale = desiredLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * The context supplies views, resources and colors. It also decides whether resetFocus can
     * reach a window, which happens only when the context is an AppCompatActivity.
     */
    public RequirementsAdapter4(Context context) {
        this.context = context;
    }

    /**
     * Called on the Android main thread through dispatchChange, at most once per 250 ms burst of
     * edits.
     */
    public interface RequirementListener {
        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Which view fields get filled depends on the view type. Fields belonging to other types stay
     * null, which is why the bind helpers check their views before use.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final TextView labelView;

        private ImageView checkboxView;

        private EditText numberEdit;
        private View minusButton;
        private View plusButton;
        private TextView valueView;
        private ImageView arrowView;
        private EditText textEdit;
        private TextView subtitleView;
        /**
         * Created once per holder by observeLayout; while it is non-null, later binds do not
         * register another layout listener.
         */
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

        /**
         * Looks up child views by id according to the view type. Special ids use the link layout,
         * which alone provides subtitleView. Typed rows use the attribute layout, with controls
         * picked by comparing viewType to ValueType ordinals, the same numbers getItemViewType
         * returns.
         */
        RequirementViewHolder(View itemView, int viewType) {
            super(itemView);

            if (isSpecialId(viewType)) {
                rootView = itemView.findViewById(R.id.link_root);
                labelView = itemView.findViewById(R.id.link_view);
                subtitleView = itemView.findViewById(R.id.sub_title);
            } else {
                rootView = itemView.findViewById(R.id.root);
                labelView = itemView.findViewById(R.id.attr_name);
                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkboxView = itemView.findViewById(R.id.image_view);
                } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = itemView.findViewById(R.id.value_minus);
                    numberEdit = itemView.findViewById(R.id.number_value);
                    plusButton = itemView.findViewById(R.id.value_plus);
                } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()
                        || viewType == Requirement.ValueType.ENUM.ordinal()
                        || viewType == Requirement.ValueType.DATE.ordinal()
                        || viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEdit = itemView.findViewById(R.id.attr_text);
                }
            }
        }

        /**
         * Returns an empty string instead of null, so callers can test with isEmpty and
         * concatenate without null checks.
         */
        private String getSuffixText() {
            String suffixText = OrderController.getInstance().getPassengerName();
            return (suffixText != null) ? suffixText : "";
        }

        /**
         * Returns an empty string instead of null, so the phone-row tests in bindSpecialTitle and
         * textColorFor can call isEmpty directly.
         */
        private String getPhoneText() {
            String phoneNumber = OrderController.getInstance().getPhoneToDial();
            return (phoneNumber != null) ? phoneNumber : "";
        }

        /**
         * Does nothing when the view is null or the input method service is unavailable. The
         * keyboard is hidden through the view's window token.
         */
        private void hideKeyboard(View view) {
            if (view != null) {
                final InputMethodManager inputMethodManager;
                inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * Fills the subtitle of a special row. For the phone row (-200), the number is passed
         * through formatHtml's mask and followed by a space and the passenger name when both are
         * non-empty; with no phone, the subtitle is cleared. For the comment row (-100), the
         * subtitle shows the uncreated order's comment. The click handler gets the row id cast to
         * int, not the adapter position.
         */
        private void bindSpecialTitle(Requirement r) {
            if (r == null) return;

            if (r.getRequirementId() == -200L) {
                String suffix = getSuffixText();
                String phone = getPhoneText();
                if (!TextUtils.isEmpty(phone)) {
                    phone = RequirementsAdapter4.this.formatHtml(phone);
                    // Example: a formatted phone plus the name "Driver" gives "<formatted phone>
                    // Driver". With an empty name, only the formatted phone is shown.
                    subtitleView.setText(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(suffix) ? phone + " " + suffix : phone);
                } else {
                    subtitleView.setText(null);
                }
            } else if (r.getRequirementId() == -100L) {
                subtitleView.setText(getCommentText());
            }

            View clickable = rootView.findViewById(R.id.clickable);

            bindClick(clickable, (int) r.getRequirementId());
        }

        private String getCommentText() {
            String comment = OrderController.getInstance().getUncreatedOrder().getComment();
            return (comment != null) ? comment : "";
        }

        /**
         * When the value or its current value is null, the checkbox is made INVISIBLE, keeping its
         * space in the layout, and no click handler is set.
         */
        private void bindBooleanValue(Requirement requirement, int position) {
            if (checkboxView != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckbox(requirement);
                    bindCheckboxClick(requirement, position);
                } else checkboxView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A true value gets the checked drawable, which depends on the mode. A false value gets
         * the unchecked drawable tinted with the accent color.
         */
        private void updateCheckbox(Requirement requirement) {
            final Drawable checkboxDrawable = requirement.getValue().getBooleanValue()
                    ? checkboxDrawable()
                    : BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);

            checkboxView.setImageDrawable(checkboxDrawable);
        }

        /**
         * The checked box uses the accent drawable in PARAMS and the disabled secondary tint in
         * the read-only modes.
         */
        private Drawable checkboxDrawable() {
            return mode == RequirementsAdapter2.Mode.PARAMS
                    ? BitmapUtils.createAccentDrawable(context, R.drawable.ic_checkbox_checked)
                    : BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
        }

        /**
         * Only PARAMS rows can be toggled; in other modes the checkbox shows its state without a
         * click listener.
         */
        private void bindCheckboxClick(Requirement requirement, int position) {
            if (mode != RequirementsAdapter2.Mode.PARAMS) return;

            checkboxView.setOnClickListener(v -> toggleBoolean(requirement, position, v));
        }

        /**
         * Flips the stored boolean and writes the requirement back into the list at the position
         * captured at bind time. It then redraws the box, updates the label and emits the change.
         * The label's color and typeface are changed only when the color actually differs. For
         * example, unchecking in PARAMS switches the label to the default color with the light
         * typeface.
         */
        private void toggleBoolean(Requirement requirement, int position, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());
            if (requirements != null) {
                requirements.set(position, requirement);
            }

            final Drawable checkboxDrawable = requirement.getValue().getBooleanValue()
                    ? checkboxDrawable()
                    : BitmapUtils.getTintedDrawable(context, R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkboxView.setImageDrawable(checkboxDrawable);

            final int color = textColorFor(requirement);
            final Typeface colorFont = typefaceFor(color);
            if (labelView.getCurrentTextColor() != color) {
                labelView.setTextColor(color);
                if (colorFont != null) {
                    labelView.setTypeface(colorFont);
                }
            }

            emitRequirement(requirement);
        }

        /**
         * titleText is the row's label. A stored empty value leaves the field untouched so its
         * hint can show. The text is filled before the watcher is added, so the initial fill is
         * neither written back nor emitted. Input length is capped by the value's typeStrMaxLen,
         * and the field is enabled only in PARAMS.
         */
        private void bindStringField(Requirement requirement, TextView titleText, EditText hintEdit, int position) {
            if (requirement == null || requirement.getValue() == null || hintEdit == null) return;

            final int color = textColorFor(requirement);
            final Typeface colorFont = typefaceFor(color);

            titleText.setTextColor(color);
            if(colorFont != null) {
                titleText.setTypeface(colorFont);
            }

            final String value = requirement.getValue().getStringValue();

            if (!TextUtils.isEmpty(value)) {
                hintEdit.setText(value);
            }

            bindTextWatcher(requirement, hintEdit, position);

            hintEdit.setEnabled(mode == RequirementsAdapter2.Mode.PARAMS);
            hintEdit.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())
            });

            if (isViewOnlyMode()) {
                clearRightMargin(hintEdit);
                clearRightPadding(hintEdit);
            }

            // Done and Next both drop focus and close the keyboard, and a touch schedules the
            // delayed scroll from onRepeatTouch.
            hintEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(hintEdit, v, actionId, event));

            setRepeatTouchListener(hintEdit, position);
        }

        /**
         * Each change stores the trimmed text, so "  abc " is stored as "abc". The requirement is
         * then put back at its position and emitted. The label is recolored even when the list is
         * null; only the write-back and the emit need the list.
         */
        private void bindTextWatcher(Requirement requirement, EditText hintEdit, int position) {
            hintEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String text = s.toString().trim();
                        requirement.getValue().setCurrentValue(text);
                        requirements.set(position, requirement);

                        emitRequirement(requirement);
                    }

                    final int color = textColorFor(requirement);
                    final Typeface colorFont = typefaceFor(color);
                    if (labelView.getCurrentTextColor() != color) {
                        labelView.setTextColor(color);
                        if(colorFont != null) {
                            labelView.setTypeface(colorFont);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * For NUM_LIST, a whole number goes through integerFormat, while a fractional one keeps as
         * many fraction digits as countDecimalPlaces reports. For ENUM, the translated current
         * value is preferred over the raw string, and an empty result shows "—". The arrow is
         * shown only in PARAMS. View-only modes remove the value's right margin and padding.
         */
        private void bindNumListValue(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) return;

            final int color = textColorFor(requirement);
            final Typeface colorFont = typefaceFor(color);

            valueView.setTextColor(color);

            if(colorFont != null) {
                labelView.setTypeface(colorFont);
            }

            final Requirement.Value val = requirement.getValue();
            if (val != null) {
                final Requirement.ValueType tp = val.getValueType();
                if (tp == Requirement.ValueType.NUM_LIST) {
                    double num = val.getDecimalValue();
                    int numInt = (int) num;
                    // Whole-number check on the value truncated to int. Example: 4.0 minus 4 is 0,
                    // so "4" is shown through integerFormat. 4.25 leaves 0.25 and takes the
                    // fractional branch.
                    if (num - numInt == 0.0d) {
                        String value = integerFormat.format(numInt);
                        valueView.setText(value);
                    } else {
                        String raw = String.valueOf(num);
                        if (!TextUtils.isEmpty(raw)) {
                            int decimalPlaces = NumberUtils.countDecimalPlaces((float) num);
                            NumberFormatter formatter = new NumberFormatter(decimalFormat, decimalPlaces);
                            String formatted = formatter.formatKeepingScale(raw, num);
                            valueView.setText(formatted);
                        }
                    }
                } else if (tp == Requirement.ValueType.ENUM) {
                    String value = val.getStringValue();
                    final String curVal = val.getTranslatedCurrentValue();
                    if (curVal != null) value = curVal;
                    if (TextUtils.isEmpty(value)) value = "—";
                    valueView.setText(value);
                }

                if (mode == RequirementsAdapter2.Mode.PARAMS) {
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            }

            if (isViewOnlyMode()) {
                clearRightMargin(valueView);
                clearRightPadding(valueView);
            }
        }

        /**
         * Reads the value as a millisecond timestamp from getNumberValue. Zero or a negative
         * number shows "—". DATE uses the day.month.year pattern, and DATE_TIME adds hours and
         * minutes, plus seconds when isUseSecondsForDateTime is set. The pattern is passed to
         * DepartureTimeManager.formatDate. The arrow is shown only in PARAMS.
         */
        private void bindDateValue(Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) return;

            final int color = textColorFor(requirement);
            final Typeface colorFont = typefaceFor(color);

            valueView.setTextColor(color);

            if(colorFont != null) {
                labelView.setTypeface(colorFont);
            }

            final Requirement.Value val = requirement.getValue();
            if (val != null) {
                final DepartureTimeManager manager = DepartureTimeManager.getInstance();
                final Requirement.ValueType tp = val.getValueType();
                if (tp == Requirement.ValueType.DATE) {
                    long dateValue = val.getNumberValue();
                    if (dateValue <= 0L) {
                        valueView.setText("—");
                    } else {
                        Date date_select = new Date();
                        date_select.setTime(dateValue);
                        final String formatted = manager.formatDate(date_select, "dd.MM.yyyy");
                        valueView.setText(formatted);
                    }
                } else if (tp == Requirement.ValueType.DATE_TIME) {
                    long dateValue = val.getNumberValue();
                    if (dateValue <= 0L) {
                        valueView.setText("—");
                    } else {
                        Date date_select = new Date();
                        date_select.setTime(dateValue);
                        final String formatted = manager.formatDate(date_select, val.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                        valueView.setText(formatted);
                    }
                }

                if (mode == RequirementsAdapter2.Mode.PARAMS) {
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            }

            if (isViewOnlyMode()) {
                clearRightMargin(valueView);
                clearRightPadding(valueView);
            }
        }

        /**
         * Returns early when any of the three controls is missing. Otherwise the step buttons are
         * wired in PARAMS and hidden (GONE) in other modes. Filters, and for Western digits the
         * NumericTextWatcher, are attached before the text is filled. The adapter's own watcher is
         * added after the fill, so the initial text is not written back or emitted. The touch
         * listener is set even when the value is null.
         */
        private void bindNumberField(Requirement requirement, int position) {
            if (minusButton == null || numberEdit == null || plusButton == null) return;

            final int color = textColorFor(requirement);
            final Typeface colorFont = typefaceFor(color);

            numberEdit.setTextColor(color);

            if(colorFont != null) {
                labelView.setTypeface(colorFont);
            }

            if (requirement.getValue() != null) {
                // The separators are read once here and handed to both the filters and the step
                // handlers, so both see the same characters.
                final String decimalSeparator = NumberUtils.getDecimalSeparator();
                final String groupingSeparator = NumberUtils.getGroupingSeparator();

                if (mode == RequirementsAdapter2.Mode.PARAMS) {
                    setupStepClick(minusButton, numberEdit, RequirementsAdapter2.Step.SUB, requirement, decimalSeparator);
                } else {
                    minusButton.setVisibility(View.GONE);
                }

                if (mode == RequirementsAdapter2.Mode.PARAMS) {
                    setupStepClick(plusButton, numberEdit, RequirementsAdapter2.Step.ADD, requirement, decimalSeparator);
                } else {
                    plusButton.setVisibility(View.GONE);
                }

                bindClickListeners(numberEdit);
                setMaxWidth(numberEdit);
                setupFilters(requirement, numberEdit, decimalSeparator, groupingSeparator);

                bindNumberText(requirement, numberEdit);

                bindNumberWatcher(requirement, position, numberEdit);

                numberEdit.setEnabled(mode == RequirementsAdapter2.Mode.PARAMS);

                if (isViewOnlyMode()) {
                    setRightGravity(numberEdit);
                    clearRightMargin(numberEdit);
                    clearRightPadding(numberEdit);
                }
            }

            setRepeatTouchListener(numberEdit, position);
        }

        /**
         * Does nothing when any argument or the requirement's value is null, which leaves the
         * button without a click listener.
         */
        private void setupStepClick(View button, EditText edit, RequirementsAdapter2.Step direction,
                                    Requirement requirement, String separator) {
            if (button == null || edit == null || direction == null || requirement == null || requirement.getValue() == null) {
                return;
            }

            button.setOnClickListener(v -> stepValue(requirement, direction, edit, separator, v));
        }

        /**
         * In the decimal branch, current ± increment is computed as a float. It is kept only when
         * it lies strictly between min and max; otherwise the bound in the step's direction is
         * stored. Example: 2.5 + 0.5 with max 3.0 stores 3.0. The change is then emitted. In the
         * integer branch the bounds are inclusive: 9 + 2 with max 10 stores 10, and only an
         * in-range result is emitted here. In both branches, setting the text fires the field's
         * watchers, which parse the text, store it and emit again.
         */
        private void stepValue(Requirement requirement, RequirementsAdapter2.Step direction, EditText numberEdit, String separator, View view) {
            if (requirement.getValue().isDecimalValue()) {
                final double value = requirement.getValue().getDecimalValue();
                final double maxValue = requirement.getValue().getTypeNumMaxValue();
                final double minValue = requirement.getValue().getTypeNumMinValue();
                final double incrementValue = requirement.getValue().getTypeNumIncrement();
                float newValue = (float) ((direction == RequirementsAdapter2.Step.ADD) ? value + incrementValue : value - incrementValue);
                if (newValue < maxValue && newValue > minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                } else {
                    requirement.getValue().setCurrentValue(direction == RequirementsAdapter2.Step.ADD ? maxValue : minValue);
                }

                emitRequirement(requirement);

                bindNumberText(requirement, numberEdit);
            } else {
                final long initialValue = requirement.getValue().getNumberValue();
                final long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                final long minValue = (long) requirement.getValue().getTypeNumMinValue();
                final long incrementValue = (long) requirement.getValue().getTypeNumIncrement();
                long newValue = direction == RequirementsAdapter2.Step.ADD ? initialValue + incrementValue : initialValue - incrementValue;
                if (newValue <= maxValue && newValue >= minValue) {
                    requirement.getValue().setCurrentValue(newValue);
                    emitRequirement(requirement);
                } else {
                    requirement.getValue().setCurrentValue(direction == RequirementsAdapter2.Step.ADD ? maxValue : minValue);
                }

                formatNumberText(requirement, numberEdit, separator);
            }
        }

        /**
         * Returning true marks every editor action as handled, so the IME's default behaviour for
         * the action does not run.
         */
        private boolean onEditorAction(EditText hintEdit, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                resetFocus(hintEdit);
                hideKeyboard(v);
            }
            return true;
        }

        // Strips whitespace and the grouping separator, unifies the separator to '.' and drops a
        // trailing separator
        private String readEditableText(Editable text) {
            // Example with "." as the grouping separator: " 12,50 " becomes "12.50" after trimming
            // and separator replacement. In the ternary, "7." becomes "7", while a lone "." stays
            // "." because its length is 1.
            String value = text.toString().trim().replaceAll("[\\s]","")
                    .replace(NumberUtils.getGroupingSeparator(), "").replaceAll("[,]", ".");
            return value.length() > 1 && value.endsWith(".") || value.endsWith(",")
                    ? value.substring(0, value.length() - 1)
                    : value;
        }

        private void limitLines(TextView labelView, int maxLines) {
            labelView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            labelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int lineEndIndex, numLines;
                            String newString;
                            if (labelView.getLineCount() > maxLines) {
                                lineEndIndex = labelView.getLayout().getLineEnd(maxLines - 1);
                                newString = labelView.getText().subSequence(0, lineEndIndex - maxLines).toString().trim();
                                newString += "…";
                                labelView.setText(newString);
                                numLines = maxLines;
                            } else {
                                numLines = labelView.getLineCount();
                            }
                            labelView.setLines(numLines);
                        }
                    }
            );
        }

        /**
         * After each edit, the text is cleaned by readEditableText and converted to Western digits
         * when Arabic digits are in use. It is then parsed as a double or a long, depending on the
         * value kind, written back at its position and emitted. The label and field are recolored
         * only when the color differs, but the typeface is reapplied every time. When the list is
         * null, the edit is ignored.
         */
        private void bindNumberWatcher(Requirement requirement, int position, EditText numberEdit) {
            numberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (requirements != null) {
                        final String value = SystemUtils.isArabicDigits()
                                ? NumberUtils.arabicToWestern(readEditableText(s))
                                : readEditableText(s);
                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.parseDoubleSafe(value));
                        } else {
                            requirement.getValue().setCurrentValue(NumberUtils.parseLongSafe(value));
                        }

                        requirements.set(position, requirement);

                        final int color = textColorFor(requirement);
                        final Typeface colorFont = typefaceFor(color);
                        if (labelView.getCurrentTextColor() != color) {
                            labelView.setTextColor(color);
                        }
                        if(colorFont != null) {
                            labelView.setTypeface(colorFont);
                        }

                        if (numberEdit.getCurrentTextColor() != color) {
                            numberEdit.setTextColor(color);
                        }

                        emitRequirement(requirement);
                    }
                }
            });
        }

        /**
         * Tapping clears and requests focus, then selects all; gaining focus also selects all.
         * Either way, typing replaces the whole number instead of inserting into it.
         */
        private void bindClickListeners(EditText numberEdit) {
            numberEdit.setOnClickListener(v -> focusAndSelect(numberEdit, v));

            numberEdit.setOnFocusChangeListener((v, hasFocus) ->
                    selectAllOnFocus(numberEdit, v, hasFocus));
        }

        // Limits the field to half the screen minus both step buttons and margins
        private void setMaxWidth(EditText numberEdit) {
            int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            // Example: a 1080 px screen, 96 px controls and an 8 px margin give 540 - 192 - 32 =
            // 316 px.
            numberEdit.setMaxWidth(DisplayUtils.getScreenWidth() / 2 - controlSize * 2
                    - (int) context.getResources().getDimension(R.dimen.small_margin) * 4);
        }

        /**
         * Decimal values accept input through NumericOnlyFilter. Integer values use
         * ConfigurableNumericFilter, whose extra allowed characters are the grouping separator
         * plus "-" when negative values are allowed. For example, grouping " " with negatives
         * allowed gives "- ". The NumericTextWatcher is attached only with Western digits;
         * integers get 0 fraction digits and the same min/max bounds. With other digits, only the
         * filter is set.
         */
        private void setupFilters(Requirement requirement, EditText numberEdit, String decimalSeparator, String groupingSeparator) {
            TextWatcher numericTextWatcher;
            if (requirement.getValue().isDecimalValue()) {
                numberEdit.setFilters(new InputFilter[]{new NumericOnlyFilter()});
                if (!SystemUtils.isWesternDigits()) return;

                numericTextWatcher = new NumericTextWatcher(
                        numberEdit,
                        groupingSeparator,
                        decimalSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue()
                );
            } else {
                String floatableDigitsPattern = groupingSeparator;
                if (requirement.getValue().negativeValuesAllowed()) {
                    floatableDigitsPattern = "-" + floatableDigitsPattern;
                }

                final ConfigurableNumericFilter filter = new ConfigurableNumericFilter();
                filter.setAllowedChars(floatableDigitsPattern);

                numberEdit.setFilters(new InputFilter[]{filter});

                if (!SystemUtils.isWesternDigits()) return;

                numericTextWatcher = new NumericTextWatcher(
                        numberEdit,
                        groupingSeparator,
                        decimalSeparator,
                        0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue()
                );
            }

            numberEdit.addTextChangedListener(numericTextWatcher);
        }

        /**
         * Clearing focus before requesting it makes the request take effect again, so selectAll
         * runs even when the field already had focus.
         */
        private static void focusAndSelect(EditText numberEdit, View v) {
            if (numberEdit.getText() != null) {
                numberEdit.clearFocus();
                numberEdit.requestFocus();
                numberEdit.selectAll();
            }
        }

        private static void selectAllOnFocus(EditText numberEdit, View v, boolean hasFocus) {
            if (hasFocus && numberEdit.getText() != null) {
                numberEdit.selectAll();
            }
        }

        /**
         * Used by the layout listener from observeLayout: when the keyboard is no longer shown,
         * the field's focus is reset.
         */
        private void ensureFocus(EditText hintEdit) {
            if (!isKeyboardVisible(hintEdit.getRootView())) {
                resetFocus(hintEdit);
            }
        }

        private boolean isKeyboardVisible(View root) {
            Rect rect = new Rect();
            root.getWindowVisibleDisplayFrame(rect);
            DisplayMetrics metrics = root.getResources().getDisplayMetrics();

            // The keyboard counts as shown when it hides more than 100dp of the window
            int keyboardHeight = root.getBottom() - rect.bottom;
            // Example: at density 2.75 the threshold is 275 px, so a 300 px gap between the root
            // bottom and the visible frame counts as an open keyboard.
            return keyboardHeight > (100 * metrics.density);
        }

        /**
         * This listener is held only while the field is attached and runs on every layout of the tree. Whenever the
         * keyboard is not shown, the field loses focus, so closing the keyboard by any means also
         * drops the cursor.
         */
        private void observeLayout(EditText hintEdit) {
            // The non-null listener works as a one-time guard, so binding the same holder again
            // does not stack attach listeners.
            if (layoutListener != null) return;
            layoutListener = () -> ensureFocus(hintEdit);
            hintEdit.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });
            // If the field is already attached, the attach callback will not fire for that
            // attachment, so the listener is registered right away.
            if (hintEdit.getWindowToken() != null) {
                hintEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        /**
         * When the context is an activity, focus is first cleared from its decor view. Turning
         * focusable off and back on then drops the field's own focus while leaving it focusable
         * for the next tap. A null field does nothing.
         */
        private void resetFocus(EditText hintEdit) {
            if (hintEdit != null) {
                if (context instanceof AppCompatActivity) {
                    final Window window = ((AppCompatActivity) context).getWindow();
                    if (window != null) {
                        final View view = window.getDecorView();
                        if (view != null) {
                            view.clearFocus();
                        }
                    }
                }
                hintEdit.setFocusableInTouchMode(false);
                hintEdit.setFocusable(false);
                hintEdit.setFocusableInTouchMode(true);
                hintEdit.setFocusable(true);
            }
        }

        /**
         * Writes the stored value back into the field after an integer step. For decimals, the
         * float's string form has "." replaced by a locale separator other than "." and is padded
         * with zeros to typeNumFracLen. Example: 2.5 with "," and two fraction digits becomes
         * "2,50". For whole numbers, the long is shown, with Arabic digits when Western digits are
         * not in use.
         */
        private void formatNumberText(Requirement requirement, EditText numberEdit, String decimalSeparator) {
            long value;
            Requirement.Value rValue = requirement.getValue();
            if (rValue != null) {
                String formattedValue;

                if (rValue.isDecimalValue()) {

                    String strValue = String.valueOf((float) rValue.getDecimalValue());

                    if (!TextUtils.isEmpty(strValue)) {
                        if (!strValue.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                            strValue = strValue.replaceAll("[.]", decimalSeparator);

                            int delimiterPos = strValue.indexOf(decimalSeparator);
                            String tail = strValue.substring(delimiterPos + 1);
                            int length = tail.length();
                            int maxFraction = rValue.getTypeNumFracLen();
                            // Add trailing zeros to meet the fraction length
                            if (length < rValue.getTypeNumFracLen()) {
                                strValue +=
                                        StringUtils.repeat("0", maxFraction - length);
                            }
                        }
                    }
                    formattedValue = NumberUtils.normalizeDecimalSeparator(strValue);
                } else {

                    value = rValue.getNumberValue();

                    if (SystemUtils.isWesternDigits()) {
                        formattedValue = NumberUtils.normalizeDecimalSeparator(String.valueOf(value));
                    } else {
                        formattedValue = NumberUtils.westernToArabic(
                                NumberUtils.normalizeDecimalSeparator(String.valueOf(value)));
                    }
                }

                numberEdit.setText(formattedValue);
            }
        }

        /**
         * For decimal values, a float with fraction digits is formatted with the shared
         * decimalFormat at that digit count; otherwise it goes through integerFormat, so 5.0 shows
         * "5". For whole-number values, a non-zero decimal value is truncated to a long, so 7.9
         * shows "7". Otherwise the long value is shown, with Arabic digits when Western digits are
         * not in use.
         */
        private void bindNumberText(Requirement requirement, EditText hintEdit) {
            long value;
            Requirement.Value rValue = requirement.getValue();
            if (rValue != null) {

                String formattedValue;
                if (rValue.isDecimalValue()) {
                    String strValue;
                    if (requirement.getValue().isDecimalValue()) {
                        float floatValue = (float) rValue.getDecimalValue();
                        String decimalString = String.valueOf(floatValue);
                        int fractionDigits = NumberUtils.countDecimalPlaces(floatValue);
                        if (fractionDigits > 0) {
                            // This change is made on the adapter-wide decimalFormat, so it also
                            // affects later NUM_LIST formatting.
                            decimalFormat.setMinimumFractionDigits(0);
                            NumberFormatter formatter = new NumberFormatter(decimalFormat, fractionDigits);
                            String formatted = formatter.formatKeepingScale(decimalString, floatValue);
                            strValue = formatted;
                        } else {
                            strValue = integerFormat.format((int)floatValue);
                        }
                    } else {
                        strValue = NumberUtils.normalizeDecimalSeparator(String.valueOf(requirement.getValue().getNumberValue()));
                    }

                    strValue = NumberUtils.normalizeDecimalSeparator(strValue);
                    formattedValue = strValue;
                } else {

                    double decimalValue = rValue.getDecimalValue();

                    if (decimalValue != 0) {
                        formattedValue = NumberUtils.normalizeDecimalSeparator(String.valueOf((long) decimalValue));
                    } else {
                        value = rValue.getNumberValue();
                        if (SystemUtils.isWesternDigits()) {
                            formattedValue = NumberUtils.normalizeDecimalSeparator(String.valueOf(value));
                        } else {
                            formattedValue = NumberUtils.westernToArabic(
                                    NumberUtils.normalizeDecimalSeparator(String.valueOf(value)));
                        }
                    }
                }

                hintEdit.setText(formattedValue);
            }
        }

        /**
         * -100 is the id addSpecialItems gives the comment row.
         */
        private boolean isFinishOrderItem(Requirement requirement) {
            return requirement.getRequirementId() == -100L;
        }

        /**
         * -200 is the id addSpecialItems gives the phone row.
         */
        private boolean isPhoneItem(Requirement requirement) {
            return requirement.getRequirementId() == -200L;
        }

        /**
         * Colors and sets the label first and caps it at the line count from
         * sp_transport_attrs_max_lines. Rows with a value then bind by type. NUM_LIST, ENUM, DATE
         * and DATE_TIME rows become clickable as a whole only in PARAMS, passing the adapter
         * position. STR rows also get the keyboard-driven focus reset. Rows without a value are
         * treated as special rows.
         */
        void bind(Requirement requirement, int position) {
            final int color = textColorFor(requirement);
            final Typeface colorFont = typefaceFor(color);
            labelView.setTextColor(color);

            if(colorFont != null) {
                labelView.setTypeface(colorFont);
            }

            // Only special rows have a subtitle view, so the subtitle is styled only for items
            // that are not requirements.
            if (!requirement.isRequirement()) {
                subtitleView.setTextColor(color);
                subtitleView.setTypeface(colorFont);
            }

            labelView.setText(requirement.getName());

            int max = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(labelView, max);

            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindBooleanValue(requirement, position);
                        break;
                    case NUM:
                        bindNumberField(requirement, position);
                        break;
                    case NUM_LIST:
                    case ENUM:
                        if (mode == RequirementsAdapter2.Mode.PARAMS) {
                            bindClick(rootView, position);
                        }

                        bindNumListValue(requirement);
                        break;
                    case DATE:
                    case DATE_TIME:
                        if (mode == RequirementsAdapter2.Mode.PARAMS) {
                            bindClick(rootView, position);
                        }

                        bindDateValue(requirement);
                        break;
                    case STR:
                        bindStringField(requirement, labelView, textEdit, position);
                        observeLayout(textEdit);
                        break;
                    default:
                        break;
                }
            } else {
                bindSpecialTitle(requirement);
            }
        }

        /**
         * The default (unset) color gets the light sans-serif face, and every other color gets
         * regular sans-serif. An unfilled row therefore differs from a filled one in weight as
         * well as color.
         */
        private Typeface typefaceFor(int color) {
            return Typeface.create(color == ContextCompat.getColor(context, R.color.attrs_default_text_color)
                    ? "sans-serif-light"
                    : "sans-serif", Typeface.NORMAL);
        }

        /**
         * In PARAMS, a value counts as unset, and gets the default color, when it is a false BOOL,
         * an empty non-null STR, or a NUM, NUM_LIST, ENUM, DATE or DATE_TIME not marked as
         * changed. Any other value gets the selected or primary text color, depending on
         * SystemUtils.useSelectedTextColor. Special rows get the primary color in PARAMS only when
         * their comment or phone text is non-empty. Every other case gets the default color.
         */
        private int textColorFor(Requirement requirement) {
            if (requirement != null) {
                final Requirement.Value rValue = requirement.getValue();
                if (rValue != null) {
                    final Requirement.ValueType valueType = rValue.getValueType();
                    if (mode == RequirementsAdapter2.Mode.PARAMS) {
                        if ((valueType == Requirement.ValueType.BOOL && !rValue.getBooleanValue()) ||
                                        (valueType == Requirement.ValueType.STR && rValue.getStringValue() != null && rValue.getStringValue().isEmpty()) ||
                                        ((valueType == Requirement.ValueType.NUM ||
                                                valueType == Requirement.ValueType.NUM_LIST ||
                                                valueType == Requirement.ValueType.ENUM ||
                                                valueType == Requirement.ValueType.DATE ||
                                                valueType == Requirement.ValueType.DATE_TIME) && !rValue.isValueChanged())) {
                            return ContextCompat.getColor(context, R.color.attrs_default_text_color);
                        }
                    }
                    return ContextCompat.getColor(context, SystemUtils.useSelectedTextColor() ? R.color.attrs_selected_text_color : R.color.primary_text_color);
                } else if (mode == RequirementsAdapter2.Mode.PARAMS &&
                        ((isFinishOrderItem(requirement) && !getCommentText().isEmpty()) ||
                                (isPhoneItem(requirement) && !getPhoneText().isEmpty()))) {
                    return ContextCompat.getColor(context, R.color.primary_text_color);
                }
            }

            return ContextCompat.getColor(context, R.color.attrs_default_text_color);
        }
    }

    /**
     * An offset of 0 puts the item's top edge at the top of the list.
     */
    private static void scrollToOffset(LinearLayoutManager manager, int position) {
        manager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Posts a scroll that runs 500 ms later and brings the touched row to the top of the list. It
     * returns false, so the touch still reaches the field for focus and cursor handling. With no
     * RecyclerView or layout manager, nothing is scheduled.
     */
    private boolean onRepeatTouch(int position, View view, MotionEvent motionEvent) {
        if (recyclerView == null) return false;
        final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (manager == null) return false;

        new Handler().postDelayed(() -> scrollToOffset(manager, position), 500);

        return false;
    }

    private void setRightGravity(EditText numberEdit) {
        if (numberEdit != null) {
            numberEdit.setGravity(Gravity.END);
        }
    }

    /**
     * Sets the right margin to 0 and requests a layout so the view can extend to the row's edge.
     * The view's layout params must be margin params.
     */
    private void clearRightMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.rightMargin = 0;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Keeps the left, top and bottom padding and sets only the right padding to 0. Views that are
     * not TextViews are left unchanged.
     */
    private void clearRightPadding(View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }
    }

    /**
     * Final step of the change pipeline, run on the main thread for each debounced requirement.
     * The listener is checked again here because it may have been cleared after the emit.
     */
    private void dispatchChange(Requirement requirement) {
        if (requirement != null) {
            if (null != this.listener)
                this.listener.onRequirementChanged(requirement);
        }
    }

    /**
     * The mask is parsed from AuthProvider's device id with HASH replaced by UNDERSCORE, or is
     * PredefinedSlots.RUS_PHONE_NUMBER when that id is null. Empty input returns null.
     */
    private String formatHtml(final String text) {
        if (!TextUtils.isEmpty(text)) {
            final String phoneNumber = AuthProvider.getInstance().getPhoneMask();
            final Mask formatter = MaskImpl.createTerminated(phoneNumber == null ? PredefinedSlots.RUS_PHONE_NUMBER :
                    new UnderscoreDigitSlotsParser().parseSlots(phoneNumber.replace(PhoneNumberFormatter.HASH, PhoneNumberFormatter.UNDERSCORE)));

            // The raw number is inserted into the mask's slots from the start, and the mask's
            // string form is the formatted result.
            formatter.insertFront(text);
            return formatter.toString();
        } else {
            return null;
        }
    }

    /**
     * Negative positions are ignored, so no scroll listener is attached for them.
     */
    private void setRepeatTouchListener(View view, int position) {
        if (view != null && position >= 0)
            view.setOnTouchListener((v, e) -> onRepeatTouch(position, v, e));
    }

    /**
     * Marks the two view types that get a link row with a subtitle instead of a typed requirement
     * view.
     */
    private boolean isSpecialId(int id) {
        return id == -100 || id == -200;
    }

    /**
     * Creates the list if none was given; otherwise it modifies the caller's list in place. For an
     * uncreated order, the comment row goes to index 0, and the phone row to index 1 when comments
     * are allowed or index 0 otherwise, so the comment row comes first. Each insertion is skipped
     * when the list already contains an item equal under Requirement.equals.
     */
    private void addSpecialItems() {
        if (requirements == null) {
            requirements = new ArrayList();
        }

        if (order == MenuSelectRequirementsListView.WorkMode.UNCREATED_ORDER) {

            if (OrderController.getInstance().isCommentAllowed()) {
                Requirement commentField = new Requirement();
                commentField.setRequirementId(-100L);

                if (!requirements.contains(commentField))
                    requirements.add(0, commentField);
            }

            if (OrderController.getInstance().isPhoneAllowed()) {
                Requirement phoneRequirement = new Requirement();
                phoneRequirement.setRequirementId(-200L);
                if (!requirements.contains(phoneRequirement))
                    requirements.add(OrderController.getInstance().isCommentAllowed() ? 1 : 0, phoneRequirement);
            }
        }
    }

    /**
     * Only the last requirement of a burst is delivered: three edits 100 ms apart produce one
     * callback 250 ms after the last edit, even if they touched different rows. Errors are logged
     * through AppLogger. Each call adds one more subscription to the container.
     */
    private void subscribeChanges() {
        if (subscriptions != null) {
            final AppLogger logger = AppLogger.getInstance();
            subscriptions.add(requirementSubject.debounce(250, TimeUnit.MILLISECONDS)
                            .subscribeOn(IoScheduler.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(r -> dispatchChange((Requirement) r),
                                    error -> logger.logException((Throwable) error)));
        }
    }

    public void setMode(RequirementsAdapter2.Mode mode) {
        this.mode = mode;
    }

    public List getRequirements() {
        return requirements;
    }

    /**
     * Storing the container also subscribes at once. Calling this twice with the same container
     * adds a second subscription.
     */
    public void setSubscriptions(CompositeDisposable subscriptions) {
        this.subscriptions = subscriptions;
        subscribeChanges();
    }

    /**
     * Special rows are added according to the current order setting, so setOrder has to be called
     * first.
     */
    public void setRequirements(List requirements) {
        this.requirements = requirements;
        addSpecialItems();
    }

    public void setListener(RequirementListener listener) {
        this.listener = listener;
    }

    public void setOrder(MenuSelectRequirementsListView.WorkMode order) {
        this.order = order;
    }

    @Override
    public int getItemCount() {
        int size = 0;

        if (requirements != null)
            size = requirements.size();

        return size;
    }

    /**
     * A requirement row returns its value type's ordinal; it must have a non-null value. Any other
     * item returns its id cast to int. A null list or a null entry gives -1, which
     * onCreateViewHolder turns into a link row with no text resource.
     */
    @Override
    public int getItemViewType(int position) {
        if (requirements != null) {
            Requirement requirement = (Requirement) requirements.get(position);
            if (requirement != null) {
                if (requirement.isRequirement())
                    return requirement.getValue().getValueType().ordinal();
                else
                    return (int) requirement.getRequirementId();
            }
        }
        return -1;
    }

    /**
     * The case numbers must follow the declaration order of ValueType, because getItemViewType
     * produces them with ordinal(). Unknown numbers, including the special ids, return null.
     */
    private Requirement.ValueType toValueType(int viewType) {
        switch (viewType) {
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
                break;
        }
        return null;
    }

    /**
     * A null type from toValueType leads to the link view branch, which also reapplies the app
     * locale before the view is built. -1 and -2 in the layout params are MATCH_PARENT width and
     * WRAP_CONTENT height.
     */
    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        Requirement.ValueType type = toValueType(viewType);
        if (type != null) {
            switch (type) {
                case BOOL:
                    view = new BoolRequirementView(context);
                    break;
                case NUM:
                    view = new NumberRequirementView(context);
                    break;
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    view = new AttrView(context);
                    break;
                case STR:
                    view = new TextRequirementView(context);
                    break;
                default:
                    view = null;
            }
        } else {
            applyLocale();
            LinkToOtherViewView v = new LinkToOtherViewView(context);
            v.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);

            if (viewType == -100) {
                v.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == -200) {
                v.setTextResource(R.string.menu_select_other_phone_desc);
            }

            v.setArrowColor(R.color.accent);
            view = v;
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

        return new RequirementViewHolder(view, viewType);
    }

    /**
     * The RecyclerView is kept only for the delayed scroll in onRepeatTouch.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    /**
     * Marking the holder not recyclable keeps it out of the recycled pool, so it is not reused for
     * another position while it carries listeners bound to this requirement and position. A null
     * list binds nothing.
     */
    public void bindRequirement(RequirementViewHolder holder, int position) {
        if (requirements != null) {
            holder.setIsRecyclable(false);
            holder.bind((Requirement) requirements.get(position), position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindRequirement((RequirementViewHolder) holder, position);
    }
}
