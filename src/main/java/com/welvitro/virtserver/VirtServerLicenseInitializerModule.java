/*
 * Configures the headless license initializer with the VirtServer licensed module and a product
 * descriptor named "VirtServer". The descriptor's version comes from InfoResourceV3.
 * configureModule only delegates to the parent.
 */
package com.welvitro.virtserver;

import com.google.inject.Binder;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.analytics.ReadyApiProductInfo;
import com.welvitro.ready.license.headless.HeadlessLicenseInitializerModule;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.virtserver.resources.v3.InfoResourceV3;

public class VirtServerLicenseInitializerModule extends HeadlessLicenseInitializerModule {

    private static final String PRODUCT_NAME = "VirtServer";

    public VirtServerLicenseInitializerModule() {
        super(new LicensedModule[]{LicensedModule.VirtServer}, VirtServerProductInfo.getInstance());
    }

    @Override
    protected void configureModule(Binder binder, boolean check) {
        super.configureModule(binder, check);
    }


    public static class VirtServerProductInfo extends ReadyApiProductInfo {
        /**
         * Creates the descriptor on the first call, then returns that same object through the
         * instance field on every later call.
         */
        public static ProductInfo getInstance() {
            if (instance == null) {
                instance = new VirtServerProductInfo();
            }
            return instance;
        }

        @Override
        public String getName() {
            return PRODUCT_NAME;
        }

        @Override
        public String getVersion() {
            // Read from InfoResourceV3 on each call rather than cached here.
            return InfoResourceV3.getVersion();
        }
    }
}
