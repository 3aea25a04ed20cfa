/* Stand-in for the vendor framework's Swagger2SpecificationAdapter: a response of a Swagger 2 spec, converted to OpenAPI 3 by swagger-parser's converter. */
package com.eviware.soapui.impl.rest.automock;

import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.parser.converter.SwaggerConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Swagger2SpecificationAdapter extends SpecificationAdapter {

    private final SwaggerConverter converter = new SwaggerConverter();
    private final Swagger swagger;
    private final Response response;

    public Swagger2SpecificationAdapter(Swagger swagger, Response response) {
        this.swagger = swagger;
        this.response = response;
    }

    /** Swagger 2 has one schema for all media types and examples by media type. */
    @Override
    ApiResponse getApiResponse(String mediaType) {
        return converter.convert(response, mediaType == null ? List.of() : List.of(mediaType));
    }

    @Override
    Map<String, Schema> getSchemas() {
        Map<String, Schema> schemas = new HashMap<>();
        if (swagger.getDefinitions() != null) {
            swagger.getDefinitions().forEach((name, model) -> schemas.put(name, converter.convert(model)));
        }
        return schemas;
    }
}
