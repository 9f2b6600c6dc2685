package ru.alneria.sdk.map

/** Настройки следования туристической карты за пользователем. */
enum class FollowStyleZoom(val value: Int) {
    /**
     * The Int values are fixed codes, so do not renumber them.
     */
    OFF(0),
    ON(1);

    companion object
}
