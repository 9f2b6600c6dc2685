/*
 * Shows a pulsing skeleton of the crew card by inflating a placeholder layout and starting colour
 * pulses on its shapes. All the work happens once in the constructor: it finds the views, then
 * either pulses the photo and name blocks or hides them depending on three settings, and it always
 * pulses the car, plate and estimate rows. Since nothing runs on attach, later changes to the
 * settings do not change a placeholder that already exists.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.crews.SettingsStore;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

public class CrewInfoViewPlaceholder extends OverScrollContainer {

    private TextView crewMarkView;
    private TextView crewNumberView;
    private TextView crewEstimateView;
    private ImageView carPhotoView;
    private ImageView driverPhotoView;
    private TextView driverName0View;
    private TextView driverName1View;
    private TextView driverName2View;

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onAttached() {

    }

    /**
     * Hidden only when driver photos, car photos and crew names are all off; any one of them on
     * keeps the photo and name skeletons.
     */
    private boolean isPlaceholderHidden() {
        boolean isDriverPhotoEnabled = SettingsStore.getInstance().isDriverPhotoEnabled();
        boolean isCarPhotoEnabled = SettingsStore.getInstance().isCarPhotoEnabled();
        boolean isCrewNameEnabled = SettingsStore.getInstance().isCrewNameEnabled();
        return !isDriverPhotoEnabled && !isCarPhotoEnabled && !isCrewNameEnabled;
    }

    /**
     * Views must be found before the colours are applied, because the pulse calls read them.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);
        findViews();
        applyPlaceholderColors();
    }

    private void findViews() {
        crewMarkView = findViewById(R.id.crew_mark);
        crewNumberView = findViewById(R.id.crew_number);
        crewEstimateView = findViewById(R.id.crew_estimate);
        carPhotoView = findViewById(R.id.crew_info_image);
        driverPhotoView = findViewById(R.id.driver_photo);
        driverName0View = findViewById(R.id.driver_name_0);
        driverName1View = findViewById(R.id.driver_name_1);
        driverName2View = findViewById(R.id.driver_name_2);
    }

    /**
     * Photo shapes use getGradientDrawable and text rows use getGradientBackground; the car, plate
     * and estimate rows pulse in every case.
     */
    private void applyPlaceholderColors() {
        if (!isPlaceholderHidden()) {
            ViewAnimationUtils.startColorPulse(getContext(),
                    ViewAnimationUtils.getGradientDrawable(driverPhotoView),
                    R.color.placeholder_color);
            ViewAnimationUtils.startColorPulse(getContext(),
                    ViewAnimationUtils.getGradientDrawable(carPhotoView),
                    R.color.placeholder_color);
        } else {
            driverPhotoView.setVisibility(View.GONE);
            carPhotoView.setVisibility(View.GONE);
        }
        ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(crewMarkView),
                R.color.placeholder_color);
        ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(crewNumberView),
                R.color.placeholder_color);
        ViewAnimationUtils.startColorPulse(getContext(),
                ViewAnimationUtils.getGradientBackground(crewEstimateView),
                R.color.placeholder_color);

        if (!isPlaceholderHidden()) {
            ViewAnimationUtils.startColorPulse(getContext(),
                    ViewAnimationUtils.getGradientBackground(driverName0View),
                    R.color.placeholder_color);
            ViewAnimationUtils.startColorPulse(getContext(),
                    ViewAnimationUtils.getGradientBackground(driverName1View),
                    R.color.placeholder_color);
            ViewAnimationUtils.startColorPulse(getContext(),
                    ViewAnimationUtils.getGradientBackground(driverName2View),
                    R.color.placeholder_color);
        } else {
            driverName0View.setVisibility(View.GONE);
            driverName1View.setVisibility(View.GONE);
            driverName2View.setVisibility(View.GONE);
        }
    }
}
