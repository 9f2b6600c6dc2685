/*
 * Resumes a DispatchedTask through kotlinx.coroutines internals that the file-level suppression
 * makes reachable. dispatch chooses the route: the continuation's dispatcher when it asks for
 * dispatch, the thread's event loop when it does not, or resumeDirect otherwise. resumeDirect
 * turns the task's state into a Result and resumes the delegate, first installing the
 * continuation's thread context in undispatched mode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package task.resume

import kotlin.coroutines.Continuation
import kotlinx.coroutines.DispatchedTask
import kotlinx.coroutines.ThreadLocalEventLoop
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.updateUndispatchedCompletion

object DispatchedResumer {

    val Int.isCancellableMode: Boolean
        get() = this == 1 || this == 2

    val Int.isReusableMode: Boolean
        get() = this == 2

    internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
        val delegate = delegate
        // mode 4 is the undispatched mode
        val undispatchedCompletion = mode == 4
        // The dispatcher is used only when the mode is not undispatched, the delegate is a
        // DispatchedContinuation, and the requested mode and the task's resumeMode agree on being
        // cancellable (modes 1 and 2).
        if (!undispatchedCompletion && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
            val dispatcher = delegate.dispatcher
            val context = delegate.context
            if (dispatcher.isDispatchNeeded(context)) {
                dispatcher.dispatch(context, this)
            } else {
                resumeOnEventLoop()
            }
        } else {
            resumeDirect(delegate, undispatchedCompletion)
        }
    }

    internal fun <T> DispatchedTask<T>.resumeDirect(delegate: Continuation<T>, undispatchedCompletion: Boolean) {
        val state = takeState()
        val exception = getExceptionalResult(state)
        val result: Result<T> = when {
            exception != null -> Result.failure(exception)
            else -> Result.success(getSuccessfulResult(state))
        }

        when {
            undispatchedCompletion -> {
                // Requires the delegate to be a DispatchedContinuation; any other type throws
                // ClassCastException.
                val dc = delegate as DispatchedContinuation<T>
                val currentValue = dc.continuation
                val value = dc.countOrElement
                val context = currentValue.context
                val oldValue = updateThreadContext(context, value)
                // In finally, the old context is restored when there is no completion object or
                // when its clearThreadContext() returns true.
                val analysis = if (oldValue !== NO_THREAD_ELEMENTS) currentValue.updateUndispatchedCompletion(context, oldValue) else null
                try {
                    dc.continuation.resumeWith(result)
                } finally {
                    if (analysis == null || analysis.clearThreadContext()) {
                        restoreThreadContext(context, oldValue)
                    }
                }
            }
            else -> delegate.resumeWith(result)
        }
    }

    private fun <T> DispatchedTask<T>.resumeOnEventLoop() {
        val eventLoop = ThreadLocalEventLoop.eventLoop
        // If an unconfined loop is already running on this thread, the task is queued on it
        // instead of being resumed on a deeper stack.
        if (eventLoop.isUnconfinedLoopActive) {
            eventLoop.dispatchUnconfined(this)
        } else {
            eventLoop.incrementUseCount(true)
            try {
                resumeDirect(delegate, undispatchedCompletion = true)
                // Runs queued unconfined tasks until none remain; the use count is decremented in
                // finally, even when a failure goes to handleFatalException.
                while (eventLoop.processUnconfinedEvent()) {}
            } catch (e: Throwable) {
                handleFatalException(e, null)
            } finally {
                eventLoop.decrementUseCount(true)
            }
        }
    }
}
