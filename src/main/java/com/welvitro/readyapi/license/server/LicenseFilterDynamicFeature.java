/*
 * Decides during resource setup which resource methods get a LicenseFilter. A LicenseCheck on the
 * method wins; otherwise one on the resource class is used; otherwise nothing is registered. Each
 * filter gets the same injected license state, module configuration and grace period, plus the
 * allowGracePeriod flag of whichever annotation was chosen. Filters are registered at
 * FilterPriorities.LICENSE.
 */
package com.welvitro.readyapi.license.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.slm.SlmLicenseState;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.model.AnnotatedMethod;

@Singleton
@Provider
public class LicenseFilterDynamicFeature implements DynamicFeature {
    private final SlmLicenseState licenseState;
    private final LicenseModuleConfiguration moduleConfiguration;
    private final LicenseGracePeriod gracePeriod;

    @Inject
    public LicenseFilterDynamicFeature(SlmLicenseState licenseState, LicenseModuleConfiguration moduleConfiguration,
                                       LicenseGracePeriod gracePeriod) {
        this.licenseState = licenseState;
        this.moduleConfiguration = moduleConfiguration;
        this.gracePeriod = gracePeriod;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // configure runs once per resource method at setup, so this annotation lookup is not
        // repeated per request.
        final AnnotatedMethod annotatedMethod = new AnnotatedMethod(resourceInfo.getResourceMethod());
        Class<?> resourceClass = resourceInfo.getResourceClass();

        // Checking the method first means a method annotated with allowGracePeriod = true inside a
        // class annotated without it still allows the grace period.
        if (annotatedMethod.isAnnotationPresent(LicenseCheck.class)) {
            LicenseCheck annotation = (LicenseCheck) annotatedMethod.getAnnotation(LicenseCheck.class);
            context.register(new LicenseFilter(licenseState, moduleConfiguration, gracePeriod,
                            annotation.allowGracePeriod()),
                    FilterPriorities.LICENSE);
        } else if (resourceClass.isAnnotationPresent(LicenseCheck.class)) {
            LicenseCheck annotation = resourceClass.getAnnotation(LicenseCheck.class);
            context.register(new LicenseFilter(licenseState, moduleConfiguration, gracePeriod,
                            annotation.allowGracePeriod()),
                    FilterPriorities.LICENSE);
        }
    }

}
