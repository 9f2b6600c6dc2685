/*
 * Wraps a search query held in a native object whose fields are read back through private native
 * getters on each access. Conversions go both ways: fromSearchQuery and toSearchQuery link it with
 * SearchQuery, while toBytes and fromBytes link it with a ByteArray.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

class PackedSearchQuery internal constructor(nativeRef: Long) : NativeObject(nativeRef) {

    val areaOfInterest: GeoRect
        get() = _areaOfInterest()
    private external fun _areaOfInterest(): GeoRect

    val pageSize: Int
        get() = _pageSize()
    private external fun _pageSize(): Int

    val queryText: String
        get() = _queryText()
    private external fun _queryText(): String

    val directoryFilter: DirectoryFilter
        get() = _directoryFilter()
    private external fun _directoryFilter(): DirectoryFilter

    val sortingType: SortingType
        get() = _sortingType()
    private external fun _sortingType(): SortingType

    val allowedResultTypes: List<ObjectType>
        get() = _allowedResultTypes()
    private external fun _allowedResultTypes(): List<ObjectType>

    /**
     * Null here is a separate case from an empty list, and callers must check for it before use.
     */
    val spatialRestriction: List<GeoPoint>?
        get() = _spatialRestriction()
    private external fun _spatialRestriction(): List<GeoPoint>?

    external fun toSearchQuery(): SearchQuery

    external fun toBytes(): ByteArray

    companion object {
        /**
         * JvmStatic lets Java callers invoke these factories as static methods on the class,
         * without going through Companion.
         */
        @JvmStatic
        external fun fromSearchQuery(query: SearchQuery): PackedSearchQuery

        @JvmStatic
        external fun fromBytes(bs: ByteArray): PackedSearchQuery

    }

}
