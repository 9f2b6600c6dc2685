/*
 * Follow controller that supplies nothing: every value getter returns null, the available set is
 * empty, and value requests and notifiers are ignored. Because the class is open, subclasses can
 * override just the methods they need and keep these empty defaults for the rest.
 */
package ru.alneria.sdk.map

import java.util.EnumSet

import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

open class EmptyFollowController(): CustomFollowController {
    override fun requestValues(`values`: EnumSet<FollowValue>): Unit {
        /* nothing */
    }

    override fun coordinates(): GeoPoint? {
        return null
    }

    override fun bearing(): Bearing? {
        return null
    }

    override fun tilt(): Tilt? {
        return null
    }

    override fun styleZoom(): StyleZoom? {
        return null
    }

    override fun availableValues(): EnumSet<FollowValue> {
        return EnumSet.noneOf(FollowValue::class.java)
    }

    override fun setNewValuesNotifier(notifier: NewValuesNotifier): Unit {
        /* nothing */
    }
}
