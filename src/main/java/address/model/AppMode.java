package address.model;

/**
 * Режим приложения относительно заказа
 */
public enum AppMode {

    /** Полный режим, промежуточный экран */
    APP_IN_FULL_MODE_MIDDLE_SCREEN,

    /** Полный режим, финальный экран */
    APP_IN_FULL_MODE_FINAL_SCREEN,

    /** Быстрый режим */
    APP_IN_FAST_MODE,

    /** Для указания того, что у заказа не специфицирован ни один из режимов*/
    APP_IN_UNSPECIFIED_MODE,

    /** Заказ спец. транспорта  */
    APP_IN_SPECIAL_TRANSPORT_MODE,
}
