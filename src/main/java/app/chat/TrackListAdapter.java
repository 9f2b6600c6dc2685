/*
 * Drives an editable route list: row 0 is the departure, the last row is the arrival and the rows
 * between are stops. All rows are AddressBeforeCreating objects held in a list shared with the
 * caller and changed in place. Drag and swipe callbacks from ItemTouchListener reorder or remove
 * entries, and the delete and add buttons on each row feed TrackListListener. Behaviour splits on
 * mode. An uncreated order allows every edit, while a created order checks OrderController's
 * canCancelByState and feature flags before letting the departure row, the buttons or the drag
 * handles be used. Each change is reported to the listener and to AnalyticsTracker.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsTracker;
import app.ui.recyclerdecor.BaseListAdapter;
import app.order.OrderController;
import app.touch.DragStartListener;
import app.touch.ItemTouchListener;
import app.touch.ViewHolderStateListener;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import com.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import com.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import java.util.Collections;
import java.util.List;

public class TrackListAdapter extends BaseListAdapter implements ItemTouchListener {

    private Context context;
    private List tracks;
    /**
     * Optional; every callback is skipped when it is null.
     */
    private TrackListListener listener;
    /**
     * Lazily created highlight drawable, shared by all rows once built.
     */
    private Drawable background;
    /**
     * Must be set before a drag handle is touched, since onDragTouch calls it without a null
     * check.
     */
    private DragStartListener dragListener;
    /**
     * Read by each holder's constructor to pick the address view's work mode, so it must be set
     * before rows are created; later changes do not reach rows already built.
     */
    private MenuTrackListView.DisplayType mode = MenuTrackListView.DisplayType.UNCREATED_ORDER;

    public TrackListAdapter(Context context) {
        this.context = context;
    }

    private void sendStopRemoveEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_stop_remove_from_track", new Bundle());
    }

    public void setTracks(List tracks) {
        // Keeps the caller's list by reference and changes it on remove and move; no notify is
        // issued here.
        this.tracks = tracks;
    }

    public void setMode(MenuTrackListView.DisplayType mode) {
        this.mode = mode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragListener(DragStartListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public void onItemDismiss(int position) {
        // No position check here: in an uncreated order the swiped row is removed whatever its
        // index.
        if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            tracks.remove(position);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onTrackChanged();

                // The stop-removal analytics event fires only when a listener is set.
                sendStopRemoveEvent();
            }
        } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // The departure row (position 0) can be removed only while the order can still be
            // cancelled by state; other rows always can.
            if (position <= 0 && !isCreatedOrderEditable()) {
                return;
            }

            tracks.remove(position);
            notifyItemRemoved(position);

            if (listener != null) {
                listener.onTrackChanged();
                listener.onCreatedOrderChanged();
            }
        } else {
            // Any other mode ignores the swipe and logs nothing.
            return;
        }

        // Reached after a removal in either mode.
        AnalyticsTracker.getInstance().logNotificationEvent();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            // Adjacent swaps carry the item step by step, so every other row keeps its order.
            // Example: a move from 1 to 3 swaps (1,2) then (2,3); the item at 1 ends at 3, and the
            // old items 2 and 3 move up to 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            AnalyticsTracker.getInstance().logMapEvent();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackChanged();

                AnalyticsTracker.getInstance().logEventWithBundle("on_stop_move_from_track", new Bundle());
            }
        } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // In a created order, a move that touches the departure row, as source or target, is
            // allowed only while canCancelByState holds.
            if (fromPosition == 0 || toPosition == 0) {
                if (!isCreatedOrderEditable()) {
                    return;
                }
            }

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(tracks, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(tracks, i, i - 1);
                }
            }

            AnalyticsTracker.getInstance().logMapEvent();
            notifyItemMoved(fromPosition, toPosition);

            if (listener != null) {
                listener.onTrackChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        if (tracks != null) {
            return tracks.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TrackItemHolder) holder, position);
    }

    public boolean isCreatedOrderEditable() {
        // Shared gate for departure edits, swipes, moves and drag handles in created orders.
        return OrderController.getInstance().canCancelByState();
    }

    public List getTrackList() {
        return this.tracks;
    }

    public void bindItem(TrackItemHolder holder, int position) {
        // Elements must be AddressBeforeCreating; the cast throws otherwise.
        AddressBeforeCreating address = (AddressBeforeCreating) tracks.get(position);
        holder.bind(address, position);
    }

    @Override
    public TrackItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_item, viewGroup, false);
        return new TrackItemHolder(view);
    }

    public interface TrackListListener {

        void onAddStopClicked();

        void onCreatedOrderChanged();

        void onTrackChanged();
    }

    class TrackItemHolder extends RecyclerView.ViewHolder implements ViewHolderStateListener {
        private final ImageButton deleteButton;
        private final CompoundSimpleTextView addressView;
        private final View rootView;
        private final View backgroundView;

        public TrackItemHolder(View view) {
            super(view);
            this.addressView = view.findViewById(R.id.address_item);
            this.addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }

            this.deleteButton = view.findViewById(R.id.action_button);
            this.rootView = view.findViewById(R.id.root);
            this.backgroundView = view.findViewById(R.id.background);
        }

        @Override
        public void onItemSelected() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // After 250 ms every row is rebound. new Handler() binds to the calling thread's
            // Looper, so this must run on a thread that has one, such as the UI thread.
            new Handler().postDelayed(()-> notifyDataSetChanged(), 250);
        }

        @Override
        public void onItemCleared() {
            // The drawable is built once and cached on the adapter; if the resource lookup
            // returned null, the next call tries again.
            if (background == null) {
                background = createSelectedBackground();
            }

            if (background != null)
                backgroundView.setBackground(background);
        }

        private boolean isPositionNotFirst(int position) {
            return position > 0;
        }

        void bind(AddressBeforeCreating addressBeforeCreating, int position) {
            // A null entry returns early, leaving the row's previous bindings in place and
            // skipping onAttached.
            if (addressBeforeCreating != null) {
                bindAddressType(addressBeforeCreating, position);

                updateDeleteButton(position);

                updateDraggable(addressBeforeCreating, position);

                bindClick(rootView, position);

                updateInteractable(position);
            } else {
                return;
            }
            addressView.onAttached();
        }

        private View.OnClickListener createAddClickListener() {
            return view -> {
                onAddClick(view);
            };
        }

        private void onAddClick(View view) {
            if (listener != null) {
                listener.onAddStopClicked();
            }
        }

        private View.OnClickListener createDeleteClickListener(int position) {
            return view -> {
                onDeleteClick(position, view);
            };
        }

        private void onDeleteClick(int position, View view) {
            // position was captured when the row was bound. The check keeps the departure row from
            // deletion and ignores a position that has fallen past the end after earlier removals.
            if (position > 0 && position < tracks.size()) {
                tracks.remove(position);
                // A full rebind rather than notifyItemRemoved, so every row recomputes its role
                // (departure, stop or arrival) and its click listeners capture fresh positions.
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onTrackChanged();

                    if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                        listener.onCreatedOrderChanged();
                    }
                }

                // Unlike swipe removal, these analytics events fire even without a listener.
                sendStopRemoveEvent();
                AnalyticsTracker.getInstance().logNotificationEvent();
            }
        }

        private boolean isMiddleFilled(int position) {
            if (tracks == null) {
                return false;
            }
            if (position >= 0 && position < tracks.size()) {
                AddressBeforeCreating addr = (AddressBeforeCreating) tracks.get(position);
                // True only for a stop or arrival row whose address is present and not empty; row
                // 0 is always false.
                return position > 0 && addr != null && !addr.isEmptyAddress();
            }
            return false;
        }

        private boolean onDragTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragListener.onStartDrag(this);
            }
            // Returning false leaves the touch unconsumed, so the view's own handling still runs.
            return false;
        }

        private void setDeleteEnabled(boolean isEnabled) {
            deleteButton.setEnabled(isEnabled);
            // Disabled buttons stay visible at 40% opacity unless the caller also hides them.
            deleteButton.setAlpha(isEnabled ? 1f : 0.4f);
        }

        private void bindAddressType(AddressBeforeCreating addressBeforeCreating, int position) {
            this.addressView.setInitialAddress(addressBeforeCreating);
            // Checks run in order, so a one-row list is treated as departure, not arrival.
            // Example: with three rows, 0 is departure, 1 is stop number 1 and 2 is arrival.
            if (position == 0) {
                this.addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == tracks.size() - 1) {
                this.addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                deleteButton.setImageDrawable(BitmapUtils.createStateSelector(context, R.drawable.icon_add, R.color.accent, R.color.accent_darken));
                // Returns early so the add icon set for the arrival row is not replaced by the
                // remove icon below.
                return;
            } else {
                this.addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                addressView.setStopIndex(position);
            }
            deleteButton.setImageDrawable(BitmapUtils.createStateSelector(context, R.drawable.ic_remove_addr, R.color.auth_view_toolbar_action_color, R.color.favorite_search_back_color));
        }

        private void updateInteractable(int position) {
            // Only the departure row of a created order can be shown disabled; it stays
            // interactable while the order can be cancelled by state.
            if (position == 0 && mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                if (OrderController.getInstance().canCancelByState()) {
                    addressView.setInteractable(true);
                } else {
                    addressView.showDisabled();
                }
            } else {
                addressView.setInteractable(true);
            }
        }

        private void updateDeleteButton(int position) {
            boolean isChatEnabled = OrderController.getInstance().isChatEnabled();
            boolean isCombined = OrderController.getInstance().isCombinedEnabled();
            // Visibility and enabled state are decided first; the click listener is chosen
            // afterwards from the position alone.
            if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                setDeleteEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);
            } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // A combined order without chat whose last entry is still an empty address hides
                // the button on that last row.
                if (!isChatEnabled && isCombined && tracks != null && ((AddressBeforeCreating) tracks.get(tracks.size() - 1)).isEmptyAddress() && position == tracks.size() - 1) {
                    deleteButton.setVisibility(View.GONE);
                    setDeleteEnabled(false);
                    deleteButton.setOnClickListener(null);
                } else if (!OrderController.getInstance().isMultiAddressEnabled()) {
                    setDeleteEnabled(false);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    // Enabled only for filled stop or arrival rows. Row 0 is INVISIBLE rather than
                    // GONE, so it keeps the button's space.
                    setDeleteEnabled(isMiddleFilled(position));
                    deleteButton.setVisibility(isPositionNotFirst(position) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // The last row's button adds a stop, the middle rows' buttons delete their own row,
            // and row 0 gets no click handler. Example: with four rows, rows 1 and 2 delete and
            // row 3 adds.
            if (position > 0) {
                if (position == tracks.size() - 1) {
                    deleteButton.setOnClickListener(createAddClickListener());
                } else {
                    deleteButton.setOnClickListener(createDeleteClickListener(position));
                }
            } else {
                deleteButton.setOnClickListener(null);
            }
        }

        private void updateDraggable(AddressBeforeCreating addressBeforeCreating, int position) {
            boolean isChatEnabled = OrderController.getInstance().isChatEnabled();
            boolean isCombined = OrderController.getInstance().isCombinedEnabled();
            if (mode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (mode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // Hides the handle on the last row of a two-row combined order without chat whose
                // last address is empty, while the order is editable.
                if (!isChatEnabled && isCombined && tracks != null && ((AddressBeforeCreating) tracks.get(tracks.size() - 1)).isEmptyAddress() && position == tracks.size() - 1 && isCreatedOrderEditable()
                        && tracks.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else if (tracks == null || position != 0) {
                    if (tracks != null && !((AddressBeforeCreating) tracks.get(tracks.size() - 1)).isEmptyAddress()) {
                        addressView.getDraggableView().setEnabled(true);
                        addressView.getDraggableView().setVisibility(View.VISIBLE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                } else if (tracks == null || tracks.size() != 1) {
                    if (tracks != null && !((AddressBeforeCreating) tracks.get(tracks.size() - 1)).isEmptyAddress()) {
                        addressView.getDraggableView().setEnabled(isCreatedOrderEditable());
                        addressView.getDraggableView().setVisibility(isCreatedOrderEditable() ? View.VISIBLE : View.GONE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                } else {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                }
            }

            // Attached on every bind. Android calls onTouch only for an enabled view, and a GONE
            // view gets no touches, so the flags above decide whether a drag can start.
            addressView.getDraggableView().setOnTouchListener((view, event) -> onDragTouch(view, event));
        }

        private Drawable createSelectedBackground() {
            Drawable background = ResourcesCompat.getDrawable(TaxophoneApplication.instance().getResources(), R.drawable.track_address_selected_background, null);
            if (background != null) {
                // Alpha 30 out of 255 gives a faint tint, about 12% opacity.
                background.setAlpha(30);
            }
            return background;
        }
    }
}
