/*
 * Animation helpers for a PIN-entry view, plus general bottom-margin and visibility helpers. The
 * PIN sequences chain 150 ms PropertyAnimators through end listeners. animatePinViews fades input
 * layouts out and then animates two widths; animatePinHide fades layouts in and then animates two
 * widths. Each ends by notifying an OnDetailsAnimationListener when one is given.
 * setVisibilityAnimated fades a view over 100 ms with ViewPropertyAnimator and calls its callback
 * on every path, including those that skip animation.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.PinView;

public abstract class ViewAnimations2 {

    /**
     * Fades layouts 1 and 2 out, and layouts 3 and 4 only when they are VISIBLE and not already
     * transparent. When layout 1's fade ends, changeView and layout 5 animate their width from
     * start to end. The callback fires once layout 5's width animator ends; layout 2's fade is not
     * part of the chain.
     */
    static void animatePinViews(View changeView, View mInputLayout1, View mInputLayout2,
                                View mInputLayout3, View mInputLayout4, View mInputLayout5, int start, int end,
                                PinView.OnDetailsAnimationListener callback) {
        PropertyAnimator mainMotionInputView1AlphaHideAnimator = ViewAnimationUtils
                .createAnimator(mInputLayout1, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0,
                        150);

        PropertyAnimator mainMotionInputView2AlphaHideAnimator = ViewAnimationUtils
                .createAnimator(mInputLayout2, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0,
                        150);
        PropertyAnimator mainMotionInputView3AlphaHideAnimator = ViewAnimationUtils
                .createAnimator(mInputLayout3, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0,
                        150);

        PropertyAnimator mainMotionInputView4AlphaHideAnimator = ViewAnimationUtils
                .createAnimator(mInputLayout4, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0,
                        150);

        PropertyAnimator mainMotionInputView5HideAnimatior = ViewAnimationUtils
                .createAnimator(changeView, ViewAnimationUtils.AnimatedProperty.WIDTH, start,
                        end, 150);
        PropertyAnimator mainMotionInputView2WidthHideAnimator = ViewAnimationUtils.createAnimator(
                mInputLayout5, ViewAnimationUtils.AnimatedProperty.WIDTH, start, end,
                150);

        mainMotionInputView2WidthHideAnimator.setEndListener(() -> runCallback(callback));
        mainMotionInputView1AlphaHideAnimator.setEndListener(
                () -> finishAnimators(mainMotionInputView5HideAnimatior, mainMotionInputView2WidthHideAnimator)
        );

        if (mInputLayout3.getVisibility() == View.VISIBLE && mInputLayout3.getAlpha() != 0f)
            mainMotionInputView3AlphaHideAnimator.start();
        if (mInputLayout4.getVisibility() == View.VISIBLE && mInputLayout4.getAlpha() != 0f)
            mainMotionInputView4AlphaHideAnimator.start();
        mainMotionInputView2AlphaHideAnimator.start();
        mainMotionInputView1AlphaHideAnimator.start();

    }

    /**
     * Null-safe callback call, used as the last step of animatePinViews.
     */
    private static void runCallback(PinView.OnDetailsAnimationListener callback) {
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    private static void finishAnimators(PropertyAnimator first, PropertyAnimator second) {
        first.start();
        second.start();
    }

    /**
     * Null-safe callback call, used as the last step of animatePinWidth.
     */
    private static void notifyEnd(PinView.OnDetailsAnimationListener callback) {
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    /**
     * Animates both widths from start to end together; the callback is tied to the second view's
     * animator, which has the same 150 ms duration.
     */
    private static void animatePinWidth(View changeView, int start, int end, View changeView2,
                                        PinView.OnDetailsAnimationListener callback) {
        PropertyAnimator mainMotionInputView5HideAnimatior = ViewAnimationUtils
                .createAnimator(changeView, ViewAnimationUtils.AnimatedProperty.WIDTH, start,
                        end, 150);
        PropertyAnimator mainMotionInputView2WidthHideAnimator =
                ViewAnimationUtils.createAnimator(
                        changeView2, ViewAnimationUtils.AnimatedProperty.WIDTH, start, end, 150);

        mainMotionInputView2WidthHideAnimator.setEndListener(() -> notifyEnd(callback));
        mainMotionInputView5HideAnimatior.start();
        mainMotionInputView2WidthHideAnimator.start();
    }

    /**
     * Fades layouts 1 and 2 in from 0. When layout 2's fade ends, it animates the widths of
     * changeView and layout 3 from start to end, then notifies the callback.
     */
    static void animatePinHide(View changeView, View mInputLayout1, View mInputLayout2,
                               View mInputLayout3, int start, int end, PinView.OnDetailsAnimationListener callback) {
        final PropertyAnimator mainMotionInputView1AlphaHideAnimator = ViewAnimationUtils
                .createAnimator(mInputLayout1, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1,
                        150);

        final PropertyAnimator mainMotionInputView2AlphaHideAnimator = ViewAnimationUtils
                .createAnimator(mInputLayout2, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1,
                        150);
        mainMotionInputView1AlphaHideAnimator.start();
        mainMotionInputView2AlphaHideAnimator.setEndListener(
                () -> animatePinWidth(changeView, start, end, mInputLayout3, callback));
        mainMotionInputView2AlphaHideAnimator.start();
    }

    /**
     * Puts the view back at the pre-screen-switch bottom margin from resources. Translation is
     * cleared first so the margin alone sets the position. The cast needs ConstraintLayout params,
     * otherwise it throws ClassCastException.
     */
    public static void resetBottomMargin(View view) {
        view.setTranslationY(0f);
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
        // Setting the params back and requesting layout makes the changed margin take effect.
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Same as resetBottomMargin, but with a margin in pixels given by the caller.
     */
    public static void setBottomMargin(View view, int margin) {
        view.setTranslationY(0f);
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomMargin = margin;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Displays or hides the view with animation
     */
    public static void setVisibilityAnimated(final View view, final boolean visible,
                                             final int goneState,
                                             final PropertyAnimator.EndListener callback) {
        // A null view has nothing to animate, so the callback fires at once.
        if (view == null) {
            if (callback != null) {
                callback.onAnimationEnd();
            }
            return;
        }

        // The view is already shown, so nothing is animated.
        if (visible && view.getVisibility() == View.VISIBLE) {
            if (callback != null) {
                callback.onAnimationEnd();
            }
            return;
        }

        // The view is already hidden, so the requested hidden state (GONE or INVISIBLE) is applied
        // directly; this lets GONE and INVISIBLE be swapped without animation.
        if (!visible
                && (view.getVisibility() == View.GONE
                || view.getVisibility() == View.INVISIBLE)) {
            view.setVisibility(goneState);
            if (callback != null) {
                callback.onAnimationEnd();
            }
            return;
        }

        // VISIBLE is set first so the fade is drawn in either direction. Alpha goes to 1 or 0 over
        // 100 ms, and the end listener applies the final visibility.
        view.setVisibility(View.VISIBLE);
        view
                .animate()
                .alpha(visible ? 1 : 0)
                .setDuration(100)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // After a fade-out the view gets goneState and alpha 1, so a later show
                        // that skips animation does not leave it transparent.
                        view.setVisibility(visible ? View.VISIBLE : goneState);
                        //без этой строчки вью тупо исчезает не смотря на правильное задание visibility
                        view.setAlpha(1f);
                        if (callback != null) {
                            callback.onAnimationEnd();
                        }
                    }
                });
    }

    /**
     * Displays or hides the view with animation
     */
    public static void setVisibilityAnimatedGone(final View view,
                                                 final boolean visible,
                                                 final PropertyAnimator.EndListener callback) {
        // Hiding variant that always uses GONE as the hidden state.
        setVisibilityAnimated(view, visible, View.GONE, callback);
    }
}
