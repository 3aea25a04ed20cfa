/*
 * Binds the "virtLogging" section: whether HAR logs are written and pretty-printed, and how long
 * they are kept before old ones may be removed. When the keys are absent the defaults keep logs
 * for 90 "Days", with removal and pretty printing off.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class VirtLogSettings {
    /**
     * When the key is absent from the YAML, the primitive stays false.
     */
    @JsonProperty("enableHarLog")
    @NotNull
    private boolean harLogEnabled;
    @JsonProperty("usePrettyPrint")
    private boolean usePrettyPrint = false;
    /**
     * Read together with keepHarLogUnit, so the defaults mean 90 days; the parser's override file
     * can replace both values.
     */
    @JsonProperty("keepHarLogTime")
    private int keepHarLogTime = 90;
    @JsonProperty("enableRemoveOldHarLogs")
    private boolean removeOldHarLogsEnabled = false;
    /**
     * A free-form string that is handed unchanged to callers through the top-level configuration
     * and the container.
     */
    @JsonProperty("keepHarLogUnit")
    private String keepHarLogUnit = "Days";

    public boolean isHarLogEnabled() {
        return harLogEnabled;
    }

    public void setHarLogEnabled(boolean harLogEnabled) {
        this.harLogEnabled = harLogEnabled;
    }

    public boolean isUsePrettyPrint() {
        return usePrettyPrint;
    }

    public void setUsePrettyPrint(boolean usePrettyPrint) {
        this.usePrettyPrint = usePrettyPrint;
    }

    public String getKeepHarLogUnit() {
        return keepHarLogUnit;
    }

    public void setKeepHarLogUnit(String keepHarLogUnit) {
        this.keepHarLogUnit = keepHarLogUnit;
    }

    public boolean isRemoveOldHarLogsEnabled() {
        return removeOldHarLogsEnabled;
    }

    public void setRemoveOldHarLogsEnabled(boolean removeOldHarLogsEnabled) {
        this.removeOldHarLogsEnabled = removeOldHarLogsEnabled;
    }

    public int getKeepHarLogTime() {
        return keepHarLogTime;
    }

    public void setKeepHarLogTime(int keepHarLogTime) {
        this.keepHarLogTime = keepHarLogTime;
    }
}
