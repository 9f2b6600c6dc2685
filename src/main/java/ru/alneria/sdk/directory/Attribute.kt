/*
 * Pairs a tag string with a value string as one attribute.
 */
package ru.alneria.sdk.directory

data class Attribute(
    val tag: String,
    val value: String
) {
    companion object {}
}
