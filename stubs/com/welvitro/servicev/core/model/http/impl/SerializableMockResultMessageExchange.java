/* Stand-in for the vendor virtualization engine's SerializableMockResultMessageExchange: a transaction-log entry copied from an exchange, written as JSON. */
package com.welvitro.servicev.core.model.http.impl;

import com.eviware.soapui.impl.rest.panels.mock.MockResultMessageExchange;
import com.eviware.soapui.model.iface.MessageExchange;
import com.welvitro.servicev.core.model.impl.jdbc.JdbcMockMessageExchange;
import com.welvitro.servicev.core.model.impl.jms.MessageRoute;
import com.welvitro.servicev.core.model.impl.tcp.TcpMockMessageExchange;

public class SerializableMockResultMessageExchange extends MockResultMessageExchange {

    public SerializableMockResultMessageExchange(MockResultMessageExchange exchange) {
        this((MessageExchange) exchange);
    }

    public SerializableMockResultMessageExchange(MessageRoute route) {
        this((MessageExchange) route);
    }

    public SerializableMockResultMessageExchange(JdbcMockMessageExchange exchange) {
        this((MessageExchange) exchange);
    }

    public SerializableMockResultMessageExchange(TcpMockMessageExchange exchange) {
        this((MessageExchange) exchange);
    }

    private SerializableMockResultMessageExchange(MessageExchange exchange) {
        super(exchange.getTimestamp(), exchange.getTimeTaken(), exchange.getRequestMethod(), exchange.getEndpoint(),
                exchange.getRequestHeaders(), exchange.getRequestContent(), exchange.getResponse());
    }
}
