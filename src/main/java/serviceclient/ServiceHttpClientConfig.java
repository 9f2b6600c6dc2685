/*
 * Inherits every setting from ApiHttpClientConfig and replaces only the server interceptor; each
 * call builds a fresh ServerConfig.
 */
package serviceclient;

import api.interceptors.ServerConfig;
import apiclient.ApiHttpClientConfig;

import okhttp3.Interceptor;

/**
 * Client settings of the backup taxophone API: as the main API, but every request goes to the
 * client service address (or the demo server in demo mode) through ServerConfig.
 */
public class ServiceHttpClientConfig extends ApiHttpClientConfig {

    @Override
    protected Interceptor createServerInterceptor() {
        return new ServerConfig();
    }
}
