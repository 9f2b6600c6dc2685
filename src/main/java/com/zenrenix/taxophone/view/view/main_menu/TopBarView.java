/*
 * Builds a top bar from layout_top_bar and styles it from stored settings. The constructor
 * inflates the layout, looks up the child views and gives the back button a first tinted arrow.
 * Callers then set the back button state, titles, background style, height type, driver photo and
 * action button, and call onAttached(), which pushes all of that into the children in one pass.
 * onMeasure() and onAttached() both take the bar height from getTopBarTargetHeight(), so the
 * height type drives both the measured size and the root container's layout params. The back
 * button click listener and applyTitleStyle() act on the views at once instead of waiting for
 * onAttached().
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

import address.model.ButtonStyle;
import address.model.MarkerSize;

import app.util3.SystemUtils;

/**
 * Top bar whose setters only store state; nothing reaches the child views until onAttached() runs,
 * and onAttached() does nothing until the view is attached (isAttached()).
 */
public class TopBarView extends OverScrollContainer {

    /**
     * Background style read by onAttached(); null skips the style switch, leaving background, text
     * colors and back button look as they are.
     */
    private ButtonStyle backgroundType;
    /**
     * Back button style, consulted only when the background is GRAY or WHITE; null selects the
     * dark round button with a white arrow.
     */
    private ButtonStyle backBackgroundType;
    /**
     * Selects the bar height; null keeps the height the layout measures and skips resizing the
     * root container.
     */
    private MarkerSize topBarHeightType;

    /**
     * A non-empty subtitle switches to the stacked title layout; null or empty hides the subtitle
     * and centers the title vertically.
     */
    private String title;
    private String subtitle;
    /**
     * Applied to the title view on every onAttached(); stays centered until setTitleGravity()
     * changes it.
     */
    private int titleGravity = Gravity.CENTER;

    /**
     * A null photo or action drawable makes its image view INVISIBLE, so it still holds its place
     * in the layout.
     */
    private Drawable driverPhoto;
    private Drawable actionDrawable;

    /**
     * The back button shows only when visible is true and locked is false; for example
     * visible=true with locked=true gives GONE.
     */
    private boolean backButtonVisible;
    private boolean backButtonLocked;
    /**
     * Defaults to false, so the title stays hidden until setShouldShowTitle(true) is followed by
     * onAttached().
     */
    private boolean titleVisible;
    private boolean closeByTouching = true;

    private ConstraintLayout rootContainer;
    private ImageView backButtonImage;
    private ImageView driverPhotoView;
    private ImageView actionImageView;
    private TextView titleView;
    private TextView subtitleView;
    private View backgroundView;

    /**
     * Callback for the action image; it can fire only while an action drawable is set, because
     * updateActionButton() removes the click handler otherwise.
     */
    public interface TopBarActionListener {
        void onAction();
    }

    private TopBarActionListener actionListener;

    /**
     * The views must be found before applyBackButtonIcon() touches backButtonImage.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_bar, this, true);
        findViews();
        applyBackButtonIcon();
    }

    /**
     * Gives the back button a starting arrow; onAttached() replaces it whenever a background style
     * is set.
     */
    private void applyBackButtonIcon() {
        Drawable tinted = BitmapUtils.tintDrawableWithColor(
                getContext(),
                R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar
        );
        backButtonImage.setImageDrawable(tinted);
    }

    private void findViews() {
        rootContainer = findViewById(R.id.top_bar_view_root_container);
        backButtonImage = findViewById(R.id.top_bar_back_button_image_view);
        titleView = findViewById(R.id.top_bar_title_text_view);
        subtitleView = findViewById(R.id.top_bar_subtitle_text_view);
        backgroundView = findViewById(R.id.top_bar_background_view);
        driverPhotoView = findViewById(R.id.driver_photo);
        actionImageView = findViewById(R.id.action);
    }

    /**
     * Stores both values only; the image and click handler reach actionImageView through
     * updateActionButton() during onAttached().
     */
    public void setActionButton(Drawable drawable, TopBarActionListener actionListener) {
        this.actionDrawable = drawable;
        this.actionListener = actionListener;
    }

    private void onActionClicked(View view) {
        if (actionListener != null) actionListener.onAction();
    }

    /**
     * Without a drawable the click handler and the stored listener are both cleared, so a later
     * setActionButton() must supply the listener again.
     */
    private void updateActionButton() {
        if (actionDrawable != null) {
            actionImageView.setImageDrawable(actionDrawable);
            actionImageView.setOnClickListener(v -> onActionClicked(v));
        } else {
            actionImageView.setImageDrawable(null);
            actionImageView.setOnClickListener(null);
            actionListener = null;
        }
        actionImageView.setVisibility(actionDrawable != null ? VISIBLE : INVISIBLE);
    }

