/* Stand-in for the vendor virtualization engine's DeploymentSummary: a deployment's JSON summary holding its state, and (hidden from JSON) its Virt and project password. */
package com.welvitro.servicev.core.model;

import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ready.core.EventBus;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;
import com.welvitro.servicev.event.VirtResponseAmountUpdateMessage;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only the annotated fields are written; the SVP notation renames them without whitespace
 * (DeploymentSummaryMixIn).
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class DeploymentSummary {

    @JsonProperty("Virt Item")
    private final RemoteVirtState virtItem;
    @JsonProperty("Content Type")
    private String contentType;
    @JsonProperty("Deployment ID")
    private final String deploymentID;
    @JsonProperty("User ID")
    private final String userId;
    @JsonProperty("Date Deployed")
    private volatile Instant dateDeployed;
    @JsonProperty("Response Delay Milliseconds")
    private volatile int responseDelayMilliseconds;
    @JsonProperty("Data Source Statuses")
    private final List<DataSourceStatus> dataSourceStatuses = new CopyOnWriteArrayList<>();
    @JsonProperty("Assertion Results")
    private final List<Object> assertionResults = new CopyOnWriteArrayList<>();

    private final String projectPassword;
    private volatile Virt virt;

    public DeploymentSummary(RemoteVirtState virtItem, String contentType, String deploymentID, String userId, String projectPassword) {
        this.virtItem = virtItem;
        this.contentType = contentType;
        this.deploymentID = deploymentID;
        this.userId = userId;
        this.projectPassword = projectPassword;
    }

    public RemoteVirtState getVirtItem() {
        return virtItem;
    }

    public Virt getVirt() {
        return virt;
    }

    public void setVirt(Virt virt) {
        this.virt = virt;
    }

    public String getVirtID() {
        return virtItem.getVirtID();
    }

    public String getDeploymentID() {
        return deploymentID;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUserId() {
        return userId;
    }

    public String getProjectPassword() {
        return projectPassword;
    }

    public void setDateDeployed(Instant dateDeployed) {
        this.dateDeployed = dateDeployed;
    }

    public void setResponseDelayMilliseconds(int responseDelayMilliseconds) {
        this.responseDelayMilliseconds = responseDelayMilliseconds;
    }

    /** Counts a request of this deployment's virt and tells the statistics and websocket listeners. */
    public void logRequest() {
        virtItem.countRequest();
        EventBus.getEventBus().postAsync(new VirtRequestAmountUpdateMessage(Long.parseLong(deploymentID)));
    }

    /** Called once per answered request, so it also tells the listeners of the response. */
    public void addAssertionResults(List<?> results) {
        assertionResults.addAll(results);
        EventBus.getEventBus().postAsync(new VirtResponseAmountUpdateMessage(Long.parseLong(deploymentID)));
    }

    public void clearAssertionResults() {
        assertionResults.clear();
    }

    public void addDataSourceStatus(DataSourceStatus status) {
        dataSourceStatuses.add(status);
    }
}
