/*
 * Shows a list of OrderCancelReason items as radio-style rows, each with the reason's name and an
 * icon that reflects its selected flag. setReasons stores the list without notifying the view, and
 * getItemCount reads it. onBindViewHolder casts each element and lets the holder style its row,
 * then passes the row container and position to the inherited bindClick.
 */
package app.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.recyclerdecor.BaseListAdapter;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

public class RequirementsAdapter3 extends BaseListAdapter {

    private final Context context;
    /**
     * Raw list whose elements must be OrderCancelReason, since bindHolder casts them; null means
     * zero rows.
     */
    private List reasons;

    public RequirementsAdapter3(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        List list = reasons;
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RequirementsHolder) holder, position);
    }

    public void bindHolder(RequirementsHolder holder, int position) {
        holder.bind((OrderCancelReason) reasons.get(position), position);
    }

    @Override
    public RequirementsHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new RequirementsHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_requirements, viewGroup, false));
    }

    public void setReasons(List reasons) {
        // Only swaps the reference; the RecyclerView is not notified here, so rows refresh only on
        // a later notify or rebind.
        this.reasons = reasons;
    }

    class RequirementsHolder extends RecyclerView.ViewHolder {
        private final ViewGroup itemsContainer;
        private final ImageView iconView;
        private final TextView titleView;

        RequirementsHolder(View view) {
            super(view);
            this.itemsContainer = view.findViewById(R.id.item_requirements_view);
            this.titleView = view.findViewById(R.id.item_requirements_title);
            this.iconView = view.findViewById(R.id.item_requirements_icon);
        }

        void bind(OrderCancelReason reason, int position) {
            // Both branches set the icon, text color and typeface, so a recycled row never keeps
            // the styling of the reason it showed before.
            boolean isSelected = reason.isSelected();
            this.titleView.setText(reason.getName());
            if (isSelected) {
                this.iconView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(RequirementsAdapter3.this.context, R.drawable.icon_radio_button_active));
                this.titleView.setTextColor(ContextCompat.getColor(RequirementsAdapter3.this.context, R.color.custom_cancel_reason_color_selected));
                this.titleView.setTypeface(null, Typeface.BOLD);
            } else {
                this.iconView.setImageResource(R.drawable.icon_chek_inactive);
                this.titleView.setTextColor(ContextCompat.getColor(RequirementsAdapter3.this.context, R.color.custom_cancel_reason_color));
                this.titleView.setTypeface(null, Typeface.NORMAL);
            }
            bindClick(this.itemsContainer, position);
        }
    }
}
