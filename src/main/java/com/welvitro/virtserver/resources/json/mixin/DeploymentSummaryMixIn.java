package com.welvitro.virtserver.resources.json.mixin;

import com.eviware.soapui.ready.virt.datasource.impl.DataSourceStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;

import java.time.Instant;
import java.util.List;

/**
 * SVP notation of DeploymentSummary: the same properties with the whitespace removed from their
 * names. The fields mirror those of DeploymentSummary by name; the Virt (and with it the project)
 * and the project password are never written.
 */
public abstract class DeploymentSummaryMixIn {

	@JsonProperty("VirtItem")
	private RemoteVirtState virtItem;
	@JsonProperty("ContentType")
	private String contentType;
	@JsonProperty("DeploymentID")
	private String deploymentID;
	@JsonProperty("UserID")
	private String userId;
	@JsonProperty("DateDeployed")
	private Instant dateDeployed;
	@JsonProperty("ResponseDelayMilliseconds")
	private int responseDelayMilliseconds;
	@JsonProperty("DataSourceStatuses")
	private List<DataSourceStatus> dataSourceStatuses;
	@JsonProperty("AssertionResults")
	private List<Object> assertionResults;

	@JsonIgnore
	private Virt virt;
	@JsonIgnore
	private String projectPassword;
}
