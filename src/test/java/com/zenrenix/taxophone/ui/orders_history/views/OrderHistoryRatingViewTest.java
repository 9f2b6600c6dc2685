/*
 * Checks that OrderHistoryRatingView, bound to an order whose details have not loaded yet, shows
 * the feedback answers once a state reply carrying feedback has been merged into that same order
 * and the view is attached again.
 */
package com.zenrenix.taxophone.ui.orders_history.views;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.orders.OrdersHistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history detail's feedback block, shown for an order before and after its details load. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryRatingViewTest {

    /** The answers before the bracketed comment show once the order's details have loaded. */
    @Test
    public void answersShowOnceTheDetailsLoad() {
        // The view is inflated against a real, set-up activity so that its layout and resources
        // resolve.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrderHistoryRatingView rating = new OrderHistoryRatingView(activity, null);
        OrdersHistoryItem order = new Gson().fromJson("{\"order_id\":5,\"state\":\"finished\"}", OrdersHistoryItem.class);
        rating.setHistoryItem(order);
        // This first attach happens while the order has no feedback, which is the "before" half of
        // the case.
        rating.onAttached();

        OrderForStateResponse state = new Gson().fromJson("{\"order_id\":5,\"state\":\"finished\","
                + "\"feedback\":{\"rating\":5,\"text\":\"Fast;Polite(nice driver)\"}}", OrderForStateResponse.class);
        // applyOrderState writes the feedback onto the same order object the view already holds,
        // so no new setHistoryItem call is needed.
        OrdersHistoryManager.getInstance().applyOrderState(state, order);
        // The second onAttached makes the view read the order again, now with feedback.
        rating.onAttached();

        TextView answers = rating.findViewById(R.id.order_history_answers);
        // The text "Fast;Polite(nice driver)" is split on ';' into one answer per line, and the
        // bracketed part is left out, giving "Fast\nPolite".
        assertEquals("Fast\nPolite", answers.getText().toString());
        assertEquals(View.VISIBLE, answers.getVisibility());
    }
}
