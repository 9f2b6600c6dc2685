/*
 * There is one callback for each result of dragging an order card.
 */
package app.ui.jaldato;

/**
 * Outcome of a drag on an order card: released past the update or the cancel mark, or moved far
 * enough to change the order time.
 */
public interface OrderActionsListener {
    void onOrderUpdated();

    void onOrderCancelled();

    void onOrderTimeChanged();
}
