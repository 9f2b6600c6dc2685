/*
 * Draws a Drawable divider over the list below each attached child except the last, spanning the
 * width inside the horizontal padding.
 */
package app.ui.recyclerdecor;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;

	public DividerItemDecoration(Drawable divider) {
		this.divider = divider;
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (divider == null) {
			return;
		}

		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		// Counts attached children, not adapter items: the last attached row gets no divider even
		// if more items follow, and 0 or 1 children draw nothing.
		final int childCount = parent.getChildCount();
		// no divider after the last child
		for (int i = 0; i <= childCount - 2; i++) {
			final View child = parent.getChildAt(i);

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			final int top = child.getBottom() + params.bottomMargin;
			// A child bottom of 200 with bottomMargin 8 and intrinsic height 2 gives bounds from y
			// 208 to 210.
			final int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
}
