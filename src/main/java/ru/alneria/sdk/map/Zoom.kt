package ru.alneria.sdk.map

/** Уровень приближения объектов. */
data class Zoom(val value: Float = 0f) {
    /**
     * The empty companion object lets extension members be declared on Zoom.Companion.
     */
    companion object
}
