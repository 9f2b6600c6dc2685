/*
 * Gives LocationListener no-op provider callbacks, so implementations need only override
 * onLocationChanged.
 */
package ru.alneria.sdk.positioning

import android.location.LocationListener
import android.os.Bundle

interface SafeLocationListener : LocationListener {
    override fun onProviderDisabled(provider: String) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) = Unit
}
