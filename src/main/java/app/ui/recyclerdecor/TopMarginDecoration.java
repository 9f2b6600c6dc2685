/*
 * Gives every item a left offset of spacing, and every item except adapter position 0 a top offset
 * of the same size.
 */
package app.ui.recyclerdecor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TopMarginDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public TopMarginDecoration(final int spacing) {
        super();
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(final Rect outRect,
                               final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // NO_POSITION (-1) takes the else branch; spacing 16 gives (16, 0, 0, 0) for position 0
        // and (16, 16, 0, 0) otherwise.
        final int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.set(spacing, 0, 0, 0);
        } else {
            outRect.set(spacing, spacing, 0, 0);
        }
    }
}
