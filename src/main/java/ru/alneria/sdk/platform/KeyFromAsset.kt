package ru.alneria.sdk.platform

/**
 * Parameters describing a key stored in the assets.
 *
 * @param path Path to the key asset.
 */
public data class KeyFromAsset(val path: String) {

    /**
     * KeySource wraps this as variant index 0.
     */
    public companion object
}
