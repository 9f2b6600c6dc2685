/*
 * Subscribes to the platform GPS and network providers at construction and passes every fix
 * through isBetterLocation. Accepted fixes are stored in lastLocation and forwarded to the
 * listener as one-element arrays. Both providers deliver on the given looper, and close removes
 * only the subscriptions that were actually made. If neither provider is enabled at construction,
 * no updates are requested and the listener is never called.
 */
package ru.alneria.sdk.positioning

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

class SystemLocationSource(
    accuracy: DesiredAccuracy,
    context: Context,
    private val listener: LocationChangeListener,
    looper: Looper
) : LocationService, AutoCloseable {

    /**
     * isBetterLocation compares new fixes against this value; because it is a public var, setting
     * it changes which later fixes are accepted.
     */
    override var lastLocation: Location? = null

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val gpsListener: SafeLocationListener?
    private val networkListener: SafeLocationListener?

    init {
        val gpsProviderExists = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkProviderExists = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With LOW accuracy the network provider is enough, so GPS is used only when the network
        // provider is disabled.
        val skipGpsProvider = accuracy == DesiredAccuracy.LOW
            && networkProviderExists
        gpsListener = if (gpsProviderExists && !skipGpsProvider) {
            object : SafeLocationListener {
                override fun onLocationChanged(location: Location) {
                    this@SystemLocationSource.onLocation(location)
                }
            }.also {
                // HIGH requests updates every 100 ms or 1 m; the other accuracy levels request
                // them every 1000 ms or 3 m.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    if (accuracy == DesiredAccuracy.HIGH) 100 else 1000,
                    if (accuracy == DesiredAccuracy.HIGH) 1f else 3f,
                    it,
                    looper
                )
            }
        } else null
        networkListener = if (networkProviderExists) {
            object : SafeLocationListener {
                override fun onLocationChanged(location: Location) {
                    this@SystemLocationSource.onLocation(location)
                }
            }.also {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000,
                    10f,
                    it,
                    looper
                )
            }
        } else null
    }

    private fun onLocation(location: Location) {
        // For example, a fix 30 s newer with accuracy 5 against 20 gives a delta of -15, counts as
        // more accurate, and is accepted.
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location
            listener.onLocationChanged(arrayOf(location))
        }
    }

    override fun close() {
        gpsListener?.let { locationManager.removeUpdates(it) }
        networkListener?.let { locationManager.removeUpdates(it) }
    }
}
