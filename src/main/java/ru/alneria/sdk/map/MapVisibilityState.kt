package ru.alneria.sdk.map

/**
 * Состояние видимости карты.
 */
@Suppress("unused")
public enum class MapVisibilityState(public val value: Int) {
    /**
     * Карта видима.
     */
    VISIBLE(0),

    /**
     * Карта скрыта.
     */
    HIDDEN(1);

    /**
     * Empty companion object, present so extension functions can be declared on the enum type.
     */
    public companion object
}
