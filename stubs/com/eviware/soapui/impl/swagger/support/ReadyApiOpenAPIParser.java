/* Stand-in for the vendor framework's OpenAPI parser: swagger-parser's OpenAPIParser, which reads OpenAPI 3 and converts Swagger 2. */
package com.eviware.soapui.impl.swagger.support;

import io.swagger.parser.OpenAPIParser;

public class ReadyApiOpenAPIParser extends OpenAPIParser {
}
