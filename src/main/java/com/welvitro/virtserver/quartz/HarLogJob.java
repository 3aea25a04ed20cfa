package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes HAR log files older than the configured keep period from the virt log directory, when
 * removal of old HAR logs is switched on.
 */
public class HarLogJob implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(HarLogJob.class);

    private final ConfigurationContainer configuration;
    private final HttpVirtEngine virtEngine;

    @Inject
    public HarLogJob(ConfigurationContainer configuration, HttpVirtEngine virtEngine) {
        this.configuration = configuration;
        this.virtEngine = virtEngine;
    }

    @Override
    public void run() {
        // A job that throws is not run again by the scheduler, so every failure is only logged.
        try {
            if (configuration.isRemoveOldHarLogsEnabled()) {
                logger.debug("Running HarLogJob");
                deleteFilesOlderThan(UsageTrackingCleanupJob.keepFrom(configuration.getKeepHarLogTime(), configuration.getKeepHarLogUnit()));
            }
        } catch (Exception e) {
            logger.error("Could not remove old HAR logs", e);
        }
    }

    private void deleteFilesOlderThan(Instant keepFrom) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(ReadyApiPaths.readyApiVirtLogDir())) {
            for (Path file : files) {
                if (Files.isRegularFile(file) && Files.getLastModifiedTime(file).toInstant().isBefore(keepFrom)) {
                    try {
                        // A file still being written is closed first, so it can be deleted.
                        virtEngine.rotateHarLogFileByHarLogFileName(file.getFileName().toString());
                        Files.delete(file);
                    } catch (IOException e) {
                        logger.warn("Could not remove old HAR log {}", file.getFileName(), e);
                    }
                }
            }
        }
    }
}
