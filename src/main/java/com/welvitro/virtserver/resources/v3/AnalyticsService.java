/*
 * Builds the flat key/value map that the analytics endpoint returns. If analytics is disabled in
 * the configuration, the map holds only enabled=false. Otherwise the module license is tried first
 * and the SLM license details are used as a fallback. Whichever source supplies a license adds its
 * id and type plus enabled=true, the product version and the Java version. If neither source
 * supplies one, the map again holds only enabled=false.
 */
package com.welvitro.virtserver.resources.v3;

import com.google.inject.Inject;
import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.readyapi.license.models.SlmDetails;
import com.welvitro.readyapi.license.slm.SlmLicenseService;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.license.LicenseInfoSupplier;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsService {

    /**
     * Read once when the class loads, so every map built after that reports the same runtime
     * version.
     */
    private static final String JAVA_VERSION = System.getProperty("java.version");

    private static final String JAVA_VERSION_KEY = "javaVersion";

    private static final String VERSION_KEY = "version";

    private static final String ENABLED_KEY = "enabled";

    /**
     * Public, so other code can read the license type entry by name.
     */
    public static final String LICENSE_TYPE = "licenseType";

    /**
     * Also public. The license id is stored under this plain key.
     */
    public static final String LICENSE_ID = "id";

    private final LicenseInfoSupplier licenseInfoSupplier;

    private final SlmLicenseService slmLicenseService;

    private final ConfigurationContainer configurationContainer;

    private final ProductInfo productInfo;

    @Inject
    public AnalyticsService(LicenseInfoSupplier licenseInfoSupplier, SlmLicenseService slmLicenseService,
                            ConfigurationContainer configurationContainer, ProductInfo productInfo) {
        this.licenseInfoSupplier = licenseInfoSupplier;
        this.slmLicenseService = slmLicenseService;
        this.configurationContainer = configurationContainer;
        this.productInfo = productInfo;
    }

    public Map<String, Object> getAnalyticsParameters() {
        Map<String, Object> analyticsParameters = new HashMap<>();
        // With analytics off, no license lookup is made at all.
        if (configurationContainer.isAnalyticsEnabled()) {
            ModuleLicenseInfo licenseInfo = licenseInfoSupplier.getLicenseInfo();
            // The module license takes priority. The SLM service is consulted only when no module
            // license is returned.
            if (licenseInfo != null) {
                analyticsParameters.put(LICENSE_ID, licenseInfo.getLicenseId());
                analyticsParameters.put(LICENSE_TYPE, licenseInfo.getType().toString());
                addVersionInfo(analyticsParameters);
            } else {
                SlmDetails licenseDetails = slmLicenseService.getLicenseDetails();
                // SLM details count only when they carry a license number. A details object with a
                // null number gives the same result as having no details at all.
                if (licenseDetails != null && licenseDetails.getLicenseNumber() != null) {
                    analyticsParameters.put(LICENSE_ID, licenseDetails.getLicenseNumber());
                    analyticsParameters.put(LICENSE_TYPE, licenseDetails.getType().toString());
                    addVersionInfo(analyticsParameters);
                } else {
                    // Both license sources came up empty, so the map reports analytics as disabled
                    // even though the configuration enables it.
                    analyticsParameters.put(ENABLED_KEY, false);
                }
            }
        } else {
            analyticsParameters.put(ENABLED_KEY, false);
        }
        return analyticsParameters;
    }

    /**
     * Called only after a license has been found. For example, a module license gives the five
     * keys id, licenseType, enabled (true), version and javaVersion.
     */
    private void addVersionInfo(Map<String, Object> analyticsParameters) {
        analyticsParameters.put( ENABLED_KEY, true );
        analyticsParameters.put( VERSION_KEY, productInfo.getVersion() );
        analyticsParameters.put(JAVA_VERSION_KEY, JAVA_VERSION);
    }
}
