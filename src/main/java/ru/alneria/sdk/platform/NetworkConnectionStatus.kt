/*
 * cellularGeneration defaults to null, so a non-cellular status omits it; all three values are raw
 * integers with no range checks.
 */
package ru.alneria.sdk.platform

/**
 * Network state as the native side reads it: connection type (0 Ethernet, 1 Wi-Fi, 2 cellular,
 * 3 other), restriction (0 unmetered, 1 metered, 2 restricted or roaming) and, for cellular
 * networks, the generation.
 */
public data class NetworkConnectionStatus(
    val connection: Int,
    val restriction: Int,
    val cellularGeneration: Int? = null,
) {
    public companion object
}
