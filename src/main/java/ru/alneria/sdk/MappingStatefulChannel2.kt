/*
 * Combines two stateful channels into one whose value is transform applied to both current values.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel2<T1, T2, R> constructor(
    val source1: StatefulChannel<T1>,
    val source2: StatefulChannel<T2>,
    val transform: (T1, T2) -> R
) : StatefulChannel<R> {

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        // When one source delivers, the other argument is read fresh from the other source's
        // value.
        val connection1 = source1.connect(executor) {
            callback(transform(it, source2.value))
        }
        val connection2 = source2.connect(executor) {
            callback(transform(source1.value, it))
        }
        // Closing the combined handle closes both source connections, first then second.
        return AutoCloseable {
            connection1.close()
            connection2.close()
        }
    }

    override val value: R
        get() = transform(source1.value, source2.value)
}
