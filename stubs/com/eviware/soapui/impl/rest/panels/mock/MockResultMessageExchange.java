/* Stand-in for the vendor framework's MockResultMessageExchange: a REST mock request and its answer, as the engine records it. */
package com.eviware.soapui.impl.rest.panels.mock;

import com.eviware.soapui.model.iface.MessageExchange;
import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.util.List;
import java.util.Map;

public class MockResultMessageExchange implements MessageExchange {

    private final long timestamp;
    private final long timeTaken;
    private final String requestMethod;
    private final String endpoint;
    private final Map<String, List<String>> requestHeaders;
    private final String requestContent;
    private final HttpVirtResponse response;

    public MockResultMessageExchange(long timestamp, long timeTaken, String requestMethod, String endpoint,
            Map<String, List<String>> requestHeaders, String requestContent, HttpVirtResponse response) {
        this.timestamp = timestamp;
        this.timeTaken = timeTaken;
        this.requestMethod = requestMethod;
        this.endpoint = endpoint;
        this.requestHeaders = requestHeaders;
        this.requestContent = requestContent;
        this.response = response;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getTimeTaken() {
        return timeTaken;
    }

    @Override
    public String getRequestMethod() {
        return requestMethod;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public String getRequestContent() {
        return requestContent;
    }

    @Override
    public HttpVirtResponse getResponse() {
        return response;
    }
}
