/* Stand-in for the vendor virtualization engine's SvpOnResponseMessage: posted by the engine when a runner has answered a request; carries the exchange for the transaction log. */
package com.welvitro.servicev.event;

import com.eviware.soapui.model.iface.MessageExchange;
import com.welvitro.servicev.core.engine.VirtRunner;

import java.util.List;

public class SvpOnResponseMessage {

    private final VirtRunner virtRunner;
    private final MessageExchange messageExchange;
    private final Object messageContainer;
    private final List<?> virtAssertionResults;

    /**
     * messageContainer is the routed message for routing virts, else null.
     */
    public SvpOnResponseMessage(VirtRunner virtRunner, MessageExchange messageExchange, Object messageContainer,
            List<?> virtAssertionResults) {
        this.virtRunner = virtRunner;
        this.messageExchange = messageExchange;
        this.messageContainer = messageContainer;
        this.virtAssertionResults = virtAssertionResults;
    }

    public VirtRunner getVirtRunner() {
        return virtRunner;
    }

    public MessageExchange getMessageExchange() {
        return messageExchange;
    }

    public Object getMessageContainer() {
        return messageContainer;
    }

    public List<?> getVirtAssertionResults() {
        return virtAssertionResults;
    }
}
