/*
 * Creates a Retrofit PaymentGateService for the payment server. The constructor injects the OkHttp
 * client builder through a component built with a PaymentModule that wraps a new
 * PaymentClientBuilder. createService then builds the client, adds Gson conversion and sets a base
 * URL formed from two string resources.
 */
package payment2;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.payment.PaymentGateService;

import app.di.PaymentGateInjectorFactory;
import app.injection.PaymentModule;

import javax.inject.Inject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class PaymentGateProvider {
    @Inject
    OkHttpClient.Builder client;

    public PaymentGateProvider(){
        inject();
    }

    private void inject() {
        PaymentGateInjectorFactory.builder()
                .paymentModule(new PaymentModule(new PaymentClientBuilder()))
                .build()
                .injectMembers(this);
    }

    public PaymentGateService createService(){
        Retrofit retrofit;
        // If injection left the field null, createService returns null, so callers must check the
        // result.
        if(client == null){
            return null;
        }else{
            retrofit = new Retrofit.Builder()
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(buildBaseUrl())
                    .build();
        }
        return retrofit.create(PaymentGateService.class);
    }

    private String buildBaseUrl() {
        // Server "s" with version "v2" gives "s/api/v2/"; the trailing slash is required by
        // Retrofit for a base URL.
        return String.format("%1$s/api/%2$s/",
                TaxophoneApplication.instance().getString(R.string.payment_server),
                TaxophoneApplication.instance().getString(R.string.payment_server_api_version)
        );
    }
}
