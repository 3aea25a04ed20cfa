/*
 * A bean for one artifact: a file name and its whatsNew text. Each has a plain getter and setter
 * with no checks, and stays null until it is set.
 */
package com.welvitro.virtserver.resources.v3.response;

/**
 * One downloadable installer in the published version file.
 */
public class Artifact {
    private String fileName;
    private String whatsNew;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }
}
