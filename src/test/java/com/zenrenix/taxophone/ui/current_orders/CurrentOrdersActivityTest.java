package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import currentorders.CurrentOrdersTab;
import currentorders.CurrentOrdersView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The current orders list, opened from its starter: signed out, the orders load fails and the list
 * says it is empty instead of spinning.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersActivityTest {

    @Test
    public void signedOutTheOrdersTabEndsInTheEmptyMessage() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        CurrentOrdersActivity.start(Robolectric.buildActivity(android.app.Activity.class).setup().get(), CurrentOrdersTab.ORDERS);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class, intent).setup().get();

        ViewGroup container = activity.findViewById(R.id.content_container);
        assertTrue(container.getChildAt(0) instanceof CurrentOrdersView2);

        TextView empty = activity.findViewById(R.id.orders_list_empty);
        for (int i = 0; i < 30 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.orders_activity_empty_list), empty.getText().toString());
    }
}
