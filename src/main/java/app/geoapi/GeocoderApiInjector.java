/*
 * Being in GeocoderApi's package lets this class write the package-private apiService field
 * directly, overriding what injection set.
 */
package app.geoapi;

import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;

public abstract class GeocoderApiInjector {
    /**
     * Sets the field that injection fills; with null every GeocoderApi request returns null.
     */
    public static void injectApiService(GeocoderApi api, TMGeoserviceApiService apiService) {
        api.apiService = apiService;
    }
}
