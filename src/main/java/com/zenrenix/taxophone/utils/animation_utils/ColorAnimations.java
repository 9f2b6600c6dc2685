/*
 * Static helpers that animate a view's text colour, alpha or background colour over 200 ms with
 * one shared linear interpolator. The colour methods stop early when the view already shows the
 * target colour. The background method picks its path from the drawable type: a ColorDrawable is
 * driven through the view's backgroundColor property, a GradientDrawable through an update
 * listener that recolours the drawable itself, and any other background is left unchanged.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

abstract class ColorAnimations {
    private static final Interpolator linearInterpolator;

    static {
        linearInterpolator = new LinearInterpolator();
    }

    static void animateTextColor(TextView target, int fromColor, int toColor) {
        // Only the current colour is compared with toColor. The animation still begins at
        // fromColor, so a view showing some third colour jumps to fromColor first.
        if (target.getCurrentTextColor() == toColor) {
            return;
        }
        // ArgbEvaluator blends each channel separately, and the textColor property is set through
        // setTextColor(int) on every frame.
        ValueAnimator animator = ObjectAnimator.ofObject(
                target,
                "textColor",
                new ArgbEvaluator(),
                fromColor,
                toColor
        );
        animator.setDuration((long) 200);
        animator.setInterpolator(linearInterpolator);
        animator.start();
    }

    static void animateAlpha(View target, float alpha) {
        target.animate()
                .alpha(alpha)
                .setInterpolator(linearInterpolator)
                .setDuration((long) 200)
                .start();
    }

    static void animateBackgroundColor(View target, int fromColor, int toColor) {
        if (target.getBackground() instanceof ColorDrawable) {
            ColorDrawable background = (ColorDrawable) target.getBackground();
            if (background == null) {
                return;
            }
            if (background.getColor() == toColor) {
                return;
            }
            ValueAnimator animator = ObjectAnimator.ofObject(
                    target,
                    "backgroundColor",
                    new ArgbEvaluator(),
                    fromColor,
                    toColor
            );
            animator.setInterpolator(linearInterpolator);
            animator.setDuration((long) 200);
            animator.start();
        } else if (target.getBackground() instanceof GradientDrawable) {
            final GradientDrawable background = (GradientDrawable) target.getBackground();
            if (background == null) {
                return;
            }
            // A gradient built without a single solid colour returns null here and is left as it
            // is.
            final ColorStateList stateList = background.getColor();
            if (stateList == null) {
                return;
            }
            final int currentColor = stateList.getDefaultColor();
            if (currentColor == toColor) {
                return;
            }
            // No interpolator is set, so this animator uses ValueAnimator's default easing rather
            // than the shared linear one.
            final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> updateGradientColor(background, animation));
            animator.start();
        }
    }

    private static void updateGradientColor(GradientDrawable drawable, ValueAnimator animation) {
        final int color = (int) animation.getAnimatedValue();
        drawable.setColor(color);
    }
}
