/*
 * Base FrameLayout that swaps one child view into a chosen container with a 250 ms fade-in, and
 * calls the updateView hook each time it is attached to a window. Subclasses pass a container id
 * to showInContainer or clearContainer; both skip silently when the context is null or no view has
 * that id. The needToUseAnimation flag is only stored and returned here.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

public abstract class AnimatedContainer extends KeyboardFrameLayout {
    private boolean needToUseAnimation;

    public AnimatedContainer(Context context) {
        super(context);
    }

    public AnimatedContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes the view from its current parent first, because adding a View that still has a
     * parent to another ViewGroup throws IllegalStateException.
     */
    private void swapViewWithAnimation(ViewGroup group, View screenView) {
        ViewParent parent = screenView.getParent();

        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(screenView);
        }

        // Clearing the group leaves the new screen as its only child; starting it at alpha 0 lets
        // the animator fade it from 0 to 1 over 250 ms.
        group.removeAllViews();
        screenView.setAlpha(0f);
        group.addView(screenView);
        ViewAnimationUtils.createAnimator(
                screenView,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0,
                1,
                250
        ).start();
    }

    protected boolean isViewInContainer(int containerId, View view) {
        // Casts the findViewById result without a null check, so containerId must name a ViewGroup
        // inside this layout.
        return getContext() != null && ((ViewGroup) findViewById(containerId)).indexOfChild(view) != -1;
    }

    protected boolean isAttached() {
        return ViewCompat.isAttachedToWindow(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAttached()) {
            onAttached();
        }
    }

    protected boolean getNeedToUseAnimation() {
        return needToUseAnimation;
    }

    /**
     * Default hook run on attach; subclasses can override it to do more than redraw.
     */
    protected void onAttached() {
        updateView();
    }

    /**
     * Redraws the view from its data; run when the view is attached.
     */
    protected void updateView() {
    }

    /**
     * findViewById searches this view's descendants, so the id must belong to a container inside
     * this layout.
     */
    protected void clearContainer(int id) {
        if (getContext() != null) {
            ViewGroup container = findViewById(id);
            if (container != null) {
                container.removeAllViews();
            }
        }
    }

    protected void showInContainer(int id, final View screen) {
        if (getContext() != null) {
            final ViewGroup container = findViewById(id);
            if (container != null) {
                swapViewWithAnimation(container, screen);
            }
        }
    }

    public void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }
}
