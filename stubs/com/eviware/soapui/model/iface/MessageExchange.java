/* Stand-in for the vendor framework's MessageExchange: one request and the response a virt gave to it. */
package com.eviware.soapui.model.iface;

import com.welvitro.servicev.core.model.http.HttpVirtResponse;

import java.util.List;
import java.util.Map;

public interface MessageExchange {

    /** Milliseconds since the epoch, unique per engine. */
    long getTimestamp();

    long getTimeTaken();

    String getRequestMethod();

    /** The request URL as received (path and query). */
    String getEndpoint();

    Map<String, List<String>> getRequestHeaders();

    String getRequestContent();

    HttpVirtResponse getResponse();
}
