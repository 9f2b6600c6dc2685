package address.model;

/**
 * Инициализационные стадии
 */
public enum InitiatingStage {
    /** Самая первая инициализация */
    FIRST_INITIATING,

    /** Инициализация после первой */
    AFTER_FIRST_INITIATING
}
