/*
 * Checks that the info resource reports a newer published version once its update task has read an
 * updates document. Each test serves a fixed JSON document from a local HTTP server on a free port
 * and points the resource at it through a JVM-wide system property. It then runs the update task
 * and polls the release notes until the version changes. The property is cleared and the server
 * stopped afterwards so later tests see neither.
 */
package com.welvitro.virtserver.resources.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.welvitro.virtserver.config.VirtServerConfiguration;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.Test;

class InfoResourceV3ReleaseNotesTest {

    /**
     * Calls the endpoint with null arguments, writes its streaming entity into memory and parses
     * the bytes as one JSON tree.
     */
    private static JsonNode releaseNotes(InfoResourceV3 info) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) info.getReleaseNotes(null, null).getEntity()).write(out);
        return new ObjectMapper().readTree(out.toByteArray());
    }

    /** The notes after the update task has read version 99.0 with these artifacts from a local site. */
    private static JsonNode publishedNotes(String artifacts) throws Exception {
        byte[] updates = ("{\"latestVersion\":\"99.0\",\"baseUrl\":\"http://localhost/dl/\",\"artifacts\":"
                + artifacts + "}").getBytes(StandardCharsets.UTF_8);
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/updates.json", exchange -> {
            exchange.sendResponseHeaders(200, updates.length);
            exchange.getResponseBody().write(updates);
            exchange.close();
        });
        site.start();
        System.setProperty(InfoResourceV3.RELEASE_NOTES_URL_PROPERTY,
                "http://localhost:" + site.getAddress().getPort() + "/updates.json");
        try {
            InfoResourceV3 info = new InfoResourceV3(null, new VirtServerConfiguration());
            // Before the task runs, the notes carry the server's own version, so a later 99.0
            // shows that the fetched document was read.
            assertEquals(InfoResourceV3.getVersion(), releaseNotes(info).get("version").asText());

            info.runUpdatingTask();
            JsonNode notes = releaseNotes(info);
            // Up to 100 polls 50 ms apart, about 5 seconds in all, let the update land after the
            // task call returns; if it never does, the last notes are returned and the caller's
            // assertions fail.
            for (int i = 0; i < 100 && !"99.0".equals(notes.get("version").asText()); i++) {
                Thread.sleep(50);
                notes = releaseNotes(info);
            }
            return notes;
        } finally {
            System.clearProperty(InfoResourceV3.RELEASE_NOTES_URL_PROPERTY);
            site.stop(0);
        }
    }

    @Test
    void newerPublishedVersionIsReportedWithItsLinks() throws Exception {
        String artifact = "{\"fileName\":\"virtserver-99.sh\",\"whatsNew\":\"http://localhost/whats-new\"}";
        // The same artifact is listed under all three system keys, so on any of these systems the
        // download link is the base URL followed by its file name.
        JsonNode notes = publishedNotes("{\"linux\":" + artifact + ",\"macOS\":" + artifact + ",\"winX64\":" + artifact + "}");

        assertEquals("99.0", notes.get("version").asText());
        assertEquals("", notes.get("releaseNoteLink").asText());
        assertEquals("http://localhost/dl/virtserver-99.sh", notes.get("downloadLink").asText());
    }

    @Test
    void newerPublishedVersionWithoutAnArtifactForThisSystemIsReportedWithoutLinks() throws Exception {
        // Only an unrelated system key is listed, and the test expects the new version with a JSON
        // null downloadLink.
        JsonNode notes = publishedNotes("{\"otherSystem\":{\"fileName\":\"virtserver-99.bin\"}}");

        assertEquals("99.0", notes.get("version").asText());
        assertTrue(notes.get("downloadLink").isNull());
    }
}
