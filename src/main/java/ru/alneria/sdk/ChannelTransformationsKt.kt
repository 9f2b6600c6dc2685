package ru.alneria.sdk

/**
 * Wraps the source; transform is applied to each delivered value.
 */
fun <T, R> Channel<T>.map(transform: (T) -> R): Channel<R> {
    return MappingChannel(this, transform)
}

fun <T, R> StatefulChannel<T>.map(transform: (T) -> R): StatefulChannel<R> {
    return MappingStatefulChannel(this, transform)
}

/**
 * Combines two stateful channels; the result is nullable when transform may return null.
 */
fun <T1, T2, R> mapChannels(
    source1: StatefulChannel<T1>,
    source2: StatefulChannel<T2>,
    transform: (T1, T2) -> R
): StatefulChannel<R> {
    return MappingStatefulChannel2(source1, source2, transform)
}
