/*
 * Shows one taxi crew as a card: car description, plate or auction price, driver name lines,
 * driver and car photos, rating, seats, favourite mark and a distance estimate. setAvailableCrew
 * stores the crew and calls onAttached, which runs every update step in a fixed order against that
 * crew, the settings singletons and the order state in OrderController; with no crew it clears
 * Glide's memory cache instead. Photo, name and rating work goes through a CrewPhotoLoader that
 * exists only after initSubscriptions, so before that call those steps mostly do nothing. Two
 * CompletableSubjects mark the end of the driver and car photo steps, getCrewInfoLoadSubject
 * merges them, and resetLoadSubjects swaps in fresh ones for the next load.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import appstate.PaymentManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.chat.CrewInfoAdapter;
import app.log.AppLogger;
import app.util3.DateUtils2;
import app.util3.NumberFormatUtils;
import app.util3.SystemUtils;
import app.widget.OverScrollContainer;
import app.order.OrderController;
import app.crews.SettingsStore;
import settings2.JaldaToRepository;
import io.reactivex.subjects.CompletableSubject;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.view.TaxophoneImageView;

import java.util.Locale;

public class CrewInfoView extends OverScrollContainer {

    private ViewGroup rootView;
    private TextView crewMarkView;
    private TextView crewNumberView;
    private TextView crewEstimateView;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;
    private ImageView ratingStarIcon;
    private TextView ratingView;
    private ImageView favoriteIcon;
    private TaxophoneImageView carPhotoView;
    private TaxophoneImageView driverPhotoView;
    private ProgressBar driverPhotoWaitBar;
    private ProgressBar carPhotoWaitBar;
    private TextView driverName0View;
    private TextView driverName1View;
    private TextView driverName2View;
    private View clickableArea;
    private TextView auctionPriceView;

    private View crewInfoSpace;
    /**
     * The crew being shown; null means an empty card, and most update methods return early or
     * clear their views on it.
     */
    private CrewInfo availableCrew;

    private io.reactivex.disposables.CompositeDisposable subscriptions;
    /**
     * Created once by initSubscriptions; each photo, name and rating step checks it for null and
     * skips the loader work without it.
     */
    private CrewInfoAdapter.CrewPhotoLoader crewInfoHelper;
    private CrewInfoListener listener;
    /**
     * Completes when the driver photo step finishes; resetLoadSubjects replaces it, so a
     * Completable taken earlier from getCrewInfoLoadSubject keeps waiting on the old instance.
     */
    private CompletableSubject driverPhotoLoadEnd = CompletableSubject.create();
    private CompletableSubject carPhotoLoadEnd = CompletableSubject.create();
    private boolean auctionMode;
    /**
     * When false the loader receives null instead of the subjects, and the car photo step returns
     * on some paths before completing carPhotoLoadEnd.
     */
    private boolean subscribeLoadEnd = true;

    public CrewInfoView(Context context) {
        super(context);
        initView();
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Disables the tap area on the bundle, history and orders history screens, and whenever a crew
     * is shown while an order is active; then picks background and padding by screen and auction
     * mode.
     */
    private void updateBackground() {
        boolean shouldSkipTapHandling = getContext() instanceof BundlesStatusActivity
                || getContext() instanceof RenviLorActivity
                ||getContext() instanceof OrdersHistoryActivity
                || (availableCrew != null && OrderController.getInstance().getActiveOrder() != null);
        clickableArea.setEnabled(!shouldSkipTapHandling);

        int padding = (int) getResources().getDimension(R.dimen.crew_image_margin);
        // On the orders history screen the top padding is the smaller micro margin; elsewhere
        // auction mode only changes the colour and leaves padding to updateAuctionPadding, which
        // runs later in onAttached.
        if (getContext() instanceof OrdersHistoryActivity) {
            if (auctionMode) {
                // In auction mode a dark theme gets the dark colour and a light theme gets white.
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(), SystemUtils.isDarkThemeActive()
                        ? R.color.pre_screen_open_departure_color : R.color.white));
            } else {
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            int microPadding = (int) getResources().getDimension(R.dimen.micro_margin);
            rootView.setPadding(padding, microPadding, padding, padding);
        } else {
            if (auctionMode) {
                rootView.setBackgroundColor(ContextCompat.getColor(getContext(), SystemUtils.isDarkThemeActive()
                        ? R.color.pre_screen_open_departure_color : R.color.white));
            } else {
                rootView.setBackgroundResource(R.drawable.crew_info_background);
                rootView.setPadding(padding, padding, padding, padding);
            }
        }
    }

    /**
     * Joins colour, mark and model with spaces, each null part becoming an empty string; for
     * example colour "White", mark null and model "Polo" give "White  Polo" with a double space.
     */
    private void updateCarDescription() {
        if (availableCrew == null) return;

        String carData = String.format("%1$s %2$s %3$s",
                availableCrew.getCarColor() != null ? availableCrew.getCarColor() : "",
                availableCrew.getCarMark() != null ? availableCrew.getCarMark() : "",
                availableCrew.getCarModel() != null ? availableCrew.getCarModel() : "");

        if (!TextUtils.isEmpty(carData)) {
            // The text is posted only when it differs from what is already shown, so repeated
            // refreshes with the same crew do not reset it; the post defers the update to the
            // view's message queue.
            if (crewMarkView != null && !crewMarkView.getText().toString().equals(carData)) {
                crewMarkView.post(() -> setCarDescriptionText(carData));
            }
        } else if (crewMarkView != null) {
            crewMarkView.setText(null);
            crewMarkView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In auction mode hides the plate and shows the driver's price; otherwise posts either setting
     * or clearing the plate. Any exception is logged instead of thrown, so the rest of onAttached
     * still runs.
     */
    private void updateCarNumberAndPrice() {
        try {
            if (availableCrew == null) return;

            if (auctionMode) {
                crewNumberView.setVisibility(INVISIBLE);
                crewNumberView.setText(null);
                auctionPriceView.setVisibility(VISIBLE);
                // A null driver cost is shown as 0, formatted with the payment format.
                double cost = availableCrew.getDriverCost() != null ? availableCrew.getDriverCost() : 0;
                auctionPriceView.setText(formatCost(cost));
            } else {
                Runnable action;
                View targetView;

                // setCarNumberText reads availableCrew again when the post runs, so if another
                // crew is set before then, the newer crew's plate is shown.
                if (crewNumberView != null && !TextUtils.isEmpty(availableCrew.getCarNumber())) {
                    targetView = crewNumberView;
                    action = this::setCarNumberText;
                } else if (crewNumberView != null) {
                    targetView = crewNumberView;
                    action = this::clearCarNumberText;
                } else {
                    return;
                }

                targetView.post(action);
            }
        } catch (Throwable e) {
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * When driver info is hidden, all three name lines are GONE; otherwise the loader spreads the
     * crew's name over the three lines, and without a loader the lines are left as they are.
     */
    private void updateDriverNames() {
        if (!isDriverInfoHidden()) {
            if (availableCrew != null && crewInfoHelper != null) {
                crewInfoHelper.showMultiLineName(availableCrew, driverName0View, driverName1View, driverName2View);
            }
        } else {
            driverName0View.setVisibility(View.GONE);
            driverName1View.setVisibility(View.GONE);
            driverName2View.setVisibility(View.GONE);
        }
    }

    /**
     * The heart shows only when favourites are enabled in settings and the crew is marked
     * favourite; the drawable is re-tinted with the accent colour on each call.
     */
    private void updateFavorite() {
        if (availableCrew == null) return;
        favoriteIcon.setImageDrawable(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.icon_favorite, R.color.accent));
        favoriteIcon.setVisibility(SettingsStore.getInstance().isFavoritesEnabled()
                && availableCrew.isFavorite() ? VISIBLE : GONE);
    }

    /**
     * Rating, seats and favourite are shown only when destinations mode is off; in that mode all
     * five views are hidden and the estimate's left margin is set to zero so it starts where the
     * icons were.
     */
    private void updateRatings() {
        if (availableCrew != null && !JaldaToRepository.getInstance().isUseDestinations()) {
            if (crewInfoHelper != null) {
                crewInfoHelper.showRating(availableCrew, ratingStarIcon);
                crewInfoHelper.bindRatingText(availableCrew, ratingView);
                // onAttached runs updatePassengersPlaces before this, so the seat icon's
                // visibility already matches the current crew; when it is hidden the star loses
                // its left margin so the row does not start with a gap.
                if (sittingPositionIcon.getVisibility() != View.VISIBLE) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ratingStarIcon.getLayoutParams();
                    params.leftMargin = 0;
                    ratingStarIcon.setLayoutParams(params);
                }
            }
            updatePassengersPlaces();
            updateFavorite();
        } else {
            ratingStarIcon.setVisibility(View.GONE);
            ratingView.setVisibility(View.GONE);
            sittingPositionValue.setVisibility(View.GONE);
            sittingPositionIcon.setVisibility(View.GONE);
            favoriteIcon.setVisibility(GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) crewEstimateView.getLayoutParams();
            params.leftMargin = 0;
            crewEstimateView.setLayoutParams(params);
            crewEstimateView.requestLayout();
        }
    }

    /**
     * Photo taps go to the listener; wired once from initView, so a listener set later is still
     * reached because it is read on each click.
     */
    private void setClickListeners() {
        driverPhotoView.setOnClickListener(this::onDriverClicked);
        carPhotoView.setOnClickListener(this::onCarClicked);
    }

    /**
     * A positive seat count shows as "x N", for example 4 places gives "x 4"; Locale.US keeps the
     * digits in plain ASCII. Zero or less hides the icon and clears the value.
     */
    private void updatePassengersPlaces() {
        if (availableCrew != null && availableCrew.getPassengersPlaces() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_sitting_pos));
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", availableCrew.getPassengersPlaces()));
            sittingPositionIcon.setVisibility(View.VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(View.GONE);
            sittingPositionValue.setText(null);
        }
        // The value copies the icon's visibility, so the two always show and hide together.
        sittingPositionValue.setVisibility(sittingPositionIcon.getVisibility());
    }

    /**
     * Converts the crew's distance with metersToKm, and when it is visible reformats it and,
     * before any crew is assigned, appends the time to arrive after a space.
     */
    private void updateEstimate() {
        if (availableCrew != null) {

            String meters = NumberFormatUtils.metersToKm(availableCrew.getDistance());
            if (isDistanceVisible(meters)) {
                meters = NumberFormatUtils.formatDistance(NumberFormatUtils.parseAndFormat(meters));
                String time = "";
                if (crewInfoHelper != null) {
                    time = crewInfoHelper.formatSourceTime(availableCrew);
                }

                // Once the controller has a selected crew or the active order has an assigned
                // crew, only the distance is shown.
                if (!hasAssignedCrew()) {
                    crewEstimateView.setText(String.format("%1$s %2$s", meters, time));
                } else {
                    crewEstimateView.setText(meters);
                }
                crewEstimateView.setVisibility(View.VISIBLE);
            } else {
                crewEstimateView.setText(null);
                // INVISIBLE rather than GONE keeps the estimate's space in the layout.
                crewEstimateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Auction mode only: removes top padding and uses the nano margin on the other sides,
     * overriding the padding set earlier by updateBackground.
     */
    private void updateAuctionPadding() {
        if (auctionMode) {
            int padding = (int) getResources().getDimension(R.dimen.nano_margin);
            rootView.setPadding(padding, 0, padding, padding);
        }
    }

    private void setCrewInfoSpaceVisible(boolean isVisible) {
        crewInfoSpace.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Constraint sides 7 and 6 are ConstraintSet.END and START: the car description's end is tied
     * to the start of the auction price in auction mode, or to the plate otherwise, so the text
     * stops before whichever of them is shown.
     */
    private void updateConstraints() {
        ConstraintLayout view = (ConstraintLayout) rootView;
        ConstraintSet set = new ConstraintSet();
        set.clone(view);
        if (auctionMode) {
            set.connect(R.id.crew_mark, 7, R.id.auction_price, 6);
        } else {
            set.connect(R.id.crew_mark, 7, R.id.crew_number, 6);
        }
        set.applyTo(view);
    }

    /**
     * Driver info counts as hidden only when driver photos and car photos are both off in settings
     * and the crew has no driver name; for example, turning on car photos alone makes it visible.
     */
    private boolean isDriverInfoHidden() {
        boolean isDriverPhotoEnabled = SettingsStore.getInstance().isDriverPhotoEnabled();
        boolean isCarPhotoEnabled = SettingsStore.getInstance().isCarPhotoEnabled();
        boolean hasDriverName = availableCrew != null && !TextUtils.isEmpty(availableCrew.getDriverName());
        return !(isDriverPhotoEnabled || isCarPhotoEnabled || hasDriverName);
    }

    /**
     * The format string comes from PaymentManager, so the number of decimals follows the payment
     * setup.
     */
    private String formatCost(double value) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String format = paymentManager.getFloatFormat();
        return String.format(format, value);
    }

    /**
     * Inflates into this container with attachToRoot true, then looks up the views before click
     * listeners are attached to them.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);
        findViews();
        setClickListeners();
    }

    private void findViews() {
        rootView = findViewById(R.id.root);
        crewMarkView = findViewById(R.id.crew_mark);
        crewNumberView = findViewById(R.id.crew_number);
        crewEstimateView = findViewById(R.id.crew_estimate);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStarIcon = findViewById(R.id.available_crew_rating_star);
        ratingView = findViewById(R.id.available_crew_rating);
        favoriteIcon = findViewById(R.id.crew_favorite);
        carPhotoView = findViewById(R.id.crew_info_image);
        driverPhotoView = findViewById(R.id.driver_photo);
        driverPhotoWaitBar = findViewById(R.id.driver_photo_load_wait_bar);
        driverName0View = findViewById(R.id.driver_name_0);
        driverName1View = findViewById(R.id.driver_name_1);
        driverName2View = findViewById(R.id.driver_name_2);
        carPhotoWaitBar = findViewById(R.id.crew_info_wait_bar);
        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
        auctionPriceView = findViewById(R.id.auction_price);
    }

    /**
     * True if the controller has a selected crew, or else if the active order has an assigned
     * crew.
     */
    private boolean hasAssignedCrew() {
        CrewInfo assignedCrew = OrderController.getInstance().getSelectedCrew();
        if (assignedCrew != null) {
            return true;
        } else {
            CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
            return activeOrder != null && activeOrder.getAssignedCrew() != null;
        }
    }

    /**
     * No active order counts as not prior.
     */
    private boolean isNotPriorOrder() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        return activeOrder == null || !activeOrder.isPrior();
    }

    /**
     * Constraints are set before any text, and the spacer is decided after names and photos; it
     * shows only when driver info is hidden and auction mode is off. updateAuctionPadding comes
     * last so its padding wins over updateBackground's.
     */
    @Override
    public void onAttached() {
        if (availableCrew != null) {
            updateConstraints();
            updateCarDescription();
            updateCarNumberAndPrice();
            updateDriverNames();
            updateDriverPhoto();
            updateCarImage();
            updateBackground();
            updatePassengersPlaces();
            updateRatings();
            updateEstimate();
            setCrewInfoSpaceVisible(isDriverInfoHidden() && !auctionMode);
            updateAuctionPadding();
        } else {
            // With no crew, Glide's in-memory image cache for the whole application is cleared.
            com.bumptech.glide.Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    /**
     * Both car photo callbacks pass the loaded uri straight to the car image view; updateCarImage
     * picks which one to use by destinations mode.
     */
    private void onCarImageLoaded(String uri) {
        carPhotoView.setImage(uri);
    }

    private void onCarImageReady(String uri) {
        carPhotoView.setImage(uri);
    }

    private void onDriverPhotoLoaded(String uri) {
        driverPhotoView.setImage(uri);
    }

    /**
     * Runs through a post from updateCarDescription, which is why it checks the view again.
     */
    private void setCarDescriptionText(String text) {
        if (crewMarkView != null) {
            crewMarkView.setText(text);
            crewMarkView.setVisibility(View.VISIBLE);
        }
    }

    private void clearCarNumberText() {
        if (crewNumberView != null) {
            crewNumberView.setText(null);
        }
    }

    private void setCarNumberText() {
        if (crewNumberView != null && availableCrew != null) {
            crewNumberView.setText(availableCrew.getCarNumber());
        }
    }

    private void onDriverClicked(View view) {
        if (listener != null)
            listener.onDriverInfoClick();
    }

    private void onCarClicked(View view) {
        if (listener != null)
            listener.onCarInfoClick();
    }

    /**
     * Completes only after both the driver and car subjects complete; it uses the subject
     * instances present at the moment of the call.
     */
    public io.reactivex.Completable getCrewInfoLoadSubject() {
        return io.reactivex.Completable.mergeArray(driverPhotoLoadEnd, carPhotoLoadEnd);
    }

    /**
     * Chooses a car photo case: an empty photo field makes the loader fetch one behind a wait bar;
     * the "No photo" marker shows a crew type icon; any other value is loaded as an image unless
     * the view already shows it. With car photos off in settings, the view becomes GONE when
     * driver info is hidden and INVISIBLE otherwise.
     */
    private void updateCarImage() {
        if (availableCrew != null) {
            if (SettingsStore.getInstance().isCarPhotoEnabled()) {
                carPhotoView.setVisibility(VISIBLE);
                if (availableCrew.getCarPhoto() == null || availableCrew.getCarPhoto().isEmpty()) {
                    carPhotoWaitBar.setVisibility(View.VISIBLE);
                    if (crewInfoHelper != null) {
                        // In destinations mode the loader receives no completion subject, so this
                        // path never completes carPhotoLoadEnd.
                        if (JaldaToRepository.getInstance().isUseDestinations()) {
                            crewInfoHelper.loadCarPhoto(availableCrew,
                                    carPhotoView,
                                    carPhotoWaitBar, this::onCarImageLoaded);
                        } else {
                            crewInfoHelper.loadCarPhotoWithCallback(availableCrew,
                                    carPhotoView,
                                    carPhotoWaitBar, subscribeLoadEnd ? carPhotoLoadEnd : null, this::onCarImageReady);
                        }
                    }
                    // Returns before the completion below; on this path the subject is completed
                    // only if it was handed to the loader.
                    return;
                } else if (availableCrew.getCarPhoto().equalsIgnoreCase("No photo")) {
                    carPhotoWaitBar.setVisibility(View.GONE);
                    // Without a loader this returns before the subject is completed.
                    if (crewInfoHelper == null)
                        return;
                    crewInfoHelper.showCrewTypeIcon(carPhotoView, availableCrew.getCrewGroupId());
                    carPhotoView.setVisibility(View.VISIBLE);
                } else {
                    carPhotoWaitBar.setVisibility(View.GONE);
                    if (crewInfoHelper != null) {
                        if (!carPhotoView.isSameImage(availableCrew.getCarPhoto())) {
                            crewInfoHelper.loadCarPhotoImage(availableCrew.getCarPhoto(), carPhotoView, availableCrew);
                        }
                    }
                    // With subscribeLoadEnd false the subject is left pending on this path.
                    if (!subscribeLoadEnd)
                        return;
                }
            } else {
                if (crewInfoHelper == null)
                    return;
                if (isDriverInfoHidden()) {
                    carPhotoView.setVisibility(View.GONE);
                    carPhotoView.setImageDrawable(null);
                } else {
                    carPhotoView.setImageDrawable(null);
                    carPhotoView.setVisibility(View.INVISIBLE);
                }
            }
            // Reached in three cases: car photos are off and a loader exists; the crew is marked
            // "No photo" and a loader exists; or a photo is set and subscribeLoadEnd is true.
            carPhotoLoadEnd.onComplete();
        } else {
            carPhotoWaitBar.setVisibility(View.GONE);
            carPhotoView.setImageDrawable(null);
        }
    }

    /**
     * An empty photo field makes the loader fetch one, and a set photo is loaded only when it
     * differs from the shown image. With driver photos off, a crew that has a name gets a tinted
     * placeholder and a crew without one hides the view.
     */
    private void updateDriverPhoto() {
        if (availableCrew != null) {
            if (SettingsStore.getInstance().isDriverPhotoEnabled()) {
                driverPhotoView.setVisibility(VISIBLE);
                String driverPhoto = availableCrew.getDriverPhoto();
                if (TextUtils.isEmpty(driverPhoto)) {
                    if (crewInfoHelper != null) {
                        crewInfoHelper.loadDriverPhoto(driverPhotoView, availableCrew,
                                driverPhotoWaitBar, subscribeLoadEnd ? driverPhotoLoadEnd : null, this::onDriverPhotoLoaded);
                    }
                } else {
                    if (crewInfoHelper != null) {
                        if (!driverPhotoView.isSameImage(driverPhoto)) {
                            crewInfoHelper.loadDriverPhotoImage(driverPhotoView, driverPhoto, driverPhotoWaitBar, availableCrew);
                            if (subscribeLoadEnd) {
                                driverPhotoLoadEnd.onComplete();
                            }
                        }
                    }
                }
            } else {
                if (TextUtils.isEmpty(availableCrew.getDriverName())) {
                    driverPhotoView.setImageDrawable(null);
                    driverPhotoView.setVisibility(View.GONE);
                } else {
                    driverPhotoView.setImageDrawable(BitmapUtils.applyTint(CrewInfo.getDriverPhotoPlaceholder(getContext()),
                            R.color.auth_view_user_profile_icon_color));
                    driverPhotoView.setVisibility(View.VISIBLE);
                }
            }
            // Runs on every path with a crew, so the driver subject completes even when
            // subscribeLoadEnd is false; a second onComplete on an already completed subject has
            // no effect.
            driverPhotoLoadEnd.onComplete();
        }
    }

    /**
     * Distance is shown only if the text is non-empty and not "0.0", the active order is not
     * prior, the crew has not reached the client, and the screen is not a history screen.
     */
    private boolean isDistanceVisible(String meters) {
        return !TextUtils.isEmpty(meters) && !meters.equals("0.0") && isNotPriorOrder() && !OrderController.getInstance().isCrewReached()
                && !(getContext() instanceof RenviLorActivity)
                && !(getContext() instanceof OrdersHistoryActivity)
                && !(getContext() instanceof OrdersHistoryActivity);
    }

    /**
     * Maps an order status string to display text; a null or unknown status returns null. format
     * must take two arguments: a prefix and a time value.
     */
    public String getOrderStatusText(String status, CreatedOrder order, String format) {
        if (status != null) {
            switch (status) {
                case "new": {
                    // With isVersionOk, a prior order shows the accepted message with its time, an
                    // order with an assigned crew shows the availability check, and any other
                    // order shows auto search; without it, the suggested crew message is shown
                    // only when isSuggestedCrewOk.
                    if (OrderController.getInstance().isVersionOk()) {
                        if (order != null && order.isPrior()) {
                            return getContext().getString(R.string
                                    .pre_order_accepted_message, DateUtils2.formatCreatedOrderTime(order, true));
                        } else if (order != null && order.getAssignedCrew() != null) {
                            return getContext().getString(R.string
                                    .available_crews_status_checking_availability);
                        }

                        return getResources().getString(R.string.order_list_state_auto_search);
                    } else {
                        if (OrderController.getInstance().isSuggestedCrewOk()) {
                            return getResources().getString(R.string.suggested_crew_msg);
                        } else {
                            return getResources().getString(R.string.order_list_state_auto_search);
                        }
                    }
                }
                case "crew_assigned":
                    if (order != null) {
                        // When less than a minute is left the prefix is an empty string, so format
                        // receives "" and the time.
                        return String.format(format, order.isTimeLeftBeforeArrivalLessThenMinute()
                                ? "" : getContext().getString(R.string.available_crews_status_elapsed_time),
                                order.getTimeLeftBeforeArrival());
                    }
                    // without an order this shows the same text as "crew_at_place"
                case "crew_at_place":
                    return getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                case "moving_to_source_address":
                    return getContext().getString(R.string.on_order_status_moving_to_source_address);
                case "in_queue":
                    if (order != null) {
                        // When the time was not calculated by route, the generic arrive-now text
                        // is used instead of a countdown.
                        if (!order.isSourceTimeCalculatedByRoute()) {
                            return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                        } else {
                            return String.format(format, order.isTimeLeftBeforeArrivalLessThenMinute()
                                    ? "" : getContext().getString(R.string.available_crews_status_elapsed_time),
                                    order.getTimeLeftBeforeArrivalInQueue());
                        }
                    } else return getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                case "client_inside":
                    // A positive duration goes into the minutes message; a null order or zero
                    // minutes gives the on-the-way text.
                    int duration = order != null ? order.getDurationMinutes() : 0;
                    Context context = getContext();
                    if (duration > 0) {
                        return String.format(context.getResources().getString(R.string.duration_minutes_msg_format), duration);
                    } else {
                        return context.getString(R.string.available_crews_status_on_the_way);
                    }
                case "driver_refused":
                case "waiting_confirm":
                    return getContext().getString(R.string.available_crews_status_checking_availability);
            }
        }
        return null;
    }

    /**
     * Only the first call takes effect; later calls with another composite are ignored and the
     * first loader and composite are kept.
     */
    public void initSubscriptions(io.reactivex.disposables.CompositeDisposable subscriptions) {
        if (crewInfoHelper == null) {
            this.subscriptions = subscriptions;
            crewInfoHelper = new CrewInfoAdapter.CrewPhotoLoader(subscriptions, getContext());
        }
    }

    /**
     * Disposes the composite from initSubscriptions; does nothing if none was given or it is
     * already disposed.
     */
    public void disposeSubscriptions() {
        if (subscriptions != null && !subscriptions.isDisposed()) subscriptions.dispose();
    }

    /**
     * True only when all three name lines and both photos are GONE; INVISIBLE views count as
     * shown.
     */
    public boolean isAllInfoHidden() {
        return driverName0View.getVisibility() == GONE
                && driverName1View.getVisibility() == GONE
                && driverName2View.getVisibility() == GONE
                && driverPhotoView.getVisibility() == GONE
                && carPhotoView.getVisibility() == GONE;
    }

    /**
     * Fresh subjects let the next load signal again, since a completed subject stays completed;
     * call this before taking getCrewInfoLoadSubject for a new crew.
     */
    public void resetLoadSubjects() {
        driverPhotoLoadEnd = CompletableSubject.create();
        carPhotoLoadEnd = CompletableSubject.create();
    }

    // Getters and Setters
    public CrewInfo getAvailableCrew() {
        return availableCrew;
    }

    public void setAuctionMode(boolean auctionMode) {
        this.auctionMode = auctionMode;
    }

    /**
     * Refreshes at once through onAttached, so setAuctionMode and setSubscribeLoadEnd must be
     * called first to affect this refresh; passing null clears Glide's memory cache.
     */
    public void setAvailableCrew(CrewInfo availableCrew) {
        this.availableCrew = availableCrew;
        onAttached();
    }

    public void setListener(CrewInfoListener listener) {
        this.listener = listener;
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        this.subscribeLoadEnd = subscribeLoadEnd;
    }

    public interface CrewInfoListener {
        void onDriverInfoClick();
        void onCarInfoClick();
    }
}
