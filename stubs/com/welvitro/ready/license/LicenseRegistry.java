/* Stand-in for the vendor licence framework's LicenseRegistry: every licence source offers only the refusing NullFlow. */
package com.welvitro.ready.license;

import com.welvitro.ready.license.ui.wizard.install.LicenseSource;

import java.util.List;

import javax.inject.Inject;

public class LicenseRegistry {

    private final NullFlow nullFlow;

    @Inject
    public LicenseRegistry(NullFlow nullFlow) {
        this.nullFlow = nullFlow;
    }

    public LicenseProvider getProviderFor(LicenseSource source) {
        return (userInterface, parameters) -> List.of(nullFlow);
    }
}
