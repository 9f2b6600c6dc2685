/*
 * Builds a native SearchQuery through JNI-bound methods. A builder starts from query text, rubric
 * ids, both of these, or an existing query. Each setter returns a SearchQueryBuilder, so calls can
 * be chained before build produces the SearchQuery.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

public class SearchQueryBuilder(handle: Long) : NativeObject(handle) {
    public companion object {
        @JvmStatic
        external fun fromQueryText(text: String): SearchQueryBuilder

        @JvmStatic
        external fun fromRubricIds(rubricIds: List<RubricId>): SearchQueryBuilder

        @JvmStatic
        external fun fromQueryTextAndRubricIds(text: String, rubricIds: List<RubricId>): SearchQueryBuilder

        @JvmStatic
        external fun fromQuery(query: SearchQuery): SearchQueryBuilder
    }

    /**
     * The filter, spatial restriction and area of interest setters accept null, unlike the result
     * types, sorting and page size setters.
     */
    external fun setDirectoryFilter(filter: DirectoryFilter?): SearchQueryBuilder

    external fun setSpatialRestriction(points: List<GeoPoint>?): SearchQueryBuilder

    external fun setAreaOfInterest(areaOfInterest: GeoRect?): SearchQueryBuilder

    external fun setAllowedResultTypes(types: List<ObjectType>): SearchQueryBuilder

    external fun setSortingType(sortingType: SortingType): SearchQueryBuilder

    external fun setPageSize(pageSize: Int): SearchQueryBuilder

    external fun build(): SearchQuery
}
