/*
 * Sends usage events about virts to a configured usage server over HTTP, off the caller's thread.
 * Each public publish method first checks the configured flag, then submits work to the shared
 * thread pool. New events are built as JSON and POSTed, and when the POST throws or answers with a
 * status other than 200 or 201 the event is stored through the DAO, except server heartbeats.
 * Stored events are resent through publishOldEventAndDeleteOnSuccess, which PUTs them and deletes
 * the stored row only on a 200. Every request carries Basic credentials taken from system
 * properties or the default constants.
 */
package com.welvitro.virtserver.usage;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.ThreadPools;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.UsageEventsDAO;
import com.welvitro.virtserver.db.model.UsageEventEntry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageEventPublisher {

    public static final String DEFAULT_PASSPHRASE = "<usage-server-passphrase>";
    /**
     * Names of the system properties read once, in the constructor, to override the default user
     * and passphrase.
     */
    public static final String USAGE_SERVER_USER = "usageServer.user";
    public static final String USAGE_SERVER_PASSPHRASE = "usageServer.password";
    public static final String AUTHORIZATION = "Authorization";
    public static final String BASIC = "Basic ";

    public static final String USAGE_EVENTS_PATH = "/usageEvents";
    public static final String COLON = ":";
    public static final String VIRT_ID = "virtId";
    public static final String VIRT_SERVER_ID = "virtServerId";
    public static final String TIME_STAMP = "timeStamp";
    public static final String EVENT_TYPE = "eventType";
    public static final String DEFAULT_USER = "<usage-server-user>";

    private static final Logger logger = LoggerFactory.getLogger(UsageEventPublisher.class);
    private static final String VIRT_SERVER_ID_FILE = "virt-server-id.dat";
    private static final String RUNNING_VIRTS_KEY = "runningVirts";
    private static final String CONTENT_TYPE_HEADER = "content-type";
    private static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * The URL and credentials are set only when the server is configured. Every method that uses
     * them runs behind the same flag, so they are never read while still null.
     */
    private String usageEventsUrl;
    private String usageServerUser;
    private String usageServerPassword;
    private boolean usageServerConfigured = false;

    private final UsageEventsDAO usageEventsDAO;

    @Inject
    public UsageEventPublisher(ConfigurationContainer container, UsageEventsDAO usageEventsDAO) {
        this.usageEventsDAO = usageEventsDAO;
        // The flag is read once here. Later changes to the container's setting are not seen by
        // this instance.
        usageServerConfigured = container.isUsageServerConfigured();
        if (usageServerConfigured) {
            usageEventsUrl = container.getUsageServerUrl() + USAGE_EVENTS_PATH;
            usageServerUser = System.getProperty(USAGE_SERVER_USER) != null ? System.getProperty(USAGE_SERVER_USER) : DEFAULT_USER;
            usageServerPassword = System.getProperty(USAGE_SERVER_PASSPHRASE) != null ? System.getProperty(USAGE_SERVER_PASSPHRASE) : DEFAULT_PASSPHRASE;
        }
    }

    /**
     * Resends an event that was stored earlier. usageEventId is the DAO row removed once the
     * server accepts the PUT. Returns at once, and the result is only logged.
     */
    public void publishOldEventAndDeleteOnSuccess(JSONObject jsonEvent, long usageEventId) {
        if (usageServerConfigured) {
            ThreadPools.getThreadPool().submit(() -> putEventAndDeleteOnSuccess(jsonEvent, usageEventId));
        }
    }

    /**
     * A null or blank virtId leaves the virtId key out of the event. The JSON, its timestamp
     * included, is built when the pool task runs, not when this method is called.
     */
    public void publishEvent(EventType eventType, String virtId) {
        if (usageServerConfigured) {
            ThreadPools.getThreadPool().submit(() -> postEvent(buildEventJson(eventType, virtId, null)));
        }
    }

    /**
     * The list reference is captured by the task and read on the pool thread, so changes the
     * caller makes before the task runs show up in the event.
     */
    public void publishEvent(EventType eventType, String virtId, List<String> runningVirts) {
        if (usageServerConfigured) {
            ThreadPools.getThreadPool().submit(() -> postEvent(buildEventJson(eventType, virtId, runningVirts)));
        }
    }

    /**
     * A new client is created for each event and closed by try-with-resources. Any exception, such
     * as a refused connection, is logged and the event is stored so it can be resent later.
     */
    private void postEvent(JSONObject jsonEvent) {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPost request = createPostRequest(jsonEvent);
            HttpResponse response = client.execute(request);
            handleResponse(jsonEvent, response);
        } catch (Exception e) {
            logger.error("Published event: {}, Error message: {}", jsonEvent, e.getMessage());
            saveEventToDatabase(jsonEvent);
        }
    }

    /**
     * Only 200 counts as success here, while postEvent also accepts 201. Any other status or
     * exception leaves the stored row in place for another attempt and is never saved again, so
     * failures add no duplicate rows.
     */
    private void putEventAndDeleteOnSuccess(JSONObject jsonEvent, long usageEventId) {
        int responseCode = 0;
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpPut request = createPutRequest(jsonEvent);
            HttpResponse response = client.execute(request);
            responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                usageEventsDAO.delete(usageEventId);
                logger.debug("Published event: {}, response code: {}", jsonEvent, responseCode);
            }
        } catch (Exception e) {
            logger.error("Published event: {}, Error message: {}", jsonEvent, e.getMessage());
        }
    }

    /**
     * Heartbeat events are dropped rather than stored. If the event has no eventType key, for
     * example because building the JSON failed before that key was put, getString throws
     * JSONException, which is logged.
     */
    private void saveEventToDatabase(JSONObject jsonEvent) {
        try {
            if (!jsonEvent.getString(EVENT_TYPE).equalsIgnoreCase(EventType.SERVER_HB.eventType)) {
                Gson gson = new Gson();
                // Gson maps the event's JSON keys onto UsageEventEntry. Only the timestamp, server
                // id, virt id and type reach the DAO, and runningVirts is not stored.
                UsageEventEntry usageEvent = gson.fromJson(jsonEvent.toString(), UsageEventEntry.class);
                usageEventsDAO.insertUsageEvents(usageEvent.getTimeStamp(), usageEvent.getVirtServerId(),
                        usageEvent.getVirtId(), usageEvent.getEventType());
            }
        } catch (JSONException e) {
            logger.error("Unable to parse event.", e);
        }
    }

    private HttpPost createPostRequest(JSONObject jsonEvent) throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(usageEventsUrl);
        // The header value is "Basic " plus Base64 of "user:password". For user "a" and password
        // "b", "a:b" encodes to "YTpi".
        byte[] encodedCredentials = Base64.getEncoder().encode((usageServerUser + COLON + usageServerPassword)
                .getBytes(StandardCharsets.UTF_8));
        request.addHeader(AUTHORIZATION, BASIC + new String(encodedCredentials));
        request.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        StringEntity stringEntity = new StringEntity(jsonEvent.toString());
        request.setEntity(stringEntity);
        return request;
    }

    /**
     * Same headers and body as createPostRequest, differing only in the HTTP method, so the two
     * must be kept in step.
     */
    private HttpPut createPutRequest(JSONObject jsonEvent) throws UnsupportedEncodingException {
        HttpPut request = new HttpPut(usageEventsUrl);
        byte[] encodedCredentials = Base64.getEncoder().encode((usageServerUser + COLON + usageServerPassword)
                .getBytes(StandardCharsets.UTF_8));
        request.addHeader(AUTHORIZATION, BASIC + new String(encodedCredentials));
        request.addHeader(CONTENT_TYPE_HEADER, JSON_CONTENT_TYPE);
        StringEntity stringEntity = new StringEntity(jsonEvent.toString());
        request.setEntity(stringEntity);
        return request;
    }

    private void handleResponse(JSONObject jsonEvent, HttpResponse response) throws IOException {
        int responseCode = response.getStatusLine().getStatusCode();
        // Both 200 and 201 count as delivered. Any other code has its body read for the log, with
        // an empty string when there is no entity, and then the event is stored.
        if ((responseCode == 200) || (responseCode == 201)) {
            logger.debug("Published event: {}, response code: {}", jsonEvent, responseCode);
        } else {
            HttpEntity entity = response.getEntity();
            String responseString = entity == null ? "" : EntityUtils.toString(entity);
            logger.error("Published event: {}, response code: {}, response body: {}", jsonEvent, responseCode, responseString);
            saveEventToDatabase(jsonEvent);
        }
    }

    /**
     * On a JSON or IO error the object is returned with only the keys put before the failure,
     * instead of throwing. runningVirts is always written, as an empty array when the list is
     * null.
     */
    private JSONObject buildEventJson(EventType eventType, String virtId, List<String> runningVirts) {
        JSONObject json = new JSONObject();
        try {
            if (StringUtils.isNotBlank(virtId)) {
                json.put(VIRT_ID, virtId);
            }
            // Reads or creates the persistent server id. An IOException here skips the remaining
            // keys, eventType included.
            json.put(VIRT_SERVER_ID, getOrCreateVirtServerId());
            json.put(TIME_STAMP, Instant.now());
            json.put(EVENT_TYPE, eventType.eventType);
            JSONArray virts = new JSONArray();
            if (runningVirts != null) {
                runningVirts.forEach(virts::put);
            }
            json.put(RUNNING_VIRTS_KEY, virts);

        } catch (JSONException | IOException e) {
            logger.error(String.format("Unable to create Json event object, eventType: %s, virtId: %s, runningVirts: %s", eventType, virtId, runningVirts), e);
        }
        return json;
    }

    /**
     * The id is generated once and kept in the ReadyAPI data directory, so it stays the same
     * across restarts. The file content is returned exactly as read. Static and synchronized, so
     * events built at the same time by any publisher never create two ids.
     */
    private static synchronized String getOrCreateVirtServerId() throws IOException {
        File file = ReadyApiPaths.relativeToReadyApiDataDir(VIRT_SERVER_ID_FILE).toFile();
        String fileContent;
        if (!file.exists()) {
            fileContent = UUID.randomUUID().toString();
            FileUtils.writeStringToFile(file, fileContent);
        } else {
            fileContent = FileUtils.readFileToString(file);
        }
        return fileContent;
    }

}
