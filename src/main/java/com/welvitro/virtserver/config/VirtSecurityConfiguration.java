/*
 * Binds the "securityConfig" section: the idle and session time limits, password complexity, the
 * lockout timeout and a compatibility flag. Every field has a default, so a missing key keeps that
 * default. The parser's override file may then replace each value before the container copies
 * them.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VirtSecurityConfiguration {

    @JsonProperty("sessionTimeLimitEnabled")
    private boolean sessionTimeLimitEnabled = false;
    /**
     * The defaults 60 and 480 hold whenever the keys are absent from both the main YAML and the
     * override file.
     */
    @JsonProperty("idleTimeout")
    private int idleTimeout = 60;
    @JsonProperty("sessionTimeoutLimit")
    private int sessionTimeoutLimit = 480;


    /**
     * The container copies this value into its own field and also into the static switch of the
     * password validator.
     */
    @JsonProperty("passwordComplexityMode")
    private boolean passwordComplexityMode = false;

    /**
     * Held as a long, unlike the int timeouts above; the override file may give any whole number.
     */
    @JsonProperty("lockoutTimeout")
    private long lockoutTimeout = 0L;

    /**
     * With no name given, the annotation binds the key "oldVersionsCompatibility", taken from the
     * field name; unlike the other flags here it defaults to true.
     */
    @JsonProperty
    private boolean oldVersionsCompatibility = true;

    public long getLockoutTimeout() {
        return lockoutTimeout;
    }

    public void setLockoutTimeout(long lockoutTimeout) {
        this.lockoutTimeout = lockoutTimeout;
    }

    public boolean isPasswordComplexityMode() {
        return passwordComplexityMode;
    }

    public void setPasswordComplexityMode(boolean passwordComplexityMode) {
        this.passwordComplexityMode = passwordComplexityMode;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getSessionTimeoutLimit() {
        return sessionTimeoutLimit;
    }

    public void setSessionTimeoutLimit(int sessionTimeoutLimit) {
        this.sessionTimeoutLimit = sessionTimeoutLimit;
    }

    public boolean isSessionTimeLimitEnabled() {
        return sessionTimeLimitEnabled;
    }

    public void setSessionTimeLimitEnabled(boolean enabled) {
        this.sessionTimeLimitEnabled = enabled;
    }

    public boolean isOldVersionsCompatibility() {
        return oldVersionsCompatibility;
    }

    public void setOldVersionsCompatibility(boolean oldVersionsCompatibility) {
        this.oldVersionsCompatibility = oldVersionsCompatibility;
    }
}
