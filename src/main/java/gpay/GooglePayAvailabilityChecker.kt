/*
 * Reports whether Google Play services are usable on the device. Any status other than SUCCESS,
 * including one asking for an update, counts as unavailable.
 */
package gpay

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Google Pay needs Google Play services on the device: without them the Google Pay row is not
 * offered.
 */
class GooglePayAvailabilityChecker {

    fun isAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
