package address.model;

/**
 * Размеры маркеров
 */
public enum MarkerSize {

    /** Стандартный размер */
    NORMAL,

    /** Малый размер */
    SMALL
}
