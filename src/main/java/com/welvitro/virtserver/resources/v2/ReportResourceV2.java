/*
 * Produces PDF reports for the v1.2 API: both endpoints pass the shared buildResponse method a
 * lambda that calls the injected PdfReportGenerator with audit or summary data. The overload of
 * generatePdf is chosen by the static type of the argument. buildResponse runs the lambda, returns
 * the generated File as the body of a 200 response, and maps any failure through
 * SvpServerResponse.respond.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.lowagie.text.DocumentException;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v2.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v2.PdfApi;
import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;
import com.welvitro.virtserver.pdf.PdfReportGenerator;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

@Path("/api/v1.2/pdf")
public class ReportResourceV2 extends PdfApi {

    private final PdfReportGenerator generator;

    @Inject
    public ReportResourceV2(PdfReportGenerator generator) {
        this.generator = generator;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response createAuditPDF(PdfAuditData pdfAuditData, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        // Of the two reports, only the audit one carries no license check.
        return buildResponse(() -> generator.generatePdf(pdfAuditData));
    }

    @Override
    @RequiresAuthentication
    @LicenseCheck(allowGracePeriod = true)
    @AllowedUsers
    public Response createSummaryPDF(PdfSummaryData pdfSummaryData, SecurityContext securityContext, HttpServletRequest request) throws NotFoundException {
        return buildResponse(() -> generator.generatePdf(pdfSummaryData));
    }

    /**
     * Declares the checked exceptions that generatePdf can throw so a lambda may call it.
     * java.util.function.Supplier could not, because its get method declares no checked
     * exceptions.
     */
    private interface ReportCreator {
        File createReport() throws IOException, ParserConfigurationException, TransformerException, DocumentException;
    }

    /**
     * Catching Exception covers the four declared checked types and any runtime exception, so
     * neither endpoint lets an error escape and the thrown NotFoundException is never raised from
     * here.
     */
    private Response buildResponse(ReportCreator reportCreator) {
        try {
            return Response.ok(reportCreator.createReport()).build();
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }
}
