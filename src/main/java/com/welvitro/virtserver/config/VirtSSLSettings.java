/*
 * Holds five store settings bound by Jackson under the key named in each @JsonProperty and exposed
 * only through getters, so nothing in the program can change them after loading.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Key and trust store settings under "virtServer: virtSSL:", handed to the engine for virts that
 * serve TLS.
 */
public class VirtSSLSettings {
    /**
     * A key missing from the file leaves its field null; nothing here checks that a path exists or
     * that a password comes with it.
     */
    @JsonProperty("virtKeystorePath")
    private String virtKeystorePath;
    @JsonProperty("virtKeystorePassword")
    private String virtKeystorePassword;
    @JsonProperty("virtKeyPassword")
    private String virtKeyPassword;
    @JsonProperty("virtTrustStorePath")
    private String virtTrustStorePath;
    @JsonProperty("virtTrustStorePassword")
    private String virtTrustStorePassword;

    public String getVirtKeystorePath() {
        return virtKeystorePath;
    }

    public String getVirtKeystorePassword() {
        return virtKeystorePassword;
    }

    public String getVirtKeyPassword() {
        return virtKeyPassword;
    }

    public String getVirtTrustStorePath() {
        return virtTrustStorePath;
    }

    public String getVirtTrustStorePassword() {
        return virtTrustStorePassword;
    }
}
