package ru.alneria.sdk.directory

/**
Interval of values for min/max property for RangeFilter
*/
public data class Borders(
    public val snapping: Double?,
    public val isLg: Boolean,
    public val value: String,
    public val min: Double,
    public val max: Double,
    public val currentMin: Double? = null,
    public val currentMax: Double? = null
) {
    /**
     * The empty companion object lets extension functions be declared on Borders.Companion.
     */
    public companion object
}
