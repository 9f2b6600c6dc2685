package ru.alneria.sdk.map

/** Настройки следования за пользователем. */
enum class FollowTilt(val value: Int) {
    /**
     * The values 0 and 1 are stable codes, so don't reorder them.
     */
    OFF(0),
    ON(1);

    companion object
}
