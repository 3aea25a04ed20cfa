/*
 * Mutable snapshot of one licence, filled by chained calls and read through getters. Nothing here
 * derives one field from another: expired, active and the dates are each just what the builder
 * set.
 */
package com.welvitro.readyapi.license.models;

import java.time.OffsetDateTime;

/**
 * The installed file or floating licence as the server reports it.
 */
public class LicenseDetails {

    /**
     * Primitive flags default to false, so a LicenseDetails built without active(true) reads as
     * inactive, non-professional, not fixed, not expired and not trial.
     */
    private boolean active;
    private String licenseId;
    private String licensedModule;
    private String userName;
    private String organization;
    /**
     * Both dates keep the offset they were given and are never compared to the current time here,
     * so isExpired does not follow from expireDate.
     */
    private OffsetDateTime startDate;
    private OffsetDateTime expireDate;
    private boolean professional;
    private boolean fixed;
    private boolean expired;
    private boolean trial;
    /**
     * A String, unlike the two dates above, so it is returned exactly as set and is never parsed
     * or checked here.
     */
    private String gracePeriodEndDateTime;

    /**
     * Each fluent method assigns one field and returns this; a repeat call overwrites the value,
     * so the last one wins.
     */
    public LicenseDetails active(boolean active) {
        this.active = active;
        return this;
    }

    public LicenseDetails licenseId(String licenseId) {
        this.licenseId = licenseId;
        return this;
    }

    public LicenseDetails licensedModule(String licensedModule) {
        this.licensedModule = licensedModule;
        return this;
    }

    public LicenseDetails userName(String userName) {
        this.userName = userName;
        return this;
    }

    public LicenseDetails organization(String organization) {
        this.organization = organization;
        return this;
    }

    public LicenseDetails startDate(OffsetDateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public LicenseDetails expireDate(OffsetDateTime expireDate) {
        this.expireDate = expireDate;
        return this;
    }

    public LicenseDetails professional(boolean professional) {
        this.professional = professional;
        return this;
    }

    public LicenseDetails fixed(boolean fixed) {
        this.fixed = fixed;
        return this;
    }

    public LicenseDetails expired(boolean expired) {
        this.expired = expired;
        return this;
    }

    public LicenseDetails trial(boolean trial) {
        this.trial = trial;
        return this;
    }

    public LicenseDetails gracePeriodEndDateTime(String gracePeriodEndDateTime) {
        this.gracePeriodEndDateTime = gracePeriodEndDateTime;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getLicensedModule() {
        return licensedModule;
    }

    public String getUserName() {
        return userName;
    }

    public String getOrganization() {
        return organization;
    }

    public OffsetDateTime getStartDate() {
        return startDate;
    }

    public OffsetDateTime getExpireDate() {
        return expireDate;
    }

    public boolean isProfessional() {
        return professional;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isTrial() {
        return trial;
    }

    public String getGracePeriodEndDateTime() {
        return gracePeriodEndDateTime;
    }
}
