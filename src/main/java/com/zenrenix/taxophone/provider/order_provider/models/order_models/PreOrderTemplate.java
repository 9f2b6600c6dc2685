/*
 * One pre-order time choice in minutes, with a selection flag, which is rendered as a short
 * localized label. getTimeString and isCorrect read the minimum pre-order minutes from
 * OrderController on each call, so both the label and validity follow that setting. Equality and
 * the hash use only time, so the selected flag is ignored.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.order.OrderController;

@Keep
public class PreOrderTemplate {

    private final static int MINUTES_IN_DAY = 1440;
    private final static int MINUTES_IN_HOUR = 60;

    private final int time;
    private boolean selected;

    public PreOrderTemplate(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    public String getTimeString() {
        Context application = TaxophoneApplication.getApplication();
        // The "nearest" threshold comes from getMinPreOrderMinutes; a time equal to it shows the
        // nearest label instead of a duration.
        final int MINUTES_NEAREST = OrderController.getInstance().getMinPreOrderMinutes();
        // Example: 1530 gives 1 day, 1 hour and 30 minutes, and 90 gives 1 hour and 30 minutes;
        // exactly 1440 falls to the hours branch as 24 hours and 0 minutes, and exactly 60 to the
        // minutes branch.
        if (time != MINUTES_NEAREST) {
            if (time > MINUTES_IN_DAY) {
                int days = time / MINUTES_IN_DAY;
                int hours = (time - days * MINUTES_IN_DAY) / MINUTES_IN_HOUR;
                int minutes = time - days * MINUTES_IN_DAY - hours * MINUTES_IN_HOUR;
                // Each branch strips commas, dots, colons, semicolons and hyphens from the
                // formatted text.
                return String.format(application.getString(R.string.time_day_hours_minutes_abbr), days, hours, minutes).replaceAll("[,.:;-]", "");
            } else if (time > 60) {
                int hours = time / MINUTES_IN_HOUR;
                int minutes = time - hours * MINUTES_IN_HOUR;
                return String.format(application.getString(R.string.time_hours_minutes_abbr), hours, minutes).replaceAll("[,.:;-]", "");
            } else {
                return String.format(application.getString(R.string.time_minutes_abbr), time).replaceAll("[,.:;-]", "");
            }
        } else {
            return application.getString(R.string.pre_order_time_template_nearest);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * A time equal to the minimum is valid; anything smaller is not.
     */
    public boolean isCorrect() {
        return time >= OrderController.getInstance().getMinPreOrderMinutes();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PreOrderTemplate template = (PreOrderTemplate) obj;
        return time == template.time;
    }

    @Override
    public int hashCode() {
        return time;
    }

    @Override
    public String toString() {
        return "PreOrderTemplate{" +
                "time=" + time +
                ", selected=" + selected +
                '}';
    }
}
