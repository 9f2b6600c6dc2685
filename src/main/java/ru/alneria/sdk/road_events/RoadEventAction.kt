/*
 * Wraps one native action that can be performed on a road event. Its type, name and current info
 * are read through native calls on each access. infoChannel lets callers observe info as it
 * changes. set and reset start the action or undo it and return a Future with the result.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

class RoadEventAction internal constructor(handle: Long) : NativeObject(handle) {
    private external fun _type(): RoadEventActionType

    private external fun _name(): String

    private external fun _info(): RoadEventActionInfo

    private external fun _infoChannel(): StatefulChannel<RoadEventActionInfo>

    val type: RoadEventActionType get() = _type()

    val name: String get() = _name()

    /**
     * A one-time snapshot; use infoChannel to follow later changes.
     */
    val info: RoadEventActionInfo get() = _info()

    val infoChannel: StatefulChannel<RoadEventActionInfo> get() = _infoChannel()

    /**
     * Applies the action; reset undoes it, and each returns its own Future.
     */
    external fun set(): Future<ActionResult>

    external fun reset(): Future<ActionResult>

    companion object
}
