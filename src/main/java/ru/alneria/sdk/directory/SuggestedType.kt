package ru.alneria.sdk.directory

/**
 * Types of suggests.
 */
public enum class SuggestedType(
    /** Value. */
    public val value: Int,
) {
    /** City. */
    ADM_DIV_CITY(0),

    /** Country. */
    ADM_DIV_COUNTRY(1),

    /**
     * District.
     */
    ADM_DIV_DISTRICT(2),

    /**
     * District area.
     */
    ADM_DIV_DISTRICT_AREA(3),

    /**
     * Division.
     */
    ADM_DIV_DIVISION(4),

    /**
     * Living area.
     */
    ADM_DIV_LIVING_AREA(5),

    /**
     * Place.
     */
    ADM_DIV_PLACE(6),

    /**
     * Region.
     */
    ADM_DIV_REGION(7),

    /** Settlement. */
    ADM_DIV_SETTLEMENT(8),

    /** Attraction. */
    ATTRACTION(9),

    /** Attribute. */
    ATTRIBUTE(10),

    /** Organisation branch. */
    BRANCH(11),

    /** Building. */
    BUILDING(12),

    /**
     * Coordinates.
     */
    COORDINATES(13),

    /** CrossRoad. */
    CROSSROAD(14),

    /**
     * KiloMeterRoadSign.
     */
    KILOMETER_ROAD_SIGN(15),

    /** Market attribute. */
    MARKET_ATTRIBUTE(16),

    /** Market brand. */
    MARKET_BRAND(17),

    /** Market category. */
    MARKET_CATEGORY(18),

    /**
     * Market suggestor category.
     */
    MARKET_SUGGESTOR_CATEGORY(19),

    /** Meta rubric. */
    META_RUBRIC(20),

    /** Organisation. */
    ORG(21),

    /** Parking. */
    PARKING(22),

    /** Road. */
    ROAD(23),

    /** Public route. */
    ROUTE(24),

    /**
     * Public route type.
     */
    ROUTE_TYPE(25),

    /** Rubric. */
    RUBRIC(26),

    /** Station. */
    STATION(27),

    /**
     * Station entrance.
     */
    STATION_ENTRANCE(28),

    /**
     * Station metro.
     */
    STATION_METRO(29),

    /** Street. */
    STREET(30),

    /** Text. */
    TEXT(31),

    /**
     * Unknown type.
     */
    UNKNOWN(32);

    /**
     * The codes run from 0 to 32 and match the native side. UNKNOWN is last, at 32.
     */
    public companion object
}
