/* Stand-in for the vendor framework's RestMockResponseAdapter: the mock response the ResponseSelector fills. */
package com.eviware.soapui.impl.rest.automock;

import com.eviware.soapui.impl.rest.mock.RestMockResponse;

public class RestMockResponseAdapter {

    private final RestMockResponse response;

    public RestMockResponseAdapter(RestMockResponse response) {
        this.response = response;
    }

    RestMockResponse getResponse() {
        return response;
    }
}
