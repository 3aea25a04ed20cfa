/*
 * Forwards license events from the global event bus to SlmConnectivityMonitor and the audit log.
 * The constructor registers the instance with the bus, so each @Handler method runs when a
 * matching message is posted. Updates and installs reset the monitor timer, a lost license starts
 * its grace period, and uninstalls and grace-period ends are passed to the monitor. Ping results
 * update its status message, and an unreachable server is recorded as a license-removed audit
 * event.
 */
package com.welvitro.readyapi.license;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.ready.license.events.LicenseUpdatedMessage;
import com.welvitro.ready.license.events.SlmPingFailureMessage;
import com.welvitro.ready.license.events.SlmPingSuccessMessage;
import com.welvitro.readyapi.license.audit.LicenseAuditEvent;
import com.welvitro.readyapi.license.audit.LicenseAuditEventType;
import com.welvitro.readyapi.license.audit.LicenseAuditLog;
import com.welvitro.readyapi.license.events.LicenseGracePeriodEndedMessage;
import com.welvitro.readyapi.license.events.SlmLicenseInstalledMessage;
import com.welvitro.readyapi.license.events.SlmLicenseServerUnreachable;
import com.welvitro.readyapi.license.events.SlmLicenseUninstalledMessage;
import com.welvitro.readyapi.license.slm.SlmConnectivityMonitor;

import net.engio.mbassy.listener.Handler;

@Singleton
public class LicenseLostHandler {

    /**
     * Key under which the unreachable-server message is stored in the audit event data.
     */
    public static final String REASON = "reason";

    private final LicenseAuditLog auditLog;
    private final SlmConnectivityMonitor connectivityMonitor;

    @Inject
    public LicenseLostHandler(LicenseAuditLog auditLog, SlmConnectivityMonitor connectivityMonitor) {
        this.auditLog = auditLog;
        this.connectivityMonitor = connectivityMonitor;
        // Registration happens during construction, so handlers can receive messages as soon as
        // the singleton is created.
        EventBus.getEventBus().register(this);
    }

    @Handler
    public synchronized void handleSlmLicenseRecoveredMessage(LicenseUpdatedMessage message) {
        connectivityMonitor.resetTimer();
    }

    @Handler
    public synchronized void handleSlmLicenseLostMessage(LicenseLostMessage message) {
        // Starting the grace period here, rather than deleting the license, gives the server time
        // to recover before handleLicenseGracePeriodEndedMessage removes it.
        connectivityMonitor.startLicenseGracePeriod();
    }

    @Handler
    public synchronized void handleSlmLicenseInstalledMessage(SlmLicenseInstalledMessage message) {
        connectivityMonitor.resetTimer();
    }

    @Handler
    public synchronized void handleSlmLicenseUninstalledMessage(SlmLicenseUninstalledMessage message) {
        connectivityMonitor.handleSlmLicenseUninstalledMessage();
    }

    @Handler
    public void handleLicenseGracePeriodEndedMessage(LicenseGracePeriodEndedMessage message) {
        connectivityMonitor.deleteLicense();
    }

    @Handler
    public void handleSlmPingSuccessMessage(SlmPingSuccessMessage message) {
        connectivityMonitor.updatePingMessage();
    }

    @Handler
    public void handleSlmPingFailureMessage(SlmPingFailureMessage message) {
        // Passes on the failure text carried by the ping message.
        connectivityMonitor.updatePingErrorMessage(message.getMessage());
    }

    @Handler
    public synchronized void handleSlmLicenseUnreachableMessage(SlmLicenseServerUnreachable message) {
        // Records the outage as a LICENSE_REMOVED audit entry, with the message text stored under
        // the reason key.
        LicenseAuditEvent licenseAuditEvent = new LicenseAuditEvent(null, LicenseAuditEventType.LICENSE_REMOVED);
        licenseAuditEvent.addEventData(REASON, message.getMessage());
        auditLog.addEvent(licenseAuditEvent);
    }


}
