package ru.alneria.sdk.map

/** Настройки следования за пользователем. */
enum class FollowBearing(val value: Int) {
    /**
     * The Int values cross the native boundary, so keep them stable.
     */
    OFF(0),
    ON(1);

    companion object
}
