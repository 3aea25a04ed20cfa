/*
 * Singleton entry point that serializes license changes behind a read-write lock: reading details
 * takes the read lock, while reactivation, installs and deactivation take the write lock. Installs
 * and deactivation delegate the license work to LicenseHandler and record an audit event naming
 * the uploader. Depending on the operation, the methods then create the usage token, add or remove
 * Quartz jobs for expiration and token updates, post a LicenseDetailsMessage asynchronously on the
 * EventBus, and stop or start the grace period. Token work happens only when the module
 * configuration asks for the fixed license check.
 */
package com.welvitro.readyapi.license;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.readyapi.license.audit.LicenseAuditEvent;
import com.welvitro.readyapi.license.audit.LicenseAuditEventType;
import com.welvitro.readyapi.license.audit.LicenseAuditLog;
import com.welvitro.readyapi.license.events.LicenseDetailsMessage;
import com.welvitro.readyapi.license.events.LicenseExpirationMessage;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.models.FloatingLicenseServerInfo;
import com.welvitro.readyapi.license.models.LicenseActivationInfo;
import com.welvitro.readyapi.license.models.LicenseDetails;
import com.welvitro.readyapi.license.quartz.LicenseQuartzJobsScheduler;
import com.welvitro.readyapi.license.token.LicenseUsageTokenRefresher;
import com.welvitro.readyapi.license.util.LicenseUtils;
import com.welvitro.readyapi.license.util.TempFiles;

import dev.entities.Customer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;

@Singleton
public class LicenseService {

