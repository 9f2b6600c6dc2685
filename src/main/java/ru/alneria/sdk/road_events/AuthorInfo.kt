/*
 * Holds who reported a road event, as a type and a display name.
 */
package ru.alneria.sdk.road_events

data class AuthorInfo(
    val type: AuthorType,
    val name: String
) {
    companion object
}
