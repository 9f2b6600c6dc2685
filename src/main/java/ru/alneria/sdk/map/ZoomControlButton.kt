package ru.alneria.sdk.map

/**
 * Кнопка элемента управления картой.
 */
enum class ZoomControlButton(val value: Int) {
    /**
     * Кнопка "приблизить".
     */
    ZOOM_IN(0),

    /**
     * Кнопка "отдалить".
     */
    ZOOM_OUT(1);

    companion object
}
