package ru.alneria.sdk.platform;

/** @hide */
public interface HttpClient {
    /**
     * The response comes back through the callback instead of a return value.
     */
    void sendRequest(HttpRequest httpRequest, HttpResponseCallback httpResponseCallback);
}
