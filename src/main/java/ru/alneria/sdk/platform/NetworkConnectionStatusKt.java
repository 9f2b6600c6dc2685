/*
 * Derives integer connection and restriction codes from Android network state, using either
 * NetworkCapabilities or legacy NetworkInfo. Connection codes are 0 for ethernet, 1 for Wi-Fi, 2
 * for cellular and 3 for anything else. Restriction codes are 0 for unmetered, 1 for metered and 2
 * for restricted, roaming or disconnected. The access$ methods expose the private
 * getConnectionType overloads to other code.
 */
package ru.alneria.sdk.platform;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/** @hide */
public final class NetworkConnectionStatusKt {
    public static final int access$getConnectionType(NetworkCapabilities capabilities) {
        return getConnectionType(capabilities);
    }

    static final int getRestrictionType(NetworkCapabilities capabilities) {
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {
            return 2;
        }
        // NOT_ROAMING is only checked from Android P onward, since the capability was added there;
        // on earlier versions the roaming check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
            // TEMPORARILY_NOT_METERED is only checked from Android R onward; either capability
            // gives 0, otherwise 1. For example, an unrestricted, non-roaming cellular network
            // with neither capability gives 1.
            return (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED))) ? 0 : 1;
        }
        // Reached only on P or later when NOT_ROAMING is absent, so a roaming network counts as
        // restricted.
        return 2;
    }

    private static final int getConnectionType(NetworkCapabilities capabilities) {
        // Transports are checked in the order ethernet, Wi-Fi, cellular, so a network with several
        // transports takes the first match.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return 0;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 1;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return 2;
        }
        return 3;
    }

    public static final int access$getConnectionType(NetworkInfo networkInfo) {
        return getConnectionType(networkInfo);
    }

    static final int getRestrictionType(NetworkInfo networkInfo, boolean isMetered) {
        // Disconnected or roaming gives 2; otherwise isMetered picks 1 or 0. For example,
        // connected, not roaming and metered gives 1.
        return (networkInfo.isConnected() && !networkInfo.isRoaming()) ? isMetered ? 1 : 0 : 2;
    }

    private static final int getConnectionType(NetworkInfo networkInfo) {
        // Uses the same codes as the capabilities variant, so both paths report on one scale; any
        // other legacy type, such as TYPE_BLUETOOTH, gives 3.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 0;
            default:
                return 3;
        }
    }
}
