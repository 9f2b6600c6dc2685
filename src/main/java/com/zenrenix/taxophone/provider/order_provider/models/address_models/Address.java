/*
 * Abstract address that has coordinates and a title, and adds a subtitle plus latitude and
 * longitude setters that each subclass must implement.
 */
package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

@Keep
public abstract class Address implements ICoordinated, ITitled {
    public abstract String getSubtitle();

    @Override
    public abstract String getTitle();

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);
}
