/* Stand-in for the vendor framework's Oas3SpecificationAdapter: a response of an OpenAPI 3 spec. */
package com.eviware.soapui.impl.rest.automock;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Collections;
import java.util.Map;

public class Oas3SpecificationAdapter extends SpecificationAdapter {

    private final OpenAPI openApi;
    private final ApiResponse response;

    public Oas3SpecificationAdapter(OpenAPI openApi, ApiResponse response) {
        this.openApi = openApi;
        this.response = response;
    }

    @Override
    ApiResponse getApiResponse(String mediaType) {
        return response;
    }

    @Override
    Map<String, Schema> getSchemas() {
        return openApi.getComponents() == null || openApi.getComponents().getSchemas() == null
                ? Collections.emptyMap() : openApi.getComponents().getSchemas();
    }
}
