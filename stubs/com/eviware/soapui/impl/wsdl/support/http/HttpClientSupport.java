/* Stand-in for the vendor framework's HttpClientSupport: the shared HTTP client, handed to Apache HttpClient with the system proxy settings. */
package com.eviware.soapui.impl.wsdl.support.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class HttpClientSupport {

    private static final CloseableHttpClient CLIENT = HttpClients.createSystem();

    private HttpClientSupport() {
    }

    public static CloseableHttpClient getHttpClient() {
        return CLIENT;
    }
}
