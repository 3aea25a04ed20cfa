package com.welvitro.virtserver.resources.json.mixin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.servicev.core.model.DeploymentTag;

import java.util.List;
import java.util.Map;

/**
 * SVP notation of RemoteVirtState: the same properties with the whitespace removed from their
 * names. The fields mirror those of RemoteVirtState by name.
 */
public abstract class RemoteVirtStateMixIn {

	@JsonProperty("VirtID")
	private String virtID;
	@JsonProperty("Title")
	private String title;
	@JsonProperty("VirtType")
	private String virtType;
	@JsonProperty("Properties")
	private Map<String, String> properties;
	@JsonProperty("Running")
	private boolean running;
	@JsonProperty("RunningStartup")
	private boolean runningStartup;
	@JsonProperty("StartTime")
	private long startTime;
	@JsonProperty("TotalTimeRunning")
	private long totalTimeRunning;
	@JsonProperty("RequestCount")
	private long requestCount;
	@JsonProperty("Tags")
	private List<DeploymentTag> tags;
}
