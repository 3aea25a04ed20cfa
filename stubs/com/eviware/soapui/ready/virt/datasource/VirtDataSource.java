/* Stand-in for the vendor framework's VirtDataSource: a data source a virt loops over. */
package com.eviware.soapui.ready.virt.datasource;

public interface VirtDataSource {

    String getName();

    DataSource getDataSource();

    int getLoopCount();

    interface DataSource {
        String getType();
    }
}
