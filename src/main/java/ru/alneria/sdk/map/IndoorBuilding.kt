/*
 * Wraps a native building handle and exposes its id, levels and level indices as properties. Each
 * getter calls a private external function on every access, so nothing is cached in Kotlin.
 * Writing activeLevelIndex goes to native code, and the same index can be observed through
 * activeLevelIndexChannel.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.LevelInfo
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Indoor building object.
 */
public class IndoorBuilding internal constructor(handle: Long) :
    NativeObject(handle) {
    /**
     * Id of building in directory.
     */
    public val id: DgisObjectId
        get() = this._id()

    private external fun _defaultLevelIndex(): Long

    /**
     * Default level index.
     */
    public val defaultLevelIndex: Long
        get() = this._defaultLevelIndex()

    private external fun _activeLevelIndex(): Long

    /**
     * Active level index.
     */
    public var activeLevelIndex: Long
        set(`value`) {
            // The setter stores no Kotlin field, so the getter always reads back whatever index
            // the native side holds.
            this._setActiveLevelIndex(`value`)
        }
        get() = this._activeLevelIndex()

    /**
     * Called on every read of activeLevelIndexChannel, so each access asks native code for the
     * channel again.
     */
    private external fun _activeLevelIndexChannel(): StatefulChannel<Long>

    /**
     * Channel for active level index observation.
     */
    public val activeLevelIndexChannel: StatefulChannel<Long>
        get() = this._activeLevelIndexChannel()

    /**
     * Levels of the building.
     */
    public val levels: List<LevelInfo>
        get() = this._levels()

    private external fun _id(): DgisObjectId

    private external fun _levels(): List<LevelInfo>

    private external fun _setActiveLevelIndex(p0: Long)

    public companion object
}
