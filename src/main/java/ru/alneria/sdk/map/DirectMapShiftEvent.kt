/*
 * Input event describing a screen shift applied at a given point with a timestamp. The secondary
 * constructor hands all three values to native code for a handle, and screenShift and shiftedPoint
 * are read back natively on each access.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

class DirectMapShiftEvent(handle: Long): InputEvent(handle) {
    constructor(
        screenShift: ScreenShift,
        shiftedPoint: ScreenPoint,
        timestamp: Duration,
    ): this(_constructor(
        screenShift,
        shiftedPoint,
        timestamp,
    ))
    val screenShift: ScreenShift
        get() = _screenShift()

    val shiftedPoint: ScreenPoint
        get() = _shiftedPoint()

    private external fun _screenShift(): ScreenShift

    private external fun _shiftedPoint(): ScreenPoint

    companion object {
        @JvmStatic
        private external fun _constructor(
            shift: ScreenShift,
            point: ScreenPoint,
            duration: Duration,
        ): Long
    }
}
