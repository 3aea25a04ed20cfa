/*
 * Keeps virtual-service content in the database through DeploymentDAO, keyed by the deployment id
 * parsed as an integer.
 */
package com.welvitro.virtserver.storage.impl;

import com.google.inject.Inject;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.storage.VirtStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SqlVirtStorage implements VirtStorage {

    private final DeploymentDAO deploymentDao;

    @Inject
    public SqlVirtStorage(DeploymentDAO deploymentDao) {
        this.deploymentDao = deploymentDao;
    }

    @Override
    public void saveVirt(String deploymentId, InputStream in) throws IOException {
        // The id is parsed first, so a non-numeric id throws NumberFormatException. The whole
        // stream is then read into memory before the insert.
        deploymentDao.insertVirt(Integer.parseInt(deploymentId), IOUtils.toByteArray(in));
    }

    @Override
    public InputStream readVirt(String deploymentId) {
        // Wraps the stored bytes in an in-memory stream, so the caller has no file or connection
        // to release.
        return new ByteArrayInputStream(deploymentDao.findVirtByDeploymentId(Integer.parseInt(deploymentId)));
    }

    @Override
    public void deleteVirt(String deploymentId) {
    }
}
