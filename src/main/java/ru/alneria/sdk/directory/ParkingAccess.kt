/*
 * Lists parking access rules, each with an Int code from 0 to 4.
 */
package ru.alneria.sdk.directory

enum class ParkingAccess constructor(val value: Int) {
    PUBLIC(0),
    HANDICAPPED_ONLY(1),
    CUSTOMERS_ONLY(2),
    RESIDENTS_ONLY(3),
    TAXI_ONLY(4);

    companion object

}
