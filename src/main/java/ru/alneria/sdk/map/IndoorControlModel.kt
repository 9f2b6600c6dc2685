package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Model associated with [IndoorControl][IndoorControl]
 */
@Suppress("unused")
class IndoorControlModel internal constructor(
    handle: Long
) : NativeObject(handle) {

    /**
     * Creates a model for the given [map]
     */
    constructor(map: Map) : this(_constructor(map))

    private external fun _levelNames(): List<String>

    /**
     * Level names getter
     */
    val levelNames: List<String>
        get() = _levelNames()

    private external fun _levelNamesChannel(): StatefulChannel<List<String>>

    /**
     * Level names flow
     */
    val levelNamesChannel: StatefulChannel<List<String>>
        get() = _levelNamesChannel()

    /**
     * Null means no level is active.
     */
    private external fun _activeLevelIndex(): Long?

    private external fun _setActiveLevelIndex(index: Long?)

    /**
     * Active level index getter
     */
    var activeLevelIndex: Long?
        get() = _activeLevelIndex()
        set(value) {
            _setActiveLevelIndex(value)
        }

    private external fun _activeLevelIndexChannel(): StatefulChannel<Long?>

    /**
     * Active level index flow
     */
    val activeLevelIndexChannel: StatefulChannel<Long?>
        get() = _activeLevelIndexChannel()

    private external fun _markedLevels(): Set<LevelId>

    private external fun _setMarkedLevels(levels: Set<LevelId>)

    /**
     * Levels marking
     */
    var markedLevels: Set<LevelId>
        get() = _markedLevels()
        set(value) {
            _setMarkedLevels(value)
        }

    /**
     * Check if the [level] is marked
     * @param level level index
     */
    external fun isLevelMarked(level: Long): Boolean

    companion object {
        @JvmStatic
        private external fun _constructor(map: Map): Long
    }
}
