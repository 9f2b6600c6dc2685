package ru.alneria.sdk.directory

/**
 * Type of suggestor for suggest request.
 */
public enum class SuggestorType(
    /** Value. */
    public val value: Int,
) {
    /** Address. */
    ADDRESS(0),

    /**
     * City selector.
     */
    CITY_SELECTOR(1),

    /** Object. */
    OBJECT(2),

    /** Places. */
    PLACES(3),

    /**
     * Route endpoint.
     */
    ROUTE_ENDPOINT(4),

    /** Rubric. */
    RUBRIC(5);

    /**
     * These values are what setSuggestorType passes to the native suggestor.
     */
    public companion object
}
