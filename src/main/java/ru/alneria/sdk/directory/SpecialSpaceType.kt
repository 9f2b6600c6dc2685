package ru.alneria.sdk.directory

/** Types of special spaces. */
public enum class SpecialSpaceType(
    /** Value. */
    public val value: Int,
) {
    /** Special space for bicycle. */
    BICYCLE(0),

    /** Special space for motorbike. */
    MOTORBIKE(1),

    /** Special space for family. */
    FAMILY(2),

    /** Special space for handicapped. */
    HANDICAPPED(3),

    /** Special space for baby carriage. */
    BABY_CARRIAGE(4),

    /** Special space for truck. */
    TRUCK(5),

    /** Special space for scooter. */
    SCOOTER(6);

    /**
     * The codes run from 0 to 6 with no gaps, and each constant's value must match the native
     * code.
     */
    public companion object
}
