/*
 * Forwards availability and location updates to native code through JNI, using the native handle
 * given at construction.
 */
package ru.alneria.sdk.positioning

import android.location.Location
import ru.alneria.sdk.NativeProxy

class NativeLocationChangeListener internal constructor(private val nativeId: Long) :
    NativeProxy(nativeId), LocationChangeListener {

    private external fun sendAvailability(id: Long, available: Boolean)

    /**
     * Location here is the imported android.location.Location, not the Location data class in this
     * package.
     */
    private external fun sendLocations(id: Long, locations: Array<Location>)

    override fun onAvailabilityChanged(available: Boolean) {
        sendAvailability(nativeId, available)
    }

    override fun onLocationChanged(locations: Array<Location>) {
        sendLocations(nativeId, locations)
    }
}
