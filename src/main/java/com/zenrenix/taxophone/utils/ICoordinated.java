/*
 * Contract for items that may carry a latitude and longitude position.
 */
package com.zenrenix.taxophone.utils;

import androidx.annotation.Keep;

@Keep
public interface ICoordinated {
    boolean withCoordinates();

    double getLatitude();

    double getLongitude();
}
