/* Stand-in for the vendor virtualization engine's MessageRoute: the routed message of JMS/route-mode virts, which this engine does not run. */
package com.welvitro.servicev.core.model.impl.jms;

import com.eviware.soapui.model.iface.MessageExchange;

public interface MessageRoute extends MessageExchange {
}
