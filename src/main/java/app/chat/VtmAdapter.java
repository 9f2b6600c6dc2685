/*
 * Shows a list of VtmInfo entries, each with the company name on up to three lines, a logo loaded
 * by Glide and a background that marks the selected entry. While a logo loads, the progress bar is
 * shown and the logo hidden; the Glide listener swaps them back on success or failure. setVtms
 * replaces the list and calls notifyDataSetChanged, so new data shows at once.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.recyclerdecor.BaseListAdapter;

import app.log.AppLogger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.view.EllipsizedTextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class VtmAdapter extends BaseListAdapter {
    private final Context context;
    /**
     * Read from resources once per adapter and used as both width and height of every logo
     * request.
     */
    private final int iconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
    /**
     * Starts empty rather than null; setVtms may still store null, and getItemCount then returns
     * 0.
     */
    private List<VtmInfo> vtms = new ArrayList();

    @Override
    public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VtmViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((VtmViewHolder) viewHolder, position);
    }

    public void bindItem(VtmViewHolder viewHolder, int position) {
        viewHolder.bind(this.vtms.get(position), position);
    }

    @Override
    public int getItemCount() {
        List<VtmInfo> list = this.vtms;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    public void setVtms(List<VtmInfo> vtms) {
        this.vtms = vtms;
        notifyDataSetChanged();
    }

    public VtmAdapter() {
        // Glide.with is given the application context, so logo requests follow the application's
        // lifetime rather than a screen's.
        this.context = TaxophoneApplication.instance();
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        /**
         * These initializers run after super(itemRootView) has set itemView, so the lookups find
         * this row's views.
         */
        private final EllipsizedTextView nameView = this.itemView.findViewById(R.id.item_vtm_name);
        private final ImageView logoView = this.itemView.findViewById(R.id.item_vtm_logo);
        private final ProgressBar loadingBar = this.itemView.findViewById(R.id.vtm_icon_load_wait_bar);

        VtmViewHolder(View itemRootView) {
            super(itemRootView);
            this.rootView = itemRootView.findViewById(R.id.item_vtm_view);
            this.nameView.setMaxLines(3);
        }

        private RequestListener<Drawable> createImageListener() {
            return new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    VtmViewHolder.this.loadingBar.setVisibility(View.GONE);
                    VtmViewHolder.this.logoView.setVisibility(View.VISIBLE);
                    VtmViewHolder.this.logoView.setImageResource(R.drawable.ic_launcher);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return showImage(resource, model, target, dataSource, isFirstResource);
                }

                // Returning false lets Glide still place the loaded drawable into the target. An
                // exception while switching visibility is logged and does not stop the load.
                public boolean showImage(Drawable currentResource, Object model, Target<Drawable> target, DataSource currentDataSource, boolean isFirstResource) {
                    try {
                        VtmViewHolder.this.loadingBar.setVisibility(View.GONE);
                        VtmViewHolder.this.logoView.setVisibility(View.VISIBLE);
                        return false;
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                        return false;
                    }
                }
            };
        }

        private void loadLogo(VtmInfo vtm) {
            RequestBuilder<Drawable> requestBuilder;
            // A non-empty icon path loads from that path, with the launcher icon as the error
            // fallback; otherwise the launcher drawable itself is loaded. Both requests skip the
            // disk cache, crop to the centre at iconSize square and cross-fade in over 250 ms.
            if (vtm.getIconsPath() != null && !vtm.getIconsPath().isEmpty()) {
                requestBuilder = Glide.with(VtmAdapter.this.context).load(vtm.getIconsPath()).override(VtmAdapter.this.iconSize, VtmAdapter.this.iconSize).listener(createImageListener()).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().error(R.drawable.ic_launcher);
            } else {
                requestBuilder = Glide.with(VtmAdapter.this.context).load(ContextCompat.getDrawable(VtmAdapter.this.context, R.drawable.ic_launcher)).override(VtmAdapter.this.iconSize, VtmAdapter.this.iconSize).listener(createImageListener()).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop();
            }
            requestBuilder.transition(DrawableTransitionOptions.withCrossFade(250)).into(this.logoView);
        }

        private void applySelectionBackground(VtmInfo vtm) {
            if (vtm.isSelected()) {
                this.rootView.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
            } else {
                this.rootView.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
            }
        }

        void bind(VtmInfo vtm, int position) {
            this.nameView.setText(vtm.getCompanyName());
            applySelectionBackground(vtm);
            // The bar and logo are reset before loadLogo, so a reused row hides the previous
            // entry's logo while the new one loads.
            this.loadingBar.setVisibility(View.VISIBLE);
            this.logoView.setVisibility(View.INVISIBLE);
            loadLogo(vtm);
            VtmAdapter.this.bindClick(this.rootView, position);
        }
    }
}
