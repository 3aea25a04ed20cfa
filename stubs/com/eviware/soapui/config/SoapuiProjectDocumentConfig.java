/* Stand-in for the vendor framework's SoapuiProjectDocumentConfig: a project as a document; the stand-in's own format is the ProjectConfig written as XML. */
package com.eviware.soapui.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.apache.xmlbeans.XmlOptions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SoapuiProjectDocumentConfig {

    /** Does not close the stream it writes to: projects are written into zip entries. */
    private static final ObjectMapper MAPPER = new XmlMapper()
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final ProjectConfig project;

    public SoapuiProjectDocumentConfig(ProjectConfig project) {
        this.project = project;
    }

    public static SoapuiProjectDocumentConfig parse(File file) throws IOException {
        return new SoapuiProjectDocumentConfig(MAPPER.readValue(file, ProjectConfig.class));
    }

    public ProjectConfig getProject() {
        return project;
    }

    /** The options are those of XML beans documents; this format has none to apply. */
    public void save(OutputStream out, XmlOptions options) throws IOException {
        MAPPER.writeValue(out, project);
    }
}
