/*
 * Shows OrderAbortedDialog2 in a bare activity and checks that its button notifies the listener
 * exactly once and removes the dialog.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The aborted order's alert, as the active order screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class OrderAbortedDialog2Test {

    private int dismissals;

    @Test
    public void okTellsTheListenerOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OrderAbortedDialog2 dialog = new OrderAbortedDialog2();
        // Counts the calls, so a listener fired twice would show as 2.
        dialog.setListener(() -> dismissals++);
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), OrderAbortedDialog2.class.getName());
        // Runs the pending show transaction so the dialog's views exist before the click.
        ShadowLooper.idleMainLooper();

        dialog.requireDialog().findViewById(R.id.order_aborted_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, dismissals);
        // The click must also remove the fragment, not only notify the listener.
        assertFalse(dialog.isAdded());
    }
}
