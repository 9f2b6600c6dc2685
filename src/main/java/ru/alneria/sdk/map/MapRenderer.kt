package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Класс, поддерживающий рендеринг карты.
 *
 * @param renderer нативный объект, на котором будет построена оболочка
 */
class MapRenderer internal constructor(renderer: Long) : NativeObject(renderer) {

    /**
     * Текущее количество отображаемых кадров в секунду.
     */
    public val fps: Fps
        get() = _fps()

    /**
     * Канал для получения текущего количества отображаемых кадров в секунду.
     */
    public val fpsChannel: StatefulChannel<Fps>
        get() = _fpsChannel()

    /**
     * Максимальное количество кадров в секунду, которые позволено отобразить.
     */
    public val maxFps: Fps
        get() = _maxFps()

    /**
     * Максимальное количество кадров в секунду, которые позволено отобразить в режиме "энергосбережения".
     */
    public val powerSavingMaxFps: Fps
        get() = _powerSavingMaxFps()

    /**
     * Устанавливает максимальное допустимое количество кадров в секунду для
     * обычного и "энергоэффективного" режимов.
     *
     * @param maxFps желаемое значение количества кадров в секунду
     * @param powerSavingMaxFps желаемое значение количества кадров в секунду для режима энергосбережения
     */
    external fun setMaxFps(maxFps: Fps?, powerSavingMaxFps: Fps?)

    /**
     * Возвращает будущее, которое станет готовым, когда будет совершен
     * рендеринг следующего кадра.
     */
    external fun waitForRendering(): Future<Boolean>

    /**
     * Возвращает будущее, которое станет готовым, когда все ресурсы окажутся загруженными.
     */
    external fun waitForLoading(): Future<Boolean>

    /**
     * Returns a Future that completes with the image, placed according to alignment.
     */
    external fun takeSnapshot(alignment: Alignment): Future<ImageData>

    /**
     * Builds a renderer for one map, and the FPS properties below read from that native renderer.
     */
    public companion object {
        /**
         * Создает рендерер для заданной карты.
         */
        @JvmStatic
        external fun create(map: Map): MapRenderer
    }

    /**
     * The fps, fpsChannel, maxFps and powerSavingMaxFps getters call into native code on each
     * access, and nothing is cached on this side.
     */
    private external fun _fps(): Fps

    private external fun _fpsChannel(): StatefulChannel<Fps>

    private external fun _maxFps(): Fps

    private external fun _powerSavingMaxFps(): Fps
}
