/*
 * Exposes server information and audit log reads under /info by forwarding each request to a
 * factory-supplied service. Handlers convert path and query strings into typed values and pass
 * them on in a fixed order with the security context. They return the delegate's Response as is.
 * Optional query parameters that are absent arrive as null, so any defaulting, such as the count
 * used when none is given, happens in the delegate.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.api.v3.factories.InfoApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/info")


@Api(description = "the info API")
public class InfoApi  {
    
  /**
   * Created once with the resource; every handler in this class shares it.
   */
  private final InfoApiService delegate = InfoApiServiceFactory.getInfoApi();

    /**
     * GET /info/about forwards no parameters besides the security context, so any per-user
     * variation comes from the delegate.
     */
    @GET
    @Path("/about")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return about server information", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })
    public Response getAboutInformation(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getAboutInformation(securityContext);
    }
    
    /**
     * All four query parameters are boxed types, so an omitted one is null rather than 0 or false.
     * from and to are Long because millisecond timestamps pass Integer.MAX_VALUE, 2,147,483,647,
     * about 25 days after the epoch. A value that cannot be parsed, such as count=ten, makes
     * JAX-RS answer 404 before the delegate is called.
     */
    @GET
    @Path("/audit-log")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the activity log for all Virts, without parameters it gives you maxactivitycount number of log entries", response = AuditLogEntry.class, responseContainer = "List", authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = AuditLogEntry.class, responseContainer = "List") })
    public Response getAuditLog(@ApiParam(value = "Defines how many log entries should be fetched"  )  @QueryParam("count")  Integer count
,@QueryParam("from") @ApiParam(value = "Unix timestamp in milliseconds. When defined, only include log entries after and on this time."  )  Long from
,@ApiParam(value = "Unix timestamp in milliseconds. When defined, only include log entries before this time."  )  @QueryParam("to")  Long to
,@ApiParam(value = "Select sorting order"  )  @QueryParam("sortAscending")  Boolean sortAscending
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // Order is count, from, to, sortAscending, matching the delegate's signature; from and to
        // are both Long, so swapping them would still compile.
        return delegate.getAuditLog(count,from,to,sortAscending, securityContext);
    }
    
    /**
     * GET /info/audit-log/42 binds deploymentID to 42 and takes the same optional filters as
     * getAuditLog; the extra path segment is what routes a request here instead of to the
     * unfiltered log.
     */
    @GET
    @Path("/audit-log/{deploymentID}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the activity log for the provided deploymentID", response = AuditLogEntry.class, responseContainer = "List", authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = AuditLogEntry.class, responseContainer = "List") })
    public Response getAuditLogByDeploymentID(@ApiParam(value = "a big integer value with the deployment identification number of the logged virt",required=true) @PathParam("deploymentID") Long deploymentID
,@ApiParam(value = "Defines how many log entries should be fetched"  )  @QueryParam("count")  Integer count
,@QueryParam("from") @ApiParam(value = "Unix timestamp in milliseconds. When defined, only include log entries after and on this time."  )  Long from
,@ApiParam(value = "Unix timestamp in milliseconds. When defined, only include log entries before this time."  )  @QueryParam("to")  Long to
,@ApiParam(value = "Select sorting order"  )  @QueryParam("sortAscending")  Boolean sortAscending
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // The deployment id leads the argument list, followed by the same four filters in the same
        // order.
        return delegate.getAuditLogByDeploymentID(deploymentID,count,from,to,sortAscending, securityContext);
    }
    
    /**
     * GET /info/release; the delegate supplies the release notes body, which the response
     * description calls html.
     */
    @GET
    @Path("/release")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return updated release notes from the last release", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successfully returned html with release notes", response = void.class) })
    public Response getReleaseNotes(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getReleaseNotes(securityContext);
    }
    
    /**
     * GET and POST share /info/servername, and the runtime chooses between this handler and
     * setServerName by HTTP method.
     */
    @GET
    @Path("/servername")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return server name information", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })
    public Response getServerName(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getServerName(securityContext);
    }
    
    /**
     * No request body or query parameter is bound here, so only the security context reaches the
     * delegate.
     */
    @POST
    @Path("/servername")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Setup server friendly name information", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Success", response = void.class) })
    public Response setServerName(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.setServerName(securityContext);
    }
}
