/*
 * Lists the HAR log files in the virtualization log directory that pass a caller-supplied filter,
 * then either deletes them or streams them back as one zip archive. Before each file is deleted or
 * copied, the engine is asked to rotate the log with that file name. Every outcome is reported as
 * an audit message, posted asynchronously on the event bus with the user name and host. The caller
 * gets a JAX-RS response whose status encodes that outcome.
 */
package com.welvitro.virtserver.service;

import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.servicev.event.HarLogsRemovedMessage;
import com.welvitro.virtserver.event.HarLogsFetchedMessage;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import joptsimple.internal.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HarService {
    public static final String NO_FILES_FOUND_MESSAGE = "No files found with specified names";
    public static final String COULD_NOT_READ_LOG_FILES_MESSAGE = "Could not read har log files";
    public static final String HAR_LOGS_ZIP_FILENAME = "har-logs.zip";
    private static final String SEPARATOR = ", ";
    private static final Logger LOG = LoggerFactory.getLogger(HarService.class);

    private final ReadyApiEventBus eventBus;
    private final HttpVirtEngine virtEngine;

    @Inject
    public HarService(ReadyApiEventBus eventBus, HttpVirtEngine virtEngine) {
        this.eventBus = eventBus;
        this.virtEngine = virtEngine;
    }

    /**
     * Status rules: 404 when the filter matches nothing, and 500 when the directory cannot be
     * opened or no match could be deleted. Otherwise the status comes from respondToRemoval, which
     * returns 200 or 202.
     */
    public Response removeFiltered(DirectoryStream.Filter<Path> filter, String userName, String host) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(ReadyApiPaths.readyApiVirtLogDir(), filter)) {
            Iterator<Path> iterator = stream.iterator();

            // This check comes before any deletion, so an empty match gives 404 instead of the
            // "Could not delete any files" 500 below.
            if (!iterator.hasNext()) {
                eventBus.postAsync(new HarLogsRemovedMessage(userName, Instant.now(), host, "The har log file does not exist", AuditLog.ActivityResult.FAILURE));
                return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode());
            }

            List<String> failed = new ArrayList<>();
            List<String> deleted = new ArrayList<>();

            // Files are handled one at a time. An IOException on one file records its name in
            // failed, and the loop carries on with the next file.
            iterator.forEachRemaining(p -> {
                try {
                    String fileName = p.getFileName().toString();
                    // Rotation runs before Files.delete, so the engine is told about the name even
                    // for a file whose deletion then fails.
                    virtEngine.rotateHarLogFileByHarLogFileName(fileName);
                    Files.delete(p);
                    deleted.add(fileName);
                } catch (IOException e) {
                    failed.add(p.getFileName().toString());
                }
            });

            if (!deleted.isEmpty()) {
                return respondToRemoval(deleted, failed, userName, host);
            }
            eventBus.postAsync(new HarLogsRemovedMessage(userName, Instant.now(), host, "Could not delete any files", AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        } catch (IOException e) {
            eventBus.postAsync(new HarLogsRemovedMessage(userName, Instant.now(), host, "The har log file directory could not be opened", AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    /**
     * This is only reached when at least one file was deleted. Both branches post a SUCCESS audit,
     * and partial success is signalled by 202 instead of 200. Example: if a.har is deleted and
     * b.har fails, the message is "Deleted files: a.har and failed to delete files: b.har", the
     * status is 202 and the body lists only a.har.
     */
    private Response respondToRemoval(List<String> deleted, List<String> failed, String userName, String host) {
        StringBuilder sb = new StringBuilder();
        sb.append("Deleted files: ").append(Strings.join(deleted, SEPARATOR));
        if (failed.isEmpty()) {
            eventBus.postAsync(new HarLogsRemovedMessage(userName, Instant.now(), host, sb.toString(), AuditLog.ActivityResult.SUCCESS));
            return SvpServerResponse.jsonOK(JsonOutput.output(deleted));
        }

        sb.append(" and failed to delete files: ").append(Strings.join(failed, SEPARATOR));
        eventBus.postAsync(new HarLogsRemovedMessage(userName, Instant.now(), host, sb.toString(), AuditLog.ActivityResult.SUCCESS));
        return SvpServerResponse.jsonOK(JsonOutput.output(deleted), 202);
    }

    /**
     * Returns 404 when nothing matches and 500 when the directory cannot be read. Otherwise it
     * returns 200 with a body that is produced only when the runtime writes the response.
     */
    public Response fetchFiltered(DirectoryStream.Filter<Path> filter, String userName, String host) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(ReadyApiPaths.readyApiVirtLogDir(), filter)) {
            // The paths are copied into a list because try-with-resources closes the
            // DirectoryStream when this method returns, which is before the streaming body runs.
            List<Path> paths = collectPaths(stream);
            if (paths.isEmpty()) {
                eventBus.postAsync(new HarLogsFetchedMessage(userName, Instant.now(), host, NO_FILES_FOUND_MESSAGE, AuditLog.ActivityResult.FAILURE));
                return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode());
            }
            StreamingOutput outputStream = createZipOutput(paths, userName, host);
            return buildZipResponse(outputStream);
        } catch (IOException e) {
            eventBus.postAsync(new HarLogsFetchedMessage(userName, Instant.now(), host, COULD_NOT_READ_LOG_FILES_MESSAGE, AuditLog.ActivityResult.FAILURE));
            LOG.error(COULD_NOT_READ_LOG_FILES_MESSAGE, e);
            return SvpServerResponse.respond(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    private List<Path> collectPaths(DirectoryStream<Path> stream) {
        return StreamSupport.stream(stream.spliterator(), false).collect(Collectors.toList());
    }

    /**
     * Nothing is read or rotated here; the lambda runs when the response entity is written to the
     * client. The audit message is posted after the loop with result SUCCESS, even if some files
     * failed.
     */
    private StreamingOutput createZipOutput(List<Path> paths, String userName, String host) {
        return os -> {
            List<String> fetched = new ArrayList<>();
            List<String> failed = new ArrayList<>();

            // Closing the ZipOutputStream finishes the archive and also closes the wrapped client
            // stream.
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os))) {
                for (Path path : paths) {
                    String fileName = path.getFileName().toString();
                    // Rotation sits outside the per-file try, so only an IOException from addToZip
                    // marks a file as failed and lets the loop continue.
                    virtEngine.rotateHarLogFileByHarLogFileName(fileName);
                    try {
                        addToZip(zos, path);
                        fetched.add(fileName);
                    } catch (IOException e) {
                        failed.add(fileName);
                    }
                }
                eventBus.postAsync(new HarLogsFetchedMessage(userName, Instant.now(), host, describeFetchResult(fetched, failed), AuditLog.ActivityResult.SUCCESS));
            }
        };
    }

    /**
     * Each entry is named by the bare file name, so the archive is flat. All paths come from one
     * directory listing, so the names cannot clash.
     */
    private void addToZip(ZipOutputStream zos, Path path) throws IOException {
        zos.putNextEntry(new ZipEntry(path.getFileName().toString()));
        Files.copy(path, zos);
        zos.closeEntry();
    }

    /**
     * Example: fetched [a.har] and failed [] give "Fetched files: a.har". With failed [b.har], "
     * and failed to fetch files: b.har" is appended.
     */
    private String describeFetchResult(List<String> fetched, List<String> failed) {
        StringBuilder sb = new StringBuilder();
        sb.append("Fetched files: ").append(Strings.join(fetched, SEPARATOR));
        if (!failed.isEmpty()) {
            sb.append(" and failed to fetch files: ").append(Strings.join(failed, SEPARATOR));
        }
        return sb.toString();
    }

    /**
     * The Content-Disposition header makes clients save the body under the name har-logs.zip.
     */
    private Response buildZipResponse(StreamingOutput output) {
        Response.ResponseBuilder ok = Response.status(Response.Status.OK.getStatusCode())
                .header("Content-Type", "application/zip")
                .header("Content-Disposition", "attachment; filename=\"" + HAR_LOGS_ZIP_FILENAME + "\"");
        ok.entity(output);
        return ok.build();
    }
}
