package ru.alneria.sdk.map

/**
 * Настройки расположения текста относительно точки.
 */
enum class TextPlacement(val value: Int) {
    /// Текст не отображается.
    NO_LABEL(0),

    /// Текст находится под точкой, по центру.
    BOTTOM_CENTER(1),

    /// Текст находится справа снизу от точки.
    BOTTOM_RIGHT(2),

    /// Текст находится слева снизу от точки.
    BOTTOM_LEFT(3),

    /**
     * Values run consecutively from 0, so each value equals its constant's ordinal; inserting or
     * reordering constants breaks that match.
     */
    CIRCLE_BOTTOM_RIGHT(4),

    /// Текст находится справа снизу от точки.
    RIGHT_BOTTOM(5),

    /// Текст находится справа от точки, по центру.
    RIGHT_CENTER(6),

    /// Текст находится справа сверху от точки.
    RIGHT_TOP(7),

    CIRCLE_TOP_RIGHT(8),

    /// Текст находится над точкой, по центру.
    TOP_CENTER(9),

    /// Текст находится справа сверху от точки.
    TOP_RIGHT(10),

    /// Текст находится слева сверху от точки.
    TOP_LEFT(11),

    CIRCLE_TOP_LEFT(12),

    /// Текст находится слева сверху от точки.
    LEFT_TOP(13),

    /// Текст находится слева от точки, по центру.
    LEFT_CENTER(14),

    /// Текст находится слева снизу от точки.
    LEFT_BOTTOM(15),

    CIRCLE_BOTTOM_LEFT(16),

    /// Текст находится по центру.
    CENTER_CENTER(17);

    companion object
}
