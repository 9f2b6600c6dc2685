package ru.alneria.sdk.map

import ru.alneria.sdk.ScreenSize

/**
 * Провайдер поверхности для отрисовки карты.
 *
 * @param provider нативный объект, на котором будет построена оболочка
 */
class MapSurfaceProvider internal constructor(provider: Long) : MapSurfaceProviderBase(provider) {

    /**
     * Возвращает провайдер поверхности для заданной карты.
     */
    public companion object {
        /**
         * Uses get where the base class uses create, and the result adds setSurface for drawing to
         * a given surface.
         */
        @JvmStatic
        external fun get(map: Map): MapSurfaceProvider
    }

    /**
     * Устанавливает поверхность, которая будет использована для вывода карты.
     *
     * @param surface поверхность для отрисовки
     * @param size размеры отображаемой области
     */
    external fun setSurface(surface: Any?, size: ScreenSize)
}
