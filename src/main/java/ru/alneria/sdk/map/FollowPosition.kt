/*
 * Follow settings for bearing and style zoom, both OFF by default.
 */
package ru.alneria.sdk.map

data class FollowPosition(
    val bearing: FollowBearing = FollowBearing.OFF,
    val styleZoom: FollowStyleZoom = FollowStyleZoom.OFF,
) {
    companion object
}
