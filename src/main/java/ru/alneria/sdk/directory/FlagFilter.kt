/*
 * Immutable flag filter that pairs a tag name with a display label; flagValue is nullable, so it
 * can hold no value at all.
 */
package ru.alneria.sdk.directory

data class FlagFilter(
    val tagName: String,
    val displayName: String,
    val flagValue: Boolean?
) {
    companion object 

}
