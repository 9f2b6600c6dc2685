/*
 * Shows one crew on a card: car photo or type icon, colour, title, number, rating, seats, favorite
 * heart and distance. onAttached fills the image at once and posts the text update, so the setters
 * must run first. With jaldaTo the photo comes from an async SettingsStore.loadCarInfo call that
 * feeds showCarPhoto on the main thread; otherwise updateCarImage uses the crew's stored photo
 * field. All Rx work, including the photo loader's, is held in one CompositeDisposable that
 * disposeSubscriptions ends.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;
import java.util.Locale;

import app.chat.CrewInfoAdapter;
import app.log.AppLogger;
import app.order.OrderController;
import app.util3.DisplayUtils;
import app.util3.NumberFormatUtils;
import app.widget.OverScrollContainer;

import crewtypes.CrewTypeManager;

import app.crews.SettingsStore;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.rx.schedulers.IoScheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Card showing the selected crew: car photo or type icon, car text, rating, seats, favorite mark
 * and distance. Call setSelectedCrew, setDisplayType and setJaldaTo, then updateView.
 */
public class CarInfoView extends OverScrollContainer {

    private TextView 	  availableCrewNumber;
    private TextView      availableCrewColor;
    private TextView      availableCrewTitle;
    private TextView      availableCrewRating;
    private ImageView     availableCrewRatingStar;

    private ProgressBar   crewInfoWaitBar;
    private ImageView     crewInfoImage;
    private TextView      crewEstimate;
    private ImageView     availableCrewFavoriteHeart;

    private TextView      sittingPositionValue;
    private ImageView     sittingPosition;

    /**
     * May be null; each update method then clears or hides its part of the card, except
     * updateDistance, which leaves crewEstimate as it was.
     */
    private CrewInfo      selectedCrew;
    private DisplayType   displayType;

    /**
     * When true the photo is fetched through SettingsStore.loadCarInfo, and the rating, seats and
     * heart are hidden.
     */
    private boolean jaldaTo = false;
    private CrewInfoAdapter.CrewPhotoLoader imageLoader;
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Scans CrewTypeManager.getCrewTypes(false) for a type whose id equals the crew's group id,
     * e.g. group 3 among types 1 and 3 gives type 3's placeholder; a null crew, group id 0, an
     * empty list or no match gives the generic placeholder.
     */
    private Drawable getPlaceholderImage(@Nullable CrewInfo info) {
        if (info != null) {
            final int crewGroupId = info.getCrewGroupId();
            if (crewGroupId != 0) {
                // получить группу экипажа
                final CrewTypeManager manager = CrewTypeManager.getInstance();
                final List<CrewType> crewTypes = manager.getCrewTypes(false);
                if ((crewTypes != null) && !crewTypes.isEmpty()) {
                    for (final CrewType t : crewTypes) {
                        if (t != null && t.getCrewTypeId() == crewGroupId) {
                            return CrewInfo.getImagePlaceholder(t);
                        }
                    }
                }
            }
        }
        return CrewInfo.getImagePlaceholder();
    }

    public interface CarInfoListener {

    }

    /**
     * HISTORY hides the distance and STATE shows it; SELECT also shows the seat count, always
     * appends the source time to the distance and narrows the card in onMeasure.
     */
    public enum DisplayType {
        HISTORY,
        STATE,
        SELECT
    }

