/* Stand-in for the vendor virtualization engine's SvpEngine: prepares, runs and stops virtual services and (un)subscribes their listeners. */
package com.welvitro.servicev.core.engine;

import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.Virt;

public interface SvpEngine {

    /** Checks that the virt can run (e.g. its port is free); the runner returned is not yet listening. */
    VirtRunner prepare(Virt virt) throws SvpException;

    /** Starts listening; the start event is delivered before this returns. */
    void run(VirtRunner runner) throws SvpException;

    /** Stops listening; the stop event is delivered before this returns. */
    void stop(VirtRunner runner) throws SvpException;

    void subscribe(Object listener);

    void unsubscribe(Object listener);
}
