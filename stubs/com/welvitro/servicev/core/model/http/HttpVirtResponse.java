/* Stand-in for the vendor virtualization engine's HttpVirtResponse: the HTTP response a virt answered with. */
package com.welvitro.servicev.core.model.http;

import java.util.List;
import java.util.Map;

public class HttpVirtResponse {

    private final int statusCode;
    private final String contentType;
    private final Map<String, List<String>> headers;
    private final String content;

    public HttpVirtResponse(int statusCode, String contentType, Map<String, List<String>> headers, String content) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.headers = headers;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Null or empty when the response has no content type. */
    public String getContentType() {
        return contentType;
    }

    /** Headers other than Content-Type. */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getContent() {
        return content;
    }
}
