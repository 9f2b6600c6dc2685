/*
 * Free-text location description, used as one variant of an address component.
 */
package ru.alneria.sdk.directory

data class AddressLocation(
    val comment: String
) {
    companion object {}
}
