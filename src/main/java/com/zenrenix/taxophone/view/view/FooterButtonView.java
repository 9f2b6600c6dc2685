/*
 * Builds a footer action button from an inflated ConstraintLayout that holds a background, an
 * error background, title and subtitle texts, a struck-through price, two progress bars and a
 * click-blocking overlay. Clicks are set on the inner root and go through dispatchClick, which
 * forwards them only while the background is enabled and neither the progress state nor the
 * blocked flag stops them. Text goes through setTexts, which picks one of the TextLayout
 * arrangements; each arrangement sets the title's line count, its text size and where it starts. A
 * change of arrangement while the button is visible is animated in two steps, and any background
 * set here is remembered so the error state can be undone.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

public class FooterButtonView extends FrameLayout {
    private ConstraintLayout root;
    private View background;
    private TextView titleText;
    private TextView discountPriceText;
    private TextView subtitleText;
    private ProgressBar progressBar;
    /**
     * True while clicks are blocked by setClickBlocked or setButtonDisabled; dispatchClick checks
     * it.
     */
    private boolean buttonDisabled;
    private ProgressBar waitProgress;
    private View blockClickable;
    /**
     * Last background set through setBackgroundColor or setBackgroundRes; it is restored when the
     * error state is cleared.
     */
    private Drawable defaultBackground;
    /**
     * Cleared by setEnabled(false) and for as long as the button is in progress; dispatchClick
     * checks it.
     */
    private boolean enabled = true;
    private View errorBackground;
    /**
     * Arrangement applied last. It is null until text is first set, so the first setTexts call
     * never takes the early return for an unchanged arrangement.
     */
    private TextLayout currentType;

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews() {
        // Inflated without attaching and then added, so root is the layout's own ConstraintLayout,
        // which the layout methods below clone and change.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button, this, false);
        root = ((ConstraintLayout) view);
        addView(view);
        background = view.findViewById(R.id.footer_button_background);
        errorBackground = view.findViewById(R.id.footer_button_error_background);
        titleText = view.findViewById(R.id.footer_button_text_1);
        subtitleText = view.findViewById(R.id.footer_button_text_0);
        progressBar = view.findViewById(R.id.footer_button_progress);
        discountPriceText = view.findViewById(R.id.footer_button_text_0_0);
        // Adds the strike-through flag to the existing paint flags instead of replacing them.
        discountPriceText.setPaintFlags(discountPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        waitProgress = view.findViewById(R.id.wait_progress);
        blockClickable = view.findViewById(R.id.block_clickable);
    }

    /**
     * Paints the inner background view rather than this frame and records it as the default for
     * setErrorState(false).
     */
    public void setBackgroundColor(@ColorInt int color) {
        background.setBackgroundColor(color);
        defaultBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE) {
            background.setVisibility(VISIBLE);
        }
        errorBackground.setVisibility(GONE);
    }

    public void setBackgroundRes(@DrawableRes int drawableResId) {
        background.setBackgroundResource(drawableResId);
        defaultBackground = background.getBackground();
        if (background.getVisibility() != VISIBLE) {
            background.setVisibility(VISIBLE);
        }
        errorBackground.setVisibility(GONE);
    }

    /**
     * Unlike setButtonDisabled, this also shows or hides the wait spinner.
     */
    public void setClickBlocked(boolean buttonDisabled) {
        this.buttonDisabled = buttonDisabled;
        setWaitProgressVisible(buttonDisabled);
        blockClickable.setVisibility(buttonDisabled ? VISIBLE : GONE);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // root is null until initViews has run, so a listener passed before that is dropped. Later
        // listeners are set on the root, wrapped by dispatchClick.
        if (root != null) {
            setClickListener(l);
        }
    }

    public void setClickListener(@Nullable View.OnClickListener l) {
        if (root != null) {
            root.setOnClickListener(v -> dispatchClick(l, v));
        }
    }

    private void dispatchClick(View.OnClickListener l, View v) {
        // All five checks must pass. For example, a listener set while setInProgress(true) is in
        // effect is kept but not called until progress ends.
        if (background != null
                && background.isEnabled()
                && enabled
                && !buttonDisabled
                && l != null) {
            l.onClick(v);
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the inner background's state, which setEnabled and setInProgress both change,
        // rather than the frame's own state.
        return background.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // When disabled, the overlay is shown and made clickable, on top of the enabled flag that
        // dispatchClick checks.
        blockClickable.setVisibility(!enabled ? VISIBLE : GONE);
        blockClickable.setClickable(!enabled);
        blockClickable.setFocusable(!enabled);
        blockClickable.setEnabled(!enabled);
        // Also ends any progress state: the background and title are shown and the progress bar is
        // hidden, whatever setInProgress set before.
        background.setVisibility(VISIBLE);
        this.enabled = enabled;
        background.setEnabled(enabled);
        titleText.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        setTextColor(enabled ? R.color.accent_button_text_color : R.color.accent_button_disabled_text_color);
        super.setEnabled(enabled);
    }

    public void setErrorState(boolean showErrorState) {
        // Clearing restores the recorded background, or the accent selector if none was ever set.
        // Showing makes the background INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (!showErrorState) {
            if (defaultBackground != null) {
                background.setBackground(defaultBackground);
            } else {
                background.setBackgroundResource(R.drawable.selector_accent_button);
            }
            background.setVisibility(VISIBLE);
            errorBackground.setVisibility(GONE);
        } else {
            errorBackground.setBackgroundResource(R.drawable.selector_error_state_button);
            background.setVisibility(INVISIBLE);
            errorBackground.setVisibility(VISIBLE);
        }
    }

    public void setInProgress(boolean progress) {
        // Replaces the title and background with the progress bar and clears the enabled flag, so
        // clicks stop without showing the blocking overlay.
        background.setEnabled(!progress);
        enabled = !progress;
        if (progress) {
            background.setVisibility(GONE);
            titleText.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            background.setVisibility(VISIBLE);
            titleText.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    public void setText(int textResId) {
        setTextRes(textResId, TextLayout.SINGLE);
    }

    public void setText(String text) {
        setTexts(null, text, TextLayout.SINGLE);
    }

    public void setTextRes(int resId, TextLayout type) {
        setTextResWithSubtext(null, resId, type);
    }

    public void setTexts(String subtext, String title, TextLayout type) {
        // Returns at once when both texts are empty or null, so this cannot blank the button. It
        // also returns when the arrangement and both texts are unchanged.
        if (TextUtils.isEmpty(subtext)
                && TextUtils.isEmpty(title)) {
            return;
        }
        if (type == currentType
                && subtitleText.getText().equals(subtext)
                && titleText.getText().equals(title)) {
            return;
        }
        // Ends any transition still running on root before the constraints are changed again.
        TransitionManager.endTransitions(root);
        // An arrangement change on a visible button is animated. The first animation swaps the old
        // texts out, and its end applies the new texts with the subtitle still hidden, then starts
        // the second animation. The end of the second animation shows the subtitle for DOUBLE_WORD
        // and LONG_DOUBLE_LINE. In every other case the arrangement is applied at once, subtitle
        // included.
        if (isShown() && type != currentType) {
            PropertyAnimator.EndListener endSecondListener = () -> {
                switch (type) {
                    case DOUBLE_WORD:
                    case LONG_DOUBLE_LINE: {
                        subtitleText.setVisibility(VISIBLE);
                    }
                    break;
                }
            };
            PropertyAnimator.EndListener endFirstListener = () ->
                    animateTextChange(subtext, title, type, endSecondListener);

            ViewAnimationUtils.animateTextSwap(titleText, subtitleText, endFirstListener, 100);

        } else {
            applyTextAndType(subtext, title, type, true);
        }
        // Posts a further layout request, so the view is laid out again after these changes on
        // both paths.
        post(this::requestLayout);
    }

    private void animateTextChange(String subtext, String title, TextLayout type, PropertyAnimator.EndListener endSecondListener) {
        applyTextAndType(subtext, title, type, false);
        ViewAnimationUtils.animateTextChange(titleText, subtitleText, endSecondListener, 100);
    }

    /**
     * secondTextVisible decides whether DOUBLE_WORD and LONG_DOUBLE_LINE show the subtitle now;
     * the animated path passes false and shows it later. currentType is stored last so that the
     * next setTexts call compares against this arrangement.
     */
    private void applyTextAndType(String subtext, String title, TextLayout type, boolean secondTextVisible) {
        switch (type) {
            case DOUBLE_WORD: {
                setDoubleWordType(secondTextVisible);
            }
            break;
            case DOUBLE_LINE: {
                applyDoubleLineLayout();
            }
            break;
            case SHORT_DOUBLE_LINE: {
                applyShortDoubleLineLayout();
            }
            break;
            case LONG_DOUBLE_LINE: {
                applyLongDoubleLineLayout();
                if (secondTextVisible) {
                    subtitleText.setVisibility(VISIBLE);
                }
            }
            break;
            default: {
                applyDefaultLayout();
            }
            break;
        }
        subtitleText.setText(subtext);
        titleText.setText(title);
        requestLayout();
        currentType = type;
    }

    /**
     * Used for SINGLE and any value not listed: one large line starting at guideline_start, with
     * the subtitle hidden. Each layout method clones the root's current constraints, moves only
     * the title's start edge and applies the set back.
     */
    private void applyDefaultLayout() {
        subtitleText.setVisibility(GONE);
        titleText.setMaxLines(1);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_medium_large_text_size));
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(root);
    }

    /**
     * One large line starting at guideline_middle instead of guideline_start, with the subtitle
     * shown only when updateSubText is true.
     */
    private void setDoubleWordType(boolean updateSubText) {
        titleText.setMaxLines(1);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_medium_large_text_size));
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        constraintSet.applyTo(root);
        if (updateSubText) {
            subtitleText.setVisibility(VISIBLE);
        }
    }

    /**
     * Starts at guideline_middle like DOUBLE_WORD but allows two lines at the short double size;
     * the caller decides whether the subtitle is shown.
     */
    private void applyLongDoubleLineLayout() {
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.short_double_text_size));
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        constraintSet.applyTo(root);
    }

    /**
     * Two lines at the short double size from guideline_start, with the subtitle hidden; it
     * differs from DOUBLE_LINE only in text size.
     */
    private void applyShortDoubleLineLayout() {
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.short_double_text_size));
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(root);
        subtitleText.setVisibility(GONE);
    }

    private void applyDoubleLineLayout() {
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        constraintSet.applyTo(root);
        subtitleText.setVisibility(GONE);
    }

    public void setTextResWithSubtext(String subtext, int textResId, TextLayout type) {
        setTexts(subtext, getContext().getString(textResId), type);
    }

    public void setTextColor(@ColorRes int resId) {
        titleText.setTextColor(ContextCompat.getColor(getContext(), resId));
    }

    private void setWaitProgressVisible(boolean waitProgressShown) {
        this.waitProgress.setVisibility(waitProgressShown ? VISIBLE : GONE);
    }

    /**
     * true sets the blocked flag and shows the overlay, without the wait spinner that
     * setClickBlocked also shows.
     */
    public void setButtonDisabled(boolean enabled) {
        buttonDisabled = enabled;
        blockClickable.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setWithoutDiscountPrice(String cost) {
        // The struck-through text is shown only for a non-null, non-empty value and hidden
        // otherwise.
        discountPriceText.setVisibility(cost != null && !cost.isEmpty() ? VISIBLE : GONE);
        discountPriceText.setText(cost);
    }

    /**
     * Selects the arrangement applied by applyTextAndType; SINGLE falls through to its default
     * case.
     */
    public enum TextLayout {
        SINGLE,
        DOUBLE_WORD,
        DOUBLE_LINE,
        SHORT_DOUBLE_LINE,
        LONG_DOUBLE_LINE,
    }
}
