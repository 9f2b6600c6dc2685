/*
 * Wraps a native source of geometry map objects, whose object list and attributes are read through
 * native getters.
 */
package ru.alneria.sdk.map

class GeometryMapObjectSource(handle: Long) : Source(handle) {

    private external fun _objects(): List<GeometryMapObject>
    private external fun _sourceAttributes(): Attributes

    /**
     * Each read calls native code again. Keep the result if the same list is needed more than
     * once.
     */
    val objects: List<GeometryMapObject> get() = _objects()
    val sourceAttributes: Attributes get() = _sourceAttributes()

    external fun addObject(geometryMapObject: GeometryMapObject)
    external fun addObjects(objects: List<GeometryMapObject>)
    external fun clear()
    external fun clusteringObjects(cameraPosition: CameraPosition): List<MapObject>
    /**
     * Takes the removed and added lists in a single call.
     */
    external fun removeAndAddObjects(removed: List<GeometryMapObject>, added: List<GeometryMapObject>)
    external fun removeObject(geometryMapObject: GeometryMapObject)
    external fun removeObjects(objects: List<GeometryMapObject>)

    companion object
}
