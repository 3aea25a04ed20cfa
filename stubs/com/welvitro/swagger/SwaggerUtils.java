/* Stand-in for the vendor's SwaggerUtils: parses a Swagger 2 definition with swagger-parser. */
package com.welvitro.swagger;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

public final class SwaggerUtils {

    private SwaggerUtils() {
    }

    /** JSON or YAML text; null when it is not a Swagger 2 definition. resolve inlines remote references. */
    public static Swagger getSwagger(String content, boolean resolve) {
        try {
            return new SwaggerParser().readWithInfo(content, resolve).getSwagger();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
