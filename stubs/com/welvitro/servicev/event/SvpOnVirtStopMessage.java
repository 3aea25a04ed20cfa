/* Stand-in for the vendor virtualization engine's SvpOnVirtStopMessage: posted by the engine when a runner stops listening. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.engine.VirtRunner;

public class SvpOnVirtStopMessage {

    private final VirtRunner virtRunner;

    public SvpOnVirtStopMessage(VirtRunner virtRunner) {
        this.virtRunner = virtRunner;
    }

    public VirtRunner getVirtRunner() {
        return virtRunner;
    }
}
