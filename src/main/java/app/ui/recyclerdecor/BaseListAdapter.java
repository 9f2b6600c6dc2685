/*
 * Base RecyclerView adapter whose bindClick and bindLongClick attach view listeners that report
 * the bound position to one optional ItemClickListener.
 */
package app.ui.recyclerdecor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener {
        void onItemClick(final int position);
    }

    private ItemClickListener onItemClickListener;

    // handlers

    private boolean handleLongClick(final int position, final View view) {
        // Returning true consumes the long press, so Android delivers no click for it.
        return true;
    }

    private void handleClick(int position, View view) {
        if (onItemClickListener != null) {
            // The position is the one captured at bind time; when no listener is set, the click is
            // dropped.
            onItemClickListener.onItemClick(position);
        }
    }

    // binders

    protected void bindLongClick(final View view, final int position) {
        view.setOnLongClickListener(v -> handleLongClick(position, v));
    }

    protected void bindClick(final View view, final int position) {
        view.setOnClickListener(v -> handleClick(position, v));
    }

    public void setItemClickListener(final ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
