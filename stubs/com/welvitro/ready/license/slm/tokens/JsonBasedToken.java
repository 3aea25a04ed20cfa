/* Stand-in for the vendor licence client's JsonBasedToken: a token held as a JSON object of properties. */
package com.welvitro.ready.license.slm.tokens;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.ready.license.slm.exceptions.TokenException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class JsonBasedToken implements Token {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Map<String, Object> jsonProperties = new LinkedHashMap<>();

    protected void setJsonProperties(String json) throws TokenException {
        try {
            setJsonProperties(MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
            }));
        } catch (JsonProcessingException e) {
            throw new TokenException("Invalid token: " + e.getOriginalMessage(), e);
        }
    }

    protected void setJsonProperties(Map<String, Object> properties) throws TokenException {
        if (properties == null) {
            throw new TokenException("Invalid token: no properties");
        }
        jsonProperties = new LinkedHashMap<>(properties);
    }

    protected Map<String, Object> getJsonProperties() {
        return jsonProperties;
    }
}
