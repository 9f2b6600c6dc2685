package ru.alneria.sdk.map

/**
 * Непрозрачность. Значения в диапазоне от 0.0 до 1.0. Значение по-умолчанию - 0.0.
 *
 * @property value коэффициент непрозрачности
 */
data class Opacity(
    val value: Float = 0.0f
) {
    /**
     * Nothing enforces the 0.0 to 1.0 range here; the default 0.0 is fully transparent.
     */
    companion object
}
