package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/// Стиль подложки карты, полученный через [StyleBuilder].
class Style(handle: Long) :
    NativeObject(handle) {

    /**
     * styleAttributes is read from native code on each access.
     */
    private external fun _styleAttributes(): Attributes

    /// Атрибуты применённого стиля.
    val styleAttributes: Attributes
        get() = this._styleAttributes()

    companion object
}
