package ru.alneria.sdk.directory

/**
 * Parking type
 *
 */
enum class ParkingType(val value: Int) {
    /**
     * Ground parking type
     *
     */
    GROUND(0),

    /**
     * Underground parking type
     *
     */
    UNDERGROUND(1),

    /**
     * Multilevel parking type
     *
     */
    MULTILEVEL(2);
    /**
     * Codes are fixed by value, so new entries need a new unused integer.
     */
    companion object
}
