/*
 * Guice module that wires the license subsystem to the SLM implementations. configure lets the
 * base LicenseModule register its bindings first. It then binds the given configuration both as
 * itself and as ProductInfo, creates LicenseAnalytics eagerly, and maps both the SoapUIPro and
 * SoapUING license manager names to ReadyApiLicenseService. Finally it initializes the unique user
 * identifier from license preferences. The protected methods provide the licensed module list, the
 * lost-license handler and the SLM facade and state manager bindings.
 */
package com.welvitro.readyapi.license;

import com.eviware.soapui.support.preferences.LicenseUserPreferences;
import com.google.inject.name.Names;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.core.UniqueUserIdentifier;
import com.welvitro.ready.license.LicenseFacade;
import com.welvitro.ready.license.LicenseModule;
import com.welvitro.ready.license.LicenseStateManager;
import com.welvitro.ready.license.LicensedModule;
import com.welvitro.ready.license.slm.LicenseManagerService;
import com.welvitro.ready.license.slm.tokens.DefaultLicenseLostHandler;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.licenseinfo.ReadyApiLicenseService;
import com.welvitro.readyapi.license.slm.SlmLicenseFacade;
import com.welvitro.readyapi.license.slm.SlmLicenseLostHandler;
import com.welvitro.readyapi.license.slm.SlmLicenseStateManager;

import java.util.List;

public class LicenseGuiceModule extends LicenseModule {

    private final LicenseModuleConfiguration configuration;

    public LicenseGuiceModule(LicenseModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void configure() {
        super.configure();
        bind(LicenseModuleConfiguration.class).toInstance(configuration);
        // The same object is bound for both types, so product info and module settings always come
        // from one configuration.
        bind(ProductInfo.class).toInstance(configuration);
        bind(LicenseAnalytics.class).asEagerSingleton();

        bind(LicenseManagerService.class).annotatedWith(Names.named(LicensedModule.SoapUIPro.name())).to(ReadyApiLicenseService.class).asEagerSingleton();
        bind(LicenseManagerService.class).annotatedWith(Names.named(LicensedModule.SoapUING.name())).to(ReadyApiLicenseService.class).asEagerSingleton();
        // Eager scope means the environment reader exists once the injector is built, ready for
        // LicenseDockerInit.
        bind(EnvironmentReader.class).to(EnvironmentReaderImpl.class).asEagerSingleton();

        LicenseUserPreferences preferences = new LicenseUserPreferences();
        final UniqueUserIdentifier instance = UniqueUserIdentifier.getInstance();
        // Done directly inside configure as a side effect of module setup, not through a binding.
        instance.initialize(preferences);
    }

    protected List<LicensedModule> licenseModuleList() {
        // Returns a single-element immutable list; List.of throws NullPointerException if the
        // configured module is null.
        return List.of(configuration.getLicensedModule());
    }

    protected DefaultLicenseLostHandler getLicenseLostExitHandler() {
        return new SlmLicenseLostHandler();
    }

    protected void registerLicenseFacade() {
        bind(LicenseFacade.class).to(SlmLicenseFacade.class).asEagerSingleton();
    }

    protected void registerLicenseStateManager() {
        bind(LicenseStateManager.class).to(SlmLicenseStateManager.class).asEagerSingleton();
    }
}
