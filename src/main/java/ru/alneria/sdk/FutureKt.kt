/*
 * await suspends the coroutine until the future completes. It resumes with the value or throws the
 * error passed to errorCallback. If the coroutine is cancelled, the future is closed, which for
 * the implementations here suppresses late callbacks.
 */
@file:JvmName("FutureKt")

package ru.alneria.sdk

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Future<T>.await(): T {
    return suspendCancellableCoroutine {
        onComplete(
            DirectExecutor,
            resultCallback = { value ->
                it.resume(value)
            },
            errorCallback = { error ->
                it.resumeWithException(error)
            },
        )
        // Closing here also lets FutureImpl free its native pointer if it is still running.
        it.invokeOnCancellation {
            close()
        }
    }
}
