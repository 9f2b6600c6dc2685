package ru.alneria.sdk.androidauto

/**
 * Gravity uses android.view.Gravity flags.
 */
data class CopyrightPosition(
    val gravity: Int,
    val margins: CopyrightMargins
)
