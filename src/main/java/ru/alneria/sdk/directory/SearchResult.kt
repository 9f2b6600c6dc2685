/*
 * Exposes a native search result through JNI. Each public property is a getter that calls its
 * private external function on every read, so no value is stored on the Kotlin side. Item marker
 * infos arrive as a Future, and markerTitles returns a list of Futures for the given object ids.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.geometry.Geometry

public class SearchResult(handle: Long) : NativeObject(handle) {
    private external fun _searchResultType(): SearchResultType

    val searchResultType: SearchResultType
        get() = _searchResultType()

    private external fun _firstPage(): Page

    val firstPage: Page
        get() = _firstPage()

    private external fun _representativeArea(): Geometry

    val representativeArea: Geometry
        get() = _representativeArea()

    external fun markerTitles(ids: List<DgisObjectId>): List<Future<List<UIMarkerInfo>>>

    private external fun _autoUseFirstResult(): Boolean

    val autoUseFirstResult: Boolean
        get() = _autoUseFirstResult()

    private external fun _itemMarkerInfos(): Future<List<ItemMarkerInfo>>

    val itemMarkerInfos: Future<List<ItemMarkerInfo>>
        get() = _itemMarkerInfos()

    private external fun _dynamicFilters(): List<DynamicFilter>

    val dynamicFilters: List<DynamicFilter>
        get() = _dynamicFilters()

    private external fun _mainWidgets(): List<Widget>

    val mainWidgets: List<Widget>
        get() = _mainWidgets()

    private external fun _actionWidgets(): List<Widget>

    /**
     * Like the other properties, this is read from native code on every access and is never cached
     * in this class.
     */
    val actionWidgets: List<Widget>
        get() = _actionWidgets()

    public companion object
}
