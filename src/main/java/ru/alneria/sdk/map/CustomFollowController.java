/*
 * Contract for a source of follow values (coordinates, style zoom, tilt and bearing), with calls
 * to request a set of values, report which ones are available and register a notifier for new
 * values.
 */
package ru.alneria.sdk.map;

import java.util.EnumSet;

import ru.alneria.sdk.coordinates.Bearing;
import ru.alneria.sdk.coordinates.GeoPoint;

/** @hide */
public interface CustomFollowController {
    void setNewValuesNotifier(NewValuesNotifier notifier);

    GeoPoint coordinates();

    StyleZoom styleZoom();

    Tilt tilt();

    Bearing bearing();

    void requestValues(EnumSet<FollowValue> values);

    EnumSet<FollowValue> availableValues();
}
