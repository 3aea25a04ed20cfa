package com.welvitro.virtserver.resources.v3.response;

import java.util.Map;

/**
 * The published version file: the latest version, the base URL of the downloads and one artifact
 * per platform key ("macOS", "linux", "winX64").
 */
public class VirtServerUpdates {
    private String latestVersion;
    private String baseUrl;
    private Map<String, Artifact> artifacts;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Map<String, Artifact> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(Map<String, Artifact> artifacts) {
        this.artifacts = artifacts;
    }
}
