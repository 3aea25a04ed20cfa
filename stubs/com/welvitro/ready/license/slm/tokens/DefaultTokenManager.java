/* Stand-in for the vendor licence client's DefaultTokenManager: acquires licence tokens; the licence servers cannot be reached, so acquiring refuses. */
package com.welvitro.ready.license.slm.tokens;

import com.welvitro.ready.license.LicensedModule;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedExceptionUnchecked;

public class DefaultTokenManager {

    public void acquireLicense(LicensedModule module, boolean silent) {
        throw new LicenseActivationFailedExceptionUnchecked("No license service is available to grant a " + module.name() + " license");
    }
}
