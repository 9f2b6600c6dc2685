package ru.alneria.sdk.map

/**
 * Тип маркера пользователя.
 *
 * В зависимости от выбранного типа, используется соответствующий режим картографического движка.
 *
 * @see MyLocationMapObjectSource
 */
enum class MyLocationMapObjectMarkerType(public val value: Int) {
    /** Тип маркера позиции пользователя - 3D модель */
    MODEL(0),
    /** Тип маркера позиции пользователя - картинка */
    SVG_ICON(1),
    /**
     * The explicit semicolon ends the entry list so the companion object can follow; value is the
     * integer passed to native code.
     */
    ;

    companion object
}
