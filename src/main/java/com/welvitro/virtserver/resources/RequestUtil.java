package com.welvitro.virtserver.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class RequestUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Reads a request body holding one JSON object into a map of its top-level keys.
     */
    public static Map<String, Object> readProperties(InputStream in) throws IOException {
        return MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {
        });
    }
}
