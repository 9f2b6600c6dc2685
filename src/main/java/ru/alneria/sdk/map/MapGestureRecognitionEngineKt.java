/*
 * Classifies one pointer of a MotionEvent as pressed, released or moved.
 */
package ru.alneria.sdk.map;

import android.view.MotionEvent;

/** @hide */
public final class MapGestureRecognitionEngineKt {
    static final TouchPointState getTouchPointState(MotionEvent motionEvent, int pointerIndex) {
        // Only the pointer that the action refers to can be pressed or released, so every other
        // pointer in the event counts as moved.
        if (motionEvent.getActionIndex() != pointerIndex) {
            return TouchPointState.MOVED;
        }
        switch (motionEvent.getActionMasked()) {
            // In Android's MotionEvent constants, 0 and 5 are ACTION_DOWN and ACTION_POINTER_DOWN,
            // and 1 and 6 are ACTION_UP and ACTION_POINTER_UP.
            case 0:
            case 5:
                return TouchPointState.PRESSED;
            case 1:
            case 6:
                return TouchPointState.RELEASED;
            default:
                return TouchPointState.MOVED;
        }
    }
}
