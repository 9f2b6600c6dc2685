/*
 * Turns two-finger move events into distance updates and reports the end of a gesture on
 * pointer-up, up or cancel. Each update writes the event time and the distance between the two
 * pointers into one reused PinchState and passes it to the listener, so the listener sees the same
 * object every time. Only two-pointer moves are consumed; all other events return false.
 */
package app.widget;

import android.graphics.Point;
import android.view.MotionEvent;

public class PinchGestureDetector {
    private final PinchListener listener;
    private final PinchState state;

    public PinchGestureDetector(PinchListener listener) {
        // The listener is called without a null check, so it must not be null.
        this.listener = listener;
        this.state = new PinchState();
    }

    public boolean handleTouch(MotionEvent event) {
        if (event == null) {
            return false;
        }
        int action = event.getAction();
        // 2 is the value of MotionEvent.ACTION_MOVE.
        if (event.getPointerCount() == 2 && action == 2) {
            PinchState.assignEventTime(state, event.getEventTime());
            Point firstPointEvent = new Point();
            Point secondPointEvent = new Point();
            try {
                firstPointEvent.x = (int) event.getX(event.getPointerId(0));
                firstPointEvent.y = (int) event.getY(event.getPointerId(0));
                secondPointEvent.x = (int) event.getX(event.getPointerId(1));
                secondPointEvent.y = (int) event.getY(event.getPointerId(1));
                // Euclidean distance between the integer-truncated points, e.g. (0,0) and (30,40)
                // give 50.
                float pointDistance = (float) Math.sqrt(
                    Math.pow((double) (secondPointEvent.x - firstPointEvent.x), 2.0)
                            + Math.pow((double) (secondPointEvent.y - firstPointEvent.y), 2.0)
                );
                PinchState.assignDistance(state, pointDistance);
            } catch (IllegalArgumentException e) {
                PinchState.assignDistance(state, 0.0f);
            }
            listener.onGestureUpdate(state);
            return true;
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.onGestureEnd();
        }

        return false;
    }

    public interface PinchListener {
        void onGestureUpdate(PinchState state);
        void onGestureEnd();
    }

    /**
     * Holder shared by both detectors: the package-private static assigners serve this class,
     * while the public setters let HoldGestureDetector fill the same type.
     */
    public static class PinchState {
        private float distance;
        private long eventTime;

        public float getDistance() {
            return distance;
        }

        public long getEventTime() {
            return eventTime;
        }

        static void assignDistance(PinchState state, float value) {
            state.distance = value;
        }

        static void assignEventTime(PinchState state, long value) {
            state.eventTime = value;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        public void setEventTime(long eventTime) {
            this.eventTime = eventTime;
        }
    }
}
