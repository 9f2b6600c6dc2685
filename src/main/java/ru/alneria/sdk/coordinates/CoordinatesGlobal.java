/*
 * Declares static native functions, implemented through JNI, that take GeoPoint, GeoRect and
 * Bearing values. The Java side holds no logic and no state, so every result comes directly from
 * the native library.
 */
package ru.alneria.sdk.coordinates;

import androidx.annotation.NonNull;

@SuppressWarnings({"JavaJniMissingFunction", "WeakerAccess"})
public final class CoordinatesGlobal {
    public static final native boolean $isValid(@NonNull GeoPoint geoPoint);

    public static final native boolean $isValid(@NonNull GeoRect rect);

    public static final native boolean $isDegenerate(@NonNull GeoRect rect);

    public static final native boolean $intersects(@NonNull GeoRect a, @NonNull GeoRect b);

    // $contains, $isValid and $expand are overloaded, so the compiler picks the point or rectangle
    // variant from the declared argument types, not from their runtime types.
    public static final native boolean $contains(@NonNull GeoRect rect, @NonNull GeoPoint geoPoint);

    public static final native boolean $contains(@NonNull GeoRect a, @NonNull GeoRect b);

    @NonNull
    public static final native GeoRect $expand(@NonNull GeoRect rect, @NonNull GeoPoint geoPoint);

    @NonNull
    public static final native GeoRect $expand(@NonNull GeoRect a, @NonNull GeoRect b);

    @NonNull
    public static final native GeoPoint $move(@NonNull GeoPoint startPoint, @NonNull Bearing bearing, double distanceMeters);

    @NonNull
    public static final native Bearing $calculateBearing(@NonNull GeoPoint from, @NonNull GeoPoint to);

    public static final native double $calculateDistance(@NonNull GeoPoint from, @NonNull GeoPoint to);
}
