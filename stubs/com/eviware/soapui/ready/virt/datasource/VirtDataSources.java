/* Stand-in for the vendor framework's VirtDataSources: the data sources of a virt; mock services built here have none. */
package com.eviware.soapui.ready.virt.datasource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class VirtDataSources {

    private final Map<String, VirtDataSource> dataSources = new LinkedHashMap<>();

    public Iterable<String> getVirtDataSourceNames() {
        return Collections.unmodifiableSet(dataSources.keySet());
    }

    public VirtDataSource getVirtDataSource(String name) {
        return dataSources.get(name);
    }
}
