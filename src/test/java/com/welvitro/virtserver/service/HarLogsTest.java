/*
 * Tests HarService downloads and deletes, and the retention in HarLogJob, on files in
 * ReadyApiPaths.readyApiVirtLogDir() under a temporary user.home. harFile writes a file and
 * backdates its modified time by a number of days. ClosingStream stands in for the response stream
 * that a StreamingOutput writes to.
 */
package com.welvitro.virtserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.virtserver.quartz.HarLogJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarLogsTest {
    private String userHome;
    private Path logDir;
    private ConfigurationContainer configuration;
    private HttpVirtEngine engine;

    @BeforeEach
    void setUp(@TempDir Path home) throws IOException {
        // The real home is saved first, then redirected before logDir is resolved, so every file
        // lands in the temporary directory.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        logDir = ReadyApiPaths.readyApiVirtLogDir();
        configuration = new ConfigurationContainer();
        engine = new HttpVirtEngine(configuration);
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", userHome);
    }

    /**
     * A daysOld of 0 leaves the file as new; 10 makes it ten days old for the retention check.
     */
    private Path harFile(String name, String content, int daysOld) throws IOException {
        Path file = Files.writeString(logDir.resolve(name), content);
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)));
        return file;
    }

    /** Like a servlet stream, it refuses writes once closed. */
    private static class ClosingStream extends OutputStream {
        /**
         * Collects every byte written before close.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Once set, every later write throws IOException.
         */
        boolean closed;

        @Override
        public void write(int b) throws IOException {
            if (closed) {
                throw new IOException("stream closed");
            }
            bytes.write(b);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void listedFilesAreDownloadedAsACompleteZip() throws Exception {
        harFile("a.har", "{\"log\":1}", 0);
        harFile("b.har", "{\"log\":2}", 0);
        harFile("c.har", "{\"log\":3}", 0);
        HarService service = new HarService(EventBus.getEventBus(), engine);

        // The filter keeps a.har and b.har, so c.har must not appear in the archive.
        Response response = service.fetchFiltered(p -> List.of("a.har", "b.har").contains(p.getFileName().toString()),
                "admin", "localhost");
        assertEquals(200, response.getStatus());
        // A writer that closed the stream before writing the last bytes would fail here with
        // IOException, so a parseable zip shows it was finished before closing.
        ClosingStream out = new ClosingStream();
        ((StreamingOutput) response.getEntity()).write(out);

        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.bytes.toByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // An exact map match shows that both chosen files arrived with their contents and that
        // nothing else was added.
        assertEquals(Map.of("a.har", "{\"log\":1}", "b.har", "{\"log\":2}"), entries);
        // A filter that matches no file gives 404.
        assertEquals(404, service.fetchFiltered(p -> false, "admin", "localhost").getStatus());
    }

    @Test
    void listedFilesAreDeleted() throws Exception {
        Path a = harFile("a.har", "a", 0);
        Path b = harFile("b.har", "b", 0);
        HarService service = new HarService(EventBus.getEventBus(), engine);

        // Only a.har matches and is removed; a second call finds nothing and answers 404.
        assertEquals(200, service.removeFiltered(p -> p.equals(a), "admin", "localhost").getStatus());
        assertFalse(Files.exists(a));
        assertTrue(Files.exists(b));
        assertEquals(404, service.removeFiltered(p -> p.equals(a), "admin", "localhost").getStatus());
    }

    @Test
    void oldFilesAreRemovedOnlyWhenRetentionIsOn() throws Exception {
        // With retention at 1 week, which is 7 days, the 10-day-old file is past the limit and the
        // 2-day-old file is within it.
        Path old = harFile("old.har", "old", 10);
        Path recent = harFile("recent.har", "recent", 2);
        configuration.setKeepHarLogTime(1);
        configuration.setKeepHarLogUnit("Weeks");
        HarLogJob job = new HarLogJob(configuration, engine);

        // The removal flag is still off, so the first run keeps even the old file.
        job.run();
        assertTrue(Files.exists(old));

        // With the flag on, the same job run removes only the file past the limit.
        configuration.setRemoveOldHarLogsEnabled(true);
        job.run();
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
    }
}
