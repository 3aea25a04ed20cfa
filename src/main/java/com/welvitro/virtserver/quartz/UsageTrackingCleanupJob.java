package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.StatisticsDAO;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to clean up older usageTracking logs
 */
public class UsageTrackingCleanupJob implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(UsageTrackingCleanupJob.class);
    /**
     * Fixed day counts are used because Instant.minus accepts only DAYS and smaller units; a month
     * is always taken as 30 days.
     */
    public static final int DAYS_IN_YEAR = 365;
    public static final int DAYS_IN_MONTH = 30;
    public static final int DAYS_IN_WEEK = 7;

    private final ConfigurationContainer configuration;
    private final StatisticsDAO statisticsDao;

    @Inject
    public UsageTrackingCleanupJob(ConfigurationContainer configuration, StatisticsDAO statisticsDao) {
        this.configuration = configuration;
        this.statisticsDao = statisticsDao;
    }

    @Override
    public void run() {
        // Unlike audit cleanup, this has no on/off setting and runs on every call. For example, 3
        // weeks keeps 21 days of statistics.
        logger.debug("Running UsageTrackingCleanupjob");
        statisticsDao.cleanOldEntries(keepFrom(configuration.getKeepUsageDataTime(), configuration.getKeepUsageDataUnit()));
    }

    /**
     * The instant {@code time} units before now, for the audit, HAR and usage data cleanups. Years,
     * months and weeks become fixed day counts; other units pass straight through, and a unit
     * above DAYS makes Instant.minus throw.
     */
    static Instant keepFrom(int time, ChronoUnit unit) {
        if (unit.equals(ChronoUnit.YEARS)) {
            return Instant.now().minus(time * DAYS_IN_YEAR, ChronoUnit.DAYS);
        } else if (unit.equals(ChronoUnit.MONTHS)) {
            return Instant.now().minus(time * DAYS_IN_MONTH, ChronoUnit.DAYS);
        } else if (unit.equals(ChronoUnit.WEEKS)) {
            return Instant.now().minus(time * DAYS_IN_WEEK, ChronoUnit.DAYS);
        }
        return Instant.now().minus(time, unit);
    }
}
