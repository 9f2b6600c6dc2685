/*
 * Lists kinds of directory objects, each carrying an Int code.
 */
package ru.alneria.sdk.directory

/**
 * The codes run from 0 to 25 in declaration order, so each code equals its ordinal, and UNKNOWN
 * comes last.
 */
enum class ObjectType constructor(val value: Int) {
    ADM_DIV(0),
    ADM_DIV_CITY(1),
    ADM_DIV_COUNTRY(2),
    ADM_DIV_DISTRICT(3),
    ADM_DIV_DISTRICT_AREA(4),
    ADM_DIV_DIVISION(5),
    ADM_DIV_LIVING_AREA(6),
    ADM_DIV_PLACE(7),
    ADM_DIV_REGION(8),
    ADM_DIV_SETTLEMENT(9),
    ATTRACTION(10),
    BRANCH(11),
    BUILDING(12),
    COORDINATES(13),
    CROSSROAD(14),
    GATE(15),
    KILOMETER_ROAD_SIGN(16),
    PARKING(17),
    ROAD(18),
    ROUTE(19),
    STATION(20),
    STATION_ENTRANCE(21),
    STATION_METRO(22),
    STATION_PLATFORM(23),
    STREET(24),
    UNKNOWN(25);

    companion object

}
