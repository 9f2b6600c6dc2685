/*
 * Lets the user pick a date, or a date and time, on a SingleDateAndTimePicker and returns it
 * through a SelectionListener. onCreateView inflates the layout and sets up the header and
 * buttons. setupPicker then applies the step, the visible items, the columns and optional bounds,
 * and posts refreshPicker, which moves the wheels to the initial or current date through
 * clampDate. selectedDate is the shared state: clampDate sets it, onPickerDateChanged replaces it
 * only with in-range values while limiting is on, and OK hands it to the listener. The setters
 * decide mode, bounds, step and the reset button before the dialog is shown, and onResume sizes
 * the window from the width ratio and the font scale.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import app.dialog2.AppDialogFragment;
import app.util3.DisplayUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Диалог выбора даты (и, в режиме DATE_TIME, времени) заказа;
 * при включённом ограничении дата держится в допустимом диапазоне.
 */
public class DateTimePickerDialog extends AppDialogFragment {

    /**
     * In this class onCancelled comes only from the reset button; OK calls onDateSelected, with
     * null if no date has been stored yet.
     */
    public interface SelectionListener {
        void onDateSelected(Date date);
        void onCancelled();
    }

    public enum PickerMode {
        DATE,
        DATE_TIME
    }

    public DateTimePickerDialog(){
        // Base share of the screen width; computeWidthRatio scales it by the font size.
        this.widthRatio = 0.75f;
    }

    //#########################################################################

    private int headerResId;
    private Calendar initialCalendar;
    private SelectionListener selectionListener;
    /**
     * Stays false unless setPickerEnabled is called; setupPicker applies it to the picker.
     */
    private boolean enabled;
    /**
     * On by default, so the date is kept between DateBounds.getMinDate() and getMaxDate(false)
     * unless turned off.
     */
    private boolean limitToRange = true;
    private boolean stepFiveMinutes = true;
    private boolean showReset;
    private PickerMode mode = PickerMode.DATE_TIME;
    /**
     * Assigned in onCreateView, and setupPicker and refreshPicker expect it to be set by then.
     */
    private SingleDateAndTimePicker picker;

    private final float widthRatio;

    /**
     * Value handed to onDateSelected; null until clampDate or an in-range wheel change sets it.
     */
    private Date selectedDate;

    //#########################################################################
    //#### Проверка валидности введёной даты и исправление ее в случае если она не валидна

    private void onPickerDateChanged(String s, Date aDate) {
        // The bounds are read again on each change, because getMinDate() may depend on the
        // current time.
        Date low  = MenuSelectPreOrderView.DateBounds.getMinDate().getTime();
        Date high = MenuSelectPreOrderView.DateBounds.getMaxDate(false).getTime();

        // Out-of-range changes are ignored and selectedDate keeps its last accepted value, so a
        // date outside the bounds read here is never stored.
        if (!limitToRange ||
            (aDate.compareTo(low) >= 0 &&
             aDate.compareTo(high) <= 0))
        {
            selectedDate = aDate;
        }
    }

    private void clampDate(Calendar cal) {
        if (picker == null ||
            cal == null)
        {
            return;
        }

        if (limitToRange) {
            final Calendar min = MenuSelectPreOrderView.DateBounds.getMinDate();
            final Calendar max = MenuSelectPreOrderView.DateBounds.getMaxDate(false);

            // Dates before the minimum move up to it and dates after the maximum move down to it,
            // e.g. 09:00 with a 10:00 minimum becomes 10:00; the caller's Calendar is not
            // modified, only the local reference is replaced.
            if (cal.compareTo(min) < 0) {
                cal = min;
            } else if (cal.compareTo(max) > 0) {
                cal = max;
            }
        }

        // The wheels and selectedDate are set together, so the displayed date and the value OK
        // reports agree.
        picker.selectDate(cal);
        selectedDate = cal.getTime();
    }

    //#########################################################################

    private void setupPicker() {
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        // Every wheel change goes through onPickerDateChanged, which filters it against the
        // bounds.
        picker.addOnDateChangedListener(this::onPickerDateChanged);
        picker.setEnabled(enabled);
        picker.setSelectorColor(ContextCompat.getColor(ctx, R.color.accent));

        // Steps are five minutes unless setStepFiveMinutes(false) was called.
        if (stepFiveMinutes) {
            picker.setStepSizeMinutes(5); // шаг минут — 5
        } else {
            picker.setStepSizeMinutes(1);
        }

        picker.setDisplayDays(true);

        picker.setVisibleItemCount(5);

        // The picker gets bounds only when limiting is on; the same bounds are checked again on
        // every change and in clampDate.
        if (limitToRange) {
            picker.setMinDate(MenuSelectPreOrderView.DateBounds.getMinDate().getTime());
            picker.setMaxDate(MenuSelectPreOrderView.DateBounds.getMaxDate(false).getTime());
        }

        // In DATE mode the hour and minute columns are hidden and only days are shown.
        picker.setDisplayHours (mode == PickerMode.DATE_TIME);
        picker.setDisplayMinutes(mode == PickerMode.DATE_TIME);

        // Posted so that the initial date is selected after the current setup pass, once the
        // picker is fully configured.
        picker.post(this::refreshPicker);
    }

