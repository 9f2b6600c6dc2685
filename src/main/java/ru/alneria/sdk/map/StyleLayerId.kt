/*
 * Wraps a style layer identifier string; equality follows that string.
 */
package ru.alneria.sdk.map

data class StyleLayerId(
    val id: String,
) {
    companion object
}
