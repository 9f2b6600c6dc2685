/*
 * Wraps a single float that defaults to 1, one pixel per density-independent pixel.
 */
package ru.alneria.sdk.map

/**
 * Screen density: physical pixels per density-independent pixel (PPI / 160).
 */
data class DeviceDensity(val value: Float = 1f) {
    companion object
}
