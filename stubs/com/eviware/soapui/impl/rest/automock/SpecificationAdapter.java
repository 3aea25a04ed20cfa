/* Stand-in for the vendor framework's specification adapter: one spec response in OpenAPI 3 terms, with the spec's schemas. */
package com.eviware.soapui.impl.rest.automock;

import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;

public abstract class SpecificationAdapter {

    /** The response with its content for the media type (null: no particular media type). */
    abstract ApiResponse getApiResponse(String mediaType);

    /** Named schemas, for resolving references when building examples. */
    abstract Map<String, Schema> getSchemas();
}
