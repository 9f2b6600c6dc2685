/*
 * Shows a list of transport items in a RecyclerView, one row per item, with its crew type name and
 * image, availability, a time range and a remove button. setItems replaces the shared items list
 * and redraws every row, and each TechViewHolder reads that list by position when bound. Rows also
 * read the current cars bundle and selected work type from JaldaToRepository, and the pending
 * order from OrderController. Remove and time taps go to the OnTechActionListener, and only when
 * the cars bundle allows manual select mode.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.recyclerdecor.BaseListAdapter;
import app.log.AppLogger;
import app.order.OrderController;
import app.departure.DepartureTimeManager;
import app.util3.DateUtils2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import settings2.JaldaToRepository;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

/**
 * Row views are created and bound only through TechViewHolder, which reads the items list of this
 * adapter instance.
 */
public class JaldaToAdapter extends BaseListAdapter {
    private final Context context;

    /**
     * The only data source for the rows. setItems fills it, and the adapter and its view holders
     * read it by position.
     */
    private final List<TransportItem> items = new ArrayList<>();

    /**
     * Two-line text for a time range: start label with %1$s, then finish label with %2$s.
     * bindTimeStatus passes the start and finish strings in that order.
     */
    private final static String timeRangeFormat;

    static {
        // Runs once when the class loads, so the application instance must already exist. The
        // labels are then fixed for the life of the process.
        Context appContext = TaxophoneApplication.instance();
        timeRangeFormat = appContext.getString(R.string.sp_trans_time_group_start_time) + " %1$s\n"
                + appContext.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    public JaldaToAdapter(Context context) {
        this.context = context;
    }

    /**
     * May stay null. Every click path checks it before calling, so taps without a listener do
     * nothing.
     */
    private OnTechActionListener listener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TechViewHolder.
        bindItem((TechViewHolder) holder, position);
    }

