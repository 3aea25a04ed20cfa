/*
 * Returns a new Jackson ObjectMapper on each call, with BLOCK_UNSAFE_POLYMORPHIC_BASE_TYPES
 * enabled so that polymorphic typing on overly general base types such as Object is refused.
 */
package com.welvitro.readyapi.license.util;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperUtils {
    private ObjectMapperUtils() {
    }

    public static ObjectMapper getObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(MapperFeature.BLOCK_UNSAFE_POLYMORPHIC_BASE_TYPES);
        return objectMapper;
    }
}
