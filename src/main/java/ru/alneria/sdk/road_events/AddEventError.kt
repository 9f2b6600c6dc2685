package ru.alneria.sdk.road_events

/**
 * Ошибка при добавлении события на дороге.
 */
enum class AddEventError(val value: Int) {
    /**
     * Возникла сетевая ошибка или сервер вернул код ошибки.
     * Устранить эту ошибку можно, проверив подключение к сети.
     */
    NETWORK_ERROR(0),

    /**
     * Добавление событий на данной территории не поддерживается.
     */
    TERRITORY_NOT_SUPPORTED(1),

    /**
     * Позиция пользователя не задана в момент отправки.
     */
    UNKNOWN_USER_LOCATION(2),

    /**
     * Позиция пользователя слишком далеко от места события.
     */
    USER_LOCATION_TOO_FAR_FROM_EVENT(3),

    /**
     * Пользователь неавторизован.
     */
    NOT_AUTHORIZED(4),

    /**
     * Нет согласия пользователя на сбор персональных данных.
     */
    NO_PERSONAL_DATA_COLLECTION_CONSENT(5),

    /**
     * Пользователь заблокирован и не может добавлять события.
     */
    USER_BLOCKED(6),

    /**
     * Превышено допустимое количество запросов от пользователя.
     */
    TOO_MANY_REQUESTS(7);

    /**
     * Each constant carries an explicit numeric value, so new entries need an unused number rather
     * than relying on declaration order.
     */
    public companion object
}
