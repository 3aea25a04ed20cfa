package com.welvitro.virtserver.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the uploaded content of each deployment (project zip or spec text), keyed by deployment id.
 */
public interface VirtStorage {

    void saveVirt(String deploymentId, InputStream in) throws IOException;

    InputStream readVirt(String deploymentId) throws IOException;

    void deleteVirt(String deploymentId) throws IOException;
}
