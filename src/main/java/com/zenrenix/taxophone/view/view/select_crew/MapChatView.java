/*
 * Shows a map screen for chat with a titled top bar, a confirm button, a current-location button
 * and a fixed pin, and reports the three clicks to a MapChatListener. The work mode set before
 * attach decides in onAttached whether the confirm button and pin appear, and having no mode is
 * treated like CHAT. The display state is only stored and returned here. The location button
 * becomes clickable once a location with non-zero coordinates arrives, and
 * setLocationButtonEnabled can switch it either way.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.AccelerationView;
import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import address.model.ButtonStyle;

import app.util3.SystemUtils;
import app.widget.OverScrollContainer;

public class MapChatView extends OverScrollContainer {

    TopBarView topBar;
    private Button confirmButton;
    private View locationButton;


    private AccelerationView.DisplayState displayState;
    private PinView pinView;
    private MapChatListener listener;
    private MapWorkMode workMode;

    public MapChatView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Views are looked up right after inflation, and every setup step after findViews relies on
     * those fields.
     */
    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);
        findViews();
        setupTopBar();
        setupConfirmButton();
        setupLocationButton();
        setupPin();
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getResources().getString(R.string.chat_msg_map_header));
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.applyTitleStyle();
        // Both the back-button state and touch-closing are configured before the click listener is
        // set and the bar is attached.
        topBar.setCloseByTouching(true);
        topBar.setClickListener(this::onTopBarClick);
        topBar.onAttached();
    }

    private void setupConfirmButton() {
        confirmButton.setText(R.string.fragment_referral_code_checked_button);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void setupLocationButton() {
        locationButton.setOnClickListener(this::onLocationClick);
        // The tint color is picked by whether dark theme is active in this view's context.
        int color = SystemUtils.isDarkThemeActiveIn(getContext()) ? R.color.map_buttons_color_dark : R.color.map_buttons_color;
        Drawable locationIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_pointer_active, color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(locationIcon);
    }

    private void setupPin() {
        pinView.setPoint(0);
        // The pin is shown only as a marker and does not react to touch.
        pinView.setInteractable(false);
    }

    private void findViews() {
        topBar = findViewById(R.id.top_bar_view);
        confirmButton = findViewById(R.id.geocoding_finish);
        locationButton = findViewById(R.id.current_location_button_clickable);
        pinView = findViewById(R.id.pre_screen_position_pin);
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    public MapWorkMode getWorkMode() {
        return workMode;
    }

    public void setDisplayState(AccelerationView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setFinishButtonEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    private void onTopBarClick(View v) {
        if (listener != null) {
            listener.onTopBarClicked();
        }
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            listener.onConfirmClicked();
        }
    }

    private void onLocationClick(View v) {
        if (listener != null) {
            listener.onLocationButtonClicked();
        }
    }

    /**
     * The top bar's onAttached is called again after the title change, in the same order
     * setupTopBar uses.
     */
    public void setTopBarTitle(int resId) {
        topBar.setTitle(getResources().getString(resId));
        topBar.onAttached();
    }

    public void setListener(MapChatListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(MapWorkMode workMode) {
        this.workMode = workMode;
    }

    @Override
    public void onAttached() {
        // Without a work mode the view is shown as in chat mode.
        if (workMode == null) {
            confirmButton.setVisibility(VISIBLE);
            pinView.setVisibility(View.VISIBLE);
            return;
        }
        switch (workMode) {
            case CHAT:
            {
                confirmButton.setVisibility(VISIBLE);
                pinView.setVisibility(View.VISIBLE);
                break;
            }
            case DRIVER_LOCATION:
            {
                // In DRIVER_LOCATION mode both views are GONE, so they take no layout space.
                confirmButton.setVisibility(View.GONE);
                pinView.setVisibility(View.GONE);
                break;
            }
        }
    }

    public void onLocationReceived(Location location) {
        // This only ever enables the button. A latitude or longitude of exactly 0, e.g. latitude 0
        // and longitude 30, leaves it as it was, and null does the same.
        if (location != null && location.getLongitude() != 0d && location.getLatitude() != 0d) {
            locationButton.setClickable(true);
            locationButton.setFocusable(true);
        }
    }

    /**
     * Unlike onLocationReceived, this can also turn the button off.
     */
    public void setLocationButtonEnabled(boolean enabled) {
        locationButton.setClickable(enabled);
        locationButton.setFocusable(enabled);
    }

    public enum MapWorkMode {
        CHAT, DRIVER_LOCATION
    }

    public interface MapChatListener {
        void onConfirmClicked();

        void onTopBarClicked();

        void onLocationButtonClicked();
    }
}
