/* Stand-in for the vendor framework's GenericMockService: a mock service of a project. */
package com.eviware.soapui.model.mock;

import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.ModelItem;

public interface GenericMockService extends ModelItem {

    WsdlProject getProject();
}
