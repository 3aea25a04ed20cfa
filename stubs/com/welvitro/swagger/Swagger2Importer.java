/* Stand-in for the vendor's Swagger 2 importer: makes a REST service of a Swagger 2 spec (swagger-parser). */
package com.welvitro.swagger;

import com.eviware.soapui.impl.rest.AbstractRestService;
import com.eviware.soapui.impl.wsdl.WsdlProject;

import io.swagger.models.Swagger;

public class Swagger2Importer extends AbstractSwaggerImporter {

    public Swagger2Importer(WsdlProject project, String defaultMediaType, boolean generateTestCases) {
        super(project, defaultMediaType, generateTestCases);
    }

    @Override
    protected AbstractRestService read(String specContent) {
        Swagger swagger = SwaggerUtils.getSwagger(specContent, false);
        if (swagger == null) {
            throw new IllegalArgumentException("Not a Swagger 2 definition");
        }
        AbstractRestService service = new AbstractRestService(swagger.getInfo() == null ? null : swagger.getInfo().getTitle(), swagger.getBasePath());
        if (swagger.getPaths() != null) {
            swagger.getPaths().forEach((path, item) -> item.getOperationMap().keySet()
                    .forEach(method -> service.addOperation(method.name(), path)));
        }
        return service;
    }
}
