/*
 * Static setters that plug a TaxophoneApiService into an ApiClient, one into its updateService
 * field and the other into its service field.
 */
package api;

import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

public abstract class ApiServiceBinder {

    public static void setTaxophoneService(ApiClient apiClient, TaxophoneApiService taxophoneApiService) {
        apiClient.updateService = taxophoneApiService;
    }

    public static void setTaxophoneApi(ApiClient apiClient, TaxophoneApiService taxophoneApiService) {
        apiClient.service = taxophoneApiService;
    }
}
