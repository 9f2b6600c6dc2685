/*
 * Exposes a map object's bounds, level, z-index and visibility as Kotlin properties, each getter
 * and setter calling a private native method on the held handle. Nothing is cached: every read
 * goes to native code, so two reads can differ if the native state changes between them.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.LevelId
import ru.alneria.sdk.coordinates.GeoRect

open class SimpleMapObject(handle: Long) :
    MapObject(handle) {

    private external fun _bounds(): GeoRect

    private external fun _isVisible(): Boolean

    private external fun _levelId(): LevelId?

    private external fun _setLevelId(id: LevelId?)

    private external fun _setVisible(visible: Boolean)

    private external fun _setZIndex(value: ZIndex)

    private external fun _zIndex(): ZIndex

    val bounds: GeoRect
        get() = this._bounds()

    var levelId: LevelId?
        get() = this._levelId()
        set(id) {
            this._setLevelId(id)
        }

    var zIndex: ZIndex
        get() = this._zIndex()
        set(value) {
            this._setZIndex(value)
        }

    var isVisible: Boolean
        get() = this._isVisible()
        set(visible) {
            this._setVisible(visible)
        }

    companion object
}
