/*
 * Backs a RecyclerView of saved addresses held as plain Objects, accepting DisplayingAddress or
 * HistoryAddress items. setItems replaces the list, onCreateViewHolder builds an AddressView row
 * with its delete icon shown, and onBindViewHolder converts each item with toDisplayingAddress,
 * binds it and wires both click paths. Delete clicks reach the DeleteListener through
 * onDeleteClicked, which reads the row's live position.
 */
package app.favorite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import address.model.DisplayingAddress;
import address.model.RouteAddressKind;
import app.ui.recyclerdecor.BaseListAdapter;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.view.view.main_menu.AddressView;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorite addresses list of the favorites screen: one AddressView row (with its delete icon,
 * favorite kind) per saved address; a row click goes to the item click listener, the row's delete button
 * to the DeleteListener with the row's current position.
 */
public class FavoriteAddressAdapter extends BaseListAdapter<FavoriteAddressAdapter.FavoriteAddressHolder> {

    public interface DeleteListener {
        void onDelete(int position);
    }

    /**
     * May be null; onCreateViewHolder then uses the parent's context.
     */
    private final Context context;
    /**
     * Typed Object because setItems accepts a list of any type; only DisplayingAddress and
     * HistoryAddress items are shown.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Null until setDeleteListener is called; while null, delete clicks do nothing.
     */
    private DeleteListener deleteListener;

    public FavoriteAddressAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the list; the caller refreshes the rows (notifyDataSetChanged).
     */
    public void setItems(List<?> newItems) {
        // Clearing first and then copying means a null list empties the adapter, and later changes
        // to the caller's list do not reach it.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
    }

    public Object getItem(int position) {
        // Out-of-range positions, including NO_POSITION (-1), give null instead of throwing.
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    public void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FavoriteAddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(context != null ? context : parent.getContext());
        // A saved address can be deleted from its row: the row shows the delete icon that the
        // main menu's rows show for a removable stop, and its text ends before the row's icons.
        view.setDisplayType(AddressView.DisplayType.USUAL);
        ImageView deleteIcon = view.findViewById(R.id.icon_delete_address);
        // The icon is made visible once, at creation, and binding never hides it, so every
        // recycled row keeps it.
        deleteIcon.setImageResource(R.drawable.selector_delete_addr);
        deleteIcon.setVisibility(View.VISIBLE);
        // MATCH_PARENT width makes each row span the full width of the list.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FavoriteAddressHolder(view);
    }

    @Override
    public void onBindViewHolder(FavoriteAddressHolder holder, int position) {
        DisplayingAddress address = toDisplayingAddress(items.get(position));
        // An item of neither accepted type converts to null, so bind is skipped, but both click
        // listeners are still set below.
        if (address != null) {
            holder.bind(address);
        }
        // bindClick receives the position as it was at binding, unlike the delete path.
        bindClick(holder.itemView, position);
        // A new listener is set on every bind, replacing the one a recycled view had for its
        // earlier item.
        holder.addressView.setDeleteAddressClickListener(v -> onDeleteClicked(holder));
    }

    private void onDeleteClicked(FavoriteAddressHolder holder) {
        // The position is read at click time, so rows moved since binding report where they are
        // now; a row already removed (NO_POSITION) is ignored.
        int position = holder.getAdapterPosition();
        if (deleteListener != null && position != RecyclerView.NO_POSITION) {
            deleteListener.onDelete(position);
        }
    }

    /**
     * A HistoryAddress is wrapped in a new DisplayingAddress on every bind; no converted copy is
     * kept.
     */
    private static DisplayingAddress toDisplayingAddress(Object item) {
        if (item instanceof DisplayingAddress) return (DisplayingAddress) item;
        if (item instanceof HistoryAddress) return new DisplayingAddress((HistoryAddress) item);
        return null;
    }

    public static class FavoriteAddressHolder extends RecyclerView.ViewHolder {

        final AddressView addressView;

        public FavoriteAddressHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder always creates an AddressView.
            addressView = (AddressView) itemView;
        }

        void bind(DisplayingAddress address) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(RouteAddressKind.SUGGESTED);
        }
    }
}
