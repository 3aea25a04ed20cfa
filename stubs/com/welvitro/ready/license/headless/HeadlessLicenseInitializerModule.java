/* Stand-in for the vendor licence framework's headless initializer: binds the product info and the licence manager factory for command-line use. */
package com.welvitro.ready.license.headless;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.protection.LicensedModule;

public class HeadlessLicenseInitializerModule extends AbstractModule {

    private final ProductInfo productInfo;

    /** The modules' licences are checked at start-up (CommandLineUtils), not here. */
    public HeadlessLicenseInitializerModule(LicensedModule[] modules, ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    @Override
    protected void configure() {
        configureModule(binder(), false);
    }

    /** configure() passes check = false, the only value used. */
    protected void configureModule(Binder binder, boolean check) {
        binder.bind(ProductInfo.class).toInstance(productInfo);
        binder.bind(LicenseManagerServiceFactory.class).in(Scopes.SINGLETON);
    }
}
