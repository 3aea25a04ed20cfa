/* Stand-in for the vendor virtualization engine's VirtRunner: one run of one virt. */
package com.welvitro.servicev.core.engine;

import com.welvitro.servicev.core.model.Virt;

public interface VirtRunner {

    /** The very Virt instance handed to SvpEngine.prepare. */
    Virt getVirt();

    boolean isRunning();
}
