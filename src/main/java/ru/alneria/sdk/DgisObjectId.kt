package ru.alneria.sdk

/**
 * Object identifier, with an optional entrance identifier that defaults to 0.
 */
data class DgisObjectId(
    /**
     * Идентификатор объекта.
     */
    val objectId: Long = 0,

    /**
     * Идентификатор входа/выхода объекта.
     */
    val entranceId: Long = 0
) {
    companion object
}
