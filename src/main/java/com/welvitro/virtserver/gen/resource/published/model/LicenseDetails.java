package com.welvitro.virtserver.gen.resource.published.model;

/**
 * One of the license detail kinds returned for the installed license.
 */
public interface LicenseDetails {
}
