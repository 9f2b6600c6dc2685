/*
 * Keeps in-memory lists of order history items and crew records. The getters hand out the live
 * lists, so changes made by callers show up here. setOrders can swap in any list, including null,
 * which is why clear and removeItem check for null first.
 */
package historycache;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class HistoryItemStore {

    private List<OrdersHistoryItem> orders;
    private List<CrewInfo> crews;

    public HistoryItemStore() {
        orders = new ArrayList<>();
        crews = new ArrayList<>();
    }

    public void clear() {
        if (orders != null)
            orders.clear();

        if (crews != null)
            crews.clear();
    }

    public List<CrewInfo> getCrews() {
        return crews;
    }

    public List<OrdersHistoryItem> getOrders() {
        return orders;
    }

    /**
     * Dispatches on the runtime type and ignores any other object. List.remove drops only the
     * first element equal to the argument.
     */
    public void removeItem(Object object) {
        if (object instanceof OrdersHistoryItem) {
            OrdersHistoryItem orderItem = (OrdersHistoryItem) object;

            if (orders == null || orders.isEmpty())
                return;

            orders.remove(orderItem);
        } else if (object instanceof CrewInfo) {
            CrewInfo crewInfo = (CrewInfo) object;

            if (crews == null || crews.isEmpty())
                return;

            crews.remove(crewInfo);
        }
    }

    public void setOrders(List<OrdersHistoryItem> orders) {
        this.orders = orders;
    }
}
