/* Stand-in for the vendor framework's core object: holds the shared settings, saves them to the data dir, supplies the extension class loader. */
package com.eviware.soapui;

import com.eviware.soapui.model.settings.Settings;
import com.google.inject.ProvidedBy;
import com.google.inject.Provider;
import com.welvitro.ready.core.ApplicationEnvironment;
import com.welvitro.ready.core.ReadyApiPaths;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@ProvidedBy(DefaultSoapUICore.Shared.class)
public class DefaultSoapUICore {

    private final Properties values = new Properties();
    private final Settings settings = (key, value) -> {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    };
    private ClassLoader extensionClassLoader;

    public Settings getSettings() {
        return settings;
    }

    public void saveSettings() throws IOException {
        Path file = ReadyApiPaths.relativeToReadyApiDataDir("settings.properties");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            values.store(out, null);
        }
    }

    /**
     * Jars of the directory named by the soapui.ext.libraries property; without it, this class's loader.
     */
    public synchronized ClassLoader getExtensionClassLoader() throws MalformedURLException {
        if (extensionClassLoader == null) {
            String dir = System.getProperty("soapui.ext.libraries");
            File[] jars = dir == null ? null : new File(dir).listFiles((d, name) -> name.endsWith(".jar"));
            List<URL> urls = new ArrayList<>();
            for (File jar : jars == null ? new File[0] : jars) {
                urls.add(jar.toURI().toURL());
            }
            ClassLoader parent = DefaultSoapUICore.class.getClassLoader();
            extensionClassLoader = urls.isEmpty() ? parent : new URLClassLoader(urls.toArray(new URL[0]), parent);
        }
        return extensionClassLoader;
    }

    /** Guice hands out the one instance ApplicationEnvironment holds. */
    public static class Shared implements Provider<DefaultSoapUICore> {
        @Override
        public DefaultSoapUICore get() {
            return ApplicationEnvironment.getSoapUICore();
        }
    }
}
