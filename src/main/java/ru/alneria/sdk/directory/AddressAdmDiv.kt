/*
 * One administrative division of an address, given by its type and name.
 */
package ru.alneria.sdk.directory

data class AddressAdmDiv(
    val type: String,
    val name: String
) {
    companion object {}
}
