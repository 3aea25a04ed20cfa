/* Stand-in for the vendor framework's Guice module: binds the project factory. */
package com.eviware.soapui;

import com.eviware.soapui.impl.wsdl.WsdlProjectFactory;
import com.eviware.soapui.model.project.ProjectFactory;
import com.google.inject.AbstractModule;

public class SoapUICoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ProjectFactory.class).to(WsdlProjectFactory.class);
    }
}
