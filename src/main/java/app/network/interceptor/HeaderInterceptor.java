/*
 * OkHttp interceptor that stamps each outgoing request with six headers whose names come from
 * TaxophoneApiParamsKeeper. A header already on the request is kept, and only missing ones are
 * added. Values come from the selected key in GarlaVexManager, from SessionDataLoader (instance
 * id, next request number, app id), from a fixed algorithm value and from a resource string.
 */
package app.network.interceptor;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import app.garlavex.GarlaVexManager;

import app.startup.SessionDataLoader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    /**
     * Header names and the fixed values are resolved once, when the class loads.
     */
    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String platformSessionIdHeader = TaxophoneApiParamsKeeper.platformSessionIdHeader();
    private static final String platformRequestNumber = TaxophoneApiParamsKeeper.platformRequestNumber();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    /**
     * Read from the application resources at class load, so the application instance must already
     * exist when this class is first used.
     */
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    private static final String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();

        String selectedVtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        // A null selection becomes "", and the key header is then left off.
        selectedVtmKey = selectedVtmKey != null ? selectedVtmKey : "";

        // Fetched on every request, even when the app id header is already present.
        String applicationId = SessionDataLoader.getInstance().getAppId();

        if (originalRequest.header(keyHeader) == null && !selectedVtmKey.isEmpty()) {
            builder.header(keyHeader, selectedVtmKey);
        }

        if (originalRequest.header(platformSessionIdHeader) == null) {
            builder.header(platformSessionIdHeader, SessionDataLoader.getInstance().getInstanceIdString());
        }

        if (originalRequest.header(platformRequestNumber) == null) {
            // nextRequestId is called only when the header is absent, so a request that carries
            // its own number doesn't draw a new one.
            builder.header(platformRequestNumber, SessionDataLoader.getInstance().nextRequestId());
        }

        if (originalRequest.header(requestAlgHeader) == null) {
            builder.header(requestAlgHeader, requestAlgHeaderValue);
        }

        if (originalRequest.header(groupKeyHeader) == null) {
            builder.header(groupKeyHeader, virtualServicesListKey);
        }

        if (originalRequest.header(applicationIdHeader) == null) {
            builder.header(applicationIdHeader, applicationId);
        }

        // Because builder.header is only called for absent names, existing values pass through
        // unchanged.
        return chain.proceed(builder.build());
    }
}
