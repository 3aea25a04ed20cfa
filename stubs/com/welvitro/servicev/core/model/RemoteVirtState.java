/* Stand-in for the vendor virtualization engine's RemoteVirtState: the JSON-visible state of a deployed virt (title, type, properties, running flags, times, tags). */
package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Only the annotated fields are written; the SVP notation renames them without whitespace
 * (RemoteVirtStateMixIn).
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class RemoteVirtState {

    @JsonProperty("Virt ID")
    private final String virtID;
    @JsonProperty("Title")
    private volatile String title;
    @JsonProperty("Virt Type")
    private volatile String virtType;
    @JsonProperty("Properties")
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    @JsonProperty("Running")
    private volatile boolean running;
    @JsonProperty("Running Startup")
    private volatile boolean runningStartup;
    @JsonProperty("Start Time")
    private volatile long startTime;
    @JsonProperty("Total Time Running")
    private volatile long totalTimeRunning;
    @JsonProperty("Request Count")
    private final AtomicLong requestCount = new AtomicLong();
    @JsonProperty("Tags")
    private volatile List<DeploymentTag> tags = new CopyOnWriteArrayList<>();

    /** When the current run began; its time is added to totalTimeRunning when the run ends or is read. */
    private long runStart;

    public RemoteVirtState(String virtID) {
        this.virtID = virtID;
    }

    public String getVirtID() {
        return virtID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVirtType() {
        return virtType;
    }

    public void setVirtType(String virtType) {
        this.virtType = virtType;
    }

    /** A null value removes the property. */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isRunningStartup() {
        return runningStartup;
    }

    public void setRunningStartup(boolean runningStartup) {
        this.runningStartup = runningStartup;
    }

    /**
     * Switching on restarts the run timer and the request counter; switching a running virt off
     * adds the run's time to the total.
     */
    public synchronized void setRunningAndResetTimerAndCounter(boolean running) {
        if (running) {
            runStart = System.currentTimeMillis();
            requestCount.set(0);
        } else if (this.running) {
            totalTimeRunning += System.currentTimeMillis() - runStart;
        }
        this.running = running;
    }

    /** The total including the current run so far. */
    public synchronized long getAndUpdateTotalTimeRunning() {
        if (running) {
            long now = System.currentTimeMillis();
            totalTimeRunning += now - runStart;
            runStart = now;
        }
        return totalTimeRunning;
    }

    public synchronized void setTotalTimeRunning(Long totalTimeRunning) {
        this.totalTimeRunning = totalTimeRunning == null ? 0 : totalTimeRunning;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void countRequest() {
        requestCount.incrementAndGet();
    }

    /** The live list: callers add and remove tags on it. */
    public List<DeploymentTag> getTags() {
        return tags;
    }

    public void setTags(List<DeploymentTag> tags) {
        this.tags = tags == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<>(tags);
    }
}
