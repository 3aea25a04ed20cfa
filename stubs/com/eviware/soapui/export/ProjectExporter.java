/* Stand-in for the vendor framework's ProjectExporter: takes the project file out of a project zip. */
package com.eviware.soapui.export;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ProjectExporter {

    private ProjectExporter() {
    }

    /**
     * Copies the zip's first .xml entry to a temporary file (deleted at exit). The stream is read
     * but not closed.
     */
    public static File extractReadyApiProjectFromProjectZip(InputStream projectZip) throws IOException {
        ZipInputStream zip = new ZipInputStream(projectZip);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory() && entry.getName().endsWith(".xml")) {
                File projectFile = File.createTempFile("virt-project", ".xml");
                projectFile.deleteOnExit();
                Files.copy(zip, projectFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return projectFile;
            }
        }
        throw new IOException("The project zip holds no project file");
    }
}
