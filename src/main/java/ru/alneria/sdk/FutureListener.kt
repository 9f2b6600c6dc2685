/*
 * FutureListener holds one pending registration: the executor and the two callbacks that
 * FutureImpl schedules on completion.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class FutureListener<T>(
    val executor: Executor,
    val resultCallback: (T) -> Unit,
    val errorCallback: (Exception) -> Unit
)
