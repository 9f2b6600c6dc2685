package ru.alneria.sdk.platform

/**
 * Parameters describing a key given as a string.
 *
 * @param contents Key contents.
 */
public data class KeyFromString(val contents: String) {

    /**
     * KeySource wraps this as variant index 2.
     */
    public companion object
}
