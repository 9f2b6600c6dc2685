/*
 * Turns a radian orientation angle into a heading in degrees.
 */
package ru.alneria.sdk.positioning;

/** @hide */
public final class MagneticHeadingProviderKt {
    static final float toHeading(float[] orientation) {
        // Converts the first element from radians to degrees, then shifts it into [0, 360); for
        // example, -π/2 gives -90, then (-90 + 360) % 360 = 270.
        return (((float) Math.toDegrees((double) orientation[0])) + 360.0f) % 360.0f;
    }
}
