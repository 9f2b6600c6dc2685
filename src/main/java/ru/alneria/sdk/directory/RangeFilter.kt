package ru.alneria.sdk.directory

/**
 * Filter for reaction to the range selection widget.
 *
 * @property tagName Internal tag name which corresponds GIS directory search.
 *
 * @property displayName Localized range name to be displayed.
 *
 * @property minValue Min available value.
 *
 * @property maxValue Max available value.
 *
 */
data class RangeFilter(
    val tagName: String,
    val displayName: String,
    val minValue: Double,
    val maxValue: Double
) {
    /**
     * No check is made here that minValue is at most maxValue.
     */
    companion object
}
