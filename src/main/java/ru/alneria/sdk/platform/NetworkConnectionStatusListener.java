/*
 * Forwards network status updates to a native peer identified by nativeId. A non-null status sends
 * its connection, restriction and cellular generation, while null sends a reset instead.
 */
package ru.alneria.sdk.platform;

import ru.alneria.sdk.NativeProxy;

/** @hide */
public final class NetworkConnectionStatusListener extends NativeProxy {
    private final long nativeId;

    /**
     * cellularGeneration is a boxed Integer, so a null value can be passed to the native side.
     */
    private final native void sendStatusChanged(long nativeId, int connection, int restriction, Integer cellularGeneration);

    private final native void sendStatusReset(long nativeId);

    public final void onStatusChanged(NetworkConnectionStatus status) {
        if (status != null) {
            sendStatusChanged(this.nativeId, status.getConnection(), status.getRestriction(), status.getCellularGeneration());
        } else {
            sendStatusReset(this.nativeId);
        }
    }

    public NetworkConnectionStatusListener(long nativeId) {
        super(nativeId);
        this.nativeId = nativeId;
    }
}
