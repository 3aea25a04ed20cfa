/*
 * Exposes the server settings held in the shared ConfigurationContainer over REST, as reads and
 * partial updates. The two read endpoints serialize container option maps to JSON. The three
 * update endpoints share a template: each supplied argument is logged as a before/after pair into
 * a StringBuilder and also placed in a map of new values. Updates are audited with
 * ConfigUpdatedMessage, which carries the user, the time, the remote host and the result. Read
 * failures are audited with VirtServerAuditMessage instead. The timeout update is limited to the
 * admin role, while the other endpoints carry a bare @AllowedUsers.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.support.MessageSupport;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.event.ConfigUpdatedMessage;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.gen.resource.api.v3.ConfigApi;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.utils.YamlUtils;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Config endpoints under the v3 path. Each update applies every non-null argument, keeps the new
 * values in the override file beside the configuration file, audits the change and returns the
 * message and the new values.
 */
@Path("/api/v3/config")
public class ConfigResourceV3 extends ConfigApi
{
    /**
     * Prefix for every update message. Each changed item appends its own " Name From old To new"
     * segment to it.
     */
    private static final String UPDATING_SETTINGS_MESSAGE = "Updating settings";
    /**
     * Used as the failure text by setTimeoutOptions, and with " supplied" appended by
     * updateConfigItem.
     */
    private static final String NO_CONFIG_ITEM_MESSAGE = "No config item to change";
    /**
     * Resource bundle for this class. Only the session-options read failure takes its text from
     * here.
     */
    private static final MessageSupport messages =
            MessageSupport.getMessages(ConfigResourceV3.class);

    /**
     * Shared settings object. Every setter call here changes live configuration before any
     * overrides are saved.
     */
    private final ConfigurationContainer configurationContainer;
    private final ReadyApiEventBus eventBus;

    @Inject
    public ConfigResourceV3(ConfigurationContainer configurationContainer, ReadyApiEventBus eventBus)
    {
        this.configurationContainer = configurationContainer;
        this.eventBus = eventBus;

    }

    /**
     * Returns every option the container reports, as a JSON body with status 200.
     */
    @RequiresAuthentication @AllowedUsers
    @Override
    public Response getConfigItems(SecurityContext securityContext, HttpServletRequest httpServletRequest)
    {
        try
        {
            return SvpServerResponse.jsonOK( JsonOutput.output( this.configurationContainer.getAllOptions() ), Response.Status.OK.getStatusCode() );
        }
        catch( Exception e )
        {
            // Audited under the CONFIG_UPDATE action even though this is a read. The error itself
            // is passed whole to SvpServerResponse.respond.
            this.eventBus.postAsync(
                    new VirtServerAuditMessage(Audit.Action.CONFIG_UPDATE, "Could not get configuration",
                            AuditLogEntry.ResultEnum.FAILURE) );
            return SvpServerResponse.respond( e );
        }
    }

