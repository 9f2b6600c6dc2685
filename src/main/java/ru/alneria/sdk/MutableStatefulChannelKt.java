/*
 * Creates a stateful channel that starts with the given value, backed by
 * MutableStatefulChannelImpl.
 */
package ru.alneria.sdk;

public final class MutableStatefulChannelKt {
    public static final <T> MutableStatefulChannel<T> MutableStatefulChannel(T initialValue) {
        return new MutableStatefulChannelImpl<>(initialValue);
    }
}
