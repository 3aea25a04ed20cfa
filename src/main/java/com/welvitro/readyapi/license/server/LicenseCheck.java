package com.welvitro.readyapi.license.server;

import javax.ws.rs.NameBinding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for use in server side resource method or class to let LicenseFilterDynamicFeature apply
 * LicenseFilter on method or class.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseCheck {
    /**
     * Should license grace period be taken into account when validating license
     *
     * @return true if Api shall not be locked by the license grace period
     */
    boolean allowGracePeriod() default false;
}
