package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect

/**
 * Suggestions query builder class.
 */
public class SuggestQueryBuilder internal constructor(
    handle: Long,
) : NativeObject(handle) {
    /**
     * Build query class.
     */
    public external fun build(): SuggestQuery

    /**
     * Sets suggestor type.
     *
     * @param [type] suggestions' type.
     *
     * @return `SuggestQueryBuilder`.
     */
    public external fun setSuggestorType(type: SuggestorType): SuggestQueryBuilder

    /**
     * Any result must be close to the point provided here.
     *
     * @param [area] area of interest.
     *
     * @return `SuggestQueryBuilder`.
     */
    public external fun setAreaOfInterest(area: GeoRect?): SuggestQueryBuilder

    /**
     * Sets maximum number of results to return from the search engine.
     *
     * @param [limit] limit value.
     *
     * @return `SuggestQueryBuilder`.
     */
    public external fun setLimit(limit: Int): SuggestQueryBuilder

    /**
     * Sets market's specific spatial restriction for search query.
     *
     * @param [points] list of map points.
     *
     * @return `SuggestQueryBuilder`.
     */
    public external fun setSpatialRestriction(points: List<GeoPoint>?): SuggestQueryBuilder

    /**
     * Allows to send suggestions result types. Allows receiving markets suggestions.
     *
     * @param [types] types that will be included to the result.
     *
     * @return `SuggestQueryBuilder`.
     */
    public external fun setAllowedResultTypes(types: List<SuggestedType>): SuggestQueryBuilder

    /**
     * Each setter returns a builder, so calls can be chained before build.
     */
    public companion object {
        /**
         * Creates instance of [SuggestQueryBuilder].
         *
         * @return `SuggestQueryBuilder`.
         */
        @JvmStatic
        public external fun fromQueryText(text: String): SuggestQueryBuilder

        /**
         * Creates instance of [SuggestQueryBuilder].
         *
         * @return `SuggestQueryBuilder`.
         */
        @JvmStatic
        public external fun fromQuery(suggestQuery: SuggestQuery): SuggestQueryBuilder
    }
}
