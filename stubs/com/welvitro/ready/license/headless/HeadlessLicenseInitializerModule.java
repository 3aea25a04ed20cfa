/* Stand-in for the vendor licence framework's headless initializer: binds the licence managers of the given modules for command-line use. */
package com.welvitro.ready.license.headless;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.util.CommandLineUtils;

public class HeadlessLicenseInitializerModule extends AbstractModule {

    private final LicensedModule[] modules;
    private final ProductInfo productInfo;

    public HeadlessLicenseInitializerModule(LicensedModule[] modules, ProductInfo productInfo) {
        this.modules = modules.clone();
        this.productInfo = productInfo;
    }

    @Override
    protected void configure() {
        configureModule(binder(), false);
    }

    protected void configureModule(Binder binder, boolean check) {
        binder.bind(ProductInfo.class).toInstance(productInfo);
        binder.bind(LicenseManagerServiceFactory.class).in(Scopes.SINGLETON);
        if (check) {
            for (LicensedModule module : modules) {
                CommandLineUtils.checkLicenseForModule(module, false);
            }
        }
    }
}
