/*
 * Every field is public, mutable and unchecked, so anything the filler leaves unset stays null or
 * false for the reader.
 */
package app.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * One touch on the main menu, with the views the menu drag (MenuDragAnimator) moves.
 */
public class DragTouchInfo {
    public MotionEvent event;
    /** The view above the drag line. */
    public View upperComponent;
    /** The view below the drag line. */
    public View bottomComponent;
    public View auxiliaryView;
    public View overlayView;
    /** The drag threshold is measured from the top of the upper view. */
    public boolean fromTopOffset;
    /** The upper view is not the main menu itself. */
    public boolean notMainMenu;
    public boolean showAdditionalGroup;
}
