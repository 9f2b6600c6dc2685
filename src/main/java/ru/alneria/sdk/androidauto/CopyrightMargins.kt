package ru.alneria.sdk.androidauto

/**
 * Logo margins in pixels from each screen edge.
 */
data class CopyrightMargins(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0
)