    @Override
    public TechViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_spec_transport, viewGroup, false);

        return new TechViewHolder(view);
    }

    public void bindItem(TechViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Null and empty input both end with an empty list. Otherwise the old contents are replaced by
     * a copy of the new elements.
     */
    public void setItems(List<TransportItem> newItems) {
        if (newItems != null && !newItems.isEmpty()) {
            items.clear();
            items.addAll(newItems);
        } else {
            items.clear();
        }

        // Rebinds every visible row, because no finer change is reported.
        notifyDataSetChanged();
    }

    public void setListener(OnTechActionListener listener) {
        this.listener = listener;
    }

    public interface OnTechActionListener {
        void onTechRemoveRequested(TransportItem item);
        void onTimeEditRequested(TransportItem item);
    }

    public class TechViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar loadingBar;

        private final ImageView techIcon;
        private final TextView  techStatusText;
        private final ImageView techStatusIcon;
        private final TextView  techNameText;
        private final ImageButton removeButton;
        private final View divider;
        private final TextView timeStatusText;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        TechViewHolder(View itemView) {
            super(itemView);

            loadingBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);

            techIcon = itemView.findViewById(R.id.tech_icon);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatusText = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            techNameText = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatusText = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * With a pending order, the date is moved into that order's departure time zone through
         * DepartureTimeManager. Without one, the date is returned unchanged.
         */
        private Date toDepartureTime(Date date) {
            UncreatedOrder uncreatedOrder = OrderController.getInstance()
                    .getUncreatedOrder();
            return
                    uncreatedOrder != null ?
                    DepartureTimeManager.getInstance()
                        .toCalendar(date, uncreatedOrder.getDepartureTimezone())
                        .getTime() :
                    date;
        }

        /**
         * Reads the item at the position captured when the row was bound. The listener only hears
         * about it when manual select mode is on.
         */
        private void onRemoveClick(CarsForOrderBundle carsBundle, int position, View view) {
            if (listener != null && carsBundle != null && carsBundle.isCanUseManualSelectMode()) {
                TransportItem item = items.get(position);
                listener.onTechRemoveRequested(item);
            }
        }

        private void onTimeClick(
                CarsForOrderBundle carsBundle,
                Context context,
                TransportItem carForSend,
                View view) {
            // A tap does nothing unless manual select mode is on. The colour flash runs even when
            // no listener is set.
            if (carsBundle != null && carsBundle.isCanUseManualSelectMode()) {
                flashTimeStatus(context);
                if (listener != null) {
                    listener.onTimeEditRequested(carForSend);
                }
            }
        }

        private void setTimeStatusColor(@ColorInt int color) {
            timeStatusText.setTextColor(color);
        }

        private void updateSetTimeIcon() {
            setTimeIcon.setImageDrawable(
                    BitmapUtils.tintDrawableWithColor(context,
                            R.drawable.ic_options_more,
                            R.color.accent));
        }

        private void bindTechName(CrewType crewType) {
            // An empty name leaves the previous text in place.
            if (!TextUtils.isEmpty(crewType.getName())) {
                techNameText.setText(crewType.getName());
            }
        }

        private void bindStatus(TransportItem techItem) {
            // true selects the available icon and text, false selects the unavailable ones, each
            // tinted with its own colour.
            if (techItem.status) {
                techStatusIcon.setImageDrawable(BitmapUtils
                        .tintDrawableWithColor(context, R.drawable.ic_tech_available,
                                R.color.spec_tech_btn_default));
                techStatusText.setText(R.string.special_transport_create_order_tech_available);
            } else {
                techStatusIcon.setImageDrawable(BitmapUtils
                        .tintDrawableWithColor(context, R.drawable.ic_tech_unavailable,
                                R.color.enabled_heart_color));
                techStatusText.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void loadTechImage(Context context, CrewType crewType) {
            // Cleared first so a recycled row does not briefly show the previous item's image.
            techIcon.setImageDrawable(null);
            if (!TextUtils.isEmpty(crewType.getImgPath())) {
                loadingBar.setVisibility(View.VISIBLE);
                // The path-based signature, with disk caching turned off, keeps an image from
                // being reused for a different path. The listener hides the progress bar once the
                // load ends either way.
                RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap()
                        .signature(new ImagePathKey(crewType))
                        .load(crewType.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(CrewInfo.getImagePlaceholder(crewType))
                        .listener(newLoadListener(loadingBar));

                requestBuilder.into(techIcon);
            } else {
                loadingBar.setVisibility(View.GONE);
                // Cancels any request still pending on this view from an earlier bind, so a late
                // result cannot replace the placeholder.
                Glide.with(context).clear(techIcon);
                techIcon.setImageDrawable(CrewInfo.getImagePlaceholder(crewType));
            }
        }

        private void bindRemoveButton(int position) {
            CarsForOrderBundle carsBundle =
                    JaldaToRepository.getInstance().getCarsBundle();

            // Shown only when a bundle exists and allows manual selection. With a null bundle the
            // button is hidden.
            removeButton.setVisibility(
                    carsBundle != null && carsBundle.isCanUseManualSelectMode() ?
                            View.VISIBLE :
                            View.GONE);

            // The bundle and position are captured now. A tap uses these values, not those current
            // at tap time.
            removeButton
                    .setOnClickListener(view -> onRemoveClick(carsBundle, position, view));
        }

        private void bindTimeClick(TransportItem carForSend, Context context) {
            CarsForOrderBundle carsBundle =
                    JaldaToRepository.getInstance().getCarsBundle();
            // The bundle is read once at bind time and passed to onTimeClick, which checks manual
            // select mode again.
            timeStatusClickable
                    .setOnClickListener(view -> onTimeClick(carsBundle, context, carForSend, view));
        }

        private void bindTimeStatus(TransportItem carForSend) {
            CarsForOrderBundle carsBundle =
                    JaldaToRepository.getInstance().getCarsBundle();
            // Hidden only when a bundle exists and forbids manual selection. A null bundle falls
            // through to the visible branch.
            if (carsBundle != null &&
                    !carsBundle.isCanUseManualSelectMode()) {
                timeStatusText.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatusText.setText(null);
            } else {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatusText.setVisibility(View.VISIBLE);
                // bind calls updateSetTimeIcon after this method, so this arrow drawable is
                // replaced by the tinted options icon.
                setTimeIcon.setImageDrawable(androidx.core.content.ContextCompat
                        .getDrawable(context, R.drawable.ic_arrow_default_v));

                // Three cases follow: both times set gives their range, neither set gives the
                // hint, and exactly one set derives the missing end from the order.
                if(carForSend.startTime != null && carForSend.finishTime != null) {
                    String startDateTime = DateUtils2.formatDateTimeSlash(toDepartureTime(carForSend.startTime));
                    String finishDateTime = DateUtils2.formatDateTimeSlash(toDepartureTime(carForSend.finishTime));
                    timeStatusText.setText(String.format(timeRangeFormat,
                            startDateTime, finishDateTime));
                } else if(carForSend.startTime == null && carForSend.finishTime == null) {
                    timeStatusText.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    // A missing order or work type leaves the text as it was.
                    UncreatedOrder uncreatedOrder = OrderController.getInstance()
                            .getUncreatedOrder();
                    WorkType workType = JaldaToRepository.getInstance()
                            .getSelectedWorkType();

                    if(uncreatedOrder != null && workType != null) {
                        Date orderStartTime = uncreatedOrder.getDepartureTimeInDateFormat();
                        // Without a departure date the range cannot be built, so the method
                        // returns and leaves the text untouched.
                        if(orderStartTime == null) return;

                        // Only a start is set, so the shown finish is the order departure plus the
                        // work type duration in hours. For example, a 10:00 departure and a
                        // duration of 3 give 13:00.
                        if (carForSend.startTime != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(orderStartTime);
                            // Calendar.HOUR is added to the departure date, not to the item's own
                            // start time.
                            calendar.add(Calendar.HOUR, workType.getDuration());
                            orderStartTime = calendar.getTime();
                            String orderStartDateTime = DateUtils2.formatDateTimeSlash(toDepartureTime(carForSend.startTime));
                            String orderFinishDateTime = DateUtils2.formatDateTimeSlash(toDepartureTime(orderStartTime));
                            timeStatusText.setText(String.format(timeRangeFormat,
                                    orderStartDateTime, orderFinishDateTime));
                        } else if (carForSend.finishTime != null) {
                            // Only a finish is set, so the order departure time stands in as the
                            // start.
                            String orderStartDateTime = DateUtils2.formatDateTimeSlash(toDepartureTime(orderStartTime));
                            String orderFinishDateTime = DateUtils2.formatDateTimeSlash(toDepartureTime(carForSend.finishTime));
                            timeStatusText.setText(String.format(timeRangeFormat,
                                    orderStartDateTime, orderFinishDateTime));
                        }
                    }
                }
            }
        }

        private void flashTimeStatus(Context context) {
            final @ColorInt int activeFontColor =
                    ContextCompat.getColor(context,
                            R.color.primary_text_color);
            final @ColorInt int defaultFontColor =
                    ContextCompat.getColor(context,
                            R.color.secondary_text_color);

            // Switches to the primary colour, then back to the secondary colour 100 ms later, as
            // brief feedback for the tap.
            timeStatusText.setTextColor(activeFontColor);
            timeStatusText.postDelayed(() -> setTimeStatusColor(defaultFontColor), 100);
        }

        private void bindDivider(int position) {
            // With 3 items, positions 0 and 1 show the divider and position 2 does not. INVISIBLE
            // keeps the divider's space in the layout, unlike GONE.
            if (items != null && items.size() > 0) {
                // hide divider for last item
                divider.setVisibility(
                        position != items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * A null item or a null crew type binds nothing, so the row keeps whatever an earlier bind
         * left in it.
         */
        void bind(int position) {
            final TransportItem techItem = items.get(position);
            if(techItem != null) {
                // The application context is used both for Glide and for the flash colours.
                final Context context = TaxophoneApplication.instance();
                final CrewType crewType = techItem.crewType;
                if (crewType != null) {
                    bindTechName(crewType);
                    loadTechImage(context, crewType);
                    bindStatus(techItem);
                    // bindTimeStatus must run before updateSetTimeIcon, because both set the same
                    // icon and the later call wins.
                    bindTimeStatus(techItem);
                    bindRemoveButton(position);
                    bindDivider(position);
                    updateSetTimeIcon();
                    bindTimeClick(techItem, context);
                }
            }
        }
    }

    /**
     * Both callbacks only hide the bar. Returning false lets Glide itself put the bitmap or the
     * error drawable into the target.
     */
    private RequestListener<Bitmap> newLoadListener(ProgressBar progressBar) {
        return new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // Any exception from hiding the bar is logged and does not reach Glide.
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ex) {
                    AppLogger.getInstance().logException(ex);
                }

                return false;
            }
        };
    }

    // Cache signature derived from the image path
    static class ImagePathKey implements Key {

        /**
         * Hash of the image path. When there is no path, it is the hash of a random UUID, so such
         * keys almost never equal each other.
         */
        private final int hash;
        ImagePathKey(CrewType carForSend) {
            hash = (carForSend != null &&
                    !TextUtils.isEmpty(carForSend.getImgPath())) ?
                    carForSend.getImgPath().hashCode() :
                    UUID.randomUUID().toString().hashCode();
        }

        @Override
        public void updateDiskCacheKey(@androidx.annotation.NonNull MessageDigest messageDigest) {
            // The digest receives a 32-byte buffer with the hash in its first four bytes. Disk
            // cache entries then differ by path hash.
            messageDigest
                    .update(ByteBuffer.allocate(Integer.BYTES * 8).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            // Two keys are equal when their hashes match. Paths with the same String hash
            // therefore share a signature.
            return (obj instanceof ImagePathKey) &&
                    hash == ((ImagePathKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
