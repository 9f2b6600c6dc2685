/*
 * Detects a tap followed within one second by a second touch, then streams that second touch's
 * vertical movement to a listener as a PinchState. holdState counts downs from 0 up to 2, and a
 * 1000 ms Handler timeout, armed after the first down and after each up, drops it back to 0 unless
 * a drag is under way. An event with two or more pointers cancels the sequence. Only moves during
 * the second touch are consumed; every other event returns false so other handlers still receive
 * it.
 */
package app.widget;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;

public class HoldGestureDetector {
    private static final int MAX_TOUCH_DELTA = 30; // 30 pixels of max movement
    private static final int HOLD_DELAY = 1000; // delay before an unfinished gesture is reset

    private static final int NOT_HELD = 0;
    private static final int SECOND_TOUCH = 2;

    /**
     * One instance reused for every move callback, so the listener receives the same object each
     * time.
     */
    private final PinchGestureDetector.PinchState state = new PinchGestureDetector.PinchState();
    private HoldListener listener;

    /**
     * 0 when idle, 1 after the first down, SECOND_TOUCH after another down before the timeout
     * fires.
     */
    private int holdState;

    private Handler handler;
    private Runnable pendingTask;

    /**
     * Set by any move during the second touch; stops the timeout from resetting state until UP or
     * CANCEL clears it.
     */
    private boolean dragging;
    private float lastRawY;
    /**
     * true when the second touch's last move lay more than 30 px from downPoint on either axis;
     * suppresses onHoldEnded.
     */
    private boolean moved;

    private Point downPoint;

    public void reset() {
        holdState = NOT_HELD;
        lastRawY = 0;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Two or more pointers, such as a pinch, abort the sequence: the pending timeout is
        // removed and the count goes back to idle.
        if (event == null || event.getPointerCount() >= 2) {
            cancelHold();
            holdState = NOT_HELD;
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                advanceHoldState();
                // The first down arms the timeout; the second disarms it so the hold can last any
                // length, and saves the raw Y that the first move report uses.
                if (holdState != SECOND_TOUCH) {
                    scheduleHold();
                } else {
                    cancelHold();
                    lastRawY = event.getRawY();
                }

                if (holdState == SECOND_TOUCH) {
                    downPoint = new Point();
                    downPoint.x = (int) event.getRawX();
                    downPoint.y = (int) event.getRawY();
                }

                return false;

            case MotionEvent.ACTION_MOVE:
                if (holdState == SECOND_TOUCH) {
                    Point touchPoint = new Point();
                    touchPoint.x = (int) event.getRawX();
                    touchPoint.y = (int) event.getRawY();
                    // Recomputed on every move, so drifting 40 px away and returning within 30 px
                    // before lifting clears it again.
                    moved = isMovedBeyondSlop(touchPoint);
                }

                if (holdState == SECOND_TOUCH) {
                    cancelHold();
                    dragging = true;
                    notifyHoldMoved(event);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                // UP re-arms the timeout; after the first tap this is the one-second window in
                // which the second down must arrive.
                scheduleHold();

                if (holdState == SECOND_TOUCH) {
                    notifyHoldEnded();
                    reset();

                    notifyHoldStarted();
                    downPoint = null;
                }

                dragging = false;
                return false;

            case MotionEvent.ACTION_CANCEL:
                cancelHold();
                reset();
                dragging = false;
                downPoint = null;
                return false;
        }

        return false;
    }

    private boolean isMovedBeyondSlop(Point touchPoint) {
        return downPoint != null
                && touchPoint != null
                && (Math.abs(downPoint.x - touchPoint.x) > MAX_TOUCH_DELTA
                || Math.abs(downPoint.y - touchPoint.y) > MAX_TOUCH_DELTA);
    }

    /**
     * Capped at SECOND_TOUCH, so a further down while still in that state leaves it at 2.
     */
    private void advanceHoldState() {
        if (holdState < SECOND_TOUCH) {
            ++holdState;
        }
    }

    /**
     * Drops any pending task first. new Handler() binds to the calling thread's Looper, so touch
     * events must arrive on a thread that has one, normally the UI thread.
     */
    private void scheduleHold() {
        cancelHold();
        handler = new Handler();
        pendingTask = this::onHoldTimeout;
        handler.postDelayed(pendingTask, HOLD_DELAY);
    }

    private void cancelHold() {
        if (handler != null && pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            handler = null;
            pendingTask = null;
        }
    }

    /**
     * A drag in progress keeps the sequence alive; otherwise the count returns to idle and the
     * next down starts over.
     */
    private void onHoldTimeout() {
        if (!dragging) {
            reset();
        }
    }


    private void notifyHoldStarted() {
        if (listener != null) {
            listener.onHoldStarted();
        }
    }

    private void notifyHoldEnded() {
        if (listener != null && !moved) {
            listener.onHoldEnded();
        }
    }

    private void notifyHoldMoved(MotionEvent event) {
        // Combines the previous and current raw Y as sqrt(last² + current²), e.g. 300 and 400 give
        // 500; lastRawY is then updated so the next move pairs with this one.
        double pointDistance = Math.sqrt(
                Math.pow(lastRawY, 2) + Math.pow(event.getRawY(), 2)
        );
        state.setDistance((float) (pointDistance));
        state.setEventTime(event.getEventTime());

        if (listener != null) {
            listener.onHoldMoved(state);
        }

        lastRawY = event.getRawY(); // remember the raw y position
    }

    public void setListener(HoldListener listener) {
        this.listener = listener;
    }

    public interface HoldListener {
        void onHoldStarted();
        void onHoldEnded();
        void onHoldMoved(PinchGestureDetector.PinchState pinchState);
    }
}
