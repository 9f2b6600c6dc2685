/*
 * Opens DateTimePickerDialog the way the order screens do, starting 29 days after the minimum
 * pre-order date, and turns the day wheel past the limit. It expects the chosen date to be clamped
 * inside MenuSelectPreOrderView.DateBounds, aligned to five minutes and within five minutes of the
 * maximum, and the dialog to be dismissed.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

/** The date dialog, opened as the order screens open it, keeps the picked date within the pre-order bounds. */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickerDialogTest {

    /**
     * Written by the selection listener and stays null until a date is reported.
     */
    private Date picked;

    @Test
    public void dateTurnedPastTheLimitIsKeptWithinTheBounds() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Date min = MenuSelectPreOrderView.DateBounds.getMinDate().getTime();
        // Starting one day short of the 30-day range means two more days crosses the maximum.
        Calendar nearTheLimit = MenuSelectPreOrderView.DateBounds.getMinDate();
        nearTheLimit.add(Calendar.DAY_OF_MONTH, 29);

        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setInitialDate(nearTheLimit);
        dialog.setPickerEnabled(true);
        dialog.setSelectionListener(new DateTimePickerDialog.SelectionListener() {
            @Override
            public void onDateSelected(Date date) {
                picked = date;
            }

            @Override
            public void onCancelled() {
            }
        });
        // Idling the main looper lets the fragment transaction run, so the dialog's view exists
        // before it is searched.
        dialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        ShadowLooper.idleMainLooper();

        // the user turns the day wheel two days on (second row below the middle), past the 30-day limit
        ViewGroup picker = dialog.requireView().findViewById(R.id.works_datetime);
        // The picker's first child is the day wheel.
        ViewGroup days = (ViewGroup) picker.getChildAt(0);
        // The middle row is the current day, so the second row below it is two days on.
        // performClick returns true only when a click listener handled the row.
        assertTrue(days.getChildAt(days.getChildCount() / 2 + 2).performClick());
        // After this button press the assertions below expect a reported date and a dismissed
        // dialog.
        dialog.requireView().findViewById(R.id.cancel_button).performClick();
        ShadowLooper.idleMainLooper();

        assertNotNull(picked);
        // false is the argument this test uses to get the maximum date.
        Date max = MenuSelectPreOrderView.DateBounds.getMaxDate(false).getTime();
        assertFalse(picked.before(min));
        assertFalse(picked.after(max));
        // The clamped date lies less than five minutes before the maximum, so it was pulled back
        // to the bound.
        assertTrue(max.getTime() - picked.getTime() < 5 * 60_000L);
        Calendar chosen = Calendar.getInstance();
        chosen.setTime(picked);
        // The reported date still falls on a five-minute step.
        assertEquals(0, chosen.get(Calendar.MINUTE) % 5);
        assertFalse(dialog.isAdded());
    }
}
