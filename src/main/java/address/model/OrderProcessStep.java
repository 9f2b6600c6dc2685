package address.model;

/**
 * Шаги, задействованные в процессе обработки заказа
 */
public enum OrderProcessStep {

    /** Выбор свободной машины */
    SELECTING_AVAILABLE_CREW,

    /** Обновление состояния созданного заказа */
    UPDATING_CREATED_ORDER_STATE,

    /** Автопоиск машины для заказа */
    ORDER_AUTO_SEARCH
}
