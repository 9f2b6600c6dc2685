/*
 * Builds the pre-screen's address chip list and tells DiffUtil how to match old and new address
 * lists. prepareItems filters the raw addresses and appends the add chip, and the base adapter
 * shows the result. The listener compares the reported id with -1 to tell the add chip from a real
 * address.
 */
package adapters;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent and favourite addresses of the pre-screen as a horizontal row of chips, ending with an
 * "add address" chip. A click reports the address id; the add chip has the id -1.
 */
public class AddressesAdapter extends ChipsAdapter<HistoryAddress> {

    /**
     * DiffUtil also matches the add chip by this id, so the chip counts as the same item in every
     * update.
     */
    private static final int ADD_ADDRESS_ID = -1;

    public AddressesAdapter(Context context) {
        super(context, R.layout.list_item_pre_screen_address);
    }

    /**
     * The addresses that have a title, in the given order, and the add chip after them.
     */
    public List<HistoryAddress> prepareItems(List<HistoryAddress> addresses) {
        List<HistoryAddress> prepared = new ArrayList<>();
        // A null list throws here. Null entries and entries without an id or title are dropped:
        // three addresses, one of them untitled, give two address chips and the add chip, three
        // items in all.
        for (HistoryAddress address : addresses) {
            if (address != null && address.getId() != null && address.getTitle() != null) {
                prepared.add(address);
            }
        }
        // Appended even when no address passes, so an empty input still yields one item.
        HistoryAddress addItem = new HistoryAddress();
        addItem.setId(ADD_ADDRESS_ID);
        addItem.setTitle(context.getString(R.string.favorite_addr_activity_new_addr_add));
        prepared.add(addItem);
        return prepared;
    }

    @Override
    protected CharSequence getTitle(HistoryAddress address) {
        return address.getTitle();
    }

    @Override
    protected int getId(HistoryAddress address) {
        return address.getId();
    }

    public static class DiffCallback extends ItemsDiffCallback<HistoryAddress> {

        public DiffCallback(List<HistoryAddress> newItems, List<HistoryAddress> oldItems) {
            super(newItems, oldItems);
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
