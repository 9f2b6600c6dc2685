/*
 * Native-backed object whose external changed call hands a list of locales to native code.
 */
package ru.alneria.sdk.platform

import ru.alneria.sdk.NativeObject

public class LocaleChangeNotifier internal constructor(nativePointer: Long) : NativeObject(nativePointer) {
    public external fun changed(locales: List<Locale>)

    public companion object
}
