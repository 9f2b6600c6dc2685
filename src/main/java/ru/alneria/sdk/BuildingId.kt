package ru.alneria.sdk

/**
 * Идентификатор здания.
 */
data class BuildingId(
    /**
     * Идентификатор здания.
     */
    val value: Long = 0
) {
    /**
     * Empty companion so extensions can be declared on BuildingId.Companion.
     */
    companion object
}
