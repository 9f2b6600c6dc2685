/*
 * Wraps a native handle that can delete one road event; remove returns a Future that completes
 * with the ActionResult.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class Remover internal constructor(handle: Long) : NativeObject(handle) {
    external fun remove(): Future<ActionResult>

    companion object
}
