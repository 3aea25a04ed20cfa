/*
 * Packs a project document into an in-memory zip holding a single entry, "ready-api-project.xml",
 * and returns a stream over those bytes.
 */
package com.welvitro.virtserver.virt;

import com.eviware.soapui.config.SoapuiProjectDocumentConfig;
import com.eviware.soapui.impl.wsdl.WsdlProject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.xmlbeans.XmlOptions;

public class ProjectInputStreamCreator {

    public InputStream getProjectInputStream(WsdlProject project) throws IOException {
        SoapuiProjectDocumentConfig projectDocument = project.getProjectDocumentToSave(true, false);
        XmlOptions opts = new XmlOptions();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos)) {
            zos.putNextEntry(new ZipEntry("ready-api-project.xml"));
            projectDocument.save(zos, opts);
            zos.closeEntry();
            // finish() writes the zip's closing directory before the bytes are copied. The streams
            // close only after the return value is built, so without it the archive would be
            // incomplete.
            zos.finish();
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }

}
