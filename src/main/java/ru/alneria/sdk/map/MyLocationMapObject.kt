package ru.alneria.sdk.map

/**
 * Статический объект, представляющий позицию пользователя на карте.
 */
class MyLocationMapObject(handle: Long) : MapObject(handle) {
    /**
     * Empty companion object so extension functions can be declared on the type itself.
     */
    companion object
}
