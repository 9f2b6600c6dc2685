package ru.alneria.sdk.platform;

import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/** @hide */
public final class NetworkConnectionStatusKt {
    public static final int access$getConnectionType(NetworkCapabilities $this$connectionType) {
        return getConnectionType($this$connectionType);
    }

    /**
     * Returns 0 when unmetered, 1 when metered, and 2 when restricted or roaming.
     */
    static final int getRestrictionType(NetworkCapabilities $this$restrictionType) {
        if (!$this$restrictionType.hasCapability(13)) {
            return 2;
        }
        // NOT_ROAMING only exists from API 28, so older versions skip the roaming check.
        if (Build.VERSION.SDK_INT < 28 || $this$restrictionType.hasCapability(18)) {
            // TEMPORARILY_NOT_METERED only exists from API 30.
            return ($this$restrictionType.hasCapability(11) || (Build.VERSION.SDK_INT >= 30 && $this$restrictionType.hasCapability(25))) ? 0 : 1;
        }
        return 2;
    }

    /**
     * The order is Ethernet, Wi-Fi, then cellular, so a network with several transports takes the
     * first match. Anything else gives 3.
     */
    private static final int getConnectionType(NetworkCapabilities $this$connectionType) {
        if ($this$connectionType.hasTransport(3)) {
            return 0;
        }
        if ($this$connectionType.hasTransport(1)) {
            return 1;
        }
        if ($this$connectionType.hasTransport(0)) {
            return 2;
        }
        return 3;
    }

    public static final int access$getConnectionType(NetworkInfo $this$connectionType) {
        return getConnectionType($this$connectionType);
    }

    /**
     * Disconnected or roaming gives 2. Otherwise isMetered picks 1 or 0.
     */
    static final int getRestrictionType(NetworkInfo $this$restrictionType, boolean isMetered) {
        return ($this$restrictionType.isConnected() && !$this$restrictionType.isRoaming()) ? isMetered ? 1 : 0 : 2;
    }

    /**
     * The legacy type codes map to the same results as the transports above.
     */
    private static final int getConnectionType(NetworkInfo $this$connectionType) {
        switch ($this$connectionType.getType()) {
            case 0:
                return 2;
            case 1:
                return 1;
            case 9:
                return 0;
            default:
                return 3;
        }
    }
}
