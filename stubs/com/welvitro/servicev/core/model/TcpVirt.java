/* Stand-in for the vendor virtualization engine's TcpVirt: a virt listening on a port. */
package com.welvitro.servicev.core.model;

public interface TcpVirt extends Virt {

    int getPort();

    void setPort(int port);

    /** Where port allocation starts looking. */
    int getDefaultStartingPort();
}
