/*
 * Builds a geometry map object by configuring a native builder through a handle. The setters are
 * native and each returns a builder, so calls can be chained before createObject produces the
 * object.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.Geometry

class GeometryMapObjectBuilder(handle: Long) : NativeObject(handle) {
    /**
     * The no-argument constructor asks native code for a new builder handle, then passes it to
     * NativeObject.
     */
    constructor() : this(_constructor())

    external fun setDraggable(value: Boolean): GeometryMapObjectBuilder
    external fun setGeometry(geometry: Geometry): GeometryMapObjectBuilder
    external fun setObjectAttribute(name: String, value: AttributeValue): GeometryMapObjectBuilder
    /**
     * Sets several attributes in one call. The names are the keys of a Kotlin map, so each name
     * can appear only once in the argument.
     */
    external fun setObjectAttributes(attributes: kotlin.collections.Map<String, AttributeValue>): GeometryMapObjectBuilder
    external fun setUserData(data: Any): GeometryMapObjectBuilder
    external fun setVisible(value: Boolean): GeometryMapObjectBuilder
    external fun createObject(): GeometryMapObject

    companion object {
        @JvmStatic
        private external fun _constructor(): Long
    }
}
