package ru.alneria.sdk.map

/**
 * Событие масштабирования
 */
class ScaleMapEvent
/**
 * Wraps an existing native event by pointer. The secondary constructor below creates a new native
 * event and passes its pointer here.
 */
constructor (
    /** Базовый конструктор для NativeObject. */
    nativePointer: Long,
) : Event(nativePointer) {

    /** Дельта масштабирования */
    val zoomDelta: Float
        get() = _zoomDelta()

    /** Центр масштабирования, опционально - задает точку на экране, относительно которой нужно масштабировать */
    val scalingCenter: ScreenPoint?
        get() = _scalingCenter()

    /**
     * Constructs ScaleMapEvent
     * @param [zoomDelta] Дельта масштабирования
     * @param [scalingCenter] Центр масштабирования, опционально - задает точку на экране, относительно которой нужно масштабировать
     */
    constructor(
        zoomDelta: Float,
        scalingCenter: ScreenPoint? = null
    ): this(_constructor(zoomDelta, scalingCenter))

    private external fun _zoomDelta(): Float

    // Nullable, as the constructor accepts a null center.
    private external fun _scalingCenter(): ScreenPoint?

    private companion object {
        /**
         * Makes the native method static on ScaleMapEvent itself rather than on its companion
         * class.
         */
        @JvmStatic
        private external fun _constructor(
            zoomDelta: Float,
            scalingCenter: ScreenPoint?,
        ): Long
    }
}
