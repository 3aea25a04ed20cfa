/*
 * Wraps SLM activation info (server, access key, client id and client secret) as a JSON-property
 * token so it can be stored and read back. The public constructor and setSlmActivationInfo fill
 * the property map from an SlmActivationInfo model. The package-private string constructor parses
 * stored text. The getters and toSlmActivationInfoModel turn the map back into a model.
 */
package com.welvitro.readyapi.license.slm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.ready.license.slm.exceptions.TokenException;
import com.welvitro.ready.license.slm.tokens.JsonBasedToken;
import com.welvitro.readyapi.license.models.SlmActivationInfo;
import com.welvitro.readyapi.license.util.ObjectMapperUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlmActivationInfoToken extends JsonBasedToken {
    private static final Logger LOG = LoggerFactory.getLogger(SlmActivationInfoToken.class);

    public SlmActivationInfoToken(SlmActivationInfo slmActivationInfo) {
        setSlmActivationInfo(slmActivationInfo);
    }

    /**
     * Used by SlmActivationInfoStorage.stringToToken to rebuild a token from its stored string.
     */
    SlmActivationInfoToken(String tokenString) throws TokenException {
        setJsonProperties(tokenString);
    }

    public void setSlmActivationInfo(SlmActivationInfo slmActivationInfo) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("accessKey", slmActivationInfo.getAccessKey());
        properties.put("server", slmActivationInfo.getServer());
        properties.put("clientId", slmActivationInfo.getClientId());
        properties.put("clientSecret", slmActivationInfo.getClientSecret());
        // A TokenException is only logged, so neither the public constructor nor this setter
        // throws it.
        try {
            setJsonProperties(properties);
        } catch (TokenException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    public String getAccessKey() {
        return getStringProperty("accessKey");
    }

    public String getServer() {
        return getStringProperty("server");
    }

    public String getClientId() {
        return getStringProperty("clientId");
    }

    public String getClientSecret() {
        return getStringProperty("clientSecret");
    }

    private String getStringProperty(String key) {
        Object property = getJsonProperties().get(key);
        // A missing key and a non-string value both give null, so callers cannot tell them apart.
        if (property instanceof String) {
            return (String) property;
        }
        return null;
    }

    @Override
    public String toString() {
        try {
            return ObjectMapperUtils.getObjectMapper().writeValueAsString(getJsonProperties());
        } catch (JsonProcessingException e) {
            LOG.error("Unable to serialize token.", e);
            // The fallback keeps the result valid JSON even when serialization fails.
            return "{\"error\": \"Unable to serialize token.\"}";
        }
    }

    public SlmActivationInfo toSlmActivationInfoModel() {
        return new SlmActivationInfo()
                .server(getServer())
                .accessKey(getAccessKey())
                .clientId(getClientId())
                .clientSecret(getClientSecret());

    }
}
