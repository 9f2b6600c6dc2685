/*
 * Pairs a text with the list of spans in it marked as matched.
 */
package ru.alneria.sdk.directory

data class MarkedUpText(val text: String, val matchedParts: List<MarkedUpTextSpan>) {
    companion object
}
