/*
 * Renders summary and audit report data through PdfReportGenerator into files, then reads the
 * bytes back and checks for the PDF start and end markers and a .pdf file name. Both reports share
 * one header builder that fills every field of CommonPdfData. The file content is searched as text
 * only for those markers, so the layout itself is not checked.
 */
package com.welvitro.virtserver.pdf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.virtserver.gen.resource.model.v2.AuditDetail;
import com.welvitro.virtserver.gen.resource.model.v2.CommonPdfData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;
import com.welvitro.virtserver.gen.resource.model.v2.VirtDetail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class PdfReportGeneratorTest {

    private static CommonPdfData header(String title) {
        // The counts are consistent with each other: 1 of 2 allowed virts running out of 3 in
        // total, and 1 report item out of 3.
        return new CommonPdfData().reportTitle(title).generationDate(new Date()).itemName("Server one")
                .itemAddress("localhost:9090").userName("admin").runningVirts(1).virtsAllowedToRun(2)
                .totalVirts(3).reportItemCount(1).totalItemCount(3);
    }

    private static String pdfText(File pdf) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // ISO-8859-1 maps every byte to exactly one character, so binary PDF content converts
        // without loss and the ASCII markers can still be found with string methods.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    void summaryReportRendersAPdf() throws Exception {
        PdfSummaryData data = new PdfSummaryData().data(header("Summary")).virts(List.of(
                new VirtDetail().virtName("Petstore").port(8080).path("/pets").status("Running")
                        .modifiedBy("admin").lastUpdated(new Date())));

        File pdf = new PdfReportGenerator().generatePdf(data);

        String text = pdfText(pdf);
        // %PDF must open the file and %%EOF must appear in it, which together show that a complete
        // document was written rather than a truncated one.
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("%%EOF"));
        assertTrue(pdf.getName().endsWith(".pdf"), pdf.getName());
    }

    @Test
    void auditReportRendersAPdf() throws Exception {
        PdfAuditData data = new PdfAuditData().data(header("Audit")).actions(List.of(
                new AuditDetail().action("Start").date(new Date()).user("admin").clientHost("localhost")
                        .result("SUCCESS").extraInformation("started <Petstore> & more")));

        File pdf = new PdfReportGenerator().generatePdf(data);

        String text = pdfText(pdf);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("%%EOF"));
        assertTrue(pdf.getName().endsWith(".pdf"), pdf.getName());
    }
}
