/*
 * Holds the OIDC client id and provider URL bound from the "oidcClientId" and "oidcProviderUrl"
 * YAML keys, and reports OIDC as usable only when both are present.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang.StringUtils;

public class OIDCSettings {
    @JsonProperty("oidcClientId")
    private String clientId;
    @JsonProperty("oidcProviderUrl")
    private String providerUrl;

    public String getClientId() {
        return clientId;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    /**
     * Null, empty or whitespace-only in either field yields false, e.g. a client id set with no
     * provider URL.
     */
    public boolean isConfigured() { return StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(providerUrl); }
}
