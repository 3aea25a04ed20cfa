/*
 * Mutable holder built by chaining host(...) and port(...), each returning this; the port is an
 * Integer, so it stays null until set.
 */
package com.welvitro.readyapi.license.models;

/**
 * Address of a floating licence server.
 */
public class FloatingLicenseServerInfo {

    private String host;
    private Integer port;

    public FloatingLicenseServerInfo host(String host) {
        this.host = host;
        return this;
    }

    public FloatingLicenseServerInfo port(Integer port) {
        this.port = port;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
