/*
 * On each run this job sends an OPTIONS request to the usage server's usageEvents endpoint. If
 * that request answers 200, it re-sends each stored usage event row as JSON through the publisher,
 * passing the row id along. The URL and Basic credentials are fixed in the constructor. When the
 * usage server is not configured they stay null, the reachability check fails, and nothing is
 * sent.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.UsageEventsDAO;
import com.welvitro.virtserver.db.model.UsageEventEntry;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendBackUpEventsJob implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SendBackUpEventsJob.class);
    private static final String OPTIONS_METHOD = "OPTIONS";

    private final UsageEventPublisher eventPublisher;
    private String usageEventsUrl;
    private String username;
    private String password;
    private final UsageEventsDAO eventsDao;

    @Inject
    public SendBackUpEventsJob(ConfigurationContainer config, UsageEventPublisher eventPublisher,
                               UsageEventsDAO eventsDao) {
        this.eventsDao = eventsDao;
        this.eventPublisher = eventPublisher;
        if (config.isUsageServerConfigured()) {
            usageEventsUrl = config.getUsageServerUrl() + "/usageEvents";
            // Each credential is read once from a system property here; if the property is unset,
            // a fixed default string is used instead.
            username = System.getProperty("usageServer.user") != null ?
                    System.getProperty("usageServer.user"): "USERNAME_PLACEHOLDER" ;
            password = System.getProperty("usageServer.password") != null ?
                    System.getProperty("usageServer.password"): "PASSWORD_PLACEHOLDER";
        }
    }

    @Override
    public void run() {
        // The reachability check comes first, so stored rows are not read while the server cannot
        // take them, and countEvents avoids a findAll on an empty table.
        if (isUsageServerReachable() && eventsDao.countEvents() > 0) {
            eventsDao.findAll().forEach(this::sendEvent);
        }
    }

    private void sendEvent(UsageEventEntry eventEntry) {
        JSONObject json = new JSONObject();
        try {
            // virtId is put into the JSON only when it has non-blank text; the other three fields
            // are added for every row.
            if (StringUtils.isNotBlank(eventEntry.getVirtId())) {
                json.put("virtId", eventEntry.getVirtId());
            }
            json.put("virtServerId", eventEntry.getVirtServerId());
            json.put("timeStamp", eventEntry.getTimeStamp());
            json.put("eventType", eventEntry.getEventType());
        } catch (JSONException exception) {
            logger.error("Unable to create event object.", exception);
        }
        eventPublisher.publishOldEventAndDeleteOnSuccess(json, eventEntry.getId());
    }

    private boolean isUsageServerReachable() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(usageEventsUrl).openConnection();
            // This setting applies to this connection only. It means a redirect answer counts as
            // unreachable.
            con.setInstanceFollowRedirects(false);

            // User and password are joined by a colon, UTF-8 encoded and Base64 encoded; for
            // example, user a and password b give "Basic YTpi".
            String usernameColonPassword = this.username + ":" + password;

            String basicAuthPayload = "Basic " + Base64.getEncoder().encodeToString(usernameColonPassword.getBytes(StandardCharsets.UTF_8));

            con.setRequestProperty("Authorization", basicAuthPayload);
            con.setRequestMethod(OPTIONS_METHOD);
            con.connect();

            // Only 200 counts as reachable. Any other status, or any exception while building the
            // URL or connecting, returns false, including the null URL of an unconfigured server.
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception exp) {
            return false;
        } finally {
            // The connection is released on every path, including the returns inside try and
            // catch.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
