/*
 * Starts a suspend lambda with a receiver as a coroutine that is not yet intercepted, and
 * intercepts continuations on request. Compiled suspend lambdas build their own state machine; any
 * other lambda is wrapped in a continuation whose label advances from 0 to 1 to 2, rethrowing a
 * failed result at each step. Only wrappers built on ContinuationImpl, those with a non-empty
 * context, are changed by intercept().
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
    // Every branch below uses the probed completion, not the original one, so the new coroutine
    // reports to whatever continuation the probe returns.
    val probeCompletion = probeCoroutineCreated(completion)
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        // One-shot wrapper: first resume invokes the lambda, second resume passes the result through
        val context = probeCompletion.context
        // An empty context uses the restricted base class, which carries no context of its own;
        // any other context goes to ContinuationImpl so that it can be intercepted later.
        if (context === EmptyCoroutineContext)
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            } else {
                object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                    private var label = 0

                    override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            0 -> {
                                label = 1
                                result.getOrThrow()
                                (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                label = 2
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
                }
        }
    }
}

/**
 * Continuations that are not ContinuationImpl, such as the restricted wrapper, come back
 * unchanged.
 */
fun <T> Continuation<T>.intercept(): Continuation<T> = (this as? ContinuationImpl)?.intercepted() ?: this
