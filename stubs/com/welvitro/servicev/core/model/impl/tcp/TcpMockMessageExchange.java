/* Stand-in for the vendor virtualization engine's TcpMockMessageExchange: the exchange type of plain TCP virts, which this engine does not run. */
package com.welvitro.servicev.core.model.impl.tcp;

import com.eviware.soapui.model.iface.MessageExchange;

public interface TcpMockMessageExchange extends MessageExchange {
}
