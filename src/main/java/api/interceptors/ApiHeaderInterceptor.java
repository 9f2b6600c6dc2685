/*
 * Adds the app's standard headers to each outgoing OkHttp request, then passes the rebuilt request
 * down the chain. Header names and fixed values come from TaxophoneApiParamsKeeper and are read
 * once, when the class is initialised, together with the device id, build details and screen
 * density. The selected key, session id and request number are read again on every call. A header
 * the request already carries is kept as it is, so a caller can override any of these values.
 * Requests other than the group lookup fail with an IOException while no key is selected.
 */
package api.interceptors;

import android.os.Build;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import app.startup.SessionDataLoader;
import app.garlavex.GarlaVexManager;

import java.io.IOException;

public class ApiHeaderInterceptor implements Interceptor {

    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();

    private static final String platformIdHeader = TaxophoneApiParamsKeeper.platformIdHeader();
    private static final String platformIdHeaderValue = TaxophoneApiParamsKeeper.platformIdHeaderValue();
    private static final String userAgentHeader = TaxophoneApiParamsKeeper.userAgentHeader();

    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();

    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    private static final String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();

    /**
     * Captured when the class is initialised, so a later change of app id is not seen by this
     * interceptor.
     */
    private static final String deviceId = SessionDataLoader.getInstance().getAppId();
    private static final String deviceBrand = Build.BRAND;
    private static final String deviceModel = Build.MODEL;
    private static final String osVersion = Build.VERSION.RELEASE;
    private static final float displayDensity = TaxophoneApplication.instance().getResources().getDisplayMetrics().density;
    private static final String platformSessionIdHeader = TaxophoneApiParamsKeeper.platformSessionIdHeader();
    private static final String platformRequestNumber = TaxophoneApiParamsKeeper.platformRequestNumber();

    @Override
    public Response intercept(Chain chain) throws IOException {
        // A null key is treated as empty, so the checks below need no separate null test.
        String key = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (key == null) key = "";
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        String originalUrl = original.url().toString();

        // Only URLs ending in get_group may go out without a key. For example, a URL ending in
        // /get_group with an empty key passes, while any other URL with an empty key aborts here
        // before any header is added.
        if (!originalUrl.endsWith("get_group") && key.isEmpty()) {
            throw new IOException("TM key is empty error");
        }

        // The key header is added only when a key exists, so a keyless get_group request goes out
        // without it rather than with an empty value.
        if ((original.header(keyHeader) == null) && !key.isEmpty()) {
            builder.addHeader(keyHeader, key);
        }

        if (original.header(platformIdHeader) == null) {
            builder.addHeader(platformIdHeader, platformIdHeaderValue);
        }
        if (original.header(requestAlgHeader) == null) {
            builder.addHeader(requestAlgHeader, requestAlgHeaderValue);
        }

        if (original.header(groupKeyHeader) == null) {
            builder.addHeader(groupKeyHeader, virtualServicesListKey);
        }

        if (original.header(applicationIdHeader) == null) {
            builder.addHeader(applicationIdHeader, deviceId);
        }

        if (original.header(platformSessionIdHeader) == null) {
            // Session id and request number are fetched per request, unlike the static values
            // above.
            builder.addHeader(platformSessionIdHeader, SessionDataLoader.getInstance().getInstanceIdString());
        }

        if (original.header(platformRequestNumber) == null) {
            // nextRequestId is called only when the header is absent, so requests that already
            // carry a number never call it.
            builder.addHeader(platformRequestNumber, SessionDataLoader.getInstance().nextRequestId());
        }

        if (original.header(userAgentHeader) == null) {
            // The user agent combines a fixed build string with the brand, model, OS release and
            // display density captured at class initialisation.
            builder.addHeader(userAgentHeader,
                    TaxophoneApiParamsKeeper.buildUserAgent(
                        "17.0.0-202411081230",
                        deviceBrand,
                        deviceModel,
                        osVersion,
                        displayDensity
                    ));
        }

        return chain.proceed(builder.build());
    }
}
