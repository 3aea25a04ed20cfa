/*
 * Copies each virtual service that the DAO reports as file-based from the file storage into the
 * injected unnamed VirtStorage, streaming the file content straight into saveVirt. The source is
 * the storage bound under FileVirtStorage.ID.
 */
package com.welvitro.virtserver.storage;

import com.google.inject.name.Named;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrate deployed VSes from file system to a database.
 */
public class FilesToDbMigrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilesToDbMigrator.class);

    private final VirtStorage sourceStorage;
    private final VirtStorage targetStorage;
    private final DeploymentDAO deploymentDao;

    @Inject
    public FilesToDbMigrator(@Named(FileVirtStorage.ID) VirtStorage sourceStorage,
                             VirtStorage targetStorage,
                             DeploymentDAO deploymentDao) {
        this.sourceStorage = sourceStorage;
        this.targetStorage = targetStorage;
        this.deploymentDao = deploymentDao;
    }

    public void migrate() {
        List<String> deploymentIds = deploymentDao.findFileBasedDeployments();
        for(String deploymentId: deploymentIds) {
            LOGGER.info("Migrate the virtual service " + deploymentId + " from the file to the db.");
            // try-with-resources closes the file stream after each save. An IOException from
            // reading or saving is logged and the loop moves on to the next id, so one failure
            // does not stop the run; the source file is left in place.
            try (InputStream stream = sourceStorage.readVirt(deploymentId)) {
                targetStorage.saveVirt(deploymentId, stream);
            } catch (IOException e) {
                LOGGER.error("UNEXPECTED ERROR: ", e);
            }
        }
    }
}
