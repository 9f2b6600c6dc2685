/*
 * Chains view animations built with ViewAnimationUtils: fading a view out then collapsing its
 * height, and expanding a header to its dimension height then fading it in. Two paired transitions
 * run an alpha animation on one view and a top-margin slide on another at the same time. Each
 * chained step starts the next one from the previous animator's end listener, and the caller's
 * listener is passed on to the final step. When a required view is null, each public method
 * returns without animating.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.util3.DisplayUtils;

public abstract class ViewTransitions {
	/**
	 * Height runs from the view's measured height to 0 over 150 ms; the view is set GONE and the
	 * listener is attached only when a listener is given.
	 */
	private static void collapseAndHide(View v, PropertyAnimator.EndListener listener) {
		PropertyAnimator closeAnimator =
			ViewAnimationUtils.createAnimator(v, ViewAnimationUtils.AnimatedProperty.HEIGHT,
				ViewAnimationUtils.measureHeight(v), 0, 150);
		closeAnimator.start();
		if (listener != null) {
			v.setVisibility(View.GONE);
			closeAnimator.setEndListener(listener);
		}
	}

	private static void fadeInView(View v, PropertyAnimator.EndListener listener) {
		PropertyAnimator animator =
			ViewAnimationUtils.createAnimator(v, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 150);

		animator.start();

		if (listener != null) {
			animator.setEndListener(listener);
		}
	}

	public static void fadeOutView(View view, PropertyAnimator.EndListener listener) {
		if (view != null) {
			PropertyAnimator animator =
				ViewAnimationUtils.createAnimator(view, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 150);

			// The height collapse starts only after the alpha fade ends, and it receives the
			// caller's listener.
			animator.setEndListener(() -> collapseAndHide(view, listener));

			animator.start();
		}
	}

	public static void expandHeaderView(View view, PropertyAnimator.EndListener listener) {
		if (view != null) {
			// hideHeight runs before VISIBLE is set, and the animator then drives the height up
			// from 0.
			ViewAnimationUtils.hideHeight(view);
			view.setVisibility(View.VISIBLE);
			// getDimension returns pixels as a float, and the cast truncates them.
			int endValue = (int) TaxophoneApplication.instance().getResources()
				.getDimension(R.dimen.header_view_height);
			PropertyAnimator animator =
				ViewAnimationUtils.createAnimator(view, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0,
					endValue, 150);

			animator.setEndListener(() -> fadeInView(view, listener));

			animator.start();
		}
	}

	public static void crossFadeViews(View viewOut, View viewIn,
		PropertyAnimator.StartListener startListener, PropertyAnimator.EndListener listener) {
		if (viewOut == null || viewIn == null) {
			return;
		}

		AccelerateInterpolator interpolator = new AccelerateInterpolator();

		viewOut.setAlpha(1f);
		viewOut.setVisibility(View.VISIBLE);
		PropertyAnimator animatorOut =
			ViewAnimationUtils.createAnimator(viewOut, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, 400);
		animatorOut.setInterpolator(interpolator);

		viewIn.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams menuLayoutParams = (ViewGroup.MarginLayoutParams) viewIn.getLayoutParams();
		// The slide starts from the current top margin, or from 0 when viewIn has no layout params
		// yet, and ends at the screen height.
		int startValue = menuLayoutParams == null ? 0 : menuLayoutParams.topMargin;
		PropertyAnimator animatorIn =
			ViewAnimationUtils.createAnimator(viewIn, ViewAnimationUtils.AnimatedProperty.MARGIN_TOP, startValue,
				DisplayUtils.getScreenHeight(), 250);
		if (startListener != null) {
			animatorIn.setStartListener(startListener);
		}

		animatorIn.setInterpolator(interpolator);
		// The 250 ms slide ends before viewOut's 400 ms fade would, so finishCrossFade sets
		// viewOut's alpha to 0 itself.
		animatorIn.setEndListener(() -> finishCrossFade(listener, viewOut, viewIn));

		animatorOut.start();
		animatorIn.start();
	}

	private static void finishCrossFade(PropertyAnimator.EndListener listener, View viewOut, View viewIn) {
		// With no listener, neither view is hidden at the end.
		if (listener != null) {
			viewOut.setVisibility(View.GONE);
			viewOut.setAlpha(0f);
			viewIn.setVisibility(View.GONE);
			listener.onEnd();
		}
	}

	public static void showWithSlide(View viewOut, View viewIn,
		PropertyAnimator.StartListener startListener, PropertyAnimator.EndListener listener) {
		if (viewOut == null || viewIn == null) {
			return;
		}

		AccelerateInterpolator interpolator = new AccelerateInterpolator();

		// Here viewOut fades from 0 to 1, while viewIn slides up from the screen height to the
		// extra_extra_large_margin dimension.
		viewOut.setAlpha(0f);
		viewOut.setVisibility(View.VISIBLE);
		PropertyAnimator animatorOut =
			ViewAnimationUtils.createAnimator(viewOut, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, 400);
		animatorOut.setInterpolator(interpolator);

		int defaultTopMargin =
			(int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_extra_large_margin);

		viewIn.setVisibility(View.VISIBLE);

		PropertyAnimator animatorIn =
			ViewAnimationUtils.createAnimator(viewIn, ViewAnimationUtils.AnimatedProperty.MARGIN_TOP,
				DisplayUtils.getScreenHeight(), defaultTopMargin, 250);
		animatorIn.setInterpolator(new AccelerateInterpolator());
		if (startListener != null) {
			animatorIn.setStartListener(startListener);
		}
		if (listener != null) {
			animatorIn.setEndListener(listener);
		}

		animatorOut.start();
		animatorIn.start();
	}
}
