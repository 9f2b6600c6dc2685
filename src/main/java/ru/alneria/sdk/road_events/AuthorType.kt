/*
 * Gives the kinds of road-event author, each with a fixed integer code.
 */
package ru.alneria.sdk.road_events

enum class AuthorType(val value: Int) {
    ANONYMOUS(0),
    DOUBLE_GIS(1),
    USER(2),
    ME(3);

    companion object
}
