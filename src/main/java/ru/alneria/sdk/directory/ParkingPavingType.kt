package ru.alneria.sdk.directory

/**
 * Parking Paving type
 *
 */
enum class ParkingPavingType(val value: Int) {
    /**
     * Asphalt paving type
     *
     */
    ASPHALT(0),

    /**
     * Concrete paving type
     *
     */
    CONCRETE(1),

    /**
     * Gravel paving type
     *
     */
    GRAVEL(2),

    /**
     * Unpaved paving type
     *
     */
    UNPAVED(3);
    /**
     * Empty companion lets extensions hang off the enum; value is the integer code, not the
     * ordinal.
     */
    companion object
}
