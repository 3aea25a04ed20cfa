/* Stand-in for the vendor virtualization engine's JdbcMockMessageExchange: the exchange type of JDBC virts, which this engine does not run. */
package com.welvitro.servicev.core.model.impl.jdbc;

import com.eviware.soapui.model.iface.MessageExchange;

public interface JdbcMockMessageExchange extends MessageExchange {
}
