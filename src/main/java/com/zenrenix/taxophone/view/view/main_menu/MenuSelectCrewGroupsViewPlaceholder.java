/*
 * Shows a loading skeleton by inflating a placeholder layout and pulsing the background colour of
 * its placeholder views. createPulseAnimators walks the container tree for tagged views, starts
 * one colour pulse per view and keeps the animators. stopAnimations cancels them and empties the
 * list.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

import app.widget.OverScrollContainer;

public class MenuSelectCrewGroupsViewPlaceholder extends OverScrollContainer {

	private final List<ValueAnimator> animators = new ArrayList<>();

	private void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_placeholder_view, this, true);
	}

	/**
	 * Recurses depth-first and collects only non-group views whose tag's string form is
	 * "placeholder"; a ViewGroup is searched but never matched itself, even when it carries the
	 * tag.
	 */
	private List<View> findPlaceholders(ViewGroup container) {
		List<View> placeholders = new ArrayList<>();

		int childCount = container.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = container.getChildAt(index);

			if (child instanceof ViewGroup) {
				placeholders.addAll(findPlaceholders((ViewGroup) child));

			} else {
				if (child != null) {
					Object tag = child.getTag();

					if (tag != null && tag.toString().equals("placeholder")) {
						placeholders.add(child);
					}
				}
			}
		}

		return placeholders;
	}

	public MenuSelectCrewGroupsViewPlaceholder(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	@Override
	protected void onAttached() {
	}

	public void createPulseAnimators() {
		// Only empties the list; to cancel animators that are already running, call stopAnimations
		// first.
		animators.clear();

		ViewGroup view = findViewById(R.id.placeholders_container);
		List<View> placeholders = findPlaceholders(view);

		if (!placeholders.isEmpty()) {
			for (View placeholder : placeholders) {
				animators.add(ViewAnimationUtils.startColorPulse(
						getContext(),
						ViewAnimationUtils.getGradientBackground(placeholder),
						R.color.placeholder_color)
				);
			}
		}
	}

	public void stopAnimations() {
		for (ValueAnimator animator : animators) {
			if (animator != null) {
				animator.cancel();
			}
		}

		// Emptying the list keeps repeated calls from cancelling the same animators again.
		animators.clear();
	}
}
