/*
 * Exposes a marker's object id, elevated geo point, title and floor info. Each property calls its
 * private native getter on every read, so nothing is cached on the Kotlin side.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.GeoPointWithElevation

class ItemMarkerInfo internal constructor(nativeRef: Long) : NativeObject(nativeRef) {

    val objectId: DgisObjectId
        get() = _objectId()
    private external fun _objectId(): DgisObjectId

    val geoPoint: GeoPointWithElevation
        get() = _geoPoint()
    private external fun _geoPoint(): GeoPointWithElevation

    val title: String
        get() = _title()
    private external fun _title(): String

    val floorInfo: FloorInfo
        get() = _floorInfo()
    private external fun _floorInfo(): FloorInfo

    companion object

}
