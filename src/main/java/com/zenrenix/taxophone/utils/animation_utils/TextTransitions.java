/*
 * Fades a pair of text views together, both from 0 to 1 or both from 1 to 0, over the same
 * duration with an accelerating curve. The optional end listener is attached only to the second
 * view's animator, so it reports when that animation ends.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

abstract class TextTransitions {
	static void fadeInTexts(TextView view1, TextView view2, PropertyAnimator.EndListener listener, int duration) {
		PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(view1,
			ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);
		animator1.setInterpolator(new AccelerateInterpolator());

		PropertyAnimator animator2 = ViewAnimationUtils.createAnimator(view2,
			ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);
		animator2.setInterpolator(new AccelerateInterpolator());
		if (listener != null) {
			animator2.setEndListener(listener);
		}

		// The two animators are started one after the other and run side by side; neither waits
		// for the other to finish.
		animator1.start();
		animator2.start();

	}

	static void fadeOutTexts(TextView view1, TextView view2, PropertyAnimator.EndListener listener, int duration) {
		PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(view1,
			ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);
		animator1.setInterpolator(new AccelerateInterpolator());

		PropertyAnimator animator2 = ViewAnimationUtils.createAnimator(view2,
			ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);
		animator2.setInterpolator(new AccelerateInterpolator());
		if (listener != null) {
			animator2.setEndListener(listener);
		}

		animator1.start();
		animator2.start();
	}
}