    /**
     * ReentrantReadWriteLock lets many detail readers in at once, but a writer runs alone. A
     * detail read therefore never overlaps an install, reactivation or deactivation.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final LicenseAuditLog auditLog;
    private final LicenseUsageTokenRefresher tokenRefresher;
    private final LicenseQuartzJobsScheduler jobsScheduler;
    private final LicenseHandler licenseHandler;
    private final LicenseUtils licenseUtils;
    private final LicenseModuleConfiguration moduleConfiguration;
    private final TempFiles tempFiles;
    private final LicenseGracePeriod gracePeriod;

    @Inject
    public LicenseService(LicenseAuditLog auditLog,
                          LicenseUsageTokenRefresher tokenRefresher,
                          LicenseQuartzJobsScheduler jobsScheduler,
                          LicenseHandler licenseHandler,
                          LicenseUtils licenseUtils,
                          LicenseModuleConfiguration moduleConfiguration,
                          TempFiles tempFiles,
                          LicenseGracePeriod gracePeriod) {
        this.auditLog = auditLog;
        this.tokenRefresher = tokenRefresher;
        this.jobsScheduler = jobsScheduler;
        this.licenseHandler = licenseHandler;
        this.licenseUtils = licenseUtils;
        this.moduleConfiguration = moduleConfiguration;
        this.tempFiles = tempFiles;
        this.gracePeriod = gracePeriod;
    }

    public LicenseDetails getLicenseDetails() {
        this.lock.readLock().lock();
        try {
            return licenseUtils.getLicenseDetails();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Rebuilds the usage token from the current license info. The token update job is scheduled
     * only when the new token is active. Any LicenseException, including the missing-info one,
     * posts a LicenseExpirationMessage with its text and is replaced by a generic "Unable to
     * reclaim" exception.
     */
    public void reactivateLicense() throws LicenseException {
        lock.writeLock().lock();
        try {
            if (moduleConfiguration.isRunFixedLicenseCheck()) {
                ModuleLicenseInfo licenseInfo = licenseUtils.getLicenseInfo();
                if (licenseInfo == null) {
                    throw new LicenseException("Unable to reclaim the license. Missing license details.");
                }
                tokenRefresher.createLicenseToken(licenseInfo);
                if(tokenRefresher.isTokenActive()) {
                    jobsScheduler.scheduleLicenseTokenUpdateJob();
                }
            }

            EventBus.getEventBus().postAsync(new LicenseDetailsMessage(licenseUtils.getLicenseDetails()));
        } catch (LicenseException e) {
            EventBus.getEventBus().postAsync(new LicenseExpirationMessage(e.getMessage()));
            throw new LicenseException("Unable to reclaim the license.");
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Validation runs before the lock is taken: an already installed license, null activation
     * info, or a blank email, first name or last name fails fast. Example: blank email and
     * lastName give "Missing mandatory activation info: email, lastName".
     */
    public LicenseDetails addLicense(String uploader,
                                     InputStream fileInputStream,
                                     FormDataContentDisposition fileDisposition,
                                     LicenseActivationInfo activationInfo) throws LicenseException {
        licenseUtils.validateNoLicenseInstalled();
        if (activationInfo == null) {
            throw new LicenseException("Missing activation info");
        }
        List<String> mandatoryFields = new ArrayList<>();
        if (StringUtils.isBlank(activationInfo.getEmail())) {
            mandatoryFields.add("email");
        }
        if (StringUtils.isBlank(activationInfo.getFirstName())) {
            mandatoryFields.add("firstName");
        }
        if (StringUtils.isBlank(activationInfo.getLastName())) {
            mandatoryFields.add("lastName");
        }
        if (!mandatoryFields.isEmpty()) {
            throw new LicenseException("Missing mandatory activation info: " + StringUtils.join(mandatoryFields,", "));
        }
        // The random id groups this upload's temp files, so the finally block deletes exactly
        // those.
        String id = UUID.randomUUID().toString();
        lock.writeLock().lock();
        try {
            // Only the extension survives from the uploaded name: ".key" when it ends with .key in
            // any case, otherwise ".zip". Example: "Lic.KEY" is stored as the module name plus
            // ".key", and "lic.txt" as the module name plus ".zip".
            File file = new File(tempFiles.createFileName(id, moduleConfiguration.getLicensedModule().name()
                    + (fileDisposition.getFileName().toLowerCase(Locale.ROOT).endsWith(".key") ? ".key" : ".zip")));
            FileUtils.copyInputStreamToFile(new BufferedInputStream(fileInputStream), file);
            // The activation info is copied field by field into the Customer used for online
            // activation. Only email and the two names were checked for blanks.
            Customer customer = new Customer();
            customer.setEmail(activationInfo.getEmail());
            customer.setFirstName(activationInfo.getFirstName());
            customer.setLastName(activationInfo.getLastName());
            customer.setTitle(activationInfo.getTitle());
            customer.setCompany(activationInfo.getCompany());
            customer.setAddress(activationInfo.getAddress());
            customer.setCity(activationInfo.getCity());
            customer.setZip(activationInfo.getZipCode());
            customer.setState(activationInfo.getState());
            customer.setCountry(activationInfo.getCountry());
            customer.setPhone(activationInfo.getPhone());
            licenseHandler.installLicenseFromFile(file, customer);
            // The audit event is recorded as soon as the handler returns, before token and job
            // setup.
            auditLog.addEvent(new LicenseAuditEvent(uploader, LicenseAuditEventType.LICENSE_INSTALLED));
            if (moduleConfiguration.isRunFixedLicenseCheck()) {
                ModuleLicenseInfo licenseInfo = licenseUtils.getLicenseInfo();
                if (licenseInfo == null) {
                    throw new LicenseException("Missing License Details");
                }
                tokenRefresher.createLicenseToken(licenseInfo);
                // Unlike reactivateLicense, this schedules the update job without checking
                // isTokenActive.
                jobsScheduler.scheduleLicenseTokenUpdateJob();
            }
            jobsScheduler.scheduleLicenseExpirationJob();
            LicenseDetails licenseDetails = licenseUtils.getLicenseDetails();
            EventBus.getEventBus().postAsync(new LicenseDetailsMessage(licenseDetails));
            gracePeriod.stopLicenseGracePeriod();
            return licenseDetails;
        } catch (Exception e) {
            throw new LicenseException("Failed to install the license file " + fileDisposition.getFileName() + ".\n" + e.getMessage());
        } finally {
            lock.writeLock().unlock();
            // Temp files are removed after the lock is released, on success and failure alike.
            tempFiles.deleteFiles(id);
        }
    }

    /**
     * A floating install schedules no expiration or token jobs here. Any failure is rewrapped with
     * the handler's message appended.
     */
    public LicenseDetails addLicense(String uploader, FloatingLicenseServerInfo licenseServerInfo) throws LicenseException {
        licenseUtils.validateNoLicenseInstalled();
        lock.writeLock().lock();
        try {
            licenseHandler.installFloatingLicense(licenseServerInfo);
            auditLog.addEvent(new LicenseAuditEvent(uploader, LicenseAuditEventType.LICENSE_INSTALLED));
            LicenseDetails licenseDetails = licenseUtils.getLicenseDetails();
            EventBus.getEventBus().postAsync(new LicenseDetailsMessage(licenseDetails));
            gracePeriod.stopLicenseGracePeriod();
            return licenseDetails;
        } catch (Exception e) {
            throw new LicenseException("Installing floating license failed: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void deactivateLicense(String uploader) throws LicenseException {
        deactivateLicense(uploader, false);
    }

    /**
     * Details are read under the read lock, and the method returns quietly when they are null. A
     * handler exception skips auditing and job removal. With force, no null details message is
     * posted and no grace period starts.
     */
    public void deactivateLicense(String uploader, boolean force) throws LicenseException {
        LicenseDetails licenseDetails = getLicenseDetails();
        if (licenseDetails == null) return;
        lock.writeLock().lock();
        try {
            licenseHandler.deactivateLicense(force);
            auditLog.addEvent(new LicenseAuditEvent(uploader, LicenseAuditEventType.LICENSE_REMOVED));
            jobsScheduler.deleteLicenseExpirationJob();
            jobsScheduler.deleteLicenseTokenUpdateJob();
            if (!force) {
                EventBus.getEventBus().postAsync(new LicenseDetailsMessage(null));
                gracePeriod.startLicenseGracePeriod();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

}
