/*
 * Base class for animation helpers. It gives them the header height (the status bar height plus
 * the small header dimension) and a view height that is measured once and cached in a static field
 * shared by every instance. It also supplies common duration and position constants and a factory
 * for empty LinkedList queues.
 */
package animation_state;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.util3.DisplayUtils;

public abstract class BaseAnimationHelper {
    private static int sharedHeight = -1;
    private final boolean enabled = false;
    protected final int positionStart = 0;
    protected final int positionMiddle = 1;
    protected final int positionEnd = 2;
    protected final int headerHeight;
    protected final int durationLong = 400;
    protected final int durationMedium = 300;
    protected final int durationShort = 150;
    protected final int durationTiny = 100;
    protected final Resources resources;
    protected Context context;
    protected int height;
    private final int stepSize = 10;

    public BaseAnimationHelper(Context context) {
        this.context = context;
        // computeHeaderHeight reads resources through context itself, so it does not depend on the
        // resources field, which is assigned only on the next line.
        headerHeight = computeHeaderHeight();
        this.resources = context.getResources();
    }

    private int computeHeaderHeight() {
        int headerPadding = DisplayUtils.getStatusBarHeight(context);
        int headerSize = (int) context.getResources().getDimension(R.dimen.header_view_height_small);

        return headerPadding + headerSize;
    }

    /**
     * The first call on any helper stores the larger of the view's height and the screen height
     * minus the status bar. Later calls reuse that value even for a different view. A view that
     * has not been laid out reports height 0, so the screen-based value wins.
     */
    public void measureView(View view) {
        // The height is measured once and shared by all helpers
        if (sharedHeight == -1) {
            height = Math.max(view.getHeight(), DisplayUtils.getScreenHeightFor(context) - DisplayUtils.getStatusBarHeight(context));
            sharedHeight = height;
        } else {
            height = sharedHeight;
        }
    }

    public Queue createQueue() {
        return new LinkedList();
    }

    /**
     * Returns null when the list is null or the index is at or past its size; otherwise the
     * element is cast to an end listener.
     */
    protected PropertyAnimator.EndListener getAnimationAt(List animations, int index) {
        if (animations != null && index < animations.size()) {
            return (PropertyAnimator.EndListener) animations.get(index);
        }
        return null;
    }
}
