/*
 * Provides withTimeout: the block runs in a TimeoutCoroutine started undispatched in the caller,
 * with a timeout registered on the context's Delay and disposed when the coroutine completes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package task.resume

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.*
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn

@OptIn(InternalCoroutinesApi::class)
object TimeoutSupport {

    internal fun createTimeoutException(timeMillis: Long, delay: Delay, parent: Job): TimeoutCancellationException {
        return TimeoutCancellationException("Timed out waiting for $timeMillis ms", parent)
    }

    private fun <U, T : U> TimeoutCoroutine<U, T>.runTimeoutCoroutine(
            block: suspend CoroutineScope.() -> T
    ): Any? = this.run {
        // Because the handle from invokeOnTimeout is disposed on completion, a block that finishes
        // in time does not fire the timeout.
        disposeOnCompletion(uCont.context.delay.invokeOnTimeout(time, this, context))
        startUndispatchedOrReturn(this, block)
    }

    public suspend fun <T> withTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T {
        // A zero or negative timeout throws before the block runs.
        if (timeMillis <= 0L) { throw TimeoutCancellationException("Timed out immediately") }
        return suspendCoroutineUninterceptedOrReturn { uCont ->
            TimeoutCoroutine(timeMillis, uCont).runTimeoutCoroutine(block)
        }
    }
}
