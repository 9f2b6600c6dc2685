/*
 * Inherits queue creation, durations and measurement from BaseAnimationHelper, and looks up the
 * three shared containers once. Each mode switch becomes a series of AnimationBatch steps of alpha
 * fades. Each batch pairs the fades that run together with the listener to call after them, and a
 * queue holds the batches in step order. fade returns null for a missing view or for one already
 * at the target alpha, so a batch can hold null entries.
 */
package transitions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils.AnimatedProperty;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import animation_state.AnimationBatch;
import animation_state.BaseAnimationHelper;

/**
 * Builds the animation queues that switch the special-transport status screens
 * (BundlesStatusActivity and the bundles history detail view share the same containers:
 * top_container, middle_container, transparent_black_background) between their display modes.
 * The queues are run by animation_state.AnimationQueueRunner.
 */
public class AnimationQueueFactory extends BaseAnimationHelper {

    /**
     * Looked up once in the constructor; any of these may be null when the root lacks that id,
     * which fade tolerates.
     */
    private final View topContainer;
    private final View middleContainer;
    private final View background;

    public AnimationQueueFactory(ViewGroup root, Context context) {
        super(context);
        this.topContainer = root.findViewById(R.id.top_container);
        this.middleContainer = root.findViewById(R.id.middle_container);
        this.background = root.findViewById(R.id.transparent_black_background);
    }

    /** Called on the first layout pass, once the root has its real size. */
    public void init(View view) {
        measureView(view);
    }

    /**
     * Nothing has to be hidden before a mode switch beyond what the show queue fades itself (the
     * history detail view passes a plain empty queue at the same place).
     */
    public Queue createHideAllQueue() {
        return createQueue();
    }

    /** Fades the dim background in or out; the callback runs when the fade ends. */
    public Queue createHideQueue(boolean show, PropertyAnimator.EndListener listener) {
        Queue queue = createQueue();
        List<PropertyAnimator> batch = new ArrayList<>();
        // With show true and the background already fully opaque, the batch holds only a null
        // entry.
        batch.add(fade(background, show, durationMedium));
        queue.offer(new AnimationBatch(batch, listener));
        return queue;
    }

    /**
     * Two steps: the content being replaced fades out (the middle container, and the top one when
     * ATTRS takes the whole panel), then {@code beforeListener} runs; the containers of the new
     * mode fade back in (none for NONE), then {@code afterListener} runs.
     */
    public Queue createShowQueue(BundlesStatusActivity.DisplayMode mode,
                                 PropertyAnimator.EndListener beforeListener,
                                 PropertyAnimator.EndListener afterListener) {
        Queue queue = createQueue();

        List<PropertyAnimator> batch = new ArrayList<>();
        // Every mode, NONE included, fades the middle container out first.
        batch.add(fade(middleContainer, false, durationShort));
        // Only ATTRS hides the top container, and the second step never fades it back in for
        // ATTRS, so it stays at alpha 0.
        if (mode == BundlesStatusActivity.DisplayMode.ATTRS) {
            batch.add(fade(topContainer, false, durationShort));
        }
        queue.offer(new AnimationBatch(batch, beforeListener));

        batch = new ArrayList<>();
        if (mode == BundlesStatusActivity.DisplayMode.NONE) {
            // A null entry counts as ended at once.
            batch.add(null);
        } else {
            batch.add(fade(middleContainer, true, durationShort));
            // Example: a switch to STATE after ATTRS finds the top container at alpha 0 and fades
            // it in, while a switch from STATE finds it still at 1 and fade yields null.
            if (mode == BundlesStatusActivity.DisplayMode.STATE) {
                batch.add(fade(topContainer, true, durationShort));
            }
        }
        queue.offer(new AnimationBatch(batch, afterListener));
        return queue;
    }

    /** Null when the view is missing or already at the target alpha. */
    private PropertyAnimator fade(View view, boolean show, int duration) {
        if (view == null) {
            return null;
        }
        if (show) {
            // Example: a show at alpha 0.4 gives an animator and a show at alpha 1 gives null; a
            // hide needs an alpha above 0.
            return view.getAlpha() < 1f ? ViewAnimationUtils.createAnimator(view, AnimatedProperty.ALPHA, 0, 1, duration) : null;
        }
        return view.getAlpha() > 0f ? ViewAnimationUtils.createAnimator(view, AnimatedProperty.ALPHA, 1, 0, duration) : null;
    }
}
