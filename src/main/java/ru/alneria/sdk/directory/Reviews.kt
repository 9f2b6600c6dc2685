package ru.alneria.sdk.directory

/**
 * Reviews information
 *
 * @property rating reviews rating
 *
 * @property count reviews count
 *
 */
data class Reviews(
    val rating: Float,
    val count: Int
) {
    /**
     * Empty companion serves as a hook for extension functions.
     */
    companion object
}
