/* Stand-in for the vendor framework's RequestDefinition: which response of a spec operation to mock (status key, media types). */
package com.eviware.soapui.impl.rest.automock;

import java.util.List;

public class RequestDefinition {

    private final String statusCode;
    private final List<String> mediaTypes;

    /**
     * statusCode is the spec's response key ("200", "2XX", "default"); mediaTypes may be null. The
     * method is not needed: the response is added to the action of that method.
     */
    public RequestDefinition(String httpMethod, String statusCode, List<String> mediaTypes) {
        this.statusCode = statusCode;
        this.mediaTypes = mediaTypes;
    }

    String getStatusCode() {
        return statusCode;
    }

    /** The first media type, or null. */
    String getMediaType() {
        return mediaTypes == null || mediaTypes.isEmpty() ? null : mediaTypes.get(0);
    }
}
