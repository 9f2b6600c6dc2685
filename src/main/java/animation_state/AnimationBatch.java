/*
 * Holds one group of animators, the optional listener to call when the group ends, and a counter
 * that the queue runner raises as each animator finishes and resets once the whole group is done.
 */
package animation_state;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public class AnimationBatch {
    private final List animations;
    private final PropertyAnimator.EndListener callback;
    private int counter;

    public AnimationBatch(List animations, PropertyAnimator.EndListener callback) {
        this.animations = animations;
        this.callback = callback;
    }

    public int getCounter() {
        return counter;
    }

    public PropertyAnimator.EndListener getCallback() {
        return callback;
    }

    /**
     * Never returns null: a missing list yields a new empty list, so callers can call size or
     * isEmpty on it directly.
     */
    public List getAnimations() {
        if (animations != null) {
            return animations;
        } else {
            return new ArrayList(0);
        }
    }

    public void incrementCounter() {
        counter++;
    }

    public void resetCounter() {
        counter = 0;
    }
}
