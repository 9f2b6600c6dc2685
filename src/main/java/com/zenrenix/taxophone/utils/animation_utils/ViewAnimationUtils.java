/*
 * Static entry point for view sizing and animation helpers. Most methods null-check their
 * arguments and then delegate: colour and alpha changes to ColorAnimations, text transitions to
 * TextTransitions, bottom panel transitions to BottomPanelAnimations with fixed 200 and 100
 * arguments, and PIN field animations to ViewAnimations2. The sizing methods edit layout params
 * directly and request a layout after each change. Through isLayoutCompact, fadeInViews and
 * hideAndSlideViews read OrderController and JaldaToRepository state at call time. startColorPulse
 * hands back a looping animator that only the caller can stop.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.view.view.PinView;
import com.zenrenix.taxophone.view.view.main_menu.MainMenuView2;

import app.order.OrderController;
import settings2.JaldaToRepository;

public abstract class ViewAnimationUtils {
    public enum AnimatedProperty {MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM, WIDTH, HEIGHT, ALPHA}

    public enum MarginSide {START, TOP, END, BOTTOM}

    /**
     * Returns a new PropertyAnimator for the given property, range and duration; no state is kept
     * here.
     */
    public static PropertyAnimator createAnimator(View target,
                                                  AnimatedProperty property,
                                                  int startValue,
                                                  int endValue,
                                                  int durationMs) {
        return new PropertyAnimator(target, property, startValue, endValue, durationMs);
    }

    /**
     * Negative values are ignored, so MATCH_PARENT and WRAP_CONTENT, which are negative constants,
     * can't be set through here; setWrapContentHeight handles the latter. A view without layout
     * params is left unchanged.
     */
    public static void setViewHeight(View target, int height) {
        if (target == null || height < 0) return;
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.height = height;
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    /**
     * Same rules as setViewHeight: negative widths, including MATCH_PARENT and WRAP_CONTENT, are
     * ignored.
     */
    public static void setViewWidth(View target, int width) {
        if (target == null || width < 0) return;
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.width = width;
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static void setMargin(View target, int margin, MarginSide side) {
        if (target == null || side == null) return;
        // The view's layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        if (params != null) {
            switch (side) {
                // START and END write the absolute left and right margins, not the relative start
                // and end ones.
                case START:
                    params.leftMargin = margin;
                    break;
                case TOP:
                    params.topMargin = margin;
                    break;
                case END:
                    params.rightMargin = margin;
                    break;
                case BOTTOM:
                    params.bottomMargin = margin;
                    break;
            }
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static int getTotalSpacing() {
        return SpacingConstants.getTotalSpacing();
    }

    public static int computeBottomHeight(int adapterItemHeight, int maxTypeCount, int additionalBottomMargin) {
        return BottomPanelAnimations.computeBottomHeight(adapterItemHeight, maxTypeCount, additionalBottomMargin);
    }

    /**
     * Measures with an AT_MOST limit of 2000 px on both axes, so results above 2000 are capped.
     * The call replaces the view's measured size until its next layout pass, and a null view gives
     * 0.
     */
    public static int measureHeight(View target) {
        if (target != null) {
            target.measure(
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            return target.getMeasuredHeight();
        }
        return 0;
    }

    public static int measureWidth(View target) {
        if (target != null) {
            target.measure(
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            return target.getMeasuredWidth();
        }
        return 0;
    }

    public static void setWrapContentHeight(View target) {
        if (target == null) return;
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static void hideHeight(View target) {
        if (target == null) return;
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null) {
            params.height = 0;
            target.setLayoutParams(params);
            target.requestLayout();
        }
    }

    public static void fitHeightToContent(View target) {
        adjustHeightToContent(target, 0);
    }

    /**
     * The view must already have layout params, since they are used without a check. Example:
     * content measuring 120 px with extraHeight 16 gives a fixed height of 136.
     */
    public static void adjustHeightToContent(View target, int extraHeight) {
        if (target == null) return;
        int measuredHeight = measureHeight(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        params.height = measuredHeight + extraHeight;
        target.setLayoutParams(params);
        target.requestLayout();
    }

    /**
     * Returns null for a null view or any other background type, so callers must check the result
     * before using it.
     */
    public static GradientDrawable getGradientBackground(View target) {
        if (target != null) {
            Drawable background = target.getBackground();
            if (background instanceof GradientDrawable) {
                return (GradientDrawable) background;
            }
        }
        return null;
    }

    public static GradientDrawable getGradientDrawable(ImageView target) {
        if (target != null) {
            Drawable drawable = target.getDrawable();
            if (drawable instanceof GradientDrawable) {
                return (GradientDrawable) drawable;
            }
        }
        return null;
    }

    /**
     * Equal colours skip the animation here, and ColorAnimations also skips it if the view already
     * shows toColor.
     */
    public static void animateBackgroundColor(View target, int fromColor, int toColor) {
        if (target == null || fromColor == toColor) return;
        ColorAnimations.animateBackgroundColor(target, fromColor, toColor);
    }

    public static void animateTextColor(TextView target, int fromColor, int toColor) {
        if (target == null || fromColor == toColor) return;
        ColorAnimations.animateTextColor(target, fromColor, toColor);
    }

    public static void animateAlpha(View target, float alpha) {
        // Exact float comparison: any difference, however small, starts a 200 ms linear fade.
        if (target != null && target.getAlpha() != alpha) {
            ColorAnimations.animateAlpha(target, alpha);
        }
    }

    /**
     * Both text views must be non-null; otherwise nothing runs and the callback is never called.
     */
    public static void animateTextChange(TextView src, TextView dst,
                                         PropertyAnimator.EndListener callback,
                                         int duration) {
        if (src != null && dst != null) {
            TextTransitions.fadeInTexts(src, dst, callback, duration);
        }
    }

    /**
     * Same null rule as animateTextChange, but delegating to the fade-out variant.
     */
    public static void animateTextSwap(TextView src, TextView dst,
                                       PropertyAnimator.EndListener callback,
                                       int duration) {
        if (src != null && dst != null) {
            TextTransitions.fadeOutTexts(src, dst, callback, duration);
        }
    }

    /**
     * At fraction f the first gradient colour blends from 0, which is fully transparent in ARGB,
     * to finalColor, and the second does the reverse. At f = 0 the colours are {transparent,
     * finalColor}, and at f = 1 they are {finalColor, transparent}, so the colour sweeps across
     * the gradient every cycle.
     */
    private static void updateGradientColors(ArgbEvaluator evaluator, int finalColor,
                                             GradientDrawable gradient, ValueAnimator animation) {
        final int[] colors = {
                (int) evaluator.evaluate(animation.getAnimatedFraction(), 0, finalColor),
                (int) evaluator.evaluate(animation.getAnimatedFraction(), finalColor, 0)
        };
        gradient.setColors(colors);
    }

    /**
     * Returns null if context or gradient is null. Otherwise the animator restarts every 1000 ms
     * without end and keeps updating the drawable until the caller cancels it. The listener reads
     * only the animated fraction, which runs 0 to 1 each cycle, so the 1.0 to 0.0 float values
     * don't change the colours.
     */
    public static ValueAnimator startColorPulse(Context context, GradientDrawable gradient,
                                                int colorRes) {
        if (context != null && gradient != null) {
            final ArgbEvaluator evaluator = new ArgbEvaluator();
            final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new LinearInterpolator());
            // The colour resource is resolved once, so a later theme or configuration change is
            // not picked up during the pulse.
            final int finalColor = ContextCompat.getColor(context, colorRes);
            animator.addUpdateListener(animation ->
                    updateGradientColors(evaluator, finalColor, gradient, animation));
            animator.start();
            return animator;
        }
        return null;
    }

    /**
     * Only mainMenuView and pickUpAddressLayout are checked; arrivalLayout is passed on even when
     * null.
     */
    public static void updateAdditionalGroup(MainMenuView2 mainMenuView, View pickUpAddressLayout, View arrivalLayout,
                                        boolean updatePickUpElementsMargins, int bottomOffset) {
        if (mainMenuView != null && pickUpAddressLayout != null) {
            BottomPanelAnimations.updateAdditionalGroup(
                    mainMenuView, pickUpAddressLayout, arrivalLayout, updatePickUpElementsMargins, 200, 100, bottomOffset);
        }
    }

    public static void updateBottomMargins(MainMenuView2 mainMenuView, View pickUpAddressLayout, View arrivalLayout,
                                       int bottomOffset) {
        if (mainMenuView != null && pickUpAddressLayout != null) {
            BottomPanelAnimations.updateBottomMargins(
                    mainMenuView, pickUpAddressLayout, arrivalLayout, 200, 100, bottomOffset);
        }
    }

    /**
     * Only the first three views and the array are checked, and the rest go through as given.
     * Compact layout and the destinations setting are read from global state at call time.
     */
    public static void fadeInViews(View adjustMinHeigthView, View adjustBottomMarginView, View mArrivalLayout,
                                         View[] views, View mMainCarOptionsLayout, View mAdditionalCarOptionsLayout,
                                         View pickUpAddressLayout, View pickUpAddressLayout2, View mainMenuView,
                                         int postHeight, int bottomOffset,
                                         PropertyAnimator.EndListener passengerCountListener) {
        if (adjustMinHeigthView != null && adjustBottomMarginView != null && mArrivalLayout != null && views != null) {
            BottomPanelAnimations.fadeInViews(
                    adjustMinHeigthView,
                    adjustBottomMarginView, mArrivalLayout, views, mMainCarOptionsLayout, mAdditionalCarOptionsLayout, pickUpAddressLayout, pickUpAddressLayout2,
                    mainMenuView, postHeight, passengerCountListener, 200, 100, isLayoutCompact(),
                    JaldaToRepository.getInstance().isUseDestinations(), bottomOffset);
        }
    }

    /**
     * All six views must be non-null, or the PIN animation is skipped and callback is never
     * called.
     */
    public static void animatePinView(View changeView, View mInputLayout1, View mInputLayout2,
                                      View mInputLayout3, View mInputLayout4, View mInputLayout5, int start,
                                      int end,
                                      PinView.OnDetailsAnimationListener callback) {
        if (changeView != null && mInputLayout1 != null && mInputLayout2 != null &&
                mInputLayout3 != null && mInputLayout4 != null && mInputLayout5 != null) {
            ViewAnimations2.animatePinViews(
                    changeView, mInputLayout1, mInputLayout2, mInputLayout3, mInputLayout4, mInputLayout5, start, end, callback);
        }
    }

    /**
     * Same pattern as fadeInViews: four required arguments, the rest passed as given, and compact
     * mode read at call time.
     */
    public static void hideAndSlideViews(View adjustSpacer, View additionalGroup, View carOptionsView,
                                    View[] additionalViews, View carOptions, View additionalOptions,
                                    View arrivalLayout, View pickUpAddressLayout,
                                    int postSpacerHeight, int additionalGroupHeight, int bottomOffset,
                                    PropertyAnimator.EndListener passengerCountListener) {
        if (adjustSpacer != null && additionalGroup != null && carOptionsView != null && additionalViews != null) {
            BottomPanelAnimations.hideAndSlideViews(
                    adjustSpacer,
                    additionalGroup, carOptionsView, additionalViews, carOptions, additionalOptions, postSpacerHeight, additionalGroupHeight, arrivalLayout, pickUpAddressLayout,
                    passengerCountListener, 200, 100, isLayoutCompact(), bottomOffset);
        }
    }

    /**
     * Needs all four views; otherwise nothing runs and callback is not called.
     */
    public static void animatePinPosition(View changeView, View mInputLayout1, View mInputLayout2,
                                          View mInputLayout3, int start, int end,
                                          PinView.OnDetailsAnimationListener callback) {
        if (changeView != null && mInputLayout1 != null && mInputLayout2 != null && mInputLayout3 != null) {
            ViewAnimations2.animatePinHide(
                    changeView, mInputLayout1, mInputLayout2, mInputLayout3, start, end, callback);
        }
    }

    /**
     * Because && binds tighter than ||, this is true whenever destinations are used or the order
     * is online. With destinations off it is also true when departure is allowed and either the
     * session is not OK with payment enabled, or multi-address is enabled. Example: destinations
     * off, not online, departure allowed, multi-address off and session OK gives false.
     */
    private static boolean isLayoutCompact() {
        final OrderController manager = OrderController.getInstance();
        boolean simpleMode = !JaldaToRepository.getInstance().isUseDestinations();
        return simpleMode && manager.isDepartureAllowed() && !manager.isSessionOk() && manager.isPaymentEnabled()
                || simpleMode && manager.isMultiAddressEnabled() && manager.isDepartureAllowed()
                || !simpleMode
                || OrderController.getInstance().isOnlineOrder();
    }
}
