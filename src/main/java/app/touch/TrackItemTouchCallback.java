/*
 * Handles drag and swipe for a RecyclerView list and forwards moves and dismissals as adapter
 * positions to an ItemTouchListener. Up and down dragging starts on long press for every row.
 * Swipe directions are worked out per row from the display state set through setOrderState and
 * from OrderController's cancel, chat and combine flags. Item-view swipe is off, so a swipe has to
 * be started explicitly through ItemTouchHelper.startSwipe. Every view holder handled here must
 * implement ViewHolderStateListener, because selection changes and clearView cast to it.
 */
package app.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import java.util.List;

import app.chat.TrackListAdapter;
import app.order.OrderController;

/**
 * ItemTouchCallback implementation
 */
public class TrackItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives move and dismiss positions; when it is a TrackListAdapter, its track list is also
     * read to protect the last row.
     */
    private final ItemTouchListener listener;

    /**
     * Starts as UNCREATED_ORDER, which lets every row be swiped until setOrderState changes it.
     */
    private MenuTrackListView.DisplayType orderState = MenuTrackListView.DisplayType.UNCREATED_ORDER;

    /**
     * Read fresh on each call, so a change in cancel ability applies at the next getMovementFlags.
     */
    private boolean isSwipeEnabled() {
        return OrderController.getInstance().canCancelByState();
    }

    /**
     * UNCREATED_ORDER and any state other than CREATED_ORDER allow every position; CREATED_ORDER
     * refuses position 0, and refuses every row when the order cannot be cancelled in its current
     * state.
     */
    private boolean canDismissAt(int position) {
        if (orderState == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            return true;
        } else if (orderState == MenuTrackListView.DisplayType.CREATED_ORDER) {
            if (position != 0 && isSwipeEnabled()) {
                boolean isChatEnabled = OrderController.getInstance().isChatEnabled();
                boolean isCombineEnabled = OrderController.getInstance().isCombinedEnabled();

                // The last-row guard applies only when chat is off, combine is on and the listener
                // is a TrackListAdapter. Example: with a list of 3, position 1 may be swiped and
                // position 2 may not; a null or empty list skips the guard.
                if (!isChatEnabled && isCombineEnabled && listener instanceof TrackListAdapter) {
                    List<?> list = ((TrackListAdapter)listener).getTrackList();

                    // Never swipe last TrackListView element
                    return list == null || list.isEmpty() || position != list.size() - 1;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private int getSwipeDirs(int position) {
        // Allows both horizontal directions or neither; START and END follow the layout direction.
        return canDismissAt(position) ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
    }

    public TrackItemTouchCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while adapter updates are
        // pending; -1 is not 0, so in CREATED_ORDER such a holder still gets swipe flags when
        // cancelling is allowed.
        final int swipeFlags = getSwipeDirs(viewHolder.getAdapterPosition());
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                     RecyclerView.ViewHolder source,
                     RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the item has moved, so the listener is expected to
        // reorder its data for these positions.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so START and END swipes both dismiss.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When the state is idle, ItemTouchHelper may pass a null holder, so the cast happens only
        // for drag or swipe start; it throws ClassCastException if the holder lacks
        // ViewHolderStateListener.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((ViewHolderStateListener) viewHolder).onItemCleared();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onChildDraw(Canvas c,
                  RecyclerView recyclerView,
                  RecyclerView.ViewHolder viewHolder,
                  float dX,
                  float dY,
                  int actionState,
                  boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float maxWidth = viewHolder.itemView.getWidth();
            // Example: width 400 and dX -100 give progress 0.25 and alpha 0.75; at a full-width
            // offset alpha reaches 0. Drag states fall through to the default drawing.
            final float swipeProgress = Math.abs(dX) / maxWidth;
            viewHolder.itemView.setAlpha(1.0f - swipeProgress);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive);
        }
    }

    /**
     * Takes effect the next time ItemTouchHelper asks for movement flags.
     */
    public void setOrderState(MenuTrackListView.DisplayType state) {
        orderState = state;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs after the default reset of the view, then tells the holder through onItemSelected
        // that the interaction ended.
        super.clearView(recyclerView, viewHolder);
        ((ViewHolderStateListener) viewHolder).onItemSelected();
    }

}
