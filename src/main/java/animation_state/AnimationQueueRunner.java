/*
 * Runs two queues of animation batches side by side, so that in each queue a batch starts only
 * after the batch ahead of it has finished all its animators. start stores both queues and a final
 * listener, then drives each queue through processQueue. runAnimations starts every animator of
 * the head batch with an end listener that leads to finishItem, which counts completions and, when
 * the count reaches the batch size, fires the batch listener, removes the batch and recurses to
 * the next one. When a queue is found empty and both stored queues are empty, the final listener
 * fires, the state is cleared and ready is set so that start can run again.
 */
package animation_state;

import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;

import java.util.Collection;
import java.util.Queue;

public class AnimationQueueRunner {
    private final QueueState state = new QueueState();
    private final boolean autoStart = false;
    private boolean ready = true;

    /**
     * count is the batch size captured when its animators were started, and the batch moves on
     * only when the counter equals it exactly, so each entry must report its end once. The counter
     * is reset before polling, so a batch object that is queued again starts from zero.
     */
    private void finishItem(AnimationBatch item, Queue queue, int count) {
        item.incrementCounter();

        if (item.getCounter() == count) {
            if (item.getCallback() != null) {
                item.getCallback().onEnd();
            }
            item.resetCounter();
            queue.poll();
            processQueue(queue);
        }
    }

    private void processQueue(Queue queue) {
        AnimationBatch animationItem = (AnimationBatch) queue.peek();
        // A batch with no animations completes at once, and the queue moves past it.
        if (animationItem != null
                && (animationItem.getAnimations() == null || animationItem.getAnimations().isEmpty())) {
            if (animationItem.getCallback() != null) {
                animationItem.getCallback().onEnd();
            }
            queue.poll();
            processQueue(queue);
        } else if (animationItem != null) {
            runAnimations(animationItem, queue);
        } else {
            // Both queues are drained: notify and allow a new start
            if (state.isFirstEmpty() && state.isSecondEmpty()) {
                state.invokeCallback();
                state.clear();
                ready = true;
            }
        }
    }

    private void runAnimations(AnimationBatch batch, Queue queue) {
        // A null entry is counted as finished at once through finishItem, so the batch can still
        // complete. Example: three entries with one null give size 3, the null adds 1 right away,
        // and the two animators' end callbacks bring the counter to 3.
        int size = batch.getAnimations().size();
        for (int index = 0; index < size; index++) {
            PropertyAnimator animator = (PropertyAnimator) batch.getAnimations().get(index);
            if (animator != null) {
                animator.setEndListener(() -> {
                            onAnimationEnd(batch, queue, size);
                        }
                );
                animator.start();
            } else {
                finishItem(batch, queue, size);
            }
        }
    }

    private void onAnimationEnd(AnimationBatch batch, Queue queue, int count) {
        finishItem(batch, queue, count);
    }

    /**
     * Drops the stored queues and the final listener and allows start again, without stopping any
     * animator already running.
     */
    public void reset() {
        state.clear();
        ready = true;
    }

    public void start(Queue first, Queue second, PropertyAnimator.EndListener callback) {
        // The call is ignored while a run is in progress (ready is false) or when either queue is
        // null. The first queue is processed up to its first started animator before the second
        // queue begins.
        if (first != null && second != null && ready) {
            ready = false;
            state.assign(first, second, callback);
            processQueue(first);
            processQueue(second);
        }
    }

    /**
     * Lets callers unlock or block start directly, outside the completion path in processQueue.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Remembers the two queues passed to start and the listener to call once both are empty; a
     * null queue counts as empty.
     */
    private static class QueueState {
        private Queue pending;
        private Queue secondPending;
        private PropertyAnimator.EndListener onComplete;

        private void clear() {
            pending = null;
            secondPending = null;
            onComplete = null;
        }

        private void invokeCallback() {
            PropertyAnimator.EndListener onComplete = this.onComplete;
            if (onComplete != null) {
                onComplete.onEnd();
            }
        }

        private boolean isFirstEmpty() {
            Collection pending = this.pending;
            if (pending != null) {
                return pending.isEmpty();
            }
            return true;
        }

        private boolean isSecondEmpty() {
            Collection secondPending = this.secondPending;
            if (secondPending != null) {
                return secondPending.isEmpty();
            }
            return true;
        }

        private void assign(Queue first, Queue second, PropertyAnimator.EndListener callback) {
            pending = first;
            secondPending = second;
            onComplete = callback;
        }
    }
}
