/*
 * Pairs a building's level list with its default level id; both are non-null.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.LevelInfo

/**
Building inner levels structure
*/
public data class BuildingLevels(
    public val defaultLevelId: LevelId,
    public val levels: List<LevelInfo>
) {
    public companion object
}
