/*
 * Stores each deployment's virtual service as a single file, in its own folder per deployment id
 * under the data directory resolved by ReadyApiPaths. saveVirt writes the stream, readVirt opens
 * the same path and deleteVirt removes the whole folder; all three derive the location from
 * getFilePath.
 */
package com.welvitro.virtserver.storage.impl;

import com.google.common.io.ByteStreams;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.virtserver.storage.VirtStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileVirtStorage implements VirtStorage {

    public static final String ID = "fileVirtStorage";

    private static final Logger LOGGER = LoggerFactory.getLogger(FileVirtStorage.class);

    @Override
    public void saveVirt(String deploymentId, InputStream in) throws IOException {
        String filePath = getFilePath(deploymentId);
        File file = new File(filePath);
        // Parent directories are created on first save; if mkdirs fails, an IOException is thrown
        // before any file is opened.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Cannot create directory to host virt: " + file.getParentFile());
            }
        }
        long copiedBytes;
        try (FileOutputStream out = new FileOutputStream(file)) {
            copiedBytes = ByteStreams.copy(in, out);
        }
        // An empty stream is treated as a missing upload: the just-created file is deleted and an
        // IOException is thrown.
        if (copiedBytes == 0) {
            file.delete();
            throw new IOException("Missing entity for deployment");
        }
        LOGGER.debug("File saved: " + file.getAbsolutePath());
    }

    public String getFilePath(String deploymentId) {
        // For example, id "42" resolves to virt-server/virt-projects/42/svp-42.dat under the data
        // directory, returned as an absolute path.
        return ReadyApiPaths.relativeToReadyApiDataDir("virt-server", "virt-projects", deploymentId,
                "svp-" + deploymentId + ".dat").toFile().getAbsolutePath();
    }

    @Override
    public InputStream readVirt(String deploymentId) throws IOException {
        String filePath = getFilePath(deploymentId);
        File file = new File(filePath);
        // The caller owns the returned stream and must close it; a missing file raises
        // FileNotFoundException.
        return new FileInputStream(file);
    }

    @Override
    public void deleteVirt(String deploymentId) throws IOException {
        // Deletes the deployment's folder rather than only the .dat file, so anything stored
        // beside it is removed too.
        FileUtils.deleteDirectory(new File(getFilePath(deploymentId)).getParentFile());
    }
}
