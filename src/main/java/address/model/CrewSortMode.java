package address.model;

/**
 * Режимы сортировки машин
 */
public enum CrewSortMode {

    /** Ближайшие */
    NEAREST,

    /** С наибольшим рейтингом */
    MOST_RATED,

    /** Избранные */
    FAVOURITE
}
