/*
 * Wraps a native provider of traffic scores, built either for a geographic point in an SDK context
 * or for a map. Each constructor gets a native handle from a companion factory, and the current
 * score and its update channel are read from native code.
 */
package ru.alneria.sdk.traffic

import ru.alneria.sdk.Context
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.map.Map

/**
 * Traffic score provider.
 */
class TrafficScoreProvider internal constructor(handle: Long) : NativeObject(handle) {

    constructor(context: Context, point: GeoPoint) : this(
        _constructor(
            context,
            point
        )
    )

    internal constructor(map: Map) : this(_constructor(map))

    fun getScore(): TrafficScore = _score()

    fun getScoreChannel(): StatefulChannel<TrafficScore> = _scoreChannel()

    private external fun _score(): TrafficScore

    private external fun _scoreChannel(): StatefulChannel<TrafficScore>

    companion object {
        @JvmStatic
        private external fun _constructor(context: Context, point: GeoPoint): Long

        @JvmStatic
        private external fun _constructor(map: Map): Long
    }
}
