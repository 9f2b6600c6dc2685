package ru.alneria.sdk

/**
 * Information about current level.
 *
 * @property id Level identifier.
 * @property name Level name. Examples: `Level 1`, `Level 2a`,
 *
 */
data class LevelInfo(
    val id: LevelId,
    val name: String
) {
    /**
     * Empty companion object lets extension functions be declared on LevelInfo itself.
     */
    companion object {}
}
