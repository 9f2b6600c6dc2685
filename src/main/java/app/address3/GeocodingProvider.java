/*
 * Only holds ProviderType, onto which GeocodingManager.getSourceRadius maps geocoding sources.
 */
package app.address3;

/**
 * The geocoders that the address search asks.
 */
public abstract class GeocodingProvider {

    public enum ProviderType {
        LOCAL, TAXI_MASTER, YANDEX, GOOGLE, TM_GEO_SERVICE, DOUBLE_GIS
    }
}
