package ru.alneria.sdk.directory

/**
 * Status types of a charging station.
 */
public enum class StatusType(
    /** Value. */
    public val value: Int,
) {
    /** Station available to use. */
    AVAILABLE(0),

    /** Station is charging. */
    CHARGING(1),

    /** Station is reserved. */
    RESERVED(2),

    /** Station is not available to use. */
    UNAVAILABLE(3),

    /** Status is unknown or malformed. */
    UNKNOWN(4);

    /**
     * UNKNOWN with code 4 stands for both missing and malformed status values.
     */
    public companion object
}
