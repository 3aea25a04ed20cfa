/* Stand-in for the vendor framework's ProjectFactory: creates empty projects and loads saved ones. */
package com.eviware.soapui.model.project;

import com.eviware.soapui.impl.wsdl.WsdlProject;

import java.io.IOException;

public interface ProjectFactory {

    WsdlProject createNew();

    /** Loads the project file at path. */
    WsdlProject createNew(String path) throws IOException;

    WsdlProject createNew(String path, String password) throws IOException;
}
