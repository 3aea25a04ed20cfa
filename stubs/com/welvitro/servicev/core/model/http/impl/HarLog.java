/* Part of the stand-in for the vendor virtualization engine's HttpVirtEngine: appends each exchange of a run to that run's HAR file in the virt log folder. */
package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.model.iface.MessageExchange;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ready.core.ReadyApiPaths;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A HAR file is complete (valid JSON) only once finished: at rotation, stop or shut-down. */
final class HarLog {

    private static final Logger LOG = LoggerFactory.getLogger(HarLog.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<Object, String> fileByRun = new HashMap<>();
    private final Map<String, Writer> writerByFile = new HashMap<>();

    synchronized void append(Object run, String virtName, MessageExchange exchange, boolean prettyPrint) {
        try {
            String file = fileByRun.get(run);
            Writer writer = file == null ? null : writerByFile.get(file);
            if (writer == null) {
                file = virtName.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + exchange.getTimestamp() + ".har";
                Path path = ReadyApiPaths.readyApiVirtLogDir().resolve(file);
                writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
                writer.write("{\"log\":{\"version\":\"1.2\",\"creator\":{\"name\":\"virt-server\",\"version\":\"1.0\"},\"entries\":[\n");
                fileByRun.put(run, file);
                writerByFile.put(file, writer);
            } else {
                writer.write(",\n");
            }
            Object entry = entry(exchange);
            writer.write(prettyPrint ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(entry) : MAPPER.writeValueAsString(entry));
            writer.flush();
        } catch (IOException e) {
            LOG.warn("Could not write the HAR log of {}: {}", virtName, e.getMessage());
        }
    }

    synchronized void finish(Object run) {
        String file = fileByRun.remove(run);
        if (file != null) {
            finish(file);
        }
    }

    synchronized void finish(String file) {
        Writer writer = writerByFile.remove(file);
        fileByRun.values().remove(file);
        if (writer != null) {
            try (writer) {
                writer.write("\n]}}\n");
            } catch (IOException e) {
                LOG.warn("Could not complete the HAR log {}: {}", file, e.getMessage());
            }
        }
    }

    synchronized void finishAll() {
        new ArrayList<>(writerByFile.keySet()).forEach(this::finish);
    }

    private static Map<String, Object> entry(MessageExchange exchange) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("method", exchange.getRequestMethod());
        request.put("url", exchange.getEndpoint());
        request.put("httpVersion", "HTTP/1.1");
        request.put("headers", nameValues(exchange.getRequestHeaders()));
        request.put("queryString", List.of());
        request.put("cookies", List.of());
        request.put("headersSize", -1);
        request.put("bodySize", exchange.getRequestContent().length());
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("size", exchange.getResponse().getContent().length());
        content.put("mimeType", String.valueOf(exchange.getResponse().getContentType()));
        content.put("text", exchange.getResponse().getContent());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", exchange.getResponse().getStatusCode());
        response.put("statusText", "");
        response.put("httpVersion", "HTTP/1.1");
        response.put("headers", nameValues(exchange.getResponse().getHeaders()));
        response.put("cookies", List.of());
        response.put("content", content);
        response.put("redirectURL", "");
        response.put("headersSize", -1);
        response.put("bodySize", exchange.getResponse().getContent().length());
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("startedDateTime", Instant.ofEpochMilli(exchange.getTimestamp()).toString());
        entry.put("time", exchange.getTimeTaken());
        entry.put("request", request);
        entry.put("response", response);
        entry.put("cache", Map.of());
        entry.put("timings", Map.of("send", 0, "wait", exchange.getTimeTaken(), "receive", 0));
        return entry;
    }

    private static List<Map<String, String>> nameValues(Map<String, List<String>> headers) {
        List<Map<String, String>> list = new ArrayList<>();
        headers.forEach((name, values) -> values.forEach(value -> list.add(Map.of("name", name, "value", value))));
        return list;
    }
}
