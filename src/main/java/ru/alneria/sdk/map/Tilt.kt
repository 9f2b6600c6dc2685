package ru.alneria.sdk.map

/** Угол между направлением на зрителя и плоскостью карты. */
data class Tilt(val value: Float = 0f) {
    /**
     * The empty companion object is kept so extension members can be declared on Tilt.Companion.
     */
    companion object
}
