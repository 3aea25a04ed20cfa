/* Stand-in for the vendor's OpenAPI 3 importer: makes a REST service of an OpenAPI 3 spec (swagger-parser). */
package com.welvitro.swagger;

import com.eviware.soapui.impl.rest.AbstractRestService;
import com.eviware.soapui.impl.wsdl.WsdlProject;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;

public class OpenAPI3Importer extends AbstractSwaggerImporter {

    public OpenAPI3Importer(WsdlProject project, String defaultMediaType, boolean generateTestCases) {
        super(project, defaultMediaType, generateTestCases);
    }

    @Override
    protected AbstractRestService read(String specContent) {
        OpenAPI openApi = new OpenAPIV3Parser().readContents(specContent, null, null).getOpenAPI();
        if (openApi == null) {
            throw new IllegalArgumentException("Not an OpenAPI 3 definition");
        }
        String basePath = openApi.getServers() == null || openApi.getServers().isEmpty() ? "" : openApi.getServers().get(0).getUrl();
        AbstractRestService service = new AbstractRestService(openApi.getInfo() == null ? null : openApi.getInfo().getTitle(), basePath);
        if (openApi.getPaths() != null) {
            openApi.getPaths().forEach((path, item) -> item.readOperationsMap().keySet()
                    .forEach(method -> service.addOperation(method.name(), path)));
        }
        return service;
    }
}
