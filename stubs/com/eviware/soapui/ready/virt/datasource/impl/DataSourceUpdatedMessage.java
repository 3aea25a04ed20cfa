/* Stand-in for the vendor framework's DataSourceUpdatedMessage: a data source of a running virt has moved on. */
package com.eviware.soapui.ready.virt.datasource.impl;

import com.eviware.soapui.ready.virt.datasource.VirtDataSource;

public class DataSourceUpdatedMessage {

    private final VirtDataSource dataSource;
    private final DataSourceStatus dataSourceStatus;

    public DataSourceUpdatedMessage(VirtDataSource dataSource, DataSourceStatus dataSourceStatus) {
        this.dataSource = dataSource;
        this.dataSourceStatus = dataSourceStatus;
    }

    public VirtDataSource getDataSource() {
        return dataSource;
    }

    public DataSourceStatus getDataSourceStatus() {
        return dataSourceStatus;
    }
}
