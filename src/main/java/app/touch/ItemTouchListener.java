/*
 * Receives adapter positions for a dismissed item and for an item moved between positions.
 */
package app.touch;

public interface ItemTouchListener {
    void onItemDismiss(int position);
    void onItemMove(int fromPosition,int toPosition);
}
