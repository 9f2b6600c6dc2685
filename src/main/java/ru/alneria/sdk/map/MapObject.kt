package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

/**
 * Base class for map objects.
 *
 * This class stores custom user data.
 */
open class MapObject internal constructor(nativePtr: Long) : NativeObject(nativePtr) {

    /**
     * User data is held on the native side; get and set both cross into native code.
     */
    private external fun _setUserData(value: Any?)

    private external fun _userData(): Any?

    /**
     * The user data of the object.
     **/
    var userData: Any?
        get() = _userData()
        set(value) {
            _setUserData(value)
        }

    companion object
}
