/* Stand-in for the vendor licence framework's LicenseModule: the Governator bootstrap module that binds the licence framework; nothing it binds ever holds a licence. */
package com.welvitro.ready.license;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.scheduler.ExecutionScheduler;
import com.welvitro.ready.license.slm.tokens.DefaultLicenseLostHandler;
import com.welvitro.ready.license.slm.tokens.DefaultTokenManager;
import com.welvitro.ready.license.state.LicenseState;

import java.util.List;

public abstract class LicenseModule extends AbstractModule implements BootstrapModule {

    @Override
    public void configure(BootstrapBinder binder) {
        binder.install(this);
    }

    @Override
    protected void configure() {
        bind(LicenseState.class).toInstance(new LicenseState(licenseModuleList()));
        bind(NullFlow.class).in(Scopes.SINGLETON);
        bind(LicenseRegistry.class).in(Scopes.SINGLETON);
        bind(ExecutionScheduler.class).in(Scopes.SINGLETON);
        bind(DefaultTokenManager.class).in(Scopes.SINGLETON);
        bind(LicenseManagerServiceFactory.class).in(Scopes.SINGLETON);
        bind(DefaultLicenseLostHandler.class).toInstance(getLicenseLostExitHandler());
        registerLicenseFacade();
        registerLicenseStateManager();
    }

    @Provides
    @Singleton
    @Named("LicenseClient")
    LicenseManagerService licenseClient(LicenseManagerServiceFactory factory) {
        return factory.getLicenseManager(licenseModuleList().get(0));
    }

    protected abstract List<LicensedModule> licenseModuleList();

    protected abstract DefaultLicenseLostHandler getLicenseLostExitHandler();

    protected abstract void registerLicenseFacade();

    protected abstract void registerLicenseStateManager();
}
