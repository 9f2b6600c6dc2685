/*
 * Contract for a location provider that is activated with a listener, later deactivated, and given
 * a desired accuracy.
 */
package ru.alneria.sdk.positioning;

/** @hide */
public interface LocationSource {
    void activate(LocationChangeListener locationChangeListener);

    void deactivate();

    void setDesiredAccuracy(DesiredAccuracy desiredAccuracy);
}
