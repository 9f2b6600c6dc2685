/*
 * Presents a StatefulChannel as another type. Both pushed values and reads of value apply
 * transform, so a read recomputes the result each time.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel<T, R> constructor(
    val source: StatefulChannel<T>,
    val transform: (T) -> R
) : StatefulChannel<R> {

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        return source.connect(executor) {
            callback(transform(it))
        }
    }

    override val value: R
        get() = transform(source.value)
}
