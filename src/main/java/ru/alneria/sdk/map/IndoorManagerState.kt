package ru.alneria.sdk.map

/**
 * Map can have indoor objects on it: plans, levels, points of interest
 * and other stuff related to detailed interior of big and complicated buildings.
 *
 * Enum showing indoor objects visible on the map
 */
enum class IndoorManagerState(val value: Int) {
    /** Indoors are disabled */
    DISABLED(0),

    /** Show indoors */
    ENABLED(1);

    companion object
}
