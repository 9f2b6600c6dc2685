/*
 * Immutable charging station record: an aggregate plus its connector list.
 */
package ru.alneria.sdk.directory

/**
Charging station details
*/
public data class ChargingStation(
    public val aggregate: Aggregate,
    public val connectors: List<Connector>
) {
    public companion object
}
