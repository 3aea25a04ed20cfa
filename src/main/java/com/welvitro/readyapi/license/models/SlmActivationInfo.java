/*
 * Mutable carrier of activation input that offers two ways to set each field: fluent methods that
 * return this, and plain setX methods. Both forms write the same field, so whichever runs last
 * wins.
 */
package com.welvitro.readyapi.license.models;

/**
 * What an SLM activation is made with: a licence server address and either an access key or client
 * credentials.
 */
public class SlmActivationInfo {

    private String server;
    /**
     * Nothing here makes the access key and the client id and secret exclusive: each stays null
     * until set, and any mix may be filled.
     */
    private String accessKey;
    private String clientId;
    private String clientSecret;

    public SlmActivationInfo server(String server) {
        this.server = server;
        return this;
    }

    public SlmActivationInfo accessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public SlmActivationInfo clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public SlmActivationInfo clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getServer() {
        return server;
    }

    /**
     * Returns nothing, unlike server(...), so it cannot be chained; otherwise it has the same
     * effect.
     */
    public void setServer(String server) {
        this.server = server;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
