/*
 * Helpers that move an existing View into a container in the activity's layout. attachView appends
 * the view after whatever the container already holds, while replaceView clears the container
 * first. Both first detach the view from its current parent, because Android refuses to add a view
 * that still has a parent.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ViewReplacingActivity extends FragmentsActivity {

    /**
     * findViewById returns null for an unknown id. replaceViewById tolerates this through
     * replaceView's null check.
     */
    protected void attachViewById(final int parentContainerId, View attachedMobileView) {
        ViewGroup parentContainer = findViewById(parentContainerId);
        attachView(parentContainer, attachedMobileView);
    }

    protected void attachView(ViewGroup parentContainer, View attachedMobileView) {
        ViewParent attachedParentMobileView = attachedMobileView.getParent();
        if (attachedParentMobileView instanceof ViewGroup) {
            ((ViewGroup) attachedParentMobileView).removeView(attachedMobileView);
        }
        // Removing the view and adding it back places it last among the container's children.
        parentContainer.removeView(attachedMobileView);
        parentContainer.addView(attachedMobileView);

        // Layout and redraw are requested so the new child appears without waiting for another
        // change.
        parentContainer.requestLayout();
        parentContainer.invalidate();
    }

    protected void removeAllChildViews(ViewGroup viewGroup) {
        if (viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
        }
    }

    protected void replaceViewById(final int parentContainerId, View attachedMobileView) {
        ViewGroup parentContainer = findViewById(parentContainerId);
        replaceView(parentContainer, attachedMobileView);
    }

    protected void replaceView(final ViewGroup parentContainer, View attachedMobileView) {
        // A null view or container makes this method do nothing.
        if (attachedMobileView == null || parentContainer == null) return;
        ViewParent attachedParentMobileView = attachedMobileView.getParent();
        if (attachedParentMobileView instanceof ViewGroup) {
            ((ViewGroup) attachedParentMobileView).removeView(attachedMobileView);
        }
        parentContainer.removeAllViews();
        parentContainer.addView(attachedMobileView);
    }
}
