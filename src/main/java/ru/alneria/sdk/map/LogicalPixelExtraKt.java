/*
 * Helpers that wrap a float or an int count into a LogicalPixel.
 */
package ru.alneria.sdk.map;

/** @hide */
public final class LogicalPixelExtraKt {
    public static final LogicalPixel getLpx(float n) {
        return new LogicalPixel(n);
    }

    public static final LogicalPixel getLpx(int n) {
        return new LogicalPixel(n);
    }

}
