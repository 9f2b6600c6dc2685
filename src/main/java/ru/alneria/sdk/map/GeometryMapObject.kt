/*
 * Map object showing a geometry, whose draggable flag, visibility and geometry are each read and
 * written through native calls, with stateful channels for observing them. Bounds and attributes
 * are read-only and fetched natively on every access. Nothing is cached on the Kotlin side, so
 * each property read crosses into native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.geometry.Geometry

/**
 * Объект для отображения произвольной геометрии на карте.
 */
class GeometryMapObject(handle: Long): MapObject(handle) {
    /**
     * Setting isDraggable forwards straight to native code; no Kotlin field keeps the value, so
     * the getter always asks native code.
     */
    var isDraggable: Boolean
        get() = _isDraggable()
        set(value) {
            _setDraggable(value)
        }

    val isDraggableChannel: StatefulChannel<Boolean>
        get() = _isDraggableChannel()

    var isVisible: Boolean
        get() = _isVisible()
        set(value) {
            _setVisible(value)
        }

    val isVisibleChannel: StatefulChannel<Boolean>
        get() = _isVisibleChannel()

    var geometry: Geometry
        get() = _geometry()
        set(value) {
            _setGeometry(value)
        }

    val geometryChannel: StatefulChannel<Geometry>
        get() = _geometryChannel()

    val bounds: GeoRect
        get() = _bounds()

    val objectAttributes: Attributes
        get() = _objectAttributes()

    private external fun _isDraggable(): Boolean

    private external fun _setDraggable(value: Boolean)

    private external fun _isDraggableChannel(): StatefulChannel<Boolean>

    private external fun _isVisible(): Boolean

    private external fun _setVisible(value: Boolean)

    private external fun _isVisibleChannel(): StatefulChannel<Boolean>

    private external fun _geometry(): Geometry

    private external fun _setGeometry(value: Geometry)

    private external fun _geometryChannel(): StatefulChannel<Geometry>

    private external fun _bounds(): GeoRect

    private external fun _objectAttributes(): Attributes

    companion object
}
