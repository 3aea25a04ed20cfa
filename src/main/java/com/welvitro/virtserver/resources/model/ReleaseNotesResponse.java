package com.welvitro.virtserver.resources.model;

/**
 * The newest known version, with the release notes and download links when a newer version was
 * found.
 */
public class ReleaseNotesResponse {
    private final String version;
    private final String releaseNoteLink;
    private final String downloadLink;

    public ReleaseNotesResponse(String version) {
        this(version, null, null);
    }

    public ReleaseNotesResponse(String version, String releaseNoteLink, String downloadLink) {
        this.version = version;
        this.releaseNoteLink = releaseNoteLink;
        this.downloadLink = downloadLink;
    }

    public String getVersion() {
        return version;
    }

    public String getReleaseNoteLink() {
        return releaseNoteLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
