package address.model;

/**
 * Тип экрана, к которому привязана карта
 */
public enum MapScreenContext {

    /** Главный экран с машинами */
    MAIN_SCREEN_CREWS,

    /** Предварительный экран с машинами */
    PRE_SCREEN_CREWS,

    /** Экран адреса подачи с доступными машинами */
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,

    /** Экран с анимацией радиуса */
    RIPPLE_ANIMATION,

    /** Экран заказанной машины и адреса подачи */
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,

    /** Экран заказанной машины и адреса назначения */
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,

    /** Экран рабочего адреса с назначенным тех работником */
    WORK_ADDRESS_WITH_ASSIGNED_TECH,

    /** Экран с историей спец. транспорта */
    SPECIAL_TRANSPORT_HISTORY,

    /** Экран с историей заказов */
    ORDERS_HISTORY,

    /** Экран с информацией о деталях заказа */
    ORDERS_HISTORY_DETAIL,
    /**
     * Chat screen that shows a map.
     */
    CHAT,
    /**
     * Map screen used while an order is edited.
     */
    ORDER_EDIT,
    /**
     * Map screen showing the driver's location.
     */
    DRIVER_LOCATION,
    /**
     * Map screen used for an auction.
     */
    AUCTION,

    /** Окно с остановками и автобусами */
    STOPS_BUSES_ADDRESSES,
}
