/*
 * Serves the /api/v3/info REST endpoints and records the server's audit trail. Requests read the
 * activity and audit logs through the injected AuditDAO, return build details loaded from the
 * build.properties resource, and read or change the friendly server name kept in StringProperties.
 * Handler methods receive event-bus messages for deployments, starts, stops, configuration, HAR
 * logs and licenses, and write each one as a single audit row. A background task started by
 * runUpdatingTask fetches a version file over HTTP and swaps the cached release notes under a
 * write lock, while getReleaseNotes reads that cache under the read lock.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.UISupport;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.readyapi.license.events.SlmLicenseInstalledMessage;
import com.welvitro.readyapi.license.events.SlmLicenseLostMessage;
import com.welvitro.readyapi.license.events.SlmLicenseRecoveredMessage;
import com.welvitro.readyapi.license.events.SlmLicenseUninstalledMessage;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.ConfigUpdatedMessage;
import com.welvitro.servicev.event.HarLogsRemovedMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.AuditDAO;
import com.welvitro.virtserver.db.properties.StringProperties;
import com.welvitro.virtserver.event.HarLogsFetchedMessage;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v3.InfoApi;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.resources.RequestUtil;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Audit.Action;
import com.welvitro.virtserver.resources.model.ReleaseNotesResponse;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.utils.VersionUtils;
import com.welvitro.virtserver.resources.v3.response.Artifact;
import com.welvitro.virtserver.resources.v3.response.VirtServerUpdates;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.exceptions.UniversalResponseException;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v3/info")
@ReadyApiEventHandler
public class InfoResourceV3 extends InfoApi {
    /**
     * Response key that wraps the values a setter changed, giving a body like {"newValues":
     * {...}}.
     */
    private static final String newValuesKey = "newValues";
    /**
     * System property naming the address of the published version file.
     */
    public static final String RELEASE_NOTES_URL_PROPERTY = "virtserver.releaseNotesUrl";
    /**
     * Keys of the JSON map returned by getServerName; friendlyName is also the request field read
     * by setServerName.
     */
    private static final String uniqueNameKey = "uniqueName";
    private static final String friendlyNameKey = "friendlyName";

    /**
     * Error texts; the last two match the length check and the character check in
     * validateServerName.
     */
    private static final String noFriendlyNameMessage = "No friendlyName item to change";
    private static final String nameLengthMessage = "The name must be 1 - 50 characters long.";
    private static final String nameCharsMessage = "The name must contain only these symbols: alpha numeric, underscore, dash, space.";

    /**
     * Filled by readBuildProperty from the build.properties classpath resource and shared by all
     * instances, since it is static.
     */
    private static final Properties buildProperties = new Properties();
    private static final Logger logger = LoggerFactory.getLogger(InfoResourceV3.class);
    private static final MessageSupport messages = MessageSupport.getMessages(InfoResourceV3.class);
    /**
     * Static, yet assigned from configuration by each constructor call; caps how many entries
     * getActivityLog asks the DAO for.
     */
    private static int maxActivityLog;

    private final AuditDAO auditDao;
    private final static int updateIntervalMinutes = 30;
    private final static int downloadTimeoutMillis = 30000;
    /**
     * Guards releaseNotes: the updating task writes under the write lock, getReleaseNotes reads
     * under the read lock.
     */
    private ReadWriteLock releaseNotesLock = new ReentrantReadWriteLock();
    /**
     * Stays null until a fetch finds a newer version, and returns to null when a later fetch finds
     * none; null makes getReleaseNotes report the running version instead.
     */
    private ReleaseNotesResponse releaseNotes = null;

    @Inject
    public InfoResourceV3(AuditDAO auditDao, VirtServerConfiguration configuration) {
        this.auditDao = auditDao;
        maxActivityLog = configuration.getMaxActivityLog();
        logger.debug("Initialized Info resource with maxActivityLogCount " + maxActivityLog);
    }

    /**
     * Returns up to maxActivityLog entries in the v1 audit format as JSON; any exception is turned
     * into an error response by SvpServerResponse.respond.
     */
    public Response getActivityLog(SecurityContext securityContext, HttpServletRequest servletRequest) throws NotFoundException {
        try {
            return SvpServerResponse.jsonOK(JsonOutput.output(auditDao.getV1AuditInfo(maxActivityLog)));
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Built by buildAboutInfo on the first request, then the same map is returned every time
     * after.
     */
    private Map<String, Object> aboutInfo;

    /**
     * Synchronized so concurrent first requests build the map only once; build keys missing from
     * the properties show as "UNKNOWN".
     */
    private synchronized Map<String, Object> buildAboutInfo() {
        if (aboutInfo == null) {
            aboutInfo = new HashMap<>();
            aboutInfo.put("name", "VirtServer");
            aboutInfo.put("version", getVersion());
            aboutInfo.put("build-number", getBuildNumber());
            aboutInfo.put("build-timestamp", getBuildDate());
        }
        return aboutInfo;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getReleaseNotes(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            // The read lock lets requests run at the same time. They wait only while the update
            // task holds the write lock, which covers only the replacement of the cached notes.
            releaseNotesLock.readLock().lock();
            ReleaseNotesResponse cachedReleaseNotes = getCachedReleaseNotes();
            // Null means no fetch has finished yet or none found a newer version; the response
            // then carries only the running version, so clients always get a body.
            if (cachedReleaseNotes == null) {
                cachedReleaseNotes = new ReleaseNotesResponse(getVersion());
            }
            return SvpServerResponse.respond(200, JsonOutput.output(cachedReleaseNotes));
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        } finally {
            // Unlocking in finally keeps a failed serialization from leaving the read lock held,
            // which would block the update task's write lock indefinitely.
            releaseNotesLock.readLock().unlock();
        }
    }
    /**
     * Callers are expected to hold releaseNotesLock; these accessors do no locking of their own.
     */
    private ReleaseNotesResponse getCachedReleaseNotes() {
        return releaseNotes;
    }

    private void setCachedReleaseNotes(ReleaseNotesResponse releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    @Override
    public Response getAboutInformation(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            return SvpServerResponse.jsonOK(JsonOutput.output(buildAboutInfo()), Response.Status.OK.getStatusCode());
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    @Override
    public Response getServerName(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            Map<String, Object> names = new HashMap<>();
            StringProperties props = StringProperties.getInstance();

            // Both values default to null when the property is unset, and a null is put into the
            // map as is.
            String uniqueName = props.getProperty("virtserver-unique-id", null);
            String friendlyName = props.getProperty("virtserver-friendly-name", null);
            names.put(uniqueNameKey, uniqueName);
            names.put(friendlyNameKey, friendlyName);

            return SvpServerResponse.jsonOK(JsonOutput.output(names), Response.Status.OK.getStatusCode());
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Length is checked first, so "" fails with the length message even though the pattern alone
     * would match an empty string. The pattern allows ASCII letters, digits, underscore, space and
     * dash: "Test Server_1" passes, "srv.1" fails on the dot, and a 51-character name fails on
     * length.
     */
    private void validateServerName(String name) throws UniversalResponseException {
        int len = name.length();
        if (len == 0 || len > 50) {
            throw new UniversalResponseException(400, nameLengthMessage);
        }

        Pattern p = Pattern.compile("[a-zA-Z0-9_ -]*");
        Matcher m = p.matcher(name);
        if (!m.matches()) {
            throw new UniversalResponseException(400, nameCharsMessage);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers({Role.ADMIN})
    public Response setServerName(SecurityContext securityContext, HttpServletRequest servletRequest) {
        try {
            // Reads the request body as a property map; only its friendlyName entry is used.
            Object rawProp = RequestUtil.readProperties(servletRequest.getInputStream()).get(friendlyNameKey);
            Map<String, Object> content = new HashMap<>();
            Map<String, Object> newNames = new HashMap<>();
            // A missing or non-string value, such as a number, is rejected before validation; the
            // catch below turns the IllegalArgumentException into the error response.
            if (rawProp == null || !(rawProp instanceof String)) {
                throw new IllegalArgumentException(noFriendlyNameMessage);
            }

            String friendlyName = (String) rawProp;
            validateServerName(friendlyName);
            StringProperties props = StringProperties.getInstance();
            // Stored only after validation passes, so a rejected name leaves the previous one in
            // place.
            props.setProperty("virtserver-friendly-name", friendlyName);

            // report about the result
            newNames.put(friendlyNameKey, friendlyName);
            // Echoes the stored name as {"newValues": {"friendlyName": name}}.
            content.put(newValuesKey, newNames);
            return SvpServerResponse.jsonOK(JsonOutput.output(content), Response.Status.OK.getStatusCode());
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    @Override
	@RequiresAuthentication
    @AllowedUsers
	public Response getAuditLog(Integer limit, Long fromTime, Long toTime, Boolean ascending, SecurityContext securityContext, HttpServletRequest servletRequest) {
		try {
			// Passes null as the deployment id, where getAuditLogByDeploymentID passes the id from
			// its path.
			return SvpServerResponse.jsonOK(JsonOutput.output(getAuditLogsFromDB(null, limit, fromTime, toTime, ascending)));
		} catch (Exception e) {
			return SvpServerResponse.respond(e);
		}
	}

    @Override
    @RequiresAuthentication
    @AllowedUsers
	public Response getAuditLogByDeploymentID(Long deploymentID, Integer limit, Long fromTime, Long toTime, Boolean ascending, SecurityContext securityContext, HttpServletRequest servletRequest) {
    	try {
    		return SvpServerResponse.jsonOK(JsonOutput.output(getAuditLogsFromDB(deploymentID, limit, fromTime, toTime, ascending)));
    	} catch (Exception e) {
    		return SvpServerResponse.respond(e);
    	}
	}

    /**
     * Picks one of four DAO queries: ascending or descending order, with or without a row limit. A
     * null ascending means descending, a null limit selects the overload without one, and null
     * times stay null. For example limit 10 with ascending null calls getAuditLogsDescending(id,
     * from, to, 10).
     */
    public List<AuditLogEntry> getAuditLogsFromDB(Long deploymentId, Integer limit, Long fromTime, Long toTime, Boolean ascending) {
        if (ascending == null) {
            ascending = false;
        }
        List<AuditLogEntry> resultLogs;
        Instant from = toInstant(fromTime);
        Instant to = toInstant(toTime);

        if (limit != null) {
            if (ascending) {
                resultLogs = auditDao.getAuditLogsAscending(deploymentId, from, to, limit);
            } else {
                resultLogs = auditDao.getAuditLogsDescending(deploymentId, from, to, limit);
            }
        } else {
            if (ascending) {
                resultLogs = auditDao.getAuditLogsAscending(deploymentId, from, to);
            } else {
                resultLogs = auditDao.getAuditLogsDescending(deploymentId, from, to);
            }
        }
        return resultLogs;
    }

    /**
     * Reads the value as milliseconds since the epoch: 1500 becomes the Instant 1.5 seconds after
     * it, and null stays null.
     */
    private Instant toInstant(Long time) {
        return time != null ? Instant.ofEpochMilli(time) : null;
    }

    /**
     * Keeps the first 16384 characters; StringUtils.substring returns null for null and leaves
     * shorter text whole, so a 20000-character text is stored as 16384 and a 100-character text
     * unchanged.
     */
    private String truncateExtraInfo(String extraInformation) {
        return StringUtils.substring(extraInformation, 0, 16384);
    }

    @Handler
    public void handleVirtServerAuditMessage(VirtServerAuditMessage message) {
        final AuditLogEntry logEntry = message.getAuditLogEntry();
        auditDao.insertAudit(
                logEntry.getUserName(),
                logEntry.getDateTime().toInstant(),
                logEntry.getAction(),
                logEntry.getResult().name(),
                logEntry.getClientHost(),
                logEntry.getDescription(),
                logEntry.getDeploymentId(),
                truncateExtraInfo(logEntry.getExtraInformation()));
    }

    /**
     * Handlers below map a message onto insertAudit in the order user, time, action, result,
     * client host, description (the virt name), deployment id, extra information.
     */
    @Handler
    public void handleRemoteVirtStartMessage(HttpRemoteVirtStartMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getStartTime(), Action.START.toString(), message.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo(message.getExtraInformation()));
        logger.trace("Added start event");
    }

    @Handler
    public void handleVirtAutoStartedMessage(VirtAutoStartedMessage virtAutoStartedMessage) {
        // The auto-start message carries no remote host, so an empty host is recorded.
        auditDao.insertAudit(
                virtAutoStartedMessage.getUserID(),
                virtAutoStartedMessage.getStartTime(),
                Action.AUTO_START.toString(),
                virtAutoStartedMessage.getResult(),
                "",
                virtAutoStartedMessage.getVirtName(),
                virtAutoStartedMessage.getDeploymentID(),
                virtAutoStartedMessage.getExtraInfo()
        );

        logger.trace("Added autostart event");
    }

    @Handler
    public void handleRemoteVirtStopMessage(HttpRemoteVirtStopMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getStopTime(), Action.STOP.toString(), message.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo(message.getExtraInformation()));
        logger.trace("Added stop event");
    }

    @Handler
    public void handleVirtDeployedMessage(VirtDeployedMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getDeployedTime(), Action.DEPLOY.toString(), message.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo(message.getExtraInformation()));
        logger.trace("Added add event");
    }

    @Handler
    public void handleVirtReDeployedMessage(VirtRedeployedMessage message) {
        // Redeploys and metadata updates both store Action.UPDATE, so the audit action alone does
        // not tell them apart.
        auditDao.insertAudit(message.getUserID(), message.getReDeployedTime(), Action.UPDATE.toString(), message.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo(message.getExtraInformation()));
        logger.trace("Added update event");
    }

    @Handler
    public void handleRemoteVirtRemovedMessage(RemoteVirtRemovedMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getRemovedTime(), Action.DEPLOYMENT_REMOVE.toString(), message.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo(message.getExtraInformation()));
        logger.trace("Added remove event");
    }

    @Handler
    public void handleVirtMetadataUpdatedMessage(VirtMetadataUpdatedMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getUpdatedTime(), Action.UPDATE.toString(), message.getResult().toString(), message.getRemoteHost(), message.getVirtName(), message.getDeploymentID(), truncateExtraInfo(message.getExtraInformation()));
        logger.trace("Added update metadata event");
    }

    @Handler
    public void handleConfigUpdatedMessage(ConfigUpdatedMessage message) {
        // Server-wide events have no virt, so they are recorded with an empty name and deployment
        // id -1.
        auditDao.insertAudit(message.getUserID(), message.getTime(), Action.CONFIG_UPDATE.toString(), message.getResult().toString(), message.getRemoteHost(), "", -1L, truncateExtraInfo(message.getConfigInformation()));
        logger.trace("Added config update event");
    }

    @Handler
    public void handleHarLogsRemovedMessage(HarLogsRemovedMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getRemoveTime(), Action.HAR_REMOVE.toString(), message.getResult().toString(), message.getRemoteHost(), "", -1L, truncateExtraInfo(message.getRemoveInformation()));
        logger.trace("Added har log removed message");
    }

    @Handler
    public void handleHarLogsFetchedMessage(HarLogsFetchedMessage message) {
        auditDao.insertAudit(message.getUserID(), message.getFetchTime(), Action.HAR_FETCH.toString(), message.getResult().toString(), message.getRemoteHost(), "", -1L, truncateExtraInfo(message.getFetchInformation()));
        logger.trace("Added har log fetched message");
    }

    @Handler
    public void handleSlmLicenseLostMessage(SlmLicenseLostMessage message) {
        // License messages carry no user, host or time, so empty strings and the moment of
        // handling are stored; a lost license is recorded as a successful uninstall.
        auditDao.insertAudit("", Instant.now(), Action.LICENSE_UNINSTALL.toString(), AuditLog.ActivityResult.SUCCESS.toString(), "", "", -1L, truncateExtraInfo(message.getMessage()));
        logger.trace("Slm license was lost");
    }

    /**
     * A recovered license is recorded as a successful install.
     */
    @Handler
    public void handleSlmLicenseRecoveredMessage(SlmLicenseRecoveredMessage message) {
        auditDao.insertAudit("", Instant.now(), Action.LICENSE_INSTALL.toString(), AuditLog.ActivityResult.SUCCESS.toString(), "", "", -1L, truncateExtraInfo(message.getMessage()));
        logger.trace("Slm license was lost");
    }

    @Handler
    public void handleSlmLicenseInstalledMessage(SlmLicenseInstalledMessage message) {
        // The result follows wasSuccessful: true gives SUCCESS, false gives FAILURE.
        auditDao.insertAudit("", Instant.now(), Action.LICENSE_INSTALL.toString(), message.wasSuccessful() ? AuditLog.ActivityResult.SUCCESS.toString() : AuditLog.ActivityResult.FAILURE.toString(), "", "", -1L, truncateExtraInfo(message.getMessage()));
    }

    @Handler
    public void handleSlmLicenseUninstalledMessage(SlmLicenseUninstalledMessage message) {
        auditDao.insertAudit("", Instant.now(), Action.LICENSE_UNINSTALL.toString(), message.wasSuccessful() ? AuditLog.ActivityResult.SUCCESS.toString() : AuditLog.ActivityResult.FAILURE.toString(), "", "", -1L, truncateExtraInfo(message.getMessage()));
    }

    /**
     * Each call creates its own single-thread scheduler; the first run starts at once and each
     * later one 30 minutes after the previous one finishes. A second call would start a second,
     * parallel fetch schedule.
     */
    public void runUpdatingTask() {
        try {
            ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.scheduleWithFixedDelay(new VirtServerUpdatingTask(), 0, updateIntervalMinutes, TimeUnit.MINUTES);
        } catch (Exception e) {
            logger.warn(messages.get("InfoResource.Unable.To.Update.Version"));
        }
    }

    /**
     * An inner class, so it reaches the enclosing instance's lock and cache.
     */
    class VirtServerUpdatingTask implements Runnable {

        @Override
        public void run() {
            try {
                // Download and parsing happen before the lock is taken, so readers wait only for
                // the assignment; a null result replaces the cache as well.
                ReleaseNotesResponse releaseNotes = fetchLatestReleaseNotes();
                releaseNotesLock.writeLock().lock();
                try {
                    setCachedReleaseNotes(releaseNotes);
                } finally {
                    releaseNotesLock.writeLock().unlock();
                }
            } catch (Exception e) {
                // Catching every exception keeps the schedule alive, because
                // scheduleWithFixedDelay cancels later runs once a run throws; a failure here only
                // logs and the next run still happens.
                logger.warn(messages.get("InfoResource.Unable.To.Update.Version"));
            }
        }

        /**
         * Takes the address from the system property, falling back to a built-in default. Returns
         * null when the file has no latestVersion or when VersionUtils does not report it as
         * greater than the build version.
         */
        private ReleaseNotesResponse fetchLatestReleaseNotes() throws IOException {
            String url = System.getProperty(RELEASE_NOTES_URL_PROPERTY, "https://downloads.example/version-update/virtserver-updates.json");
            String res = downloadText(new URL(url));

            ObjectMapper objectMapper = new ObjectMapper();
            // Unknown fields in the file are ignored, so extra fields in the published file don't
            // break parsing.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            VirtServerUpdates versionInfo = objectMapper.readValue(res, VirtServerUpdates.class);

            ReleaseNotesResponse notesResponse = null;
            String latestVersion = versionInfo.getLatestVersion();
            Map<String, Artifact> artifacts = versionInfo.getArtifacts();
            String baseUrl = versionInfo.getBaseUrl();

            if (latestVersion != null && VersionUtils.isNewVersionGreaterThanCurrentVersion(InfoResourceV3.getVersion(), latestVersion)) {
                String notImplemented = "";
                String downloadLink = null;
                String releaseNoteLink = null;

                // Links need both artifacts and baseUrl; without them the response carries only
                // the version.
                if (artifacts != null && artifacts.size() > 0 && baseUrl != null) {
                    Artifact artifact;
                    // The artifact key follows the host OS: "macOS", "linux", and "winX64" for
                    // anything else.
                    if (UISupport.isMac()) {
                        artifact = artifacts.get("macOS");
                    } else if (UISupport.isLinux()) {
                        artifact = artifacts.get("linux");
                    } else {
                        artifact = artifacts.get("winX64");
                    }

                    // Plain concatenation, so baseUrl must already end with its separator. For
                    // example, "dl/" + "setup.exe" gives "dl/setup.exe". Without an artifact for
                    // this system the links stay null.
                    if (artifact != null) {
                        downloadLink = baseUrl + artifact.getFileName();
                        String whatsNewPage = artifact.getWhatsNew();
                        if (whatsNewPage != null) {
                            releaseNoteLink = notImplemented;
                        }
                    }

                }

                notesResponse = new ReleaseNotesResponse(latestVersion, releaseNoteLink, downloadLink);
            }
            return notesResponse;
        }

        /**
         * Connect and read each time out after 30 seconds. Lines are joined with "\n", so the text
         * ends with one, and bytes decode with the platform default charset. disconnect runs even
         * when reading fails.
         */
        private String downloadText(URL url) throws IOException {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(downloadTimeoutMillis);
            con.setReadTimeout(downloadTimeoutMillis);

            StringBuilder content = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine + "\n");
                }
            } finally {
                con.disconnect();
            }

            return content.toString();
        }
    }

    public static String getVersion() {
        return readBuildProperty("build.version");
    }

    private static String getBuildDate() {
        return readBuildProperty("build.date");
    }

    private static String getBuildNumber() {
        return readBuildProperty("build.number");
    }

    /**
     * Loads the whole build.properties file whenever the requested key is absent, so a key still
     * missing after loading returns "UNKNOWN" and triggers another load on its next call. An
     * IOException is logged, not thrown.
     */
    private static String readBuildProperty(String name) {
        if (!buildProperties.containsKey(name)) {
            try (InputStream propStream = InfoResourceV3.class.getResourceAsStream("/build.properties")) {
                buildProperties.load(propStream);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

        Object res = buildProperties.get(name);
        if (res != null) {
            return res.toString();
        }

        return "UNKNOWN";
    }
}
