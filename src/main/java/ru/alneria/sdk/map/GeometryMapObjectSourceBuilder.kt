/*
 * Builds a geometry map object source for a context. Objects and attributes are added through
 * chainable native calls, then createSource returns the GeometryMapObjectSource.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject

class GeometryMapObjectSourceBuilder (handle: Long) : NativeObject(handle) {

    /**
     * Gets the native builder handle for the given context before NativeObject is constructed.
     */
    constructor(context: Context):this(_constructor(context))

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context): Long
    }

    external fun addObject(geometryMapObject: GeometryMapObject): GeometryMapObjectSourceBuilder
    external fun addObjects(objects: List<GeometryMapObject>): GeometryMapObjectSourceBuilder
    external fun createSource(): GeometryMapObjectSource
    external fun setSourceAttribute(name: String, attribute: AttributeValue): GeometryMapObjectSourceBuilder
    external fun setSourceAttributes(attributes: kotlin.collections.Map<String, AttributeValue>): GeometryMapObjectSourceBuilder
}