    /**
     * Three cases: null gives a dark round selector, white arrow and medium size; WHITE gives a
     * shadowed round background, big size and a theme-dependent arrow color; CLEAR drops the
     * background, uses a different icon, big size and zero padding. Any other value leaves the
     * button unchanged.
     */
    private void updateBackButtonStyle() {
        if (backBackgroundType == null) {
            backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_dark_round_button);
            Drawable icon = BitmapUtils.tintResourceDrawable(
                    getContext(),
                    R.drawable.ic_arrow_back,
                    R.color.white
            );
            backButtonImage.setImageDrawable(icon);
            // Size goes through the existing layout params, so switching styles resizes the button
            // in place; padding is set on the right edge only.
            int size = (int) getResources().getDimension(R.dimen.medium_icon_size);
            ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
            params.height = size;
            params.width = size;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();
            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, padding, 0);
            return;
        }

        if (backBackgroundType == ButtonStyle.WHITE) {
            backButtonImage.setBackgroundResource(R.drawable.universal_round_shadow_background);
            // In dark theme the arrow is tinted white, otherwise back_button_color.
            int iconColor = SystemUtils.isDarkThemeActive()
                    ? R.color.white
                    : R.color.back_button_color;
            Drawable icon = BitmapUtils.tintResourceDrawable(
                    getContext(),
                    R.drawable.ic_arrow_back,
                    iconColor
            );
            backButtonImage.setImageDrawable(icon);
            int size = (int) getResources().getDimension(R.dimen.big_icon_size);
            ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
            params.height = size;
            params.width = size;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();
            int padding = (int) getResources().getDimension(R.dimen.micro_margin);
            backButtonImage.setPadding(0, 0, padding, 0);
            return;
        }

        if (backBackgroundType == ButtonStyle.CLEAR) {
            backButtonImage.setBackground(null);
            int iconColor = SystemUtils.isDarkThemeActive()
                    ? R.color.black
                    : R.color.order_history_text_color;
            Drawable icon = BitmapUtils.tintDrawableWithColor(
                    getContext(),
                    R.drawable.icon_card_remove_pressed,
                    iconColor
            );
            backButtonImage.setImageDrawable(icon);
            int size = (int) getResources().getDimension(R.dimen.big_icon_size);
            ViewGroup.LayoutParams params = backButtonImage.getLayoutParams();
            params.height = size;
            params.width = size;
            backButtonImage.setLayoutParams(params);
            backButtonImage.requestLayout();
            backButtonImage.setPadding(0, 0, 0, 0);
            backButtonImage.requestLayout();
        }
    }

    /**
     * Used by DARK_TRANSPARENT, ACCENT and SECONDARY_ACCENT; it resets background, icon and
     * padding but not the size, so a size set earlier by updateBackButtonStyle() remains.
     */
    private void applyDefaultBackButton() {
        int padding = (int) getResources().getDimension(R.dimen.micro_margin);
        backButtonImage.setBackgroundResource(R.drawable.selector_pre_screen_round_button);
        Drawable icon = BitmapUtils.tintResourceDrawable(
                getContext(),
                R.drawable.ic_arrow_back,
                R.color.secondary_accent_color_for_top_bar
        );
        backButtonImage.setImageDrawable(icon);
        backButtonImage.setPadding(0, 0, padding, 0);
    }

    /**
     * Clones the current constraints and links title bottom to subtitle top and subtitle top to
     * title bottom; every other constraint from the layout or an earlier call is kept.
     */
    private void applyStackedTitleLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_subtitle_text_view, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_subtitle_text_view, ConstraintSet.TOP, R.id.top_bar_title_text_view, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    /**
     * Pins the title's top and bottom to the root container to center it vertically; the
     * subtitle's link to the title is left in place while the subtitle is GONE.
     */
    private void applyCenteredTitleLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootContainer);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.TOP, R.id.top_bar_view_root_container, ConstraintSet.TOP);
        constraintSet.connect(R.id.top_bar_title_text_view, ConstraintSet.BOTTOM, R.id.top_bar_view_root_container, ConstraintSet.BOTTOM);
        constraintSet.applyTo(rootContainer);
        rootContainer.requestLayout();
    }

    private void updateDriverPhoto() {
        driverPhotoView.setImageDrawable(driverPhoto);
        driverPhotoView.setVisibility(driverPhoto != null ? VISIBLE : INVISIBLE);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public ImageView getActionImageView() {
        return actionImageView;
    }

    public View getBackButton() {
        return backButtonImage;
    }

    /**
     * NORMAL and SMALL map to header_view_height and header_view_height_small; any other height
     * type returns 0. onMeasure() calls this only after checking that a height type is set.
     */
    public int getTopBarTargetHeight() {
        switch (topBarHeightType) {
            case NORMAL:
                return (int) getResources().getDimension(R.dimen.header_view_height);
            case SMALL:
                return (int) getResources().getDimension(R.dimen.header_view_height_small);
            default:
                return 0;
        }
    }

    /**
     * Keeps the width measured by the parent class but replaces the height with the target height,
     * so the bar's height follows the height type whatever its children need.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (topBarHeightType != null) {
            setMeasuredDimension(getMeasuredWidth(), getTopBarTargetHeight());
        }
    }

    /**
     * Takes effect immediately on the back button, unlike the setters that only store state.
     */
    public void setClickListener(OnClickListener listener) {
        backButtonImage.setOnClickListener(listener);
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    public void setBackBackgroundType(ButtonStyle backBackgroundType) {
        this.backBackgroundType = backBackgroundType;
    }

    public void setBackgroundType(ButtonStyle backgroundType) {
        this.backgroundType = backgroundType;
    }

    public void setDriverPhoto(Drawable driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setTopBarHeightType(MarkerSize topBarHeightType) {
        this.topBarHeightType = topBarHeightType;
    }

    /**
     * Changes the title view at once; onAttached() sets text, gravity and color but not size, line
     * count or typeface, so this style persists across refreshes.
     */
    public void applyTitleStyle() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.large_text_size)
        );
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.titleVisible = shouldShowTitle;
    }

    /**
     * Leaves the subtitle as it was; setTitles() replaces both.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setBackButtonState(boolean visible, boolean locked) {
        this.backButtonVisible = visible;
        this.backButtonLocked = locked;
    }

    public void setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
    }

    @Override
    public void onAttached() {
        if (!isAttached()) return;

        backButtonImage.setVisibility(backButtonVisible && !backButtonLocked ? VISIBLE : GONE);
        titleView.setVisibility(titleVisible ? VISIBLE : GONE);
        subtitleView.setVisibility(subtitle != null && !subtitle.isEmpty() ? VISIBLE : GONE);

        titleView.setText(title);
        subtitleView.setText(subtitle);
        titleView.setGravity(titleGravity);

        // Each style sets the background and text colors; DARK_TRANSPARENT, ACCENT and
        // SECONDARY_ACCENT use the default back button, while GRAY and WHITE hand the back button
        // to backBackgroundType.
        if (backgroundType != null) {
            switch (backgroundType) {
                case DARK_TRANSPARENT:
                    backgroundView.setBackgroundColor(
                            ResourcesCompat.getColor(
                                    getContext().getResources(),
                                    android.R.color.transparent,
                                    getContext().getTheme()
                            )
                    );
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyDefaultBackButton();
                    break;

                case ACCENT:
                    backgroundView.setBackgroundColor(
                            ResourcesCompat.getColor(
                                    getContext().getResources(),
                                    R.color.accent,
                                    getContext().getTheme()
                            )
                    );
                    titleView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.accent_button_text_color)
                    );
                    subtitleView.setTextColor(
                            ContextCompat.getColor(getContext(), R.color.accent_button_text_color)
                    );
                    applyDefaultBackButton();
                    break;

                case GRAY:
                    backgroundView.setBackgroundColor(
                            ResourcesCompat.getColor(
                                    getContext().getResources(),
                                    R.color.pre_screen_open_departure_color,
                                    getContext().getTheme()
                            )
                    );
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    updateBackButtonStyle();
                    break;

                case WHITE:
                    backgroundView.setBackgroundColor(
                            ResourcesCompat.getColor(
                                    getContext().getResources(),
                                    R.color.white,
                                    getContext().getTheme()
                            )
                    );
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
                    updateBackButtonStyle();
                    break;

                case SECONDARY_ACCENT:
                    backgroundView.setBackgroundColor(
                            ResourcesCompat.getColor(
                                    getContext().getResources(),
                                    R.color.secondary_accent_color_for_top_bar,
                                    getContext().getTheme()
                            )
                    );
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    applyDefaultBackButton();
                    break;
            }
        }

        // Resizes the root container to the same target height that onMeasure() forces on the bar
        // itself.
        if (topBarHeightType != null && rootContainer != null) {
            rootContainer.getLayoutParams().height = getTopBarTargetHeight();
            requestLayout();
        }

        if (subtitle != null && !subtitle.isEmpty()) {
            applyStackedTitleLayout();
        } else {
            applyCenteredTitleLayout();
        }

        // Photo and action button are refreshed last, on every onAttached(), from the stored
        // drawables.
        updateDriverPhoto();
        updateActionButton();
    }
}
