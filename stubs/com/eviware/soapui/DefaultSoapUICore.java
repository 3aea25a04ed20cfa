/*
 * Stand-in for the vendor framework's core object: its settings and extension class loader. The
 * engine stand-in serves plain HTTP, so nothing reads the (SSL) settings it is given and there is
 * nothing to save.
 */
package com.eviware.soapui;

import com.eviware.soapui.model.settings.Settings;
import com.google.inject.ProvidedBy;
import com.google.inject.Provider;
import com.welvitro.ready.core.ApplicationEnvironment;

@ProvidedBy(DefaultSoapUICore.Shared.class)
public class DefaultSoapUICore {

    private final Settings settings = (key, value) -> {
    };

    public Settings getSettings() {
        return settings;
    }

    public void saveSettings() {
    }

    public ClassLoader getExtensionClassLoader() {
        return DefaultSoapUICore.class.getClassLoader();
    }

    /** Guice hands out the one instance ApplicationEnvironment holds. */
    public static class Shared implements Provider<DefaultSoapUICore> {
        @Override
        public DefaultSoapUICore get() {
            return ApplicationEnvironment.getSoapUICore();
        }
    }
}
