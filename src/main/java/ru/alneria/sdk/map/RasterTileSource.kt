package ru.alneria.sdk.map

import ru.alneria.sdk.Context

/**
 * Источник растровых данных.
 * Растрами в картографии называют одно из следующих изображений:
 * * Спутниковое изображение, разбитое на тайлы.
 * * Изображение из внешнего WMS-сервиса.
 */
class RasterTileSource internal constructor(handle: Long) : Source(handle) {
    /**
     * The native constructor returns a handle, which is passed straight to the internal
     * constructor; the context, sublayer name and template are not stored on the Kotlin side.
     */
    constructor(context: Context, sublayerName: String, sourceTemplate: RasterUrlTemplate) : this(
        _constructor(context, sublayerName, sourceTemplate)
    )

    companion object {
        // JvmStatic makes this a real static method, so native code can bind it without a
        // companion instance.
        @JvmStatic
        private external fun _constructor(
            context: Context,
            sublayerName: String,
            sourceTemplate: RasterUrlTemplate,
        ): Long
    }


    /**
     * Задаёт непрозрачность слоя.
     */
    external fun setOpacity(opacity: Opacity)
}
