package ru.alneria.sdk

/**
 * Wraps the source; transform is applied to each delivered value.
 */
fun <T, R> Channel<T>.map(transform: (T) -> R): Channel<R> {
    return MappingChannel(this, transform)
}

fun <T, R : Any> StatefulChannel<T>.map(transform: (T) -> R): StatefulChannel<R> {
    return MappingStatefulChannel(this, transform)
}

/**
 * Combines two stateful channels; transform may return null, so the result type is nullable.
 */
fun <T1, T2, R : Any> mapChannels(
    source1: StatefulChannel<T1>,
    source2: StatefulChannel<T2>,
    transform: (T1, T2) -> R?
): StatefulChannel<R?> {
    return MappingStatefulChannel2(source1, source2, transform)
}
