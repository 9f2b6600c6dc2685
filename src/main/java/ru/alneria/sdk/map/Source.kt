/*
 * Wraps a native handle for a map data source and adds no members.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

open class Source(handle: Long) :
    NativeObject(handle) {

    companion object
}
