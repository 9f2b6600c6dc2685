/*
 * Creates a map-picked address that has only coordinates: the title is the localized
 * coordinates-only string and the subtitle is null, the shape isByLocationAddress checks for.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

@Keep
public class AddressBeforeCreatingByCoordinate extends AddressBeforeCreating {

    public AddressBeforeCreatingByCoordinate(MapGeoPosition coordinates) {
        setTitle(TaxophoneApplication.instance().getString(R.string.address_view_only_coordinates));
        setSubtitle(null);
        setLatitude(coordinates.getLatitude());
        setLongitude(coordinates.getLongitude());
        setObtainedFrom(AddressBeforeCreating.OBTAINED_FROM_MAP);
    }
}
