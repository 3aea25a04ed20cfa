/* Stand-in for the vendor framework's RestMockResponse: a named response of a REST mock action (status, content type, headers, body). */
package com.eviware.soapui.impl.rest.mock;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Saved with the project by its fields. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RestMockResponse {

    private String name;
    private int responseHttpStatus = 200;
    private String contentType;
    private String responseContent;
    /** "Name: value" lines, in order. */
    private List<String> headers = new ArrayList<>();

    private RestMockResponse() {
    }

    RestMockResponse(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getResponseHttpStatus() {
        return responseHttpStatus;
    }

    public void setResponseHttpStatus(int responseHttpStatus) {
        this.responseHttpStatus = responseHttpStatus;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Never null. */
    public String getResponseContent() {
        return responseContent == null ? "" : responseContent;
    }

    public void setResponseContent(String responseContent) {
        this.responseContent = responseContent;
    }

    public void addHeader(String name, String value) {
        headers.add(name + ": " + value);
    }

    public Map<String, List<String>> getHeaders() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String header : headers) {
            int colon = header.indexOf(':');
            map.computeIfAbsent(header.substring(0, colon), k -> new ArrayList<>()).add(header.substring(colon + 1).trim());
        }
        return map;
    }
}
