/*
 * Builds a PDF report from either summary data or audit data. Each generatePdf call fills a fresh
 * DOM document with the shared header fields, the CSS text and one element per detail row. It then
 * serialises that DOM to XML, runs the XML through the report's XSLT resource to get HTML, and
 * renders the HTML into a new temp file that it returns. The helpers share the document and the
 * two resource paths, so they work only inside a generatePdf call.
 */
package com.welvitro.virtserver.pdf;

import com.google.inject.Inject;
import com.lowagie.text.DocumentException;
import com.welvitro.virtserver.gen.resource.model.v2.AuditDetail;
import com.welvitro.virtserver.gen.resource.model.v2.CommonPdfData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;
import com.welvitro.virtserver.gen.resource.model.v2.VirtDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PdfReportGenerator {

    /**
     * These fields are reset by every generatePdf call, so one instance builds only one report at
     * a time: both generatePdf methods are synchronized.
     */
    private Document document;
    /**
     * Classpath location of the XSLT that turns the XML into HTML; each generatePdf overload sets
     * it, and transformToHtml reads it.
     */
    private String reportTemplatePath;
    /**
     * Classpath location of the CSS that addStyles copies into the XML; both overloads use the
     * same file.
     */
    private String stylesheetPath;

    @Inject
    public PdfReportGenerator() {
    }

    public synchronized File generatePdf(PdfSummaryData data) throws IOException, ParserConfigurationException, TransformerException,
            DocumentException {
        // A new empty DOM for every call, so no element from an earlier report can carry into this
        // one.
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        reportTemplatePath = "/pdf/summary-report.xsl";
        stylesheetPath = "/pdf/report-styles.css";

        CommonPdfData commonData = data.getData();
        // Must run before the other builders, because it creates the root element that addStyles
        // and addVirts fetch through getDocumentElement, which is null on an empty document.
        addCommonData(commonData);
        addStyles();

        addVirts(data.getVirts());

        String html = transformToHtml();
        // The name prefix is the title, a space and the generation time with colons removed, so a
        // time part like 10:15 becomes 1015. createTempFile adds random characters before the .pdf
        // suffix, so two reports with the same title and time still get separate files.
        File file = File.createTempFile(commonData.getReportTitle() + " "
                + commonData.getGenerationDate().toString().replace(":",""), ".pdf");
        // The PDF stays on disk until the JVM exits, so the caller must read or copy it before
        // then. This is registered before rendering, so a file left by a failed render goes too.
        file.deleteOnExit();
        renderPdf(html, file);

        return file;
    }

    /**
     * Same pipeline as the summary overload, but with the audit template and one element per audit
     * action instead of per virt.
     */
    public synchronized File generatePdf(PdfAuditData data) throws ParserConfigurationException, IOException, TransformerException,
            DocumentException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        reportTemplatePath = "/pdf/audit-report.xsl";
        stylesheetPath = "/pdf/report-styles.css";

        CommonPdfData commonData = data.getData();
        addCommonData(commonData);
        addStyles();

        addActions(data.getActions());

        String html = transformToHtml();
        File file = File.createTempFile(commonData.getReportTitle() + " "
                + commonData.getGenerationDate().toString().replace(":",""), ".pdf");
        file.deleteOnExit();
        renderPdf(html, file);

        return file;
    }

    private void addCommonData(CommonPdfData data) {
        // Each header value becomes a child element holding its text, with numbers turned into
        // strings first.
        Element root = document.createElement("root");
        appendTextElement(root, "itemName", data.getItemName());
        appendTextElement(root, "itemAddress", data.getItemAddress());
        appendTextElement(root, "userName", data.getUserName());
        appendTextElement(root, "runningVirts", String.valueOf(data.getRunningVirts()));
        appendTextElement(root, "virtsAllowedToRun", String.valueOf(data.getVirtsAllowedToRun()));
        appendTextElement(root, "totalVirts", String.valueOf(data.getTotalVirts()));
        appendTextElement(root, "generationDate", data.getGenerationDate().toString());
        appendTextElement(root, "reportItemCount", String.valueOf(data.getReportItemCount()));
        appendTextElement(root, "totalItemCount", String.valueOf(data.getTotalItemCount()));
        document.appendChild(root);
    }

    private void addVirts(List<VirtDetail> virts) {
        Element root = document.getDocumentElement();
        // Each virt adds a separate repeated "virts" element under the root, so an empty list adds
        // nothing and the template sees no rows.
        virts.forEach(virt -> {
            Element virtsElement = document.createElement("virts");
            root.appendChild(virtsElement);

            appendTextElement(virtsElement, "virtName", virt.getVirtName());
            appendTextElement(virtsElement, "port", String.valueOf(virt.getPort()));
            appendTextElement(virtsElement, "modifiedBy", virt.getModifiedBy());
            appendTextElement(virtsElement, "lastUpdated", virt.getLastUpdated().toString());
            appendTextElement(virtsElement, "status", virt.getStatus());
            appendTextElement(virtsElement, "path", virt.getPath());
        });
    }

    private void addActions(List<AuditDetail> actions) {
        Element root = document.getDocumentElement();
        // One repeated "actions" element per audit entry, built the same way as the virt rows.
        actions.forEach(action -> {
            Element actionsElement = document.createElement("actions");
            root.appendChild(actionsElement);

            appendTextElement(actionsElement, "action", action.getAction());
            appendTextElement(actionsElement, "date", action.getDate().toString());
            appendTextElement(actionsElement, "user", action.getUser());
            appendTextElement(actionsElement, "clientHost", action.getClientHost());
            appendTextElement(actionsElement, "result", action.getResult());
            appendTextElement(actionsElement, "extraInformation", action.getExtraInformation());
        });
    }

    private void appendTextElement(Element parent, String elementName, String elementText) {
        Element element = document.createElement(elementName);
        element.setTextContent(elementText);
        parent.appendChild(element);
    }

    private void addStyles() throws IOException {
        Element element = document.createElement("styles");
        // The stylesheet stream is closed by try-with-resources once its whole text has been read
        // into the element.
        try (InputStream stylesheet = getClass().getResourceAsStream(stylesheetPath)) {
            element.setTextContent(IOUtils.toString(stylesheet));
        }
        document.getDocumentElement().appendChild(element);
    }

    /**
     * Works in two passes: it first turns the DOM into XML text, then feeds that text to the
     * report's XSLT.
     */
    private String transformToHtml() throws TransformerException, IOException {
        StringWriter xmlString = new StringWriter();
        TransformerFactory factory = TransformerFactory.newInstance();
        // A Transformer made without a stylesheet copies its input unchanged, so this step only
        // serialises the DOM.
        Transformer transformer = factory.newTransformer();
        transformer.transform(new DOMSource(document), new StreamResult(xmlString));
        String xml = xmlString.toString();

        StringWriter out = new StringWriter();
        try (InputStream template = getClass().getResourceAsStream(reportTemplatePath)) {
            Source xslt = new StreamSource(template);
            Transformer htmlTransformer = factory.newTransformer(xslt);
            // The XML text is parsed again here as the input of the XSLT, and the HTML result
            // builds up in the string writer.
            htmlTransformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        }
        return out.toString();
    }

    private void renderPdf(String html, File pdf) throws IOException, DocumentException {
        try(FileOutputStream outputStream = new FileOutputStream(pdf)) {
            ITextRenderer renderer = new ITextRenderer();
            // The HTML string is parsed as XHTML; layout must finish before createPDF can write
            // pages to the stream, which try-with-resources then closes.
            renderer.setDocumentFromString(html);
            renderer.layout();
            renderer.createPDF(outputStream);
        }
    }
}
