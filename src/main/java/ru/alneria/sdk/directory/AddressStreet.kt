/*
 * Street name with a building number and an optional FIAS code.
 */
package ru.alneria.sdk.directory

data class AddressStreet(
    val street: String,
    val number: String,
    val fiasCode: String?
) {
    companion object {}
}
