/* Stand-in for the vendor framework's Interface: a service definition held by a project. */
package com.eviware.soapui.model.iface;

import com.eviware.soapui.model.ModelItem;

public interface Interface extends ModelItem {
}
