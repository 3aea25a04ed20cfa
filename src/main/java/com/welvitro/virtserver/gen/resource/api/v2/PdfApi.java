/*
 * Declares two POST routes under /pdf that take report data as JSON and return a generated PDF,
 * one for the audit report and one for the summary.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.model.v2.PdfAuditData;
import com.welvitro.virtserver.gen.resource.model.v2.PdfSummaryData;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/pdf")


@Api(description = "the pdf API")
public abstract class PdfApi  {

    @POST
    @Path("/audit")
    @Consumes({ "application/json" })
    @Produces({ "application/pdf" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Create the audit report PDF", response = java.io.File.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response createAuditPDF(@ApiParam(value = "Report data", required = true) PdfAuditData pdfAuditData
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Same media types as createAuditPDF; only the body model differs.
     */
    @POST
    @Path("/summary")
    @Consumes({ "application/json" })
    @Produces({ "application/pdf" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Create the summary report PDF", response = java.io.File.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response createSummaryPDF(@ApiParam(value = "Report data", required = true) PdfSummaryData pdfSummaryData
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;
}
