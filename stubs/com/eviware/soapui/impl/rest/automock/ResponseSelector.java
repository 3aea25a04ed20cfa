/* Stand-in for the vendor framework's ResponseSelector: fills a mock response from a spec response: status, content type, header examples and a body that is the spec's example or one built from its schema (swagger-inflector). */
package com.eviware.soapui.impl.rest.automock;

import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.swagger.oas.inflector.examples.ExampleBuilder;
import io.swagger.oas.inflector.examples.XmlExampleSerializer;
import io.swagger.oas.inflector.examples.models.Example;
import io.swagger.oas.inflector.processors.JsonNodeExampleSerializer;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseSelector {

    private static final Logger LOG = LoggerFactory.getLogger(ResponseSelector.class);
    private static final String WILDCARD = "*/*";
    private static final ObjectWriter JSON = writer(new ObjectMapper());
    private static final ObjectWriter YAML = writer(new ObjectMapper(new YAMLFactory()));

    private static ObjectWriter writer(ObjectMapper mapper) {
        return mapper.registerModule(new SimpleModule().addSerializer(new JsonNodeExampleSerializer()))
                .writerWithDefaultPrettyPrinter();
    }

    public void configureMockResponse(RestMockResponseAdapter adapter, SpecificationAdapter specification, RequestDefinition request) {
        configure(adapter.getResponse(), specification, request, true);
    }

    /** As configureMockResponse, without a body. */
    public void configureBlankResponse(RestMockResponseAdapter adapter, SpecificationAdapter specification, RequestDefinition request) {
        configure(adapter.getResponse(), specification, request, false);
    }

    private void configure(RestMockResponse response, SpecificationAdapter specification, RequestDefinition request, boolean withBody) {
        String mediaType = request.getMediaType();
        // A wildcard response is answered as JSON.
        String contentType = WILDCARD.equals(mediaType) ? "application/json" : mediaType;
        ApiResponse apiResponse = specification.getApiResponse(mediaType);
        Map<String, Schema> schemas = specification.getSchemas();

        response.setResponseHttpStatus(toStatus(request.getStatusCode()));
        if (contentType != null) {
            response.setContentType(contentType);
        }
        if (apiResponse.getHeaders() != null) {
            apiResponse.getHeaders().forEach((name, header) -> {
                String value = headerExample(header, schemas);
                if (value != null) {
                    response.addHeader(name, value);
                }
            });
        }
        if (withBody && mediaType != null) {
            response.setResponseContent(body(apiResponse, mediaType, contentType, schemas));
        }
    }

    /** "201" gives 201, "4XX" 400; "default" and other keys give 200. */
    static int toStatus(String statusKey) {
        if (statusKey != null && statusKey.matches("[1-5]\\d\\d")) {
            return Integer.parseInt(statusKey);
        }
        if (statusKey != null && statusKey.matches("[1-5][xX][xX]")) {
            return (statusKey.charAt(0) - '0') * 100;
        }
        return 200;
    }

    private static String headerExample(Header header, Map<String, Schema> schemas) {
        Object example = header.getExample();
        if (example == null && header.getSchema() != null) {
            example = header.getSchema().getExample();
            if (example == null) {
                Example built = ExampleBuilder.fromSchema(header.getSchema(), schemas);
                example = built == null ? null : built.asString();
            }
        }
        return example == null ? null : String.valueOf(example);
    }

    /** The media type's example, else its first named example, else one built from its schema. */
    private static String body(ApiResponse apiResponse, String mediaType, String contentType, Map<String, Schema> schemas) {
        Map<String, MediaType> content = apiResponse.getContent();
        MediaType media = content == null ? null : content.get(mediaType);
        if (media == null && content != null) {
            media = content.get(WILDCARD);
        }
        if (media == null) {
            return "";
        }
        Object example = media.getExample();
        if (example == null && media.getExamples() != null) {
            example = media.getExamples().values().stream().map(io.swagger.v3.oas.models.examples.Example::getValue)
                    .filter(Objects::nonNull).findFirst().orElse(null);
        }
        if (example == null && media.getSchema() != null) {
            example = ExampleBuilder.fromSchema(media.getSchema(), schemas);
        }
        return example == null ? "" : serialize(example, contentType.toLowerCase());
    }

    private static String serialize(Object example, String contentType) {
        if (example instanceof String text) {
            return text;
        }
        try {
            if (contentType.contains("xml") && example instanceof Example built) {
                return new XmlExampleSerializer().serialize(built);
            }
            if (contentType.contains("yaml")) {
                return YAML.writeValueAsString(example);
            }
            if (contentType.contains("json") || !(example instanceof Example)) {
                return JSON.writeValueAsString(example);
            }
            return ((Example) example).asString();
        } catch (Exception e) {
            LOG.warn("Could not write an example as {}: {}", contentType, e.getMessage());
            return "";
        }
    }
}
