/* Stand-in for the vendor virtualization engine's SvpOnRequestMessage: posted by the engine when a runner receives a request. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.engine.VirtRunner;

public class SvpOnRequestMessage {

    private final VirtRunner virtRunner;

    public SvpOnRequestMessage(VirtRunner virtRunner) {
        this.virtRunner = virtRunner;
    }

    public VirtRunner getVirtRunner() {
        return virtRunner;
    }
}
