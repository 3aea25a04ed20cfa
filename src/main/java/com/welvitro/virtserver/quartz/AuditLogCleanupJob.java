/*
 * Deletes audit log entries older than the configured retention, but only when removal of old
 * audit logs is switched on. The cut-off instant comes from the shared
 * UsageTrackingCleanupJob.keepFrom.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.AuditDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to clean up older audit logs
 */
public class AuditLogCleanupJob implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogCleanupJob.class);

    private final ConfigurationContainer configuration;
    private final AuditDAO auditDao;

    @Inject
    public AuditLogCleanupJob(ConfigurationContainer configuration, AuditDAO auditDao) {
        this.configuration = configuration;
        this.auditDao = auditDao;
    }

    @Override
    public void run() {
        // The switch is checked on each run rather than once, so the check follows whatever the
        // configuration reports at that time.
        if (configuration.isRemoveOldAuditLogs()) {
            logger.debug("Running AuditLogCleanupJob");
            deleteOldAuditLogs();
        }
    }

    private void deleteOldAuditLogs(){
        // For example, 2 months keeps 60 days of logs.
        auditDao.deleteOldAuditInfo(UsageTrackingCleanupJob.keepFrom(configuration.getKeepAuditLogTime(), configuration.getKeepAuditLogUnit()));
    }
}
