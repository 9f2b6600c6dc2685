/*
 * Supplies OkHttp client builders for Yandex calls. The connection timeout comes from an integer
 * resource through the ConnectionTimeoutProvider override and is applied in milliseconds, with
 * retries on connection failure enabled.
 */
package app.geocode;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import app.network.ConnectionTimeoutProvider;

public class YandexHttpClientFactory extends ConnectionTimeoutProvider {
    @Override
    protected int getConnectionTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.yandex_connection_timeout);
    }

    public OkHttpClient.Builder createClientBuilder() {

        // The timeout from resources is given in milliseconds.
        int timeout = getConnectionTimeout();
        TimeUnit unit = TimeUnit.MILLISECONDS;

        // Only the connect timeout is set here; the read and write timeouts keep OkHttp's
        // defaults.
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, unit)
                .retryOnConnectionFailure(true);
    }
}
