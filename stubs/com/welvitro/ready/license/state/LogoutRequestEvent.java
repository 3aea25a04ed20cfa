/* Stand-in for the vendor licence framework's LogoutRequestEvent: asks to log a module out of its licence flow. */
package com.welvitro.ready.license.state;

import com.welvitro.ready.license.LicensedModule;

public class LogoutRequestEvent {

    private final Object source;
    private final LicensedModule module;

    public LogoutRequestEvent(Object source, LicensedModule module) {
        this.source = source;
        this.module = module;
    }

    public LicensedModule getModule() {
        return module;
    }
}
