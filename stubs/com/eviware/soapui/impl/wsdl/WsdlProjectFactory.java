/* Stand-in for the vendor framework's project factory: new empty projects, and projects loaded from the stand-in's own project file format. */
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.config.ProjectConfig;
import com.eviware.soapui.config.SoapuiProjectDocumentConfig;
import com.eviware.soapui.model.project.ProjectFactory;

import java.io.File;
import java.io.IOException;

public class WsdlProjectFactory implements ProjectFactory {

    @Override
    public WsdlProject createNew() {
        return new WsdlProjectPro(new ProjectConfig());
    }

    @Override
    public WsdlProject createNew(String path) throws IOException {
        return new WsdlProjectPro(SoapuiProjectDocumentConfig.parse(new File(path)).getProject());
    }

    /** The stand-in format is never encrypted, so the password is not needed. */
    @Override
    public WsdlProject createNew(String path, String password) throws IOException {
        return createNew(path);
    }
}
