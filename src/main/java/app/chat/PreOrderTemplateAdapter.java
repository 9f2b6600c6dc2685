/*
 * Lists pre-order templates as chips, each showing the template's time string with a selected or
 * unselected background and text color. setTemplates copies the given items into an adapter-owned
 * list. bind passes each valid row's title view and position to the base adapter's bindClick.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.PreOrderTemplate;

import java.util.ArrayList;
import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

public class PreOrderTemplateAdapter extends BaseListAdapter {
    private List<PreOrderTemplate> templates;

    @Override
    public PreOrderTemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreOrderTemplateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pre_order_template_layout, parent, false));
    }

    /**
     * The list is created on first use and then reused. Because the items are cleared and then
     * copied in, later changes to the caller's list do not reach the adapter, and null or empty
     * input leaves it empty. No change notification is sent here.
     */
    public void setTemplates(List<PreOrderTemplate> templates) {
        if (this.templates == null) {
            this.templates = new ArrayList();
        }
        this.templates.clear();
        if (templates != null && !templates.isEmpty()) {
            this.templates.addAll(templates);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int itemIndex) {
        bindItem((PreOrderTemplateViewHolder) holder, itemIndex);
    }

    /**
     * Reached only for positions below getItemCount, which stays 0 until setTemplates has created
     * the list.
     */
    public void bindItem(PreOrderTemplateViewHolder holder, int itemIndex) {
        holder.bind(this.templates.get(itemIndex), itemIndex);
    }

    @Override
    public int getItemCount() {
        List<PreOrderTemplate> list = this.templates;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public class PreOrderTemplateViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public PreOrderTemplateViewHolder(View rootView) {
            super(rootView);
            this.titleView = rootView.findViewById(R.id.template_title);
        }

        /**
         * A null template, or one failing isCorrect, only clears the text and returns, so the
         * background, color and click binding left from an earlier bind stay in place.
         */
        void bind(PreOrderTemplate template, int position) {
            if (template == null || !template.isCorrect()) {
                this.titleView.setText(null);
                return;
            }
            TaxophoneApplication application = TaxophoneApplication.getApplication();
            if (template.isSelected()) {
                this.titleView.setBackgroundResource(R.drawable.chip_selected_background);
                this.titleView.setTextColor(ContextCompat.getColor(application, R.color.white));
            } else {
                this.titleView.setBackgroundResource(R.drawable.chip_unselected_background);
                this.titleView.setTextColor(ContextCompat.getColor(application, R.color.order_history_text_color));
            }
            this.titleView.setText(template.getTimeString());
            PreOrderTemplateAdapter.this.bindClick(this.titleView, position);
        }
    }
}
