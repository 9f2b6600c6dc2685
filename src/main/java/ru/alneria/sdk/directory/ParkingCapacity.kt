/*
 * Holds a total, as a string that may be null, and a list of special spaces.
 */
package ru.alneria.sdk.directory

data class ParkingCapacity(val total: String?, val specialSpaces: List<SpecialSpace>) {
    companion object
}
