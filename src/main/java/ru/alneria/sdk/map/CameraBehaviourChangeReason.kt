package ru.alneria.sdk.map

/**
 * Причина изменения поведения камеры.
 *
 * @property APPLICATION приложение изменило поведение камеры.
 *
 * @property EVENT поведение камеры изменилось в следствии события [Event].
 */
enum class CameraBehaviourChangeReason(val value: Int) {
    /**
     * The numeric values are passed across the native boundary, so they must not be renumbered.
     */
    APPLICATION(0),
    EVENT(1);

    companion object
}
