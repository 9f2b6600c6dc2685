package ru.alneria.sdk.directory

/**
 * The type that provides information for the widget that in search filter for values range selection.
 *
 */
class RangeWidget internal constructor(handle: Long) : Widget(handle) {

    /**
     * The min, max value of the range.
     */
    private external fun _range(): Range
    /**
     * Each read fetches the range again from native code, so changes from setValues show up.
     */
    val range: Range
        get() = _range()

    /**
     * @param start Start value of range.
     *
     * @param end End value of range.
     */
    external fun setValues(start: Double, end: Double)
    /**
     * Empty companion serves as a hook for extension functions.
     */
    companion object
}
