/* Stand-in for the vendor virtualization engine's SvpOnVirtStartMessage: posted by the engine when a runner starts listening. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.engine.VirtRunner;

public class SvpOnVirtStartMessage {

    private final VirtRunner virtRunner;

    public SvpOnVirtStartMessage(VirtRunner virtRunner) {
        this.virtRunner = virtRunner;
    }

    public VirtRunner getVirtRunner() {
        return virtRunner;
    }
}
