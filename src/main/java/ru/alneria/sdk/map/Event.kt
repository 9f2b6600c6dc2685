/*
 * Base for map events, holding a native handle through NativeObject.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

open class Event(handle: Long): NativeObject(handle) {
    companion object
}
