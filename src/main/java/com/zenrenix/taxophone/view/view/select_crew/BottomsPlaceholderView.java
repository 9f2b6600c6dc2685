package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import app.widget.OverScrollContainer;

public class BottomsPlaceholderView extends OverScrollContainer {

    private ConstraintLayout firstButton;
    private ConstraintLayout secondButton;
    private ConstraintLayout thirdButton;

    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pulses start here in the constructor, not on attach, so they run from creation
        // onward.
        inflateLayout();
    }

    /**
     * Nothing happens on attach, because all setup is done in the constructor.
     */
    @Override
    protected void onAttached() {
    }

    /**
     * Returns null when the container was not found in the inflated layout, so a missing button
     * does not make this lookup throw.
     */
    private ImageView findOrderButtonImage(ViewGroup buttonContainer) {
        if (buttonContainer != null) {
            return buttonContainer.findViewById(R.id.order_button_image);
        }
        return null;
    }

    private TextView findButtonText(ViewGroup buttonContainer) {
        if (buttonContainer != null) {
            return buttonContainer.findViewById(R.id.button_text);
        }
        return null;
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_order_bottom_view_placeholder, this, true);
        // Must run before applyPlaceholderColors, which reads the three button fields. If the
        // order were reversed, those fields would still be null.
        bindButtons();
        applyPlaceholderColors();
    }

    private void bindButtons() {
        firstButton = findViewById(R.id.btn0_placeholder);
        secondButton = findViewById(R.id.btn1_placeholder);
        thirdButton = findViewById(R.id.btn2_placeholder);
    }

    /**
     * Starts six pulses: for each button, one on the image's gradient drawable and one on the
     * text's gradient background, all with the same colour resource.
     */
    private void applyPlaceholderColors() {
        ViewAnimationUtils.startColorPulse(
                getContext(),
                ViewAnimationUtils.getGradientDrawable(findOrderButtonImage(firstButton)),
                R.color.placeholder_color
        );
        ViewAnimationUtils.startColorPulse(
                getContext(),
                ViewAnimationUtils.getGradientBackground(findButtonText(firstButton)),
                R.color.placeholder_color
        );
        ViewAnimationUtils.startColorPulse(
                getContext(),
                ViewAnimationUtils.getGradientDrawable(findOrderButtonImage(secondButton)),
                R.color.placeholder_color
        );
        ViewAnimationUtils.startColorPulse(
                getContext(),
                ViewAnimationUtils.getGradientBackground(findButtonText(secondButton)),
                R.color.placeholder_color
        );
        ViewAnimationUtils.startColorPulse(
                getContext(),
                ViewAnimationUtils.getGradientDrawable(findOrderButtonImage(thirdButton)),
                R.color.placeholder_color
        );
        ViewAnimationUtils.startColorPulse(
                getContext(),
                ViewAnimationUtils.getGradientBackground(findButtonText(thirdButton)),
                R.color.placeholder_color
        );
    }
}
