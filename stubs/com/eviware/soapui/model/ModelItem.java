/* Stand-in for the vendor framework's ModelItem: a project item with an id and a name. */
package com.eviware.soapui.model;

public interface ModelItem {

    String getId();

    String getName();
}
