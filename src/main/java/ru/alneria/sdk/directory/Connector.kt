/*
 * Immutable connector record: Short power and price, a status and a type string.
 */
package ru.alneria.sdk.directory

/**
Charging station connector details
*/
public data class Connector(
    public val power: Short,
    public val price: Short,
    public val status: StatusType,
    public val type: String
) {
    public companion object
}
