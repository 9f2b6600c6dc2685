package app.geocoder.api;

import com.zenrenix.taxophone.api.double_gis.AllaLinApiService;

public abstract class AllaLinGeocoderBinder {

    // Assigns the injected API service to the geocoder.
    public static void setApiService(AllaLinGeocoder instance, AllaLinApiService apiService) {
        instance.apiService = apiService;
    }
}
