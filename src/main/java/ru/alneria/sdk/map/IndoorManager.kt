package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Indoor manager which controls indoor-related object on the map
 */
@Suppress("unused")
class IndoorManager internal constructor(
    handle: Long
) : NativeObject(handle) {
    /**
     * Set indoor states
     */
    external fun setIndoorState(newState: IndoorManagerState)

    private external fun _focusedBuilding(): IndoorBuilding

    /**
     * Focused indoor building
     */
    val focusedBuilding: IndoorBuilding
        get() = _focusedBuilding()

    private external fun _focusedBuildingChannel(): StatefulChannel<IndoorBuilding>

    /**
     * Flow for focused indoor building changes
     */
    val focusedBuildingChannel: StatefulChannel<IndoorBuilding>
        get() = _focusedBuildingChannel()

    companion object
}
