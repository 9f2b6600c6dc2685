/*
 * Building number as text, with an optional FIAS code for that number.
 */
package ru.alneria.sdk.directory

data class AddressNumber(
    val number: String,
    val fiasCode: String?
) {
    companion object {}
}
