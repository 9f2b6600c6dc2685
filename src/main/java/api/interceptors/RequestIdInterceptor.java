/*
 * Tags each request with a fresh random UUID as its request id, plus a companion key that
 * Util.doWork derives from the virtual services list key string resource and that id. Either
 * header is left alone if the request already has it.
 */
package api.interceptors;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import com.zenrenix.taxophone.utils.Util;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.UUID;

public class RequestIdInterceptor implements Interceptor {

    private static final String requestKeyHeader = TaxophoneApiParamsKeeper.requestKeyHeader();
    private static final String requestIdHeader = TaxophoneApiParamsKeeper.requestIdHeader();

    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        // The UUID is generated even when the id header exists. In that case the request key below
        // is derived from this new id rather than from the id the request already carries.
        String requestId = UUID.randomUUID().toString();
        if (original.header(RequestIdInterceptor.requestIdHeader) == null) {
            builder.addHeader(requestIdHeader, requestId);
        }

        if (original.header(requestKeyHeader) == null) {
            builder.addHeader(requestKeyHeader, Util.doWork(virtualServicesListKey, requestId));
        }

        return chain.proceed(builder.build());
    }
}
