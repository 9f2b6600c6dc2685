package ru.alneria.sdk.directory

/**
 * Parking purpose
 *
 */
enum class ParkingPurpose(val value: Int) {
    /**
     * Parking for cars
     *
     */
    CAR(0),

    /**
     * Parking for bicycles
     *
     */
    BIKE(1),

    /**
     * Parking for motorbikes
     *
     */
    MOTORBIKE(2),

    /**
     * Parking for baby carriages
     *
     */
    BABY_CARRIAGE(3),

    /**
     * Parking for scooters
     *
     */
    SCOOTER(4);
    /**
     * Each value carries an explicit integer code, so reordering entries keeps their codes
     * unchanged.
     */
    companion object
}
