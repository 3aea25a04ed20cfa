/* Stand-in for the vendor's swagger importer: reads a spec file and adds it to a project as a REST service. */
package com.welvitro.swagger;

import com.eviware.soapui.impl.rest.AbstractRestService;
import com.eviware.soapui.impl.wsdl.WsdlProject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class AbstractSwaggerImporter {

    private final WsdlProject project;

    /**
     * The default media type and the flag are import options of the vendor importer that a REST
     * service here has no use for.
     */
    protected AbstractSwaggerImporter(WsdlProject project, String defaultMediaType, boolean generateTestCases) {
        this.project = project;
    }

    /** Returns the one service made from the spec at path; the second argument is not used. */
    public AbstractRestService[] importSwagger(String path, String unused) throws IOException {
        AbstractRestService service = read(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        project.getConfig().getInterfaces().add(service);
        return new AbstractRestService[] { service };
    }

    /** The REST service of the spec; IllegalArgumentException when it cannot be parsed. */
    protected abstract AbstractRestService read(String specContent);
}
