package com.welvitro.virtserver.virt;

import com.eviware.soapui.impl.rest.mock.RestMockService;

import java.io.File;
import java.util.Map;

/**
 * One parsed spec version (Swagger 2 or OpenAPI 3) as SwaggerVirtBuilder needs it.
 *
 * @param <T> the parser's model of the spec
 */
public interface SwaggerVirtBuilderHelper<T> {

    /**
     * Adds the mock actions and responses of every path and method to the mock service.
     */
    void buildMock(RestMockService restMockService);

    String getTitle();

    String getVirtType();

    /**
     * Writes the raw spec to a temporary file for the importers.
     */
    File createTempFile();

    /**
     * Null when the spec could not be parsed.
     */
    T getParsedSpec();

    /**
     * The spec's top-level vendor extensions (x-virt-*).
     */
    Map<String, Object> getExtensions();
}
