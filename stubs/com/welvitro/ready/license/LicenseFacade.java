/* Stand-in for the vendor licence framework's LicenseFacade: logs in through a licence source; the licence servers cannot be reached, so it refuses. */
package com.welvitro.ready.license;

import com.welvitro.ready.license.scheduler.ExecutionScheduler;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedExceptionUnchecked;
import com.welvitro.ready.license.ui.wizard.install.LicenseSource;

public class LicenseFacade {

    public LicenseFacade(LicenseRegistry registry, LicenseStateManager stateManager, ExecutionScheduler scheduler) {
    }

    public void login(LicenseUserInterface userInterface, LicenseSource source, LicenseFlowParameters parameters) {
        throw new LicenseActivationFailedExceptionUnchecked("No license service is available to grant a license");
    }
}
