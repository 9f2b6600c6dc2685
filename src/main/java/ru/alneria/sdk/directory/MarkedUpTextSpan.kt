/*
 * Marks one part of a text by a Long offset and a Long length.
 */
package ru.alneria.sdk.directory

data class MarkedUpTextSpan(val offset: Long, val length: Long) {
    companion object
}
