/* Stand-in for the vendor virtualization engine's Guice module: binds the engine API to the HTTP engine singleton and the virt factory. */
package com.welvitro.servicev;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;

public class ServiceVCoreModule extends AbstractModule {

    @Override
    protected void configure() {
        // HttpVirtEngine is a singleton, so SvpEngine and HttpVirtEngine injections share one engine.
        bind(SvpEngine.class).to(HttpVirtEngine.class);
        bind(SoapUIVirtFactory.class).in(Scopes.SINGLETON);
    }
}
