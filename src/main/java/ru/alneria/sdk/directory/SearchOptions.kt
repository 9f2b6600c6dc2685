/*
 * Holds the search layout's settings and builds them from its XML attributes. fromAttributes reads
 * the DGisSearchLayout styled attributes once. It turns each enum attribute's integer into the
 * enum constant at that index. Any attribute that is absent keeps its default.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import ru.alneria.sdk.R

/**
 * SearchOptions fields are represented as `dgis_xxx` XML attributes
 */
public data class SearchOptions(
    val searchType: SearchType = SearchType.defaultSearchType,
    val pageSize: Int = defaultPageSize,
    val sortingType: SortingType = SortingType.BY_RELEVANCE,
    val suggestorType: SuggestorType = SuggestorType.OBJECT
) {
    internal companion object {
        private const val defaultPageSize = 10
        private val defaultSortingType = SortingType.BY_RELEVANCE
        private val defaultSuggestorType = SuggestorType.OBJECT

        internal fun fromAttributes(context: Context, attrs: AttributeSet): SearchOptions {
            val obtainAttributes: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.DGisSearchLayout, 0, 0)

            val defaultSearchType = SearchType.defaultSearchType
            // A missing attribute yields the sentinel -1, which takeIf turns into null so the
            // default applies; a stored 0 selects the first constant, SearchType.values()[0].
            val searchType = obtainAttributes
                .getInt(R.styleable.DGisSearchLayout_dgis_searchType, -1)
                .takeIf { it >= 0 }
                ?.let { SearchType.values()[it] }
                ?: defaultSearchType

            // Page size needs no sentinel: a missing attribute returns 10 directly.
            val pageSize = obtainAttributes.getInt(
                R.styleable.DGisSearchLayout_dgis_pageSize, defaultPageSize
            )

            val defaultSortingType = SearchOptions.defaultSortingType
            val sortingType = obtainAttributes
                .getInt(R.styleable.DGisSearchLayout_dgis_sortingType, -1)
                .takeIf { it >= 0 }
                ?.let { SortingType.values()[it] }
                ?: defaultSortingType

            val defaultSuggestorType = SearchOptions.defaultSuggestorType
            val suggestorType = obtainAttributes
                .getInt(R.styleable.DGisSearchLayout_dgis_suggestorType, -1)
                .takeIf { it >= 0 }
                ?.let { SuggestorType.values()[it] }
                ?: defaultSuggestorType

            // Recycled only after every read, since a recycled TypedArray must not be read again.
            obtainAttributes.recycle()
            return SearchOptions(searchType, pageSize, sortingType, suggestorType)
        }
    }
}
