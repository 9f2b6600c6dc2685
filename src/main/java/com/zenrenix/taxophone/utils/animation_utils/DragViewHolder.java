/*
 * Carries fields only, with no behaviour: the caller fills the public fields before passing the
 * holder on, and any field never set stays null.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * What HeightDragAnimator needs for one touch: the event and the views of the draggable panel
 * (the whole container, the dragged view, the header above it, the view whose height follows the
 * finger, the footer below, and the background whose alpha follows the drag).
 */
public class DragViewHolder {
    public MotionEvent touchEvent;

    public View container;

    public View draggableView;

    public View headerView;

    public View heightView;

    public View footerView;

    public View alphaView;
}
