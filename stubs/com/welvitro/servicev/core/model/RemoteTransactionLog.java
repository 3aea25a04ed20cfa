/* Stand-in for the vendor virtualization engine's RemoteTransactionLog: a snapshot of a deployment's transaction log for JSON output. */
package com.welvitro.servicev.core.model;

import com.welvitro.servicev.core.model.http.impl.SerializableMockResultMessageExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class RemoteTransactionLog {

    private final List<SerializableMockResultMessageExchange> transactions;

    public RemoteTransactionLog(ConcurrentLinkedDeque<SerializableMockResultMessageExchange> transactions) {
        this.transactions = new ArrayList<>(transactions);
    }

    /** Oldest first. */
    public List<SerializableMockResultMessageExchange> getRemoteTransactions() {
        return transactions;
    }
}
