package ru.alneria.sdk.platform

/**
 * Current state of app e.g. background, foreground etc.
 * See [ApplicationStateManager].
 */
public enum class ApplicationState(public val value: Int) {
    /**
     * The numeric values are passed to native code, so keep them fixed and in this order.
     */
    SUSPENDED(0),
    HIDDEN(1),
    INACTIVE(2),
    ACTIVE(3);

    public companion object
}
