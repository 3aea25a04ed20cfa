/* Stand-in for the vendor virtualization engine's Virt: a virtual service built from a mock service. */
package com.welvitro.servicev.core.model;

import com.eviware.soapui.model.mock.GenericMockService;

public interface Virt {

    GenericMockService getGenericMockService();

    /** Writes title, type and the virt's properties (autoStart, Port, Path, ...) into the state. */
    void synchTo(RemoteVirtState state);

    void setAutoStart(boolean autoStart);

    boolean getAutoStart();

    String getName();

    String getVirtID();

    Constraints getConstraints();
}
