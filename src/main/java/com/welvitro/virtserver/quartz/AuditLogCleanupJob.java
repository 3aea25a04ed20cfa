package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.AuditDAO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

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
        // Nothing is deleted unless removal of old audit logs is switched on in the configuration.
        if (configuration.isRemoveOldAuditLogs()) {
            logger.debug("Running AuditLogCleanupJob");
            deleteOldAuditLogs();
        }
    }

    private void deleteOldAuditLogs(){
        // Instant.minus accepts only DAYS and smaller units, so years, months and weeks become
        // fixed day counts of 365, 30 and 7. For example, 2 months keeps 60 days of logs.
        if (configuration.getKeepAuditLogUnit().equals(ChronoUnit.YEARS)) {
            auditDao.deleteOldAuditInfo(Instant.now().minus(
                    configuration.getKeepAuditLogTime() * UsageTrackingCleanupJob.DAYS_IN_YEAR, ChronoUnit.DAYS));
        } else if (configuration.getKeepAuditLogUnit().equals(ChronoUnit.MONTHS)) {
            auditDao.deleteOldAuditInfo(Instant.now().minus(
                    configuration.getKeepAuditLogTime() * UsageTrackingCleanupJob.DAYS_IN_MONTH, ChronoUnit.DAYS));
        } else if (configuration.getKeepAuditLogUnit().equals(ChronoUnit.WEEKS)) {
            auditDao.deleteOldAuditInfo(Instant.now().minus(
                    configuration.getKeepAuditLogTime() * UsageTrackingCleanupJob.DAYS_IN_WEEK, ChronoUnit.DAYS));
        } else {
            // Any other unit is passed straight through; a unit above DAYS here makes
            // Instant.minus throw.
            auditDao.deleteOldAuditInfo(Instant.now().minus(configuration.getKeepAuditLogTime(), configuration.getKeepAuditLogUnit()));
        }
    }
}
