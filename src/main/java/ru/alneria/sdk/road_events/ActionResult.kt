package ru.alneria.sdk.road_events

/**
 * Результат действия с событием на дороге.
 */
enum class ActionResult(val value: Int) {
    /** Действие с событием выполнено успешно. */
    OK(0),

    /**
     * Возникла сетевая ошибка или сервер вернул код ошибки.
     * Устранить эту ошибку можно, проверив подключение к сети.
     */
    NETWORK_ERROR(1);

    /**
     * The numeric value is fixed per constant, so reordering the entries does not change it.
     */
    public companion object
}
