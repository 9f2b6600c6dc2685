/*
 * Builds the orders history view on a themed context and drives it the way its presenter would: it
 * sets up the adapter and hands it order items, or sets up one order's actions. The checks then
 * read the view's single content frame, where the sub-screen being shown is the only child.
 */
package evmevio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.orders.OrdersHistoryManager;
import kotlin.Unit;
import orderhistory.OrderFeedbackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The orders history screen's view: one sub-screen at a time in its content frame. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryViewTest {

    private static OrdersHistoryItem order(long id) {
        // Every order has no entries, fixed start and end times and a cost of 350; only the id
        // varies.
        return new OrdersHistoryItem(id, Collections.emptyList(), "20261214100000", "20261214103000", 350.0);
    }

    /** The history list shows the presenter's orders, alone and once however often it is shown. */
    @Test
    public void ordersListShowsTheGivenOrdersOnce() {
        OrdersHistoryView view = new OrdersHistoryView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.TaxophoneTheme));
        ArrayList<OrdersHistoryItem> orders = new ArrayList<>();
        orders.add(order(1));
        orders.add(order(2));

        view.setupOrdersAdapter(index -> kotlin.Unit.INSTANCE); // the presenter does this first
        view.setOrderItems(orders);
        // The same list is handed over twice: the frame must still hold one list screen, and that
        // list must have two items, not four.
        view.setOrderItems(orders);

        ViewGroup content = view.findViewById(R.id.evmevio_content);
        assertEquals(1, content.getChildCount());
        RecyclerView list = content.getChildAt(0).findViewById(R.id.history_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The feedback block opens for an order whose crew came without a favourite kind, as for an ordinary crew. */
    @Test
    public void feedbackOpensForACrewWithoutAFavouriteKind() {
        // This test needs a real activity to attach the view to, with the app theme wrapped around
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrdersHistoryView view = new OrdersHistoryView(new ContextThemeWrapper(activity, R.style.TaxophoneTheme));
        activity.setContentView(view);
        CrewInfo crew = new CrewInfo();
        crew.setId(12);
        crew.setDriverId(9);
        crew.setFavoriteKind(null); // as read from "favourite_kind": null
        // The crew is cached with id 12 and driver 9, the same two ids that the order's details
        // below point to.
        OrdersHistoryManager.getInstance().cacheCrew(crew);
        OrdersHistoryItem order = order(3);
        OrderDetails details = new OrderDetails();
        details.setCrewId(12);
        details.setDriverId(9);
        order.setHistoryItemDetails(details);

        // All four action callbacks do nothing; only the feedback block's state is read
        // afterwards.
        view.setupItemActions(order, () -> Unit.INSTANCE, () -> Unit.INSTANCE, () -> Unit.INSTANCE,
                path -> Unit.INSTANCE);

        ViewGroup content = view.findViewById(R.id.evmevio_content);
        assertEquals("usual", ((OrderFeedbackView) content.getChildAt(0)).getFavoriteKind());
    }
}
