/* Stand-in for the vendor framework's DataSourceStatus: a data source's name, type and loop count, shown in a deployment summary. */
package com.eviware.soapui.ready.virt.datasource.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DataSourceStatus {

    @JsonProperty
    private final String name;
    @JsonProperty
    private final String type;
    @JsonProperty
    private final int loopCount;

    public DataSourceStatus(String name, String type, int loopCount) {
        this.name = name;
        this.type = type;
        this.loopCount = loopCount;
    }
}
