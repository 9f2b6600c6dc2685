/*
 * Builds a Retrofit PushApiService on top of an injected OkHttp builder. The constructor runs
 * injection through NetworkComponent, using an HttpClientModule around PushApiConfig.
 * createPushApi then turns the builder and a base URL made from string resources into the service.
 */
package push2;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.push.PushApiService;

import javax.inject.Inject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.di.NetworkComponent;
import app.injection.HttpClientModule;
import okhttp3.OkHttpClient;

public class PushApiFactory {
    @Inject
    OkHttpClient.Builder httpClientBuilder;

    private String buildBaseUrl() {
        Context app = TaxophoneApplication.instance();
        return String.format(
                "%1$s:%2$s/api/%3$s/",
                app.getString(R.string.push_address),
                app.getString(R.string.push_port),
                app.getString(R.string.push_api_version)
        );
    }

    private void injectDependencies() {
        NetworkComponent.builder()
                .withModule(new HttpClientModule(new PushApiConfig()))
                .build()
                .inject(this);
    }

    public PushApiFactory() {
        this.injectDependencies();
    }

    public PushApiService createPushApi() {
        // Returns null when injection left the builder unset.
        if (httpClientBuilder == null) return null;
        // Each call builds a new OkHttpClient and a new Retrofit from the shared builder.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(this.buildBaseUrl())
                .build();

        return retrofit.create(PushApiService.class);
    }
}
