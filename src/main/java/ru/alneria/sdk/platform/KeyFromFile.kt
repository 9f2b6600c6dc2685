package ru.alneria.sdk.platform

/**
 * Parameters describing a key stored in a file.
 *
 * @param path Path to the key file.
 */
public data class KeyFromFile(val path: String) {

    /**
     * KeySource wraps this as variant index 1.
     */
    public companion object
}
