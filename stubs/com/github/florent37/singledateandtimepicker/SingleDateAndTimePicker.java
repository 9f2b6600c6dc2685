/*
 * Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker, not served
 * here), not the library: a small working replacement. Three wheels (day, hour, minute) of text
 * rows; tapping a row above or below the middle one turns that wheel to it. The choice stays
 * within the min/max dates and on the minute step, and each change the user makes is told to the
 * date-changed listeners.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final Calendar selected = Calendar.getInstance();
    private final Wheel days = new Wheel(Calendar.DAY_OF_YEAR, "EEE d MMM");
    private final Wheel hours = new Wheel(Calendar.HOUR_OF_DAY, "HH");
    private final Wheel minutes = new Wheel(Calendar.MINUTE, "mm");
    private Date minDate;
    private Date maxDate;
    private int stepMinutes = 1;
    private int visibleItemCount = 5;
    private float textSize = 16 * getResources().getDisplayMetrics().scaledDensity;
    private int textColor = Color.GRAY;
    private int selectedTextColor = Color.BLACK;
    private int selectorColor = Color.TRANSPARENT;

    /**
     * attrs only reaches LinearLayout. The library reads its picker_ attributes (text colours,
     * text size, visible item count and the like) from XML, but this stub reads none, so only the
     * setters change the look. The library also has a constructor taking just a Context, which
     * this stub lacks.
     */
    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        addView(days, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        addView(hours, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(minutes, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        select(selected);
    }

    /** Turns the wheels to the date (kept within the bounds and on the step); listeners are not told. */
    public void selectDate(Calendar calendar) {
        select(calendar);
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        select(selected);
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        select(selected);
    }

    public void setStepSizeMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, stepMinutes);
        select(selected);
    }

    public void setDisplayDays(boolean display) {
        days.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayHours(boolean display) {
        hours.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMinutes(boolean display) {
        minutes.setVisibility(display ? VISIBLE : GONE);
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        refresh();
    }

    public void setTextSize(int textSizePx) {
        textSize = textSizePx;
        refresh();
    }

    public void setTextColor(int color) {
        textColor = color;
        refresh();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        refresh();
    }

    public void setSelectorColor(int color) {
        selectorColor = color;
        refresh();
    }

    private void select(Calendar calendar) {
        selected.setTimeInMillis(calendar.getTimeInMillis());
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        roundToStep(selected, true);
        if (minDate != null && selected.getTime().before(minDate)) {
            selected.setTime(minDate);
            roundToStep(selected, true);
        }
        if (maxDate != null && selected.getTime().after(maxDate)) {
            selected.setTime(maxDate);
            roundToStep(selected, false);
        }
        refresh();
    }

    /** Seconds dropped, minutes moved onto the step: up, or down when up is false. */
    private void roundToStep(Calendar calendar, boolean up) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int rest = calendar.get(Calendar.MINUTE) % stepMinutes;
        if (rest != 0) {
            calendar.add(Calendar.MINUTE, up ? stepMinutes - rest : -rest);
        }
    }

    private void onUserTurned() {
        Date date = selected.getTime();
        String displayed = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault()).format(date);
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, date);
        }
    }

    private void refresh() {
        days.refresh();
        hours.refresh();
        minutes.refresh();
    }

    /** A column of visibleItemCount rows around the selected value of one calendar field. */
    private final class Wheel extends LinearLayout {
        private final int field;
        private final String pattern;

        Wheel(int field, String pattern) {
            super(SingleDateAndTimePicker.this.getContext());
            this.field = field;
            this.pattern = pattern;
            setOrientation(VERTICAL);
        }

        /** The selection turned by this many rows; hours and minutes roll within their day and hour. */
        private Calendar turned(int rows) {
            Calendar calendar = (Calendar) selected.clone();
            if (field == Calendar.DAY_OF_YEAR) {
                calendar.add(field, rows);
            } else {
                calendar.roll(field, rows * (field == Calendar.MINUTE ? stepMinutes : 1));
            }
            return calendar;
        }

        void refresh() {
            int half = visibleItemCount / 2;
            while (getChildCount() != half * 2 + 1) {
                if (getChildCount() > half * 2 + 1) {
                    removeViewAt(getChildCount() - 1);
                } else {
                    TextView row = new TextView(getContext());
                    row.setGravity(Gravity.CENTER);
                    addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            for (int i = 0; i < getChildCount(); i++) {
                final int rows = i - half;
                TextView row = (TextView) getChildAt(i);
                row.setText(format.format(turned(rows).getTime()));
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                row.setTextColor(rows == 0 ? selectedTextColor : textColor);
                row.setBackgroundColor(rows == 0 ? selectorColor : Color.TRANSPARENT);
                // Rows are chosen only by tapping. In the library the wheels scroll and fling
                // under a drag; nothing here reacts to dragging.
                row.setOnClickListener(rows == 0 ? null : v -> turn(rows));
            }
        }

        private void turn(int rows) {
            if (!SingleDateAndTimePicker.this.isEnabled()) {
                return;
            }
            select(turned(rows));
            onUserTurned();
        }
    }
}
