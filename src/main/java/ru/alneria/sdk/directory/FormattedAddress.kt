/*
 * Holds the result of DirectoryObject.formattedAddress; every part is nullable, so each missing
 * part must be handled separately.
 */
package ru.alneria.sdk.directory

/**
 * Structural address representation
 */
data class FormattedAddress(
    val drilldownAddress: String?,
    val streetAddress: String?,
    val addressComment: String?,
    val postCode: String?
) {
    companion object 

}
