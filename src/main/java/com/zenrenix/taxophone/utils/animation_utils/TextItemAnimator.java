/*
 * Animates the removal of a text item from a LinearLayout. The item fades out and collapses from
 * messages_item_size to 0 at the same time, with the given interpolator. It is then reused: its
 * text is cleared, height and alpha are restored, and it is re-inserted at index 2, with the
 * callback told at start and end.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public class TextItemAnimator {
    private final AnimationCallback listener;
    private final Interpolator interpolator;

    private final int heightDuration;
    private final int alphaDuration;
    private final boolean reversed;
    private final int startDelay;

    public void animateItem(TextView newTextView, LinearLayout layout) {
        PropertyAnimator animator = ViewAnimationUtils.createAnimator(newTextView,
                ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0,
                alphaDuration);
        animator.setInterpolator(interpolator);
        if (listener != null)
            listener.onStart();
        animator.start();
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.messages_item_size);
        animator = ViewAnimationUtils.createAnimator(
                newTextView, ViewAnimationUtils.AnimatedProperty.HEIGHT,
                height, 0,
                heightDuration);
        animator.setInterpolator(interpolator);
        // Reuse waits for the height animator, whose duration can differ from the alpha one.
        animator.setEndListener(() -> replaceView(newTextView, layout, height));
        animator.start();

    }

    private void replaceView(TextView newTextView, LinearLayout layout, int height) {
        newTextView.setAlpha(1f);
        layout.removeView(newTextView);
        newTextView.setText(null);
        ViewAnimationUtils.setViewHeight(newTextView, height);
        // Index 2 needs at least two other children left in the layout after removal; otherwise
        // addView throws IndexOutOfBoundsException.
        layout.addView(newTextView, 2);
        if (listener != null)
            listener.onEnd();
    }

    public TextItemAnimator(Interpolator interpolator, int alphaDuration, int heightDuration,
                            AnimationCallback listener) {
        this.reversed = false;
        this.startDelay = 10;
        this.interpolator = interpolator;
        this.listener = listener;
        this.alphaDuration = alphaDuration;
        this.heightDuration = heightDuration;
    }

    public interface AnimationCallback {

        void onStart();

        void onEnd();
    }
}
