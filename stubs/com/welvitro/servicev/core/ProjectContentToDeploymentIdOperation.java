/* Stand-in for the vendor virtualization engine's ProjectContentToDeploymentIdOperation: maps project content to a deployment, and exports a mock service's project as a project zip. */
package com.welvitro.servicev.core;

import com.eviware.soapui.model.mock.GenericMockService;

import org.apache.xmlbeans.XmlOptions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class ProjectContentToDeploymentIdOperation<T> {

    public abstract T apply(byte[] projectContent);

    /**
     * Writes the project to a temporary zip (deleted at exit) with one entry, project.xml, the
     * layout ProjectExporter reads back.
     */
    public File exportProject(GenericMockService mockService) {
        try {
            File zipFile = File.createTempFile("virt-project", ".zip");
            zipFile.deleteOnExit();
            try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("project.xml"));
                mockService.getProject().getProjectDocumentToSave(true, false).save(zip, new XmlOptions());
                zip.closeEntry();
            }
            return zipFile;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not export the project of " + mockService.getName(), e);
        }
    }
}