    @RequiresAuthentication @AllowedUsers
    @Override
    public Response updateConfigItem(Integer maxTransactionLog, Boolean harLogEnabled, Boolean usePrettyPrint, SecurityContext securityContext, HttpServletRequest httpServletRequest)
    {
        // Starts empty, so the failure audit in the catch block still has a user string if the
        // principal lookup throws.
        String loggedInUser = "";
        try
        {
            loggedInUser = securityContext.getUserPrincipal().getName();
            // The builder collects the text used both in the response message and in the audit
            // entry.
            StringBuilder builder = new StringBuilder( UPDATING_SETTINGS_MESSAGE );

            boolean itemsChanged = false;

            Map<String, Object> returnMap = new HashMap<>();
            Map<String, Object> newValuesReturnMap = new HashMap<>();

            // A null argument means that item was not sent and is left untouched. Only non-null
            // arguments count as changes.
            if( maxTransactionLog != null )
            {
                // The old value is read before the setter and the new value is read back after it,
                // so the message shows what the container actually holds. For example, sending 500
                // when the limit is 100 gives "Updating settings MaxTransactionLog From 100 To
                // 500" if the getter then returns 500.
                builder.append( " MaxTransactionLog From " ).append( this.configurationContainer.getMaxTransactionLog() );
                this.configurationContainer.setMaxTransactionLog( maxTransactionLog );
                builder.append( " To " ).append( this.configurationContainer.getMaxTransactionLog() );

                // Keys in this map are the names the override file and the JSON response use, and
                // they can differ from the parameter name. The HAR flag below is stored as
                // enableHarLog.
                newValuesReturnMap.put( "maxTransactionLog", this.configurationContainer.getMaxTransactionLog() );
                itemsChanged = true;
            }

            if( harLogEnabled != null )
            {
                builder.append( " HarLogEnabled From " ).append( this.configurationContainer.isHarLogEnabled() );
                this.configurationContainer.setHarLogEnabled( harLogEnabled );
                builder.append( " To " ).append( this.configurationContainer.isHarLogEnabled() );

                newValuesReturnMap.put( "enableHarLog", this.configurationContainer.isHarLogEnabled() );
                itemsChanged = true;
            }

            // Each item appends to the same builder in a fixed order: transaction log, then HAR
            // log, then pretty print.
            if( usePrettyPrint != null )
            {
                builder.append( " UsePrettyPrint From " ).append( this.configurationContainer.usingPrettyPrint() );
                this.configurationContainer.setUsePrettyPrint( usePrettyPrint );
                builder.append( " To " ).append( this.configurationContainer.usingPrettyPrint() );

                newValuesReturnMap.put( "usePrettyPrint", this.configurationContainer.usingPrettyPrint() );
                itemsChanged = true;
            }

            // True if at least one argument was non-null. A request that sends all nulls changes
            // nothing and takes the else branch.
            if( itemsChanged )
            {
                returnMap.put( "message", builder.toString() );
                returnMap.put( "newValues", newValuesReturnMap );
                // Only the items changed in this request are passed to be saved. The path comes
                // from the container's current config file.
                YamlUtils.saveOverrides( configurationContainer.getConfigFilePath(), newValuesReturnMap );
                this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), builder.toString(),
                        AuditLog.ActivityResult.SUCCESS) );
                return SvpServerResponse.jsonOK( JsonOutput.output( returnMap ), Response.Status.OK.getStatusCode() );
            }
            else
            {
                // An empty update is still audited, as a FAILURE with the fixed text and no
                // exception message.
                this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(),
                        NO_CONFIG_ITEM_MESSAGE + " supplied", AuditLog.ActivityResult.FAILURE));
                // The response is built from the exception, so its status and body depend on how
                // SvpServerResponse maps an IllegalArgumentException.
                return SvpServerResponse.respond( new IllegalArgumentException(
                        "No config item to change supplied" ) );
            }
        }
        catch( Exception e )
        {
            // Any exception from the principal lookup, a setter, the save or the serialization is
            // audited with its message and returned through the same exception mapping.
            this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond( e );
        }
    }

    /**
     * Same template as updateConfigItem, applied to the HAR log retention settings: whether old
     * logs are removed, and how long logs are kept in which unit.
     */
    @RequiresAuthentication @AllowedUsers
    @Override
    public Response updateHarLogConfigItem(Boolean removeOldHarLogsEnabled, Integer keepHarLogTime, String keepHarLogUnit, SecurityContext securityContext, HttpServletRequest httpServletRequest)
    {
        String loggedInUser = "";
        try
        {
            loggedInUser = securityContext.getUserPrincipal().getName();
            StringBuilder builder = new StringBuilder( UPDATING_SETTINGS_MESSAGE );

            boolean itemsChanged = false;

            Map<String, Object> returnMap = new HashMap<>();
            Map<String, Object> newValuesReturnMap = new HashMap<>();

            if( removeOldHarLogsEnabled != null )
            {
                builder.append( " RemoveOldHarLogsEnabled From " ).append( this.configurationContainer.isRemoveOldHarLogsEnabled() );
                this.configurationContainer.setRemoveOldHarLogsEnabled( removeOldHarLogsEnabled );
                builder.append( " To " ).append( this.configurationContainer.isRemoveOldHarLogsEnabled() );

                // Stored under enableRemoveOldHarLogs rather than the parameter name.
                newValuesReturnMap.put( "enableRemoveOldHarLogs", this.configurationContainer.isRemoveOldHarLogsEnabled() );
               itemsChanged = true;
            }

            if( keepHarLogTime != null )
            {
                builder.append( " KeepHarLogTime From " ).append( this.configurationContainer.getKeepHarLogTime() );
                this.configurationContainer.setKeepHarLogTime( keepHarLogTime );
                builder.append( " To " ).append( this.configurationContainer.getKeepHarLogTime() );

                newValuesReturnMap.put( "keepHarLogTime", this.configurationContainer.getKeepHarLogTime() );
                itemsChanged = true;
            }

            // The unit string is handed to the container as is. Nothing in this method checks its
            // value.
            if( keepHarLogUnit != null )
            {
                builder.append( " KeepHarLogUnit From " ).append( this.configurationContainer.getKeepHarLogUnit() );
                this.configurationContainer.setKeepHarLogUnit( keepHarLogUnit );
                builder.append( " To " ).append( this.configurationContainer.getKeepHarLogUnit() );

                newValuesReturnMap.put( "keepHarLogUnit", this.configurationContainer.getKeepHarLogUnit() );
                itemsChanged = true;
            }

            if (itemsChanged)
            {
                returnMap.put( "message", builder.toString() );
                returnMap.put( "newValues", newValuesReturnMap );
                YamlUtils.saveOverrides( configurationContainer.getConfigFilePath(), newValuesReturnMap );
                this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), builder.toString(),
                        AuditLog.ActivityResult.SUCCESS) );
                return SvpServerResponse.jsonOK( JsonOutput.output( returnMap ), Response.Status.OK.getStatusCode() );
            }
            else
            {
                // Both the audit entry and the exception carry the HAR-specific text, unlike the
                // general update.
                this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(),
                        "No har config item to change supplied", AuditLog.ActivityResult.FAILURE));
                return SvpServerResponse.respond( new IllegalArgumentException( "No har config item to change supplied" ) );
            }
        }
        catch( Exception e )
        {
            this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond( e );
        }
    }

    /**
     * Returns the container's session option map as JSON with status 200.
     */
    @RequiresAuthentication @AllowedUsers
    @Override
    public Response getSessionTimeoutOption( SecurityContext securityContext, HttpServletRequest httpServletRequest )
    {
        try
        {
            return SvpServerResponse.jsonOK( JsonOutput.output( this.configurationContainer.getSessionOptions() ),
                    Response.Status.OK.getStatusCode() );
        }
        catch( Exception e )
        {
            // The audit text comes from the class's message bundle rather than from a literal.
            this.eventBus.postAsync(
                    new VirtServerAuditMessage(Audit.Action.CONFIG_UPDATE,
                            messages.get("ConfigResourceV3.Unable.Load.Configuration"),
                            AuditLogEntry.ResultEnum.FAILURE) );
            return SvpServerResponse.respond( e );
        }
    }

    @RequiresAuthentication @AllowedUsers( Role.ADMIN )
    @Override
    public Response setTimeoutOptions(Integer sessionTimeoutLimit, Boolean sessionTimeLimitEnabled, Integer idleTimeout, SecurityContext securityContext, HttpServletRequest httpServletRequest)
    {
        String loggedInUser = "";
        try
        {
            loggedInUser = securityContext.getUserPrincipal().getName();
            StringBuilder builder = new StringBuilder( UPDATING_SETTINGS_MESSAGE );

            boolean itemsChanged = false;

            Map<String, Object> returnMap = new HashMap<>();
            Map<String, Object> newValuesReturnMap = new HashMap<>();

            if( sessionTimeoutLimit != null )
            {
                builder.append( " sessionTimeoutLimit From " ).append( this.configurationContainer.getSessionTimeoutLimit() );
                this.configurationContainer.setSessionTimeoutLimit( sessionTimeoutLimit );
                // The "To" part echoes the argument. If the setter adjusted the value, the message
                // would not show it.
                builder.append( " To " ).append( sessionTimeoutLimit );

                // The map gets the argument as sent, so that value is what goes to the override
                // file and the response.
                newValuesReturnMap.put( "sessionTimeoutLimit", sessionTimeoutLimit );
                itemsChanged = true;
            }

            if( sessionTimeLimitEnabled != null )
            {
                builder.append( " sessionTimeLimitEnabled From " ).append( this.configurationContainer.isSessionTimeLimitEnabled() );
                this.configurationContainer.setSessionTimeLimitEnabled( sessionTimeLimitEnabled );
                builder.append( " To " ).append( sessionTimeLimitEnabled );

                newValuesReturnMap.put( "sessionTimeLimitEnabled", sessionTimeLimitEnabled );
                itemsChanged = true;
            }

            if( idleTimeout != null )
            {
                builder.append( " idleTimeout From " ).append( this.configurationContainer.getIdleTimeout() );
                this.configurationContainer.setIdleTimeout( idleTimeout );
                builder.append( " To " ).append( idleTimeout );

                newValuesReturnMap.put( "idleTimeout", idleTimeout );
                itemsChanged = true;
            }

            if( itemsChanged )
            {
                returnMap.put( "message", builder.toString() );
                returnMap.put( "newValues", newValuesReturnMap );
                YamlUtils.saveOverrides( configurationContainer.getConfigFilePath(), newValuesReturnMap );
                this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), builder.toString(),
                        AuditLog.ActivityResult.SUCCESS) );
                return SvpServerResponse.jsonOK( JsonOutput.output( returnMap ), Response.Status.OK.getStatusCode() );
            }
            else
            {
                // Unlike updateConfigItem, the text here has no " supplied" suffix, and the same
                // text becomes the exception message.
                this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), NO_CONFIG_ITEM_MESSAGE, AuditLog.ActivityResult.FAILURE));
                return SvpServerResponse.respond( new IllegalArgumentException( NO_CONFIG_ITEM_MESSAGE ) );
            }
        }
        catch( Exception e )
        {
            // The audit records the user gathered so far, which is still empty if the principal
            // lookup itself failed.
            this.eventBus.postAsync(new ConfigUpdatedMessage(loggedInUser, Instant.now(), httpServletRequest.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond( e );
        }
    }
}
