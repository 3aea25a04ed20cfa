/*
 * Lets administrators list, delete and download HAR log files kept in the virt log directory.
 * Listing reads the directory itself, while deletion and download each build a DirectoryStream
 * filter on file names and pass it to HarService with the caller's name and remote host. Every
 * failure path posts a HarLogsRemovedMessage marked FAILURE through the event bus asynchronously,
 * including failures while listing or fetching, and then turns the error into a response through
 * SvpServerResponse.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.HarLogsRemovedMessage;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.gen.resource.api.v2.HarApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.HarLogFile;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;
import com.welvitro.virtserver.service.HarService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1.2/har")
public class HarResourceV2 extends HarApi {
    private static final Logger log = LoggerFactory.getLogger(HarResourceV2.class);
    /**
     * Does the actual removal and fetching over the log directory for any filter it is given.
     */
    private final HarService harService;
    /**
     * Receives the audit failure messages; postAsync keeps the request from waiting on their
     * handling.
     */
    private final ReadyApiEventBus eventBus;

    @Inject
    public HarResourceV2(ReadyApiEventBus eventBus, HarService harService) {
        this.eventBus = eventBus;
        this.harService = harService;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    @LicenseCheck(allowGracePeriod = true)
    public Response getFilesInformation(SecurityContext securityContext, HttpServletRequest request) {
        // Declared before the try so the catch blocks can still put a user into the audit message
        // when getUserPrincipal or getName throws.
        String user = "";
        try {
            user = securityContext.getUserPrincipal().getName();
            // try-with-resources closes the directory stream even when an early return or
            // exception leaves the block.
            try (DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(ReadyApiPaths.readyApiVirtLogDir())) {
                ArrayList<HarLogFile> files = new ArrayList<>();
                stream.forEach(path -> {
                    try {
                        // Files.size can fail on a single entry, for example one deleted between
                        // the directory read and this call. That entry is logged and left out
                        // rather than failing the whole listing.
                        files.add(new HarLogFile(path.getFileName().toString(), Files.size(path)));
                    } catch (IOException ignored) {
                        log.warn("Could not read information about file: " + path.getFileName().toString());
                    }
                });
                return SvpServerResponse.jsonOK(JsonOutput.output(files));
            } catch (IOException e) {
                eventBus.postAsync(new HarLogsRemovedMessage(user, Instant.now(), request.getRemoteHost(), "Could not read the HAR logs directory", AuditLog.ActivityResult.FAILURE));
                return SvpServerResponse.respond(500);
            }
        } catch (Exception e) {
            eventBus.postAsync(new HarLogsRemovedMessage(user, Instant.now(), request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response removeFile(String fileName, SecurityContext securityContext, HttpServletRequest request) {
        String user = "";
        try {
            user = securityContext.getUserPrincipal().getName();
            // Matches on the bare file name, not the full path, and only on exact equality, so
            // "a.har" never matches "A.har" or "a.har.bak".
            DirectoryStream.Filter<java.nio.file.Path> filter = (p) -> p.getFileName().toString().equals(fileName);
            return harService.removeFiltered(filter, user, request.getRemoteHost());
        } catch (Exception e) {
            eventBus.postAsync(new HarLogsRemovedMessage(user, Instant.now(), request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response removeFiles(List<String> fileNames, SecurityContext securityContext, HttpServletRequest request) {
        String user = "";
        try {
            user = securityContext.getUserPrincipal().getName();
            DirectoryStream.Filter<java.nio.file.Path> filter;
            // A missing body selects every file: the filter accepts all entries and the service
            // removes the whole directory's contents. An empty list is not null and matches
            // nothing.
            if (fileNames == null) {
                filter = (p) -> true;
            } else {
                filter = (p) -> fileNames.contains(p.getFileName().toString());
            }
            return harService.removeFiltered(filter, user, request.getRemoteHost());
        } catch (Exception e) {
            eventBus.postAsync(new HarLogsRemovedMessage(user, Instant.now(), request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    @LicenseCheck(allowGracePeriod = true)
    public Response fetchFiles(List<String> fileNames, SecurityContext securityContext, HttpServletRequest request) {
        // Unlike removeFiles, a missing list is rejected with 400 here before any principal lookup
        // or audit event, so a download never defaults to all files.
        if (fileNames == null) {
            return SvpServerResponse.respond(400, "No filenames provided in request body");
        }
        String user = "";
        try {
            user = securityContext.getUserPrincipal().getName();
            DirectoryStream.Filter<java.nio.file.Path> filter = (p) -> fileNames.contains(p.getFileName().toString());
            return harService.fetchFiltered(filter, user, request.getRemoteHost());
        } catch (Exception e) {
            eventBus.postAsync(new HarLogsRemovedMessage(user, Instant.now(), request.getRemoteHost(), e.getMessage(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(e);
        }
    }
}
