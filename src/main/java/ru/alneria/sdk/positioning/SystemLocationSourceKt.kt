@file:JvmName("SystemLocationSourceKt")

package ru.alneria.sdk.positioning

import android.location.Location

fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
    if (currentBestLocation == null) {
        // A new location is always better than no location
        return true
    }

    // Check whether the new location fix is newer or older
    val timeDelta = location.time - currentBestLocation.time
    // One minute in milliseconds: 60000.
    val isSignificantlyNewer = timeDelta > 1000 * 60
    val isSignificantlyOlder = timeDelta < -1000 * 60
    val isNewer = timeDelta > 0

    // If it's been more than a minute since the current location, use the new location
    // because the user has likely moved.
    if (isSignificantlyNewer) {
        return true
        // If the new location is more than a minute older, it must be worse
    } else if (isSignificantlyOlder) {
        return false
    }

    // Check whether the new location fix is more or less accurate
    val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
    val isLessAccurate = accuracyDelta > 0
    val isMoreAccurate = accuracyDelta < 0
    // More than 200 m worse is tolerated only from a newer fix of the same provider.
    val isSignificantlyLessAccurate = accuracyDelta > 200

    // Check if the old and new location are from the same provider
    val isFromSameProvider = location.provider == currentBestLocation.provider

    // Determine location quality using a combination of timeliness and accuracy
    return when {
        isMoreAccurate -> true

        isNewer && !isLessAccurate -> true

        // For example, a fix 5 s newer and 50 m worse passes only if from the same provider.
        isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true

        else -> false
    }
}
