package ru.alneria.sdk.directory

import ru.alneria.sdk.BuildingId
import ru.alneria.sdk.LevelId

/**
 * Information about a floor.
 *
 * @param levelId Floor identifier.
 * @param buildingId ID of the building to which the floor belongs.
 */
data class FloorInfo(
    val levelId: LevelId,
    val buildingId: BuildingId
) {
    companion object 

}
