/*
 * Forwards heading availability and heading readings to a native peer identified by nativeId,
 * without caching or filtering either.
 */
package ru.alneria.sdk.positioning;

import ru.alneria.sdk.NativeProxy;

/** @hide */
public final class MagneticChangeListener extends NativeProxy {
    private final long nativeId;

    private final native void sendAvailability(long nativeId, boolean available);

    /**
     * trueHeading is boxed, so it may be null; elapsedRealtimeNanos is passed through unchanged
     * with each reading.
     */
    private final native void sendHeading(long nativeId, float magneticHeading, Float trueHeading, long elapsedRealtimeNanos);

    public final void onAvailabilityChanged(boolean available) {
        sendAvailability(this.nativeId, available);
    }

    public final void onValueChanged(float magneticHeading, Float trueHeading, long elapsedRealtimeNanos) {
        sendHeading(this.nativeId, magneticHeading, trueHeading, elapsedRealtimeNanos);
    }

    public MagneticChangeListener(long nativeId) {
        super(nativeId);
        this.nativeId = nativeId;
    }
}
