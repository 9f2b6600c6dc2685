/*
 * Classifies a touch gesture into one swipe direction and reports it through onSwipe at most once
 * per gesture. DOWN records the start point, and the first MOVE that gets farther from it than the
 * system touch slop fixes a direction from the angle between start and current point. UP or CANCEL
 * report NOT_DETECTED if no swipe was reported, then reset the state. handleTouch always returns
 * false, leaving each event for other handlers.
 */
package app.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class SwipeDetector {
    private float startY;
    private float startX;
    private final int touchSlop;
    private boolean swiped;

    public SwipeDetector(Context context) {
        ViewConfiguration config = android.view.ViewConfiguration.get(context);
        // Touch slop scaled to the screen density, in pixels.
        touchSlop = config.getScaledTouchSlop();
    }

    private float distanceFromStart(MotionEvent event) {
        // Straight-line distance from the start using pointer 0's position.
        return (float) (0 +
                Math.sqrt(Math.pow(event.getX(0) - startX, 2) +
                        Math.pow(event.getY(0) - startY, 2))
        );
    }

    public double angleBetween(float x1, float y1, float x2, float y2) {
        // y1 - y2 flips screen Y, which grows downward, so upward motion gets a positive angle;
        // adding 360 and taking % 360 maps -180..180 onto 0..360. E.g. from (0,0) to (0,-10) gives
        // atan2(10, 0) = 90 degrees, which is UP.
        double angle = Math.atan2(y1 - y2, x2 - x1);
        return (angle * 180 / Math.PI + 180 + 180) % 360;
    }

    public SwipeDirection directionOf(float startX, float startY, float x, float y) {
        double angle = angleBetween(startX, startY, x, y);
        return SwipeDirection.fromAngle(angle);
    }

    public boolean handleTouch(MotionEvent event) {
        boolean consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The swiped flag lets only the first slop crossing report; later moves are
                // ignored until UP or CANCEL.
                if (!swiped && distanceFromStart(event) > touchSlop) {
                    swiped = true;
                    float x = event.getX();
                    float y = event.getY();
                    SwipeDirection direction = directionOf(startX, startY, x, y);
                    onSwipe(direction);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiped) {
                    onSwipe(SwipeDirection.NOT_DETECTED);
                }

                startY = startX = 0;
                swiped = consumed = false;
        }

        return consumed;
    }

    public abstract void onSwipe(SwipeDirection direction);

    public enum SwipeDirection {
        NOT_DETECTED,
        UP,
        DOWN,
        LEFT,
        RIGHT;

        public static SwipeDirection fromAngle(double angle) {
            // Bands in degrees: 45 to 135 up, 0 to 45 and 315 to 360 right, 225 to 315 down, the
            // remaining 135 to 225 left. Lower bounds are inclusive, so exactly 45 gives UP and
            // exactly 135 gives LEFT.
            if (isInRange(angle, 45, 135)) {
                return UP;
            } else
            if (isInRange(angle, 0, 45) || isInRange(angle, 315, 360)) {
                return RIGHT;
            } else
            if (isInRange(angle, 225, 315)) {
                return DOWN;
            } else {
                return LEFT;
            }
        }

        private static boolean isInRange(double angle, float start, float end) {
            return (angle >= start) && (angle < end);
        }
    }
}
