/*
 * Receives availability changes and batches of Android Location fixes.
 */
package ru.alneria.sdk.positioning;

/** @hide */
public interface LocationChangeListener {
    void onAvailabilityChanged(boolean available);

    void onLocationChanged(android.location.Location[] locations);
}
