package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent and favourite addresses of the pre-screen as a horizontal row of chips, ending with an
 * "add address" chip. A click reports the address id; the add chip has the id -1.
 */
public class AddressesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int addressId);
    }

    private static final int ADD_ADDRESS_ID = -1;

    private final Context context;
    private List<HistoryAddress> items = new ArrayList<>();
    private OnItemClickListener listener;

    public AddressesAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The addresses that have a title, in the given order, and the add chip after them.
     */
    public List<HistoryAddress> prepareItems(List<HistoryAddress> addresses) {
        List<HistoryAddress> prepared = new ArrayList<>();
        for (HistoryAddress address : addresses) {
            if (address != null && address.getId() != null && address.getTitle() != null) {
                prepared.add(address);
            }
        }
        HistoryAddress addItem = new HistoryAddress();
        addItem.setId(ADD_ADDRESS_ID);
        addItem.setTitle(context.getString(R.string.favorite_addr_activity_new_addr_add));
        prepared.add(addItem);
        return prepared;
    }

    public void setItems(List<HistoryAddress> items) {
        this.items = items != null ? items : new ArrayList<>();
    }

    public List<HistoryAddress> getItems() {
        return items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item_pre_screen_address, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HistoryAddress address = items.get(position);
        ((TextView) holder.itemView).setText(address.getTitle());
        int addressId = address.getId();
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(addressId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class DiffCallback extends DiffUtil.Callback {

        private final List<HistoryAddress> newItems;
        private final List<HistoryAddress> oldItems;

        public DiffCallback(List<HistoryAddress> newItems, List<HistoryAddress> oldItems) {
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

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getId().equals(newItems.get(newItemPosition).getId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).isTheSameAddress(newItems.get(newItemPosition));
        }
    }
}
