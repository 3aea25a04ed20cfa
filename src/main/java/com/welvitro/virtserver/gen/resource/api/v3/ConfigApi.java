/*
 * Declares the /config routes that read and change server options: the general options on the bare
 * path, HAR log retention on /harlog and session limits on /session. Every change is a PUT that
 * carries its values as query parameters rather than a body. The root and /session each pair a GET
 * with a PUT on the same path, while /harlog has only a PUT.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/config")


@Api(description = "the config API")
public abstract class ConfigApi  {

    /**
     * Shares the bare /config path with updateConfigItem and is told apart from it only by GET
     * versus PUT.
     */
    @GET
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return all configuration options", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getConfigItems(@Context SecurityContext securityContext, @Context HttpServletRequest request);

    /**
     * Only the parameters given are changed.
     */
    @PUT
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Change the transaction log size, HAR logging and pretty printing", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response updateConfigItem(@ApiParam(value = "Number of kept transactions per virt, 0 turns the log off") @QueryParam("maxTransactionLog") Integer maxTransactionLog
,@ApiParam(value = "Write HAR log files") @QueryParam("harLogEnabled") Boolean harLogEnabled
,@ApiParam(value = "Pretty print HAR log files") @QueryParam("usePrettyPrint") Boolean usePrettyPrint
,@Context SecurityContext securityContext, @Context HttpServletRequest request);

    /**
     * keepHarLogUnit is a free String, not an enum, so any text reaches the resource and only
     * Days, Weeks, Months or Years are described. As documented, keepHarLogTime=2 with
     * keepHarLogUnit=Weeks describes a two-week retention. A non-integer keepHarLogTime fails
     * conversion and JAX-RS answers 404.
     */
    @PUT
    @Path("/harlog")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Change how long HAR log files are kept", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response updateHarLogConfigItem(@ApiParam(value = "Remove old HAR log files") @QueryParam("removeOldHarLogsEnabled") Boolean removeOldHarLogsEnabled
,@ApiParam(value = "How many units HAR log files are kept") @QueryParam("keepHarLogTime") Integer keepHarLogTime
,@ApiParam(value = "Days, Weeks, Months or Years") @QueryParam("keepHarLogUnit") String keepHarLogUnit
,@Context SecurityContext securityContext, @Context HttpServletRequest request);

    @GET
    @Path("/session")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return the session options", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getSessionTimeoutOption(@Context SecurityContext securityContext, @Context HttpServletRequest request);

    @PUT
    @Path("/session")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Change the session options", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response setTimeoutOptions(@ApiParam(value = "Session time limit") @QueryParam("sessionTimeoutLimit") Integer sessionTimeoutLimit
,@ApiParam(value = "Limit session time") @QueryParam("sessionTimeLimitEnabled") Boolean sessionTimeLimitEnabled
,@ApiParam(value = "Idle timeout") @QueryParam("idleTimeout") Integer idleTimeout
,@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
