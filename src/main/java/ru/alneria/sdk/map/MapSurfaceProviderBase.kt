package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.ScreenSize

/**
 * Базовый провайдер поверхности для отрисовки карты.
 *
 * @param provider нативный объект, на котором будет построена оболочка
 */
open class MapSurfaceProviderBase internal constructor(provider: Long) : NativeObject(provider) {

    /**
     * Создает провайдер поверхности для заданной карты.
     */
    public companion object {
        /**
         * The base provider has no setSurface, so only an offscreen surface can be set through it.
         */
        @JvmStatic
        external fun create(map: Map): MapSurfaceProviderBase
    }

    /**
     * Identifier of this provider, read from native code.
     */
    external fun id(): Long

    /**
     * Включает или отключает рендеринг.
     */
    external fun setActive(active: Boolean)

    /**
     * Устанавливает оффскрин-поверхность заданного размера.
     *
     * @param size размеры отображаемой области
     */
    external fun setOffscreenSurface(size: ScreenSize)

    /**
     * Изменяет размер поверхности.
     */
    external fun resizeSurface(size: ScreenSize)

    /**
     * Уничтожает поверхность.
     */
    external fun destroySurface()

    /**
     * The asynchronous form of destroySurface, returning a Future that completes with a Boolean.
     */
    external fun destroySurfaceAsync(): Future<Boolean>
}
