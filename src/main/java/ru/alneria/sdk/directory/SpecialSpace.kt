package ru.alneria.sdk.directory

/**
 * Special parking or parking space, that suitable for use with different types of vehicles.
 */
public data class SpecialSpace(
    /**
     * Special space type.
     */
    val type: SpecialSpaceType,

    /**
     * Human-readable special space name.
     */
    val name: String,

    /**
     * Human-readable count of the special spaces.
     */
    val count: String?,
) {
    /**
     * count is nullable and human-readable text, so it cannot be relied on to parse as a number.
     */
    public companion object
}
