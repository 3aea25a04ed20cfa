/* Stand-in for the vendor virtualization engine's virt constraints: the delay added before each response. */
package com.welvitro.servicev.core.model;

public interface Constraints {

    void setLatency(int latencyMs);

    void setMinApplicationDelay(Integer delayMs);
}
