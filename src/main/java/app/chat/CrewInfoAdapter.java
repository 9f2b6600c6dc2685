/*
 * Backs a RecyclerView of crew cards and supplies the photo, rating, name and arrival-time helpers
 * those cards use. The adapter builds each row as a CrewInfoView with match-parent width, records
 * its measured height, and passes the view its shared CompositeDisposable, which clearPhotoCache
 * empties. CrewPhotoLoader fetches car and driver photos through SettingsStore on an IO scheduler.
 * Back on the main thread it either decodes the Base64 payload with Glide, using CarPhotoKey or
 * DriverPhotoKey signatures, or falls back to a crew-type icon or a tinted driver icon. An empty
 * crew list still yields one row, bound with null, which clears Glide's memory cache instead of
 * showing a crew.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.TaxophoneImageView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import crewtypes.CrewTypeManager;
import app.util3.DisplayUtils;
import app.ui.recyclerdecor.BaseListAdapter;
import app.log.AppLogger;
import app.crews.SettingsStore;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;

public class CrewInfoAdapter extends BaseListAdapter {
    /**
     * Filled once when the class loads, from the application instance rather than any adapter's
     * context. getDimension returns pixels as a float, which the cast truncates, so 87.5 becomes
     * 87.
     */
    private static final int imageWidth;
    private static final int imageHeight;

    static {
        final Context context = TaxophoneApplication.instance();
        imageWidth = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
        imageHeight = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    /**
     * Height of the most recently created row, measured at its natural size; it stays 0 until
     * onCreateViewHolder first runs.
     */
    private int itemHeight;
    private List<CrewInfo> crews = new ArrayList<>();
    /**
     * Holds the photo-request subscriptions that CrewPhotoLoader instances add. clear() disposes
     * them, and the container keeps accepting new ones afterwards.
     */
    private final io.reactivex.disposables.CompositeDisposable photoCache = new io.reactivex.disposables.CompositeDisposable();

    public CrewInfoAdapter(Context context) {

    }

    // An empty list still shows a single placeholder row.
    @Override
    public int getItemCount() {
        return crews.isEmpty() ? 1 : crews.size();
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        View view = new CrewInfoView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Passing UNSPECIFIED on both axes lets the view report its natural size, which
        // getItemHeight then exposes.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemHeight = view.getMeasuredHeight();
        var cardHolder = new CrewViewHolder(view);
        // The holder is kept out of the RecyclerView's reuse pool, so each position gets its own
        // view.
        cardHolder.setIsRecyclable(false);
        return cardHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindCrew((CrewViewHolder) viewHolder, position);
    }

    public void bindCrew(CrewViewHolder holderCrew, int pos) {
        // With an empty list, the single placeholder row from getItemCount receives null instead
        // of indexing into the list.
        var crew = this.crews.isEmpty() ? null : this.crews.get(pos);
        holderCrew.bind(crew, pos);
    }

    public void setCrews(List<CrewInfo> crews) {
        // The list is kept by reference and must not be null, because getItemCount calls isEmpty
        // on it. notifyDataSetChanged rebinds every row.
        this.crews = crews;
        this.notifyDataSetChanged();
    }

    /**
     * A Glide signature for a driver photo. It is built from the driver name plus the driver id,
     * or from the phone plus the id when the name is empty. For example, name "A" and id 7 give
     * the key text "A7".
     */
    static class DriverPhotoKey implements Key {
        private final int hash;

        DriverPhotoKey(CrewInfo crewInfo) {
            String keyText;
            if (!TextUtils.isEmpty(crewInfo.getDriverName())) {
                keyText = crewInfo.getDriverName() + crewInfo.getDriverId();
            } else if (!TextUtils.isEmpty(crewInfo.getDriverPhone())) {
                keyText = crewInfo.getDriverPhone() + crewInfo.getDriverId();
            } else {
                // With neither a name nor a phone, a random UUID makes each key distinct, so such
                // a photo never matches an earlier cache entry.
                keyText = UUID.randomUUID().toString();
            }
            // Only the 32-bit hash is kept, so two different key texts with the same hashCode
            // count as the same key.
            hash = keyText.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Integer.SIZE is 32, so the buffer holds 32 bytes: the hash in the first four,
            // big-endian, then zeros. That array is what goes into the disk-cache digest.
            byte[] bytes = ByteBuffer.allocate(Integer.SIZE).putInt(hash).array();
            messageDigest.update(bytes);
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            // Equality uses the stored hash alone, which keeps it consistent with hashCode for
            // Glide's in-memory key lookups.
            if (o instanceof DriverPhotoKey) {
                DriverPhotoKey otherKey = (DriverPhotoKey) o;
                isEqual = hash == otherKey.hash;
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * A Glide signature for a car photo, built only from the car number, or from a random UUID
     * when the number is empty.
     */
    static class CarPhotoKey implements Key {
        private final int hash;

        CarPhotoKey(CrewInfo crewInfo) {
            String keyText = !TextUtils.isEmpty(crewInfo.getCarNumber()) ? crewInfo.getCarNumber() : UUID.randomUUID().toString();
            hash = keyText.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Writes the same 32-byte layout as DriverPhotoKey.
            byte[] bytes = ByteBuffer.allocate(Integer.SIZE).putInt(hash).array();
            messageDigest.update(bytes);
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            // The instanceof check keeps a car key unequal to a driver key even when their hashes
            // match.
            if (o instanceof CarPhotoKey) {
                CarPhotoKey otherKey = (CarPhotoKey) o;
                isEqual = hash == otherKey.hash;
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public class CrewViewHolder extends RecyclerView.ViewHolder {

        private final CrewInfoView crewView;

        private CrewViewHolder(View view) {
            super(view);
            crewView = (CrewInfoView) view;
            // Each view gets the adapter's shared container, so clearPhotoCache reaches every
            // row's requests.
            crewView.initSubscriptions(photoCache);
        }

        void bind(CrewInfo crewInfo, int pos) {
            // A null crew is the empty-list placeholder row: no click is bound, and Glide's
            // in-memory cache is cleared instead.
            if (crewInfo != null) {
                crewView.setAvailableCrew(crewInfo);
                bindClick(crewView, pos);
            } else {
                Glide.get(TaxophoneApplication.instance()).clearMemory();
            }
        }
    }

    public void clearPhotoCache() {
        // Disposes every pending photo request added so far; later loads can still add to the same
        // container.
        photoCache.clear();
    }

    public List<CrewInfo> getCrews() {
        // Returns the live list passed to setCrews, not a copy.
        return crews;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Receives the photo string from the fetched CrewInfo before anything is displayed; it may be
     * null, empty or the "No photo" marker.
     */
    public interface PhotoCallback {
        void onPhotoReady(String photo);
    }

    /**
     * Holds only a context and the disposable container passed in, with no per-row state. Each
     * load method adds its subscription to that container.
     */
    public static class CrewPhotoLoader {
        private final io.reactivex.disposables.CompositeDisposable photoCache;
        private final Context context;

        public CrewPhotoLoader(io.reactivex.disposables.CompositeDisposable photoCache, Context context) {
            this.photoCache = photoCache;
            this.context = context;
        }

        /**
         * Falls back to the default crew type when the group id is unknown, and returns null when
         * neither type exists.
         */
        private Bitmap loadCrewTypeIcon(int crewGroupId) {
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
            if (crewType == null) {
                crewType = CrewTypeManager.getInstance().getDefaultCrewType();
            }
            if (crewType != null) {
                return CrewType.get3DImage(crewType.getCrewMapIconId());
            } else {
                return null;
            }
        }

        /**
         * Replaces Glide's default bitmap handling with a circular RoundedBitmapDrawable built
         * from the loaded bitmap.
         */
        private com.bumptech.glide.request.target.BitmapImageViewTarget createImageTarget(ImageView imageView) {
            return new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap bitmap) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    circularBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(circularBitmapDrawable);
                }
            };
        }

        /**
         * Reports the fetched photo to the callback first, then hides the progress bar, then picks
         * either a real photo or the crew-type icon.
         */
        private void showCarPhoto(PhotoCallback photoCallback,
                                  ProgressBar progressBar,
                                  CrewInfo source,
                                  ImageView imageView,
                                  CrewInfo crewPhoto) {
            if (photoCallback != null) {
                photoCallback.onPhotoReady(crewPhoto.getCarPhoto());
            }

            progressBar.setVisibility(View.GONE);

            // "No photo" marks a crew without a car picture
            if (!TextUtils.isEmpty(source.getCarPhoto()) &&
                    crewPhoto.getCarPhoto() != null && !crewPhoto.getCarPhoto().equals("No photo")) {

                // The image decoded is the source crew's car photo; the fetched result only
                // decides whether a photo exists. For example, if the source has data but the
                // fetch returns "No photo", the crew-type icon is shown.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadCarPhotoImage(source.getCarPhoto(), imageView, source);
                // A real photo gets no padding, while the fallback icon gets 7 dp on every side.
                setPhotoPadding(imageView, false);

            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeIcon(source.getCrewGroupId()));
                setPhotoPadding(imageView, true);
            }
        }

        /**
         * Same display logic as showCarPhoto, but it also completes the subject once the views are
         * set.
         */
        private void showCarPhotoWithCallback(PhotoCallback photoCallback,
                                              ProgressBar progressBar,
                                              CrewInfo source,
                                              ImageView imageView,
                                              io.reactivex.subjects.CompletableSubject callback,
                                              CrewInfo crewPhoto) {
            if (photoCallback != null) {
                photoCallback.onPhotoReady(crewPhoto.getCarPhoto());
            }

            progressBar.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(source.getCarPhoto()) &&
                    crewPhoto.getCarPhoto() != null && !crewPhoto.getCarPhoto().equals("No photo")) {

                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadCarPhotoImage(source.getCarPhoto(), imageView, source);
                setPhotoPadding(imageView, false);

            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(loadCrewTypeIcon(source.getCrewGroupId()));
                setPhotoPadding(imageView, true);
            }

            // The error handler in loadCarPhotoWithCallback also completes the subject, so a
            // subscriber waiting on it is released on both outcomes.
            if (callback != null) {
                callback.onComplete();
            }
        }

        /**
         * Unlike the car path, the progress bar may be null here. On the real-photo branch,
         * loadDriverPhotoImage hides it.
         */
        private void showDriverPhoto(PhotoCallback photoCallback,
                                     ImageView imageView,
                                     CrewInfo source,
                                     ProgressBar progressBar,
                                     io.reactivex.subjects.CompletableSubject callback,
                                     CrewInfo crewPhoto) {
            if (photoCallback != null) {
                photoCallback.onPhotoReady(crewPhoto.getDriverPhoto());
            }

            // A non-empty value other than "No photo" triggers a Glide load. "No photo", null or
            // empty shows the tinted driver icon, centered without scaling.
            if (!TextUtils.isEmpty(crewPhoto.getDriverPhoto())) {
                if (!crewPhoto.getDriverPhoto().equals("No photo")) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The source crew's driver photo is decoded, not the fetched one, in the same
                    // way as the car path.
                    loadDriverPhotoImage(imageView, source.getDriverPhoto(), progressBar, source);
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_driver, R.color.picker_switch_color));
                }

            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_driver, R.color.picker_switch_color));
            }

            if (callback != null) {
                callback.onComplete();
            }
        }

        private void setPhotoPadding(ImageView imageView, boolean hasPadding) {
            if (imageView == null) {
                return;
            }

            // 7 dp converted to pixels for the icon case; 0 lets a real photo fill the view.
            int padding = hasPadding ? DisplayUtils.dpToPxInt(7) : 0;
            imageView.setPadding(padding, padding, padding, padding);
            imageView.requestLayout();
        }

        public void showRating(CrewInfo crew, ImageView ivRating) {
            if (crew == null || ivRating == null) {
                return;
            }

            // A global setting decides whether the rating icon appears at all; when it is off, the
            // view is removed from the layout.
            final boolean showOrderRating = SettingsStore.getInstance().shouldShowOrderRating();
            if (showOrderRating) {
                ivRating.setVisibility(View.VISIBLE);
                final Drawable ratingDrawable;
                // The threshold is 4.0: a rating of 4.2 gets the accent-tinted full icon, and 3.9
                // gets the plain empty icon.
                if (crew.getRating() >= 4.) {
                    ratingDrawable = BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_rating_full);
                } else {
                    ratingDrawable = ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
                }
                ivRating.setImageDrawable(ratingDrawable);
            } else {
                ivRating.setVisibility(View.GONE);
            }
        }

        public void bindRatingText(CrewInfo crewInfo, TextView tvRatingText) {
            if (crewInfo == null || tvRatingText == null) {
                return;
            }

            final int visibility;
            // The text depends on the crew's own shouldShowRating, separate from the global
            // setting used in showRating. INVISIBLE keeps the view's space in the layout.
            if (crewInfo.shouldShowRating()) {
                tvRatingText.setText(crewInfo.getFormattedRating());
                visibility = View.VISIBLE;
            } else {
                tvRatingText.setText(null);
                visibility = View.INVISIBLE;
            }
            tvRatingText.setVisibility(visibility);

            int textColor;
            // The color is set even when the text is hidden, using the same 4.0 threshold as the
            // rating icon.
            if (crewInfo.getRating() >= 4.) {
                textColor = ContextCompat.getColor(context, R.color.accent);
            } else {
                textColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            }
            tvRatingText.setTextColor(textColor);
        }

        public String formatSourceTime(CrewInfo crewInfo) {
            final int hours = crewInfo.getSourceTimeHours();
            // With no full hours, minutes are raised to at least 1. For example, 0 h 0 min becomes
            // "~" plus the minutes-only string for 1, while 2 h 0 min uses the hours-and-minutes
            // string with 2 and 0.
            final int minutes = hours > 0 ? crewInfo.getSourceMinutes() : Math.max(crewInfo.getSourceMinutes(), 1);
            final String formattedTime;
            if (hours == 0) {
                formattedTime = "~" + context.getString(R.string.time_minutes_abbr, minutes);
            } else {
                formattedTime = "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
            }
            return formattedTime;
        }

        public void loadCarPhoto(CrewInfo crew,
                                 ImageView ivPhoto,
                                 ProgressBar progressBar,
                                 PhotoCallback photoCallback) {

            // Requested on one scheduler and delivered on another before the views are touched;
            // errors are logged, as in loadDriverPhoto.
            io.reactivex.disposables.Disposable photoDisposable =
                    SettingsStore.getInstance().requestCarPhoto(crew)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(crewPhoto ->
                                    showCarPhoto(photoCallback, progressBar, crew, ivPhoto, crewPhoto),
                                    AppLogger.getInstance()::logException);

            // Kept in the shared container so clearPhotoCache can dispose the request if it is
            // still pending.
            photoCache.add(photoDisposable);
        }

        public void loadCarPhotoWithCallback(CrewInfo crew,
                                             ImageView ivPhoto,
                                             ProgressBar progressBar,
                                             io.reactivex.subjects.CompletableSubject callback,
                                             PhotoCallback photoCallback) {

            // This uses requestCrewCarPhoto, while loadCarPhoto uses requestCarPhoto.
            io.reactivex.disposables.Disposable photoDisposable =
                    SettingsStore.getInstance().requestCrewCarPhoto(crew)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(crewPhoto -> showCarPhotoWithCallback(photoCallback,
                                    progressBar,
                                    crew,
                                    ivPhoto,
                                    callback,
                                    crewPhoto),
                                    throwable -> {
                                        // On failure the error is logged and the subject still
                                        // completes, matching the success path.
                                        AppLogger.getInstance().logException(throwable);
                                        if (callback != null) {
                                            callback.onComplete();
                                        }
                                    });

            photoCache.add(photoDisposable);
        }

        public void loadDriverPhoto(ImageView ivPhoto,
                                    CrewInfo crew,
                                    ProgressBar progressBar,
                                    io.reactivex.subjects.CompletableSubject callback,
                                    PhotoCallback photoCallback) {

            // Same pattern as loadCarPhotoWithCallback, using requestDriverPhoto and
            // showDriverPhoto.
            io.reactivex.disposables.Disposable photoDisposable =
                    SettingsStore.getInstance().requestDriverPhoto(crew)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(crewPhoto -> showDriverPhoto(photoCallback,
                                            ivPhoto,
                                            crew,
                                            progressBar,
                                            callback,
                                            crewPhoto),
                                    throwable -> {
                                        AppLogger.getInstance().logException(throwable);
                                        if (callback != null) {
                                            callback.onComplete();
                                        }
                                    }
                            );

            photoCache.add(photoDisposable);
        }

        /**
         * Shows the crew-type icon directly, with no request; it has the same scale and padding as
         * the car-photo fallback.
         */
        public void showCrewTypeIcon(ImageView ivPhoto, int crewGroupId) {
            if (ivPhoto == null) {
                return;
            }

            ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivPhoto.setImageBitmap(loadCrewTypeIcon(crewGroupId));
            setPhotoPadding(ivPhoto, true);
        }

        /**
         * All three views must be non-null; their text is cleared and they are removed from the
         * layout.
         */
        public void clearNameViews(TextView firstLine, TextView secondLine, TextView thirdLine) {
            firstLine.setText(null);
            secondLine.setText(null);
            thirdLine.setText(null);
            firstLine.setVisibility(View.GONE);
            secondLine.setVisibility(View.GONE);
            thirdLine.setVisibility(View.GONE);
        }

        public void showMultiLineName(CrewInfo crew, TextView firstLine, TextView secondLine, TextView thirdLine) {
            if (crew == null) {
                clearNameViews(firstLine, secondLine, thirdLine);
                return;
            }

            // A null array leaves the views as they were, whereas a null crew clears them.
            final String[] multiline = crew.getMultiLineDriverName();
            if (multiline == null) {
                return;
            }
            // Lengths 1 and 2 break out to hide the third line after the switch. Length 3 shows
            // all three lines and returns. Any other length, including 0, clears all three. For
            // example, two parts make lines one and two visible and the third empty and gone.
            switch (multiline.length) {
                case 1: {
                    firstLine.setText(multiline[0]);
                    secondLine.setText(null);
                    thirdLine.setText(null);
                    firstLine.setVisibility(View.VISIBLE);
                    secondLine.setVisibility(View.GONE);
                    break;
                }
                case 2: {
                    firstLine.setText(multiline[0]);
                    secondLine.setText(multiline[1]);
                    thirdLine.setText(null);
                    firstLine.setVisibility(View.VISIBLE);
                    secondLine.setVisibility(View.VISIBLE);
                    break;
                }
                case 3: {
                    firstLine.setText(multiline[0]);
                    secondLine.setText(multiline[1]);
                    thirdLine.setText(multiline[2]);
                    firstLine.setVisibility(View.VISIBLE);
                    secondLine.setVisibility(View.VISIBLE);
                    thirdLine.setVisibility(View.VISIBLE);
                    return;
                }
                default: {
                    clearNameViews(firstLine, secondLine, thirdLine);
                    return;
                }
            }
            // Reached only for one or two name parts.
            thirdLine.setVisibility(View.GONE);
        }

        public void loadCarPhotoImage(String photo, ImageView ivCarPhoto, CrewInfo crewInfo) {
            // Base64.decode throws on malformed input before Glide is involved. The bytes are
            // decoded at the fixed class-level size, center-cropped and given 15 px rounded
            // corners. CarPhotoKey separates cache entries per car number.
            Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(Base64.decode(photo, Base64.DEFAULT))
                    .override(imageWidth, imageHeight)
                    .signature(new CarPhotoKey(crewInfo))
                    .apply(new com.bumptech.glide.request.RequestOptions().transform(new MultiTransformation<>(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(15))))
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap o, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            setBitmap((Bitmap) o, transition);
                        }

                        // Errors while applying the bitmap are logged rather than thrown. A
                        // TaxophoneImageView also receives the raw string through setImage.
                        public void setBitmap(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            try {
                                ivCarPhoto.setImageBitmap(bitmap);
                                if (ivCarPhoto instanceof TaxophoneImageView) {
                                    if (photo != null && !photo.isEmpty()) {
                                        ((TaxophoneImageView) ivCarPhoto).setImage(photo);
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }

                        // Does nothing, so the last bitmap stays on the view when Glide clears
                        // this request.
                        @Override
                        public void onLoadCleared(Drawable drawable) {

                        }
                    });
        }

        public void loadDriverPhotoImage(ImageView ivDriver, String photo, ProgressBar pbDriver, CrewInfo crewInfo) {
            // The placeholder is used only when the view has no drawable yet, so a previous photo
            // stays visible while the new one loads.
            final Drawable placeholder = CrewInfo.getDriverPhotoPlaceholder(context);
            if (pbDriver != null) {
                // The progress bar is hidden before the load starts, not when the bitmap arrives.
                pbDriver.setVisibility(View.GONE);
            }

            // "No photo" is the same marker used by the car path and showDriverPhoto.
            if (photo != null && !photo.equals("No photo")) {
                ivDriver.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                final RequestBuilder<Bitmap> builder =
                        Glide.with(TaxophoneApplication.instance())
                                .asBitmap()
                                .load(Base64.decode(photo, Base64.DEFAULT))
                                .signature(new DriverPhotoKey(crewInfo))
                                .circleCrop()
                                .placeholder(ivDriver.getDrawable() != null ? null : placeholder);
                // circleCrop already crops the bitmap to a circle, and the target then wraps it in
                // a circular drawable.
                builder.into(createImageTarget(ivDriver));
            } else {
                ivDriver.setScaleType(ImageView.ScaleType.CENTER);
                ivDriver.setImageDrawable(BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_driver, R.color.picker_switch_color));
            }
        }


    }
}