    //#########################################################################

    private float computeWidthRatio() {
        final Context ctx = getContext();
        if (ctx == null) {
            return widthRatio;
        }

        final Resources res = ctx.getResources();
        final Configuration config = res.getConfiguration();

        // Larger fonts widen the dialog, up to full width: 0.75 at fontScale 1.2 gives 0.9, and at
        // 1.5 it gives 1.125, which is capped to 1.0.
        return Math.min(
                1.0f,
                widthRatio * config.fontScale);
    }

    /**
     * Установить заголовок и настроить кнопки
     */
    private void setupButtons(View v) {
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        final TextView header = v.findViewById(R.id.header);

        // A custom header resource takes priority over the mode default; text ending in a colon
        // has its colons removed, e.g. "Time:" becomes "Time".
        if (headerResId != 0) {
            String text = ctx.getString(headerResId);
            header.setText(text.endsWith(":") ? text.replace(":", "") : text);
        } else {
            header.setText(mode == PickerMode.DATE_TIME ?
                    R.string.special_transport_request_time_label : R.string.date_time_dialog_date_title);
        }

        header.setClickable(false);
        header.setFocusable(false);
        header.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text_color));
        header.setTypeface(null, Typeface.BOLD);

        final TextView resetButton = v.findViewById(R.id.reset_button);
        // The reset button is shown only after setShowReset(true); otherwise it is hidden and gets
        // no handler.
        if (showReset) {
            resetButton.setText(R.string.date_time_dialog_reset_button);
            resetButton.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text_color));
            resetButton.setTypeface(null, Typeface.BOLD);
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setOnClickListener(this::onResetClicked);
        } else {
            resetButton.setVisibility(View.GONE);
        }

        // The view with id cancel_button serves as the OK button here.
        final TextView applyButton = v.findViewById(R.id.cancel_button);
        applyButton.setText(R.string.app_ok);
        applyButton.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text_color));
        applyButton.setTypeface(null, Typeface.BOLD);
        applyButton.setOnClickListener(this::onOkClicked);

    }

    /**
     * Выставить колёса на начальную дату (или текущую, если она не задана).
     */
    private void refreshPicker() {
        // Without setInitialDate the current time is used.
        final Calendar cal = initialCalendar == null ?
                Calendar.getInstance() :
                initialCalendar;

        clampDate(cal);

        picker.invalidate();
    }

    //#########################################################################

    private void onResetClicked(View view) {
        // Reset reports a cancellation instead of a date and then closes the dialog.
        if (selectionListener != null) {
            selectionListener.onCancelled();
        }

        dismiss();
    }

    private void onOkClicked(View view) {
        if (selectionListener != null) {
            selectionListener.onDateSelected(selectedDate);
        }

        dismiss();
    }

    //#########################################################################

    public void setHeaderResId(int headerResId) {
        this.headerResId = headerResId;
    }

    public void setInitialDate(Calendar cal) {
        this.initialCalendar = cal;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Before onCreateView only the flag is stored and setupPicker applies it later; after that the
     * picker is updated at once.
     */
    public void setPickerEnabled(boolean enabled) {
        this.enabled = enabled;

        if (picker != null) {
            picker.setEnabled(enabled);
        }
    }

    public void setMode(PickerMode mode) {
        this.mode = mode;
    }

    public void setLimitToRange(boolean limit) {
        this.limitToRange = limit;
    }

    public void setStepFiveMinutes(boolean step) {
        this.stepFiveMinutes = step;
    }

    public void setShowReset(boolean showReset) {
        this.showReset = showReset;
    }

    //#########################################################################

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        // The title feature is requested and the background cleared before the view is returned,
        // since the feature request must come before the content.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final View root = inflater.inflate(
                R.layout.layout_date_time_picker_dialog,
                container, false);

        picker = root.findViewById(R.id.works_datetime);
        if (getContext() != null) {
            picker.setTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_text_color));
            picker.setSelectedTextColor(ContextCompat.getColor(getContext(), R.color.time_picker_selected_text_color));
        }

        // The buttons read the mode and showReset, so the setters have to run before the dialog is
        // shown.
        setupButtons(root);

        setupPicker();

        // Both handlers only call dismiss(), so closing the dialog without a button does not
        // notify selectionListener.
        dialog.setOnDismissListener(this::onDismissed);
        dialog.setOnCancelListener(this::onCancelled);

        return root;
    }

    private void onCancelled(DialogInterface dialogInterface) {
        dismiss();
    }

    private void onDismissed(DialogInterface dialogInterface) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // The ratio is read in onResume, so a changed font scale takes effect when the dialog
        // resumes.
        final float widthRatio = computeWidthRatio();

        final WindowManager.LayoutParams params = window.getAttributes();
        // For example, a 1080 px screen at ratio 0.75 gives an 810 px wide window; the height
        // wraps its content.
        params.width  = (int)((double) DisplayUtils.getScreenWidth() * widthRatio);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(params);
    }
}
