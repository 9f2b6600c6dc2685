/*
 * Holds a lazily built Retrofit client for the router service and uses it to fetch the group route
 * synchronously. getInstance creates the single instance and runs init before publishing it, so
 * callers never see a half-built client. init wires a custom trust manager, timeouts and a chain
 * of interceptors into OkHttp. serverConfig both supplies the base URL and acts as the first
 * interceptor. isAlternativeServer and setAlternativeServer read and write that same
 * serverConfig's demo-mode flag.
 */
package network;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.api.router.RouterService;
import com.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import api.ApiClient;
import api.interceptors.ApiHeaderInterceptor;
import api.interceptors.RequestIdInterceptor;
import api.interceptors.ServerConfig;
import app.api.interceptors.ApiKeyInterceptor;
import app.log.AppLogger;
import app.tls.CombinedTrustManager;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

public class RouterClient {
  private RouterService routerService;
  /**
   * Declared volatile so the double-checked lock in getInstance publishes a fully initialised
   * client to other threads.
   */
  private static volatile RouterClient instance;
  private ServerConfig serverConfig;

  private RouterClient() {
  }

  public static RouterClient getInstance() {
    if (instance == null) {
      synchronized (RouterClient.class) {
        if (instance == null) {
          RouterClient client = new RouterClient();
          client.init();
          instance = client;
        }
      }
    }
    return instance;
  }

  private SSLSocketFactory createSocketFactory(final TrustManager[] managers) throws KeyManagementException, NoSuchAlgorithmException {
    SSLContext sSLContext = SSLContext.getInstance("SSL");
    sSLContext.init(null, managers, new SecureRandom());
    return sSLContext.getSocketFactory();
  }

  private int getConnectionTimeout() {
    return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
  }

  private void init() {

    try {
      // Certificates are checked by CombinedTrustManager, seeded with the bundled tm_ca_root_cert
      // resource; its active manager is handed to OkHttp alongside the socket factory.
      final CombinedTrustManager combinedTrustManager = new CombinedTrustManager(TaxophoneApplication.instance(),
              new int[]{R.raw.tm_ca_root_cert});
      TrustManager[] managers = new TrustManager[]{combinedTrustManager};
      serverConfig = new ServerConfig();
      // The connect timeout is fixed at 5 s, while read and write timeouts come from the
      // check_connection_timeout integer resource, taken as milliseconds. Interceptors run in the
      // order added, so serverConfig sees each request before headers, the API key and the request
      // id are attached. The two lambdas build a fresh interceptor for every request.
      OkHttpClient okHttpClient = (new OkHttpClient.Builder())
              .sslSocketFactory(createSocketFactory(managers), combinedTrustManager.getActiveManager())
              .connectTimeout(5000L, TimeUnit.MILLISECONDS)
              .readTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
              .writeTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
              .retryOnConnectionFailure(true)
              .addInterceptor(serverConfig)
              .addInterceptor(chain -> new ApiHeaderInterceptor().intercept(chain))
              .addInterceptor(new ApiKeyInterceptor("taxophone_api"))
              .addInterceptor(chain -> new RequestIdInterceptor().intercept(chain))
              .build();

      // The base URL is read from serverConfig once, here, when Retrofit is built.
      Retrofit retrofit = new Retrofit.Builder()
              .client(okHttpClient)
              .addConverterFactory(GsonConverterFactory.create())
              .baseUrl(serverConfig.getApiBaseUrl())
              .build();

      routerService = retrofit.create(RouterService.class);
    } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
      AppLogger.getInstance().debug(ApiClient.class, "Init failed");
      AppLogger.getInstance().logException(e);

    } catch (Exception e) {
      AppLogger.getInstance().logException(e);
    }
  }

  @Nullable
  public Response fetchGroupRoute() {
    Call<JsonObject> routeCall = routerService.getRoute(TaxophoneApiParamsKeeper.getGroupRequest());
    Response response = null;
    try {
      // execute blocks the calling thread until the call completes. A non-2xx response is still
      // returned, and only I/O or runtime failures leave the result null.
      response = routeCall.execute();
      AppLogger.getInstance().debug(RouterClient.class, String.format("working url %s", serverConfig.getApiBaseUrl()));
    } catch (IOException | RuntimeException e) {
      AppLogger.getInstance().debug(RouterClient.class, String.format("%s not available", serverConfig.getApiBaseUrl()));
    }
    return response;
  }

  public boolean isAlternativeServer() {
    return serverConfig.isDemoMode();
  }

  public void setAlternativeServer(boolean isAlternative) {
    serverConfig.setDemoMode(isAlternative);
  }
}
