/*
 * Lists suggested addresses in AddressView rows and fades each row in the first time scrolling
 * reaches a new, higher position. setAddresses replaces the list, resets the fade tracker and
 * redraws everything. Binding fills the AddressView and runs the fade check. Detaching a row
 * cancels its animation and restores full opacity, so a recycled view is not left half
 * transparent.
 */
package app.chat;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import address.model.DisplayingAddress;
import address.model.RouteAddressKind;
import app.ui.recyclerdecor.BaseListAdapter;
import com.zenrenix.taxophone.view.view.main_menu.AddressView;

import java.util.ArrayList;

public class SuggestedAddressAdapter extends BaseListAdapter {

    private ArrayList addresses = new ArrayList();
    /**
     * Highest position already faded in; -1 means none yet, so position 0 animates on the first
     * bind.
     */
    private int lastAnimatedPosition = -1;

    private void animateIn(View view, int i) {
        // Example: after rows 0 to 5 have faded in, scrolling back to row 2 skips the fade because
        // 2 is not above 5.
        if (i > this.lastAnimatedPosition) {
            view.setAlpha(0.0f);
            view.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).setDuration(350L).start();
            lastAnimatedPosition = i;
        }
    }

    @Override
    public int getItemCount() {
        if (addresses != null)
            return addresses.size();
        return 0;
    }

    public ArrayList getAddresses() {
        return addresses;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SuggestedAddressHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        unbindHolder(((SuggestedAddressHolder) holder));
    }

    public void bindItem(SuggestedAddressHolder holder, int position) {
        DisplayingAddress address = (DisplayingAddress) addresses.get(position);
        holder.bind(address,position);
        // holder.bind already ran the fade check on this same view, so this second call sees the
        // position equal to lastAnimatedPosition and does nothing.
        animateIn(holder.itemView, position);
    }

    @Override
    public SuggestedAddressHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        AddressView view = new AddressView(viewGroup.getContext());
        view.setDisplayType(AddressView.DisplayType.LIST);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SuggestedAddressHolder(view);
    }

    public void unbindHolder(SuggestedAddressHolder holder) {
        // Clearing first stops a fade that was cut off midway; alpha is then forced back to 1 so
        // the reused view is fully visible.
        holder.clearState();
        super.onViewDetachedFromWindow(holder);
    }

    public void setAddresses(ArrayList addresses) {
        this.addresses = addresses;
        this.lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Same as setAddresses over a copy of the list (the favorites screen hands read-only lists);
     * a null list clears the rows.
     */
    public void setItems(java.util.List items) {
        setAddresses(items != null ? new ArrayList(items) : new ArrayList());
    }

    public class SuggestedAddressHolder extends RecyclerView.ViewHolder {

        private final AddressView address;

        public SuggestedAddressHolder(View itemView) {
            super(itemView);
            address = (AddressView) itemView;
        }

        public void bind(DisplayingAddress addr, int position) {
            address.setSuggestedDisplayingAddress(addr);
            address.setDisplayingType(RouteAddressKind.SUGGESTED);
            animateIn(address,position);
        }

        void clearState() {
            address.clearAnimation();
            itemView.setAlpha(1.0f);
        }
    }

}
