/*
 * A RecyclerView adapter shared by the pre-screen chip rows: subclasses supply only each item's
 * text and id, and this class inflates, binds and wires clicks. setItems replaces the list without
 * notifying the view. The caller then applies a DiffUtil result built from an ItemsDiffCallback of
 * the old and new lists, or notifies the view itself.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The list plumbing of the pre-screen's horizontal chip rows (AddressesAdapter, AnimationCallback):
 * one TextView chip per item, inflated from the row's layout; a click reports the id the item had
 * when its chip was bound.
 */
public abstract class ChipsAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int id);
    }

    protected final Context context;
    private final int layoutId;
    private List<T> items = new ArrayList<>();
    private OnItemClickListener listener;

    protected ChipsAdapter(Context context, @LayoutRes int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    protected abstract CharSequence getTitle(T item);

    protected abstract int getId(T item);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<T> items) {
        // The given list is kept, not copied, so later changes to it show on the next bind; null
        // becomes an empty list.
        this.items = items != null ? items : new ArrayList<>();
    }

    public List<T> getItems() {
        return items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast throws; binding casts the same
        // view again.
        TextView view = (TextView) LayoutInflater.from(context).inflate(layoutId, parent, false);
        // An empty ViewHolder subclass is enough because the root view is the only view used.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        T item = items.get(position);
        ((TextView) holder.itemView).setText(getTitle(item));
        int id = getId(item);
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at click time, so one set after binding still gets clicks, and
            // with none set a click does nothing.
            if (listener != null) {
                listener.onItemClick(id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The list sizes of a diff; a row's diff callback says which items and contents are the same. */
    public abstract static class ItemsDiffCallback<T> extends DiffUtil.Callback {

        protected final List<T> newItems;
        protected final List<T> oldItems;

        /**
         * Takes the new list first, the reverse of the old-then-new order of the size methods.
         */
        protected ItemsDiffCallback(List<T> newItems, List<T> oldItems) {
            this.newItems = newItems;
            this.oldItems = oldItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }
    }
}
