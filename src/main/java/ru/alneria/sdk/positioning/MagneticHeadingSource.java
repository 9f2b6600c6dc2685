/*
 * Contract for a heading source that is activated with a listener and later deactivated.
 */
package ru.alneria.sdk.positioning;

/** @hide */
public interface MagneticHeadingSource {
    void activate(MagneticChangeListener magneticChangeListener);

    void deactivate();
}
