package ru.alneria.sdk.map

/**
 * Категории дорожных событий.
 */
enum class RoadEventDisplayCategory(val value: Int) {
    /**
     * Камеры
     */
    CAMERA(1),

    /**
     * Комментарии
     */
    COMMENT(2),

    /**
     * Аварии
     */
    ACCIDENT(4),

    /**
     * Дорожные ограничения
     */
    ROAD_RESTRICTION(8),

    /**
     * Дорожные работы
     */
    ROAD_WORKS(16),

    /**
     * Другое
     */
    OTHER(32),

    /**
     * Пользовательские события
     */
    USER(64);

    /**
     * The values are distinct powers of two, from 1 to 64, so several categories can be combined
     * as bit flags. CAMERA together with ACCIDENT gives 5.
     */
    companion object {}
}
