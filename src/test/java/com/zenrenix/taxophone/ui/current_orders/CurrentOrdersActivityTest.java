/*
 * Builds CurrentOrdersActivity from the Intent its starter fires for the ORDERS tab. One test
 * waits on the real main looper until the orders load ends in the empty message. The other binds a
 * single OrdersAdapter row first to a draft order and then to a created prior order, checking that
 * the second bind undoes what the first one hid.
 */
package com.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import currentorders.CurrentOrdersTab;
import currentorders.CurrentOrdersView2;
import ui.orders.OrdersAdapter;

import java.util.ArrayList;
import java.util.Arrays;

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
        // The ORDERS tab puts CurrentOrdersView2 first in the content container.
        assertTrue(container.getChildAt(0) instanceof CurrentOrdersView2);

        TextView empty = activity.findViewById(R.id.orders_list_empty);
        // The load finishes off the main thread, so the test polls. Each round sleeps 100 ms and
        // idles the main looper, for at most 30 rounds (about 3 seconds), ending early once the
        // message shows.
        for (int i = 0; i < 30 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.orders_activity_empty_list), empty.getText().toString());
    }

    /**
     * A row that showed the order being made (its arrival area hidden, as the service does not ask
     * for a destination) and is then reused for a prior order shows that order's destination, and
     * not the draft's status.
     */
    @Test
    public void aRowReusedAfterTheDraftShowsThePriorOrdersDestination() {
        Application app = RuntimeEnvironment.getApplication();
        CurrentOrdersActivity.start(Robolectric.buildActivity(android.app.Activity.class).setup().get(), CurrentOrdersTab.ORDERS);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class, intent).setup().get();
        // Gson skips fields with the given modifiers. The JSON yields an accepted prior order 78
        // with two addresses, the second of which, Mira 10, is what the row must show.
        OrderForStateResponse state = new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create()
                .fromJson("{\"order_id\":78,\"state\":\"accepted\",\"is_prior\":true,\"create_time\":\"20250301120000\","
                        + "\"source_time\":\"20250301123000\",\"addresses\":[{\"address\":\"Lenina 1\"},{\"address\":\"Mira 10\"}]}",
                        OrderForStateResponse.class);
        OrdersAdapter adapter = new OrdersAdapter();
        // Position 0 holds the draft (UncreatedOrder) and position 1 the created order. setItems
        // gets a mutable list.
        adapter.setItems(new ArrayList<>(Arrays.asList(new UncreatedOrder(), new CreatedOrder(state))));
        // One row, bound to the draft and then, as the list scrolls, recycled for the prior order.
        OrdersAdapter.OrderViewHolder row = adapter.onCreateViewHolder(activity.findViewById(R.id.orders_recycler), 0);
        adapter.onBindViewHolder(row, 0);
        TextView arrival = row.itemView.findViewById(R.id.arrival_placeholder);
        // The draft hides the arrival area, and the next bind must undo that.
        assertEquals(View.GONE, arrival.getVisibility());

        // The same holder is rebound to position 1, as happens when a scrolled-off row is
        // recycled.
        adapter.onBindViewHolder(row, 1);

        assertEquals(View.VISIBLE, arrival.getVisibility());
        assertTrue(arrival.getText().toString().contains("Mira 10"));
        // The status must not keep the draft's text from the first bind.
        assertNotEquals(app.getString(R.string.order_list_state_uncreated),
                ((TextView) row.itemView.findViewById(R.id.order_status)).getText().toString());
    }
}
