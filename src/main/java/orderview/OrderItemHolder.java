/*
 * Plain mutable holder with public fields and no logic. Nothing here checks or derives values, so
 * whoever fills it must keep the views, touch event, offsets, minimum height and flags consistent
 * with each other.
 */
package orderview;

import android.view.MotionEvent;
import android.view.View;

import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

/**
 * The order panel SlideDragAnimator drags: its views, the touch event, the offsets of the drag
 * and the order's display state.
 */
public class OrderItemHolder {
    public View container;

    public View panel;

    public View header;

    public View footerView;

    public View contentView;

    public View shadowView;

    public OrderContentView orderItemView;

    public MotionEvent event;

    public String status;

    public int startOffset;

    public int endOffset;

    public int minHeight;

    public boolean fullHeight;

    public boolean compact;

    public boolean selected;

    public boolean hasMargin;

    public boolean hasStatus;

    public boolean roundedCorners;
}
