/*
 * Immutable contact entry: type, display text and value are required; the comment may be null.
 */
package ru.alneria.sdk.directory

/**
Contact information info instance
*/
public data class ContactInfo(
    public val type: String,
    public val displayText: String,
    public val value: String,
    public val comment: String?
) {
    public companion object
}
