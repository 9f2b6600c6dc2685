package ru.alneria.sdk.map

/**
 * Source of bearing
 */
enum class BearingSource(val value: Int) {

    /**
     * Defines source of bearing automatically.
     */
    AUTO(0),

    /**
     * Bearing from the satellite source.
     */
    SATELLITE(1),

    /**
     * Bearing from the magnetic mode.
     */
    MAGNETIC(2);

    /**
     * Empty, but it lets extensions be declared on BearingSource.Companion.
     */
    companion object {
    }
}
