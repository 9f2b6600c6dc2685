/*
 * A RecyclerView decoration that draws the section header of the topmost visible item over the
 * list. It pushes that header upward when the next section's header reaches its bottom edge. On
 * each draw it inflates and binds a fresh header through HeaderAdapter and measures it to the list
 * width. It then finds the child touching the header's bottom and draws the header either at the
 * top or shifted up. headerHeight is written by measureHeader and read by findHeaderOverlapView in
 * the same pass.
 */
package com.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final HeaderAdapter adapter;
    /**
     * Measured height of the header from the latest draw pass; used as the target height when
     * testing header children for overlap.
     */
    private int headerHeight;

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);

        // Child 0 is the topmost laid-out child; an empty list draws nothing.
        View topChild = recyclerView.getChildAt(0);
        if (topChild == null) return;

        int topChildPosition = recyclerView.getChildAdapterPosition(topChild);
        // -1 is RecyclerView.NO_POSITION, e.g. for a child not bound to an adapter position.
        if (topChildPosition == -1) return;

        int headerPosition = adapter.getHeaderPosition(topChildPosition);
        // A new view is inflated and bound on every draw; nothing is cached between frames.
        View currentHeader = createHeaderView(headerPosition, recyclerView);

        measureHeader(recyclerView, currentHeader);

        // After layout at 0,0 the header's bottom equals its measured height.
        View childInContact = findHeaderOverlapView(recyclerView, currentHeader.getBottom(), headerPosition);

        // The header stays pinned at the top unless the child at its bottom edge is itself a
        // header, in which case it is pushed.
        if ((childInContact == null) || !adapter.isHeaderPosition(recyclerView.getChildAdapterPosition(childInContact))) {
            drawChild(canvas, currentHeader);
        } else {
            drawPushedHeader(canvas, currentHeader, childInContact);
        }
    }

    private void drawPushedHeader(Canvas canvas, View currentHeader, View childInContact) {
        canvas.save();
        // Shifts the header so its bottom meets the next header's top. For example, a next-header
        // top of 30 with a height of 48 draws it at -18, leaving 18 px above the list.
        canvas.translate(0, childInContact.getTop() - currentHeader.getHeight());
        currentHeader.draw(canvas);
        canvas.restore();
    }

    private View createHeaderView(int headerPosition, RecyclerView recyclerView) {
        int layoutResId = adapter.getHeaderLayoutResId(headerPosition);
        View header = LayoutInflater.from(recyclerView.getContext()).inflate(layoutResId, recyclerView, false);

        adapter.bindHeader(header, headerPosition);
        return header;
    }

    // Finds the child that the sticky header currently overlaps at its bottom edge
    private View findHeaderOverlapView(RecyclerView recyclerView, int headerBottom, int currentHeaderPos) {
        View childInContact = null;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // When the loop index differs from currentHeaderPos and the child is a header, the
            // child's bottom is extended to the sticky header's height. For example, a sticky
            // header of 48 and a header child of 40 add 8.
            int heightTolerance = currentHeaderPos != i && adapter.isHeaderPosition(recyclerView.getChildAdapterPosition(child))
                    ? headerHeight - child.getHeight()
                    : 0;

            // The tolerance applies only to children whose top is below the list's top edge.
            int childBottom = child.getTop() > 0 ? child.getBottom() + heightTolerance : child.getBottom();
            // Picks the first child, in child order, whose span crosses the header's bottom line.
            if ((childBottom > headerBottom) && child.getTop() <= headerBottom) {
                childInContact = child;
                break;
            }
        }
        return childInContact;
    }

    private void drawChild(Canvas canvas, View headerChild) {
        canvas.save();
        // A zero translation draws the header pinned at the list's top edge.
        canvas.translate(0, 0);
        headerChild.draw(canvas);
        canvas.restore();
    }

    /**
     * Width is exact to the list, and height is UNSPECIFIED so the header takes its natural
     * height. Padding is subtracted through getChildMeasureSpec using the header's own layout
     * params. The header is then laid out at 0,0.
     */
    private void measureHeader(RecyclerView parent, View headerChild) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), headerChild.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), headerChild.getLayoutParams().height);

        headerChild.measure(childWidth, childHeight);
        headerHeight = headerChild.getMeasuredHeight();
        headerChild.layout(0, 0, headerChild.getMeasuredWidth(), headerHeight);
    }

    public StickyHeaderDecoration(HeaderAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Supplied by the list's owner. It maps an item position to its header's position, tells
     * whether a position is a header, and inflates and fills header views.
     */
    public interface HeaderAdapter {
        int getHeaderPosition(int itemPosition);

        boolean isHeaderPosition(int itemPosition);

        int getHeaderLayoutResId(int headerPosition);

        void bindHeader(View itemView, int headerPosition);
    }
}