    /**
     * The layout is picked once, at construction, from a setting; both layouts must hold every id
     * bindViews looks up, or findViewById returns null.
     */
    private void initLayout() {
        if (SettingsStore.getInstance().isNewCarLayoutEnabled()) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_car_info_2, this, true);
        }

        bindViews();
    }

    private void bindViews() {
        crewInfoWaitBar               = findViewById(R.id.crew_info_wait_bar);
        crewInfoImage                 = findViewById(R.id.crew_info_image);
        crewEstimate 		          = findViewById(R.id.crew_estimate);
        availableCrewColor 	          = findViewById(R.id.available_crew_color);
        availableCrewTitle            = findViewById(R.id.available_crew_title);
        availableCrewNumber 	      = findViewById(R.id.available_crew_number);
        sittingPosition               = findViewById(R.id.sitting_position);
        sittingPositionValue 	      = findViewById(R.id.sitting_position_value);
        availableCrewRatingStar 	  = findViewById(R.id.available_crew_rating_star);
        availableCrewRating           = findViewById(R.id.available_crew_rating);
        availableCrewFavoriteHeart    = findViewById(R.id.available_crew_favorite_heart);

        imageLoader = new CrewInfoAdapter.CrewPhotoLoader(disposable, getContext());
    }

    /**
     * True when OrderController has a selected crew or its active order has an assigned crew;
     * outside SELECT mode updateDistance then shows the distance without the source time.
     */
    private boolean hasActiveCrew() {
        if (OrderController.getInstance().getSelectedCrew() != null) {
            return true;
        }

        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }

        return order.getAssignedCrew() != null;
    }

    /**
     * Subscriber for loadCarPhoto. In the new layout an empty photo on selectedCrew goes to the
     * loader's callback path, selectedCrew's stored photo is loaded when the emitted crew's photo
     * is not the "No photo" marker, and the marker gives the group icon; the old layout shows the
     * group icon. The last line runs only in the icon cases, to reveal a hidden image.
     */
    private void showCarPhoto(CrewInfo crew) {
        if (SettingsStore.getInstance().isNewCarLayoutEnabled()) {
            final String carPhoto = selectedCrew.getCarPhoto();
            if (TextUtils.isEmpty(carPhoto)) {
                imageLoader.loadCarPhotoWithCallback(selectedCrew, crewInfoImage, crewInfoWaitBar, null, null);
                return;
            } else if (crew.getCarPhoto() == null || !crew.getCarPhoto().equals("No photo")) {
                crewInfoWaitBar.setVisibility(View.GONE);
                imageLoader.loadCarPhotoImage(carPhoto, crewInfoImage, selectedCrew);
                return;
            } else {
                crewInfoWaitBar.setVisibility(View.GONE);
                setCrewGroupIcon(selectedCrew);
                if (crewInfoImage.getVisibility() == View.VISIBLE) {
                    return;
                }
            }
        } else {
            crewInfoWaitBar.setVisibility(View.GONE);
            setCrewGroupIcon(selectedCrew);
            if (crewInfoImage.getVisibility() == View.VISIBLE) {
                return;
            }
        }
        crewInfoImage.setVisibility(View.VISIBLE);
    }

    private static void logError(@NonNull Throwable e) {
        AppLogger.getInstance().logException(e);
    }

    private void updateViews() {
        updateCarInfoText();
        updateRatings();
        updateDistance();
    }

    /**
     * Image path without jaldaTo. The old layout shows the crew type's map marker turned 90
     * degrees, falling back to icon id 1 for an unknown type. The new layout shows the wait bar
     * while the loader fetches a missing photo, matches "No photo" ignoring case to pick the type
     * icon, and otherwise loads the stored photo.
     */
    private void updateCarImage() {
        if (selectedCrew != null) {
            if (!SettingsStore.getInstance().isNewCarLayoutEnabled()) {
                crewInfoWaitBar.setVisibility(View.GONE);
                CrewType crewType = CrewTypeManager.getInstance().getCrewTypeById(selectedCrew.getCrewGroupId());
                Bitmap bitmap = BitmapUtils.rotateBitmap(CrewType.getMarkerImage(crewType != null ? crewType.getCrewMapIconId() : 1), 90);
                crewInfoImage.setImageBitmap(bitmap);
            } else {
                if (selectedCrew.getCarPhoto() == null || selectedCrew.getCarPhoto().isEmpty()) {
                    crewInfoWaitBar.setVisibility(View.VISIBLE);
                    imageLoader.loadCarPhotoWithCallback(selectedCrew, crewInfoImage, crewInfoWaitBar, null, null);
                    return;
                } else if (!selectedCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                    crewInfoWaitBar.setVisibility(View.GONE);
                    imageLoader.loadCarPhotoImage(selectedCrew.getCarPhoto(), crewInfoImage, selectedCrew);
                    return;
                } else {
                    crewInfoWaitBar.setVisibility(View.GONE);
                    imageLoader.showCrewTypeIcon(crewInfoImage, selectedCrew.getCrewGroupId());
                }
            }

            crewInfoImage.setVisibility(View.VISIBLE);
        } else {
            crewInfoWaitBar.setVisibility(View.GONE);
            crewInfoImage.setImageDrawable(null);
            crewInfoImage.setVisibility(View.GONE);
        }
    }

    /**
     * Image path with jaldaTo. A null or empty photo starts loadCarInfo on the IO scheduler with
     * the wait bar showing, hands the result to showCarPhoto on the main thread and logs any
     * error; the exact "No photo" marker shows the group icon; any other value is loaded as a
     * photo. A null crew only clears the drawable and leaves the image's visibility as it was.
     */
    private void loadCarPhoto() {
        if (selectedCrew != null) {
            if (TextUtils.isEmpty(selectedCrew.getCarPhoto())) {
                crewInfoWaitBar.setVisibility(View.VISIBLE);
                Disposable d = SettingsStore.getInstance().loadCarInfo(selectedCrew)
                        .subscribeOn(IoScheduler.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showCarPhoto, CarInfoView::logError);
                disposable.add(d);
            } else if (selectedCrew.getCarPhoto() != null && selectedCrew.getCarPhoto().equals("No photo")) {
                crewInfoWaitBar.setVisibility(View.GONE);
                setCrewGroupIcon(selectedCrew);
                if (crewInfoImage.getVisibility() != View.VISIBLE) {
                    crewInfoImage.setVisibility(View.VISIBLE);
                }
            } else {
                crewInfoWaitBar.setVisibility(View.GONE);
                imageLoader.loadCarPhotoImage(selectedCrew.getCarPhoto(), crewInfoImage, selectedCrew);
            }
        } else {
            crewInfoWaitBar.setVisibility(View.GONE);
            crewInfoImage.setImageDrawable(null);
        }
    }

    /**
     * False unless displayType is STATE or SELECT, the formatted distance is non-empty and
     * OrderController does not report the crew as reached; a null displayType gives false.
     */
    private boolean isDistanceVisible(@Nullable String rawDistance) {
        return (displayType == DisplayType.STATE || displayType == DisplayType.SELECT) && !TextUtils.isEmpty(rawDistance) && !OrderController.getInstance().isCrewReached();
    }

    /**
     * The heart is re-tinted on every call and shows only when favorites are enabled in settings
     * and the crew is a favorite; a null crew leaves it untouched.
     */
    private void updateFavorite() {
        if (selectedCrew != null) {
            availableCrewFavoriteHeart.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.icon_favorite, R.color.accent));
            boolean isFavoritesEnabled = SettingsStore.getInstance().isFavoritesEnabled();
            availableCrewFavoriteHeart.setVisibility(isFavoritesEnabled && selectedCrew.isFavorite() ? VISIBLE : GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the space of the hidden items, so the card does not reflow
     * when jaldaTo is set or no crew is selected.
     */
    private void updateRatings() {
        if (selectedCrew != null && !jaldaTo) {
            imageLoader.showRating(selectedCrew, availableCrewRatingStar);
            imageLoader.bindRatingText(selectedCrew, availableCrewRating);
            updatePassengerPlaces();
            updateFavorite();
        } else {
            availableCrewRatingStar.setVisibility(View.INVISIBLE);
            availableCrewRating.setVisibility(View.INVISIBLE);
            sittingPositionValue.setVisibility(View.INVISIBLE);
            sittingPosition.setVisibility(View.INVISIBLE);
            availableCrewFavoriteHeart.setVisibility(INVISIBLE);
        }
    }

    /**
     * Seats show only in SELECT with a positive count, e.g. 4 places gives "x 4"; Locale.US keeps
     * the digits ASCII whatever the device locale.
     */
    private void updatePassengerPlaces() {
        int visibility = GONE;
        if (selectedCrew != null && displayType == DisplayType.SELECT && selectedCrew.getPassengersPlaces() > 0) {
            sittingPosition.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", selectedCrew.getPassengersPlaces()));
            sittingPosition.setVisibility(VISIBLE);
            visibility = VISIBLE;
        } else {
            sittingPosition.setVisibility(GONE);
            sittingPositionValue.setText(null);
        }
        sittingPositionValue.setVisibility(visibility);
    }

    /**
     * Colour and title are set even when empty; the number view becomes INVISIBLE when the number
     * is null or empty.
     */
    private void updateCarInfoText() {
        int visibility = INVISIBLE;
        if (selectedCrew != null) {
            availableCrewColor.setText(selectedCrew.getCarColor());
            availableCrewTitle.setText(selectedCrew.getTitleWithoutColor());

            if(selectedCrew.getCarNumber() != null && !selectedCrew.getCarNumber().isEmpty()) {
                availableCrewNumber.setText(selectedCrew.getCarNumber());
                visibility = VISIBLE;
            } else {
                availableCrewNumber.setText(null);
            }
            availableCrewNumber.setVisibility(visibility);
        } else {
            availableCrewNumber.setText(null);
            availableCrewNumber.setVisibility(INVISIBLE);
            availableCrewColor.setText(null);
            availableCrewTitle.setText(null);
        }
    }

    private void updateDistance() {
        int visibility;
        if (selectedCrew != null) {
			String rawDistance = NumberFormatUtils.metersToKm(selectedCrew.getDistance());
            if (isDistanceVisible(rawDistance) && displayType != DisplayType.HISTORY) {
                String distance = NumberFormatUtils.formatDistance(NumberFormatUtils.parseAndFormat(rawDistance));
                String crewSourceTime = imageLoader.formatSourceTime(selectedCrew);
				// When no crew is active yet, or in SELECT mode, the loader's source time follows
				// the distance after a space; otherwise only the distance shows.
				if (!hasActiveCrew() || displayType == DisplayType.SELECT) {
					crewEstimate.setText(String.format("%1$s %2$s", distance, crewSourceTime));
				} else {
					crewEstimate.setText(distance);
				}
                visibility = View.VISIBLE;
            } else {
                crewEstimate.setText(null);
                visibility = View.INVISIBLE;
            }

            crewEstimate.setVisibility(visibility);
        }
    }

    public void setListener(CarInfoListener listener) {

    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public void setJaldaTo(boolean isJaldaTo) {
        this.jaldaTo = isJaldaTo;
    }

    @Override
    public void onAttached() {
        if (jaldaTo) {
            loadCarPhoto();
        } else {
            updateCarImage();
        }

        // new Handler() binds to the current thread's looper, so the text, rating and distance
        // update runs after the current message rather than inline.
        new Handler().post(this::updateViews);
    }

    public CompositeDisposable getDisposable() {
        return disposable;
    }

    /**
     * A disposed CompositeDisposable stays disposed and disposes anything added later, so after
     * this the view cannot load photos again.
     */
    public void disposeSubscriptions() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public CarInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void setCrewGroupIcon(CrewInfo crew) {
        if (crewInfoImage != null) {
            crewInfoImage.setScaleType(ImageView.ScaleType.CENTER);
            crewInfoImage.setImageDrawable(getPlaceholderImage(crew));
        }
    }

    /**
     * In SELECT mode the width is forced to about two thirds of the screen before measuring, e.g.
     * a 1080-pixel screen gives (int)(1080 × 0.666) = 719.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(displayType == DisplayType.SELECT) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = (int)(DisplayUtils.getScreenWidth() * 0.666);
            setLayoutParams(params);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

}
