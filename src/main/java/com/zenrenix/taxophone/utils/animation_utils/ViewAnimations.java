/*
 * Static animation helpers for two screens. One is a card that slides in from below or out past
 * the bottom of the screen while a mask fades with it. The other is a pair of panels where one
 * fades, the other's left margin slides, and a guide line's ConstraintLayout horizontal bias moves
 * to 0.5 or 0. Most moves go through ViewAnimationUtils.createAnimator, and the bias uses its own
 * ValueAnimator. In each set the end listener is attached to just one animation, and every
 * animation in that set is given the same 150 ms duration.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util3.DisplayUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class ViewAnimations {
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Runs for 150 ms on an accelerating curve and writes each frame's value into the view's
     * horizontal bias. The end listener is called when the animation ends and also when it is
     * cancelled.
     */
    private static void animateFloat(float from, float to, View view, PropertyAnimator.EndListener endListener) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(150);
        valueAnimator.setInterpolator(accelerateInterpolator);
        valueAnimator.addUpdateListener(animation -> applyAnimatedBias(view, animation));
        valueAnimator.addListener(createEndListener(endListener));
        valueAnimator.start();
    }

    private static void applyAnimatedBias(View view, ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        setBias(value, view);
    }

    /**
     * Values outside [0, 1] are skipped, and the negated test also skips NaN. Views whose layout
     * params are not ConstraintLayout params are left unchanged.
     */
    private static void setBias(float value, View view) {
        if (!(value >= 0 && value <= 1)) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams newParams = (ConstraintLayout.LayoutParams) params;
            newParams.horizontalBias = value;
            view.setLayoutParams(newParams);
            view.requestLayout();
        }
    }

    /**
     * Returns 0 for views whose params are not ConstraintLayout params.
     */
    public static float getBias(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams newParams = (ConstraintLayout.LayoutParams) params;
            return newParams.horizontalBias;
        }
        return 0;
    }

    /**
     * The cast requires margin-carrying layout params; other params throw ClassCastException, and
     * the same holds for getTopMargin.
     */
    private static int getLeftMargin(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return layoutParams.leftMargin;
    }

    private static Animator.AnimatorListener createEndListener(PropertyAnimator.EndListener endListener) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (endListener != null) {
                    endListener.onEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private static int getTopMargin(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return layoutParams.topMargin;
    }

    /**
     * Used by expandWidth as the animator's own end action: the width is set back to 0 and the
     * same animator starts again, so the expansion repeats.
     */
    private static void showAndStart(View view, PropertyAnimator animator) {
        ViewAnimationUtils.setViewWidth(view, 0);
        animator.start();
    }

    /**
     * Moves the card's top margin from its current value to the screen height, below the visible
     * area, while the mask fades from 1 to 0 whatever its current alpha. The end listener goes on
     * the mask fade.
     */
    public static void slideOutAndFade(View invoiceRequestCard, View mainMenuActivityMask, PropertyAnimator.EndListener animationEndListener) {
        int duration = 150;

        PropertyAnimator shiftCartToBottomAnimator = ViewAnimationUtils.createAnimator(invoiceRequestCard,
                ViewAnimationUtils.AnimatedProperty.MARGIN_TOP, getTopMargin(invoiceRequestCard),
                DisplayUtils.getScreenHeight(), duration);

        PropertyAnimator fadeOutMaskAnimator = ViewAnimationUtils.createAnimator(mainMenuActivityMask,
                ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);

        if (animationEndListener != null) {
            fadeOutMaskAnimator.setEndListener(animationEndListener);
        }

        shiftCartToBottomAnimator.start();
        fadeOutMaskAnimator.start();
    }

    /**
     * Calls the start listener first, then parks the card at a top margin equal to the screen
     * height and shows it, so it starts below the screen. The margin then animates to
     * invoice_request_top_margin while the mask fades from 0 to 1, with the end listener on the
     * fade.
     */
    public static void showWithSlide(View invoiceRequestCard, View mainMenuActivityMask, PropertyAnimator.StartListener animationStartListener, PropertyAnimator.EndListener animationEndListener) {
        Resources resources = TaxophoneApplication.instance().getResources();

        int shiftInPx = (int) resources.getDimension(R.dimen.invoice_request_top_margin);
        int duration = 150;

        if (animationStartListener != null) {
            animationStartListener.start();
        }

        invoiceRequestCard.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) invoiceRequestCard.getLayoutParams();
        params.topMargin = DisplayUtils.getScreenHeight();
        invoiceRequestCard.setLayoutParams(params);
        invoiceRequestCard.setVisibility(View.VISIBLE);

        PropertyAnimator cartBackAnimator = ViewAnimationUtils.createAnimator(invoiceRequestCard,
                ViewAnimationUtils.AnimatedProperty.MARGIN_TOP, DisplayUtils.getScreenHeight(),
                shiftInPx, duration);

        PropertyAnimator fadeInMaskAnimator = ViewAnimationUtils.createAnimator(mainMenuActivityMask,
                ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);

        if (animationEndListener != null) {
            fadeInMaskAnimator.setEndListener(animationEndListener);
        }

        cartBackAnimator.start();
        fadeInMaskAnimator.start();
    }

    /**
     * Shows the view at width 0 and returns an animator to the screen width over 3000 ms without
     * starting it. Once the caller starts it, it loops through showAndStart.
     */
    public static PropertyAnimator expandWidth(View view) {
        view.setVisibility(View.VISIBLE);
        ViewAnimationUtils.setViewWidth(view, 0);

        PropertyAnimator animator = ViewAnimationUtils.createAnimator(view,
                ViewAnimationUtils.AnimatedProperty.WIDTH, 0, DisplayUtils.getScreenWidth(), 3000);
        animator.setEndListener(() -> showAndStart(view, animator));
        return animator;
    }

    /**
     * Makes currentLayout visible and fades it in from 0, slides destinationLayout's left margin
     * from its current value to nano_margin, and moves the guide line's bias to 0.5. endListener
     * is tied to the bias animation.
     */
    public static void showNextPanel(View destinationLayout, View currentLayout, View bottomGuideLine, PropertyAnimator.EndListener endListener) {
        int slideInPx = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.nano_margin);
        int margin1 = getLeftMargin(destinationLayout);

        int exitTime = 150;

        currentLayout.setAlpha(0);
        currentLayout.setVisibility(View.VISIBLE);

        PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(currentLayout,
                ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, exitTime);
        PropertyAnimator animator2 = ViewAnimationUtils.createAnimator(destinationLayout,
                ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT, margin1, slideInPx, exitTime);

        animator1.start();
        animator2.start();

        animateFloat(getBias(bottomGuideLine), 0.5f, bottomGuideLine, endListener);
    }

    /**
     * Opposite of showNextPanel: currentLayout fades to 0 but keeps its visibility,
     * destinationLayout's left margin goes to normal_margin, and the guide bias returns to 0.
     */
    public static void hidePanel(View destinationLayout, View currentLayout, View bottomGuideLine, PropertyAnimator.EndListener endListener) {
        int slideInPx = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.normal_margin);
        int margin1 = getLeftMargin(destinationLayout);

        int exitTime = 150;

        PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(currentLayout,
                ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, exitTime);
        PropertyAnimator animator2 = ViewAnimationUtils.createAnimator(destinationLayout,
                ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT, margin1, slideInPx, exitTime);

        animator1.start();
        animator2.start();

        animateFloat(getBias(bottomGuideLine), 0f, bottomGuideLine, endListener);
    }

}
